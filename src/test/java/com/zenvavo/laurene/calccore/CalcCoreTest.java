/*
 * Exercises CalcCore's static key machine directly. press() feeds key codes as complete strokes
 * and shown() reads the display text. The core keeps its entry, pending operation, memory, stored
 * settings, tape and display mode between calls, so each test starts from TotalReset. The cases
 * cover fraction entry, conversion by pressing a unit after a value, dimension-checked arithmetic,
 * memory and stored settings, and the Conv prefix. They also cover the tape, degree-minute-second
 * conversion and saving the core through CCContext. decimalFirst is shared with
 * BoschKeySequenceTest for setting the display mode.
 */
package com.zenvavo.laurene.calccore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.zenvavo.laurene.data.UnitModel;
import com.zenvavo.laurene.util.LanguageStrings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calculator core's rules, key by key. */
@RunWith(RobolectricTestRunner.class)
public class CalcCoreTest {
    /**
     * Key codes the core accepts; digits 0 to 9 are pressed as their own values, and codes not
     * named here (101, 104, 105) appear raw below.
     */
    static final int ADD = 10, SUB = 11, MUL = 12, DIV = 13, EQ = 14, DOT = 15, CONV = 16, MPLUS = 17, RCL = 18,
            STOR = 19, M = 30, YDS = 35, FEET = 36, INCH = 37, FRAC = 38, BKSP = 39, CLEAR = 46;

    static void press(int... keys) {
        for (int key : keys) {
            // true sends the key-up in the same call, so each code acts as one whole keystroke.
            CalcCore.KeyPress(key, true);
        }
    }

    static String shown() {
        return CalcCore.getDisplayText();
    }

    /**
     * Switches only when needed: 1 m converted by FEET, then FEET again, flips the feet display
     * mode, and the two Clears drop the entry and any pending operation.
     */
    static void decimalFirst(boolean decimal) {
        if (CalcCore.gbDispDecimal() != decimal) {
            press(CLEAR, 1, M, FEET, FEET, CLEAR, CLEAR);
        }
    }

    @Before
    public void reset() {
        CalcCore.TotalReset();
    }

    @Test
    public void feetInchFractionEntryAndRounding() {
        // FRAC starts the numerator/denominator part after the inch number; Backspace then removes
        // only the last typed character.
        press(5, FEET, 3, INCH, 1, FRAC, 2);
        assertEquals("5 feet 3 inch 1/2", shown());
        press(BKSP);
        assertEquals("5 feet 3 inch 1/", shown());
        press(4, EQ);
        assertEquals("5 feet 3-1/4 inch", shown());
        // A number after feet is inches; fractions are reduced; 1/3 inch rounds to 5/16.
        press(2, FEET, 6, EQ);
        assertEquals("2 feet 6 inch", shown());
        // 1/3 inch is about 0.333, and the nearest sixteenth is 5/16 (0.3125), hence 1-5/16.
        press(1, INCH, 1, FRAC, 3, EQ);
        assertEquals("1-5/16 inch", shown());
        // "." and "/" once per number.
        press(3, INCH, 1, FRAC, 2, FRAC, DOT, EQ);
        assertEquals("3-1/2 inch", shown());
        decimalFirst(true);
        // 2.5 m is 98.425 inch, or 8 feet 2.425 inch, and 0.425 rounds to 7/16 (0.4375). In
        // decimal mode the first FEET shows decimal feet, and the second switches to fractions.
        press(2, DOT, 5, M, FEET, FEET);
        assertEquals("8 feet 2-7/16 inch", shown());
        // A number typed after a result starts a fresh entry; the core holds 1.6 with the length
        // dimension.
        press(1, DOT, 6, M);
        assertEquals("1.6 m", shown());
        assertEquals(1.6, CalcCore.getValue(), 1e-9);
        assertEquals(CalcCore.DIM_LENGTH, CalcCore.getDimension());
    }

    @Test
    public void eachConversionKind() {
        // A unit key pressed after a finished value converts it: 1.6 m is 62.992 inch, or 5 feet
        // 2.992 inch, which rounds to 5 feet 3 inch.
        press(1, DOT, 6, M, FEET);
        assertEquals("5 feet 3 inch", shown());
        press(YDS);
        assertEquals("1.75 yards", shown());
        // CONV followed by a digit picks a metric unit: 7 gives centimetres and 9 millimetres.
        press(CONV, 7);
        assertEquals("160 cm", shown());
        press(CONV, 9);
        assertEquals("1600 mm", shown());
        press(INCH);
        assertEquals("63 inch", shown());
        press(M);
        assertEquals("1.6 m", shown());
        // M pressed twice makes square metres; 12 m² × 10.7639 = 129.17 square feet.
        press(1, 2, M, M, FEET);
        assertEquals("129.17 square feet", shown());
        press(YDS);
        assertEquals("14.35 square yards", shown());
        press(M);
        assertEquals("12 m²", shown());
        // Three M presses make cubic metres: 3 m³ is 3.92 cubic yards, and 3 × 35.3147 = 105.94
        // cubic feet.
        press(3, M, M, M, YDS);
        assertEquals("3.92 cubic yards", shown());
        press(FEET);
        assertEquals("105.94 cubic feet", shown());
        press(CONV, 7);
        assertEquals("3000000 cm³", shown());
        // Weight per volume, and a plain number given a unit.
        press(2, 4, 0, 0, 101, 104);
        // 2400 entered with codes 101 and 104 shows 149.827 lb/ft³, and 105 then shows the same
        // quantity as 2.4 g/cm³.
        assertEquals("149.827 lb/ft³", shown());
        press(105);
        assertEquals("2.4 g/cm³", shown());
        press(FEET);
        // A length key on a weight per volume is refused with the dimension-error message.
        assertEquals(LanguageStrings.LANGUAGE_STRINGS.getMessage(LanguageStrings.MSG_DIMENSION_ERROR), shown());
        press(3, MUL, 4, EQ, FEET);
        // A unitless result takes the pressed unit, so 12 becomes 12 feet.
        assertEquals("12 feet 0 inch", shown());
    }

    @Test
    public void theSameFeetOrInchKeySwitchesFractionAndDecimalAndIsRemembered() {
        assertFalse(CalcCore.gbDispDecimal());
        press(1, DOT, 6, M, FEET);
        assertEquals("5 feet 3 inch", shown());
        // Pressing the same key again shows decimal feet, and the flag stays set, as the next 1.6
        // m conversion shows.
        press(FEET);
        assertEquals("5.249 feet", shown());
        assertTrue(CalcCore.gbDispDecimal());
        press(1, DOT, 6, M, FEET);
        assertEquals("5.249 feet", shown());
        press(INCH);
        assertEquals("62.992 inch", shown());
        // A second INCH switches back to fractions: 62.992 rounds to 63 inch.
        press(INCH);
        assertEquals("63 inch", shown());
        assertFalse(CalcCore.gbDispDecimal());
        // During an entry the same key raises the power instead.
        press(5, FEET, FEET);
        assertEquals("5 square feet", shown());
    }

    @Test
    public void arithmeticWithDimensionsAndItsErrors() {
        // After 4 FEET the 6 is read as inches: 10 ft − 4 ft 6 in = 5 ft 6 in.
        press(1, 0, FEET, SUB, 4, FEET, 6, EQ);
        assertEquals("5 feet 6 inch", shown());
        press(1, 2, FEET, MUL, 1, 0, FEET, EQ);
        assertEquals("120 square feet", shown());
        // Area times length gives volume: 2 m is 6.5617 ft, and 120 ft² × 6.5617 ft = 787.4 ft³.
        press(MUL, 2, M, EQ);
        assertEquals(CalcCore.DIM_VOLUME, CalcCore.getDimension());
        assertEquals("787.4 cubic feet", shown());
        press(DIV, 2, EQ);
        assertEquals("393.7 cubic feet", shown());
        // Dividing one length by another cancels to a plain number.
        press(9, FEET, DIV, 3, FEET, EQ);
        assertEquals("3", shown());
        assertEquals(CalcCore.DIM_NUMBER, CalcCore.getDimension());
        // Chained, left to right.
        press(2, ADD, 3, MUL, 4, EQ);
        // (2 + 3) × 4 = 20, with no operator precedence.
        assertEquals("20", shown());

        // Unlike dimensions: the key is refused with a one-second message.
        press(4, FEET, ADD, 2, M, M);
        // The refused second M raises a one-second message; updateDisplay ends it and brings back
        // the entry 2 m.
        assertTrue(CalcCore.is1sMessage());
        assertEquals("Dimension Error", shown());
        CalcCore.updateDisplay();
        assertFalse(CalcCore.is1sMessage());
        assertEquals("2 m", shown());
        press(EQ);
        assertEquals("10 feet 6-3/4 inch", shown()); // 4 ft + 2 m, in the first operand's unit
        // Adding a plain number to a length fails only when = is pressed.
        press(4, FEET, ADD, 3, EQ);
        assertEquals("Dimension Error", shown());
        press(2, FEET, MUL, 2, M, M, M);
        assertEquals("Dimension Error", shown());
        // Two Clears drop the error and the pending operation; dividing by zero shows the generic
        // Error.
        press(CLEAR, CLEAR, 1, DIV, 0, EQ);
        assertEquals("Error", shown());

        // A volume times a weight per volume, either way round, is a weight in the unit that this names.
        press(CLEAR, CLEAR, 2, M, M, M, MUL, RCL, 3, EQ);
        // RCL 3 recalls the third stored setting, 2400 kg/m³ by default, so 2 m³ × 2400 = 4800 kg.
        assertEquals("4800 kg", shown());
        press(STOR, MPLUS, ADD, RCL, MPLUS, DIV, RCL, MPLUS, EQ);  // (w + w) / w
        assertEquals("2", shown());
        press(RCL, 3, MUL, 3, YDS, YDS, YDS, EQ);
        // 3 yd³ is 2.2937 m³, and × 2400 kg/m³ = 5504.79 kg.
        assertEquals("5504.79 kg", shown());
        press(MUL, 2, M);
        assertEquals("Dimension Error", shown());
        press(CLEAR, CLEAR, 1, 5, 0, 104, STOR, 3, 2, M, M, M, MUL, RCL, 3, EQ);
        // The 150 entry now sits in setting 3, so the same 2 m³ product comes out as 10594.4 lb.
        assertEquals("10594.4 lb", shown());
        press(FEET);
        assertEquals("Dimension Error", shown());
        press(2, FEET, MUL, RCL, 3, EQ);
        // A length times a weight per volume is refused.
        assertEquals("Dimension Error", shown());

        // Clear clears the entry, a second press the pending operation too.
        press(CLEAR, CLEAR, 7, ADD, 5, CLEAR);
        // One Clear zeros only the entry and keeps the pending addition, so = then gives 7 + 2 =
        // 9.
        assertEquals("0", shown());
        press(2, EQ);
        assertEquals("9", shown());
        press(7, ADD, 5, CLEAR, CLEAR, 2, EQ);
        // The second Clear also drops the +, so = just shows 2.
        assertEquals("2", shown());

        // An = that fails ends the calculation: after the = and Clear that opening Preferences presses,
        // a setting of the right dimension is stored (its keypad presses = before Stor).
        press(CLEAR, CLEAR, 1, 2, M, M, ADD, 3, FEET, EQ);
        assertEquals("Dimension Error", shown());
        CalcCore.updateDisplay();
        // After the failed =, the display falls back to the last entry, 3 feet.
        assertEquals("3 feet 0 inch", shown());
        press(EQ, CLEAR, 1, 5, 0, 104, EQ);
        // storeSetting and getStoredSetting count from 0, so index 2 is the setting recalled with
        // RCL 3; it takes the weight-per-volume entry.
        assertTrue(CalcCore.storeSetting(2));
        press(CLEAR, CLEAR, 1, 0, FEET, DIV, 0, EQ);
        assertEquals("Error", shown());
        press(EQ, CLEAR, 1, 6, INCH, EQ);
        // Index 0 holds a length, so the 16-inch entry is accepted after the divide-by-zero Error.
        assertTrue(CalcCore.storeSetting(0));
    }

    @Test
    public void convIsAOneKeyPrefix() {
        // CONV arms a prefix for the next key only; a digit after it is still entered.
        press(CONV);
        assertTrue(CalcCore.isConvert());
        press(5);
        assertFalse(CalcCore.isConvert());
        assertEquals("5", shown());
        // With no unit value to convert, the 7 after CONV is simply appended to the entry.
        press(CONV, CONV, 7);
        assertEquals("57", shown());
        press(CONV);
        // clearConvert cancels an armed prefix without a key press.
        CalcCore.clearConvert();
        press(9);
        assertEquals("579", shown());
        // CONV then = raises the tape flag, and CONV then M+ the preferences flag; resetTapeorPref
        // lowers both and leaves the entry.
        press(CONV, EQ);
        assertTrue(CalcCore.isTape());
        assertFalse(CalcCore.isPreferences());
        CalcCore.resetTapeorPref();
        press(CONV, MPLUS);
        assertTrue(CalcCore.isPreferences());
        CalcCore.resetTapeorPref();
        assertFalse(CalcCore.isTape() || CalcCore.isPreferences());
        assertEquals("579", shown());
    }

    @Test
    public void memoryAndStoredSettings() {
        // M+ adds with its dimension: 2 ft + 3 ft comes back as 5 feet after two Clears, so Clear
        // leaves memory alone.
        press(2, FEET, MPLUS, 3, FEET, MPLUS, CLEAR, CLEAR, RCL, MPLUS);
        assertEquals("5 feet 0 inch", shown());
        press(2, M, M, MPLUS);
        // An area cannot be added to a memory that holds a length.
        assertEquals("Dimension Error", shown());
        // STOR then M+ replaces the memory, so the area is accepted.
        press(2, M, M, STOR, MPLUS, CLEAR, RCL, MPLUS);
        assertEquals("2 m²", shown());

        // The keypad numbers settings from 1, while getStoredSetting counts from 0.
        assertEquals(3, CalcCore.numStoredSettings());
        press(RCL, 1);
        assertEquals("16 inch", shown());
        press(1, 2, INCH, STOR, 1);
        // 12 inch is stored as 0.3048, so the setting keeps lengths in metres.
        assertEquals(0.3048, CalcCore.getStoredSetting(0), 1e-9);
        press(1, 2, INCH, STOR, 2);
        assertEquals("Dimension Error", shown());
        // Setting 2 keeps its default of 45 after the refused length, then takes the plain 30.
        assertEquals(45, CalcCore.getStoredSetting(1), 0);
        press(3, 0, STOR, 2, RCL, 3);
        assertEquals(30, CalcCore.getStoredSetting(1), 0);
        assertEquals("2400 kg/m³", shown());
        // Pending Rcl / Stor end with clearRecall / clearStore or any other key.
        press(RCL);
        CalcCore.clearRecall();
        press(1);
        assertEquals("1", shown());
        press(STOR);
        CalcCore.clearStore();
        press(2);
        assertEquals("12", shown());
        // An operator after RCL cancels the recall and applies itself, so = gives 12 + 2 = 14.
        press(RCL, ADD, 2);
        assertEquals("2", shown());
        press(EQ);
        assertEquals("14", shown());
    }

    @Test
    public void tapeRecordsEachEntryAndResultWithItsStep() {
        // Each finished step adds one tape line, and the = line holds (2 ft × 3) + 1 ft = 7 ft.
        press(2, FEET, MUL, 3, ADD, 1, FEET, EQ, 4, M, MPLUS);
        String[] steps = {"Entry", "×", "+", "=", "M+"};
        String[] values = {"2 feet 0 inch", "3", "1 feet 0 inch", "7 feet 0 inch", "4 m"};
        assertEquals(steps.length, CalcCore.numEntriesTape());
        for (int i = 0; i < steps.length; i++) {
            // readTape(i) loads entry i, which UnitModel(true) then formats; it returns false past
            // the last entry.
            assertTrue(CalcCore.readTape(i));
            assertEquals(steps[i], LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.tapeUAnnunc(i)));
            assertEquals(values[i], new UnitModel(true).numberWithUnitString(0));
        }
        assertFalse(CalcCore.readTape(steps.length));
    }

    @Test
    public void convertFromDMS() {
        // 45.3 read as degrees.minutes gives 45 + 30/60 = 45.5; below, 10.1530 gives 15 minutes 30
        // seconds.
        press(4, 5, DOT, 3);
        CalcCore.ConvertFromDMS();
        assertEquals(45.5, CalcCore.getValue(), 1e-9);
        press(1, 0, DOT, 1, 5, 3, 0);
        CalcCore.ConvertFromDMS();
        assertEquals(10 + 15 / 60.0 + 30 / 3600.0, CalcCore.getValue(), 1e-9);
        // 10.2583333… is shown with six decimals.
        assertEquals("10.258333", shown());
    }

    @Test
    public void contextCopyClearAndSaveRoundTrip() {
        Context app = RuntimeEnvironment.getApplication();
        // Leaves a memory of 5 ft and a pending 3 + 4, so both can be checked after reloading.
        press(5, FEET, MPLUS, 3, ADD, 4);
        // The boolean selects the saved context: true reads back what is saved here, while false
        // reads another that shows 0.
        CCContext main = new CCContext(app, true);
        main.copyFromCore();
        main.save();

        CalcCore.TotalReset();
        assertEquals("0", shown());
        CCContext other = new CCContext(app, false);
        other.copyToCore();
        assertEquals("0", shown());

        CCContext reloaded = new CCContext(app, true);
        reloaded.copyToCore();
        // The restored context brings back the entry and the pending addition, so = gives 3 + 4 =
        // 7.
        assertEquals("4", shown());
        press(EQ);
        assertEquals("7", shown());

        // clear(): a fresh calculation; memory stays.
        reloaded.clear();
        reloaded.copyToCore();
        assertEquals("0", shown());
        press(EQ);
        // After clear(), no pending operation is left for = to finish.
        assertEquals("0", shown());
        press(RCL, MPLUS);
        assertEquals("5 feet 0 inch", shown());
    }
}
