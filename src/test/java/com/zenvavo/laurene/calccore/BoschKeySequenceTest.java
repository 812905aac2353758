/*
 * Drives BoschMeasurementHandler through a delegate that turns each of its requests into CalcCore
 * key presses, then reads the core's display text. measure() installs the delegate on the shared
 * handler instance, records the value with its type and unit string, and asks the handler to
 * display the value formatted with %g. The core's state persists across its static calls, so it is
 * reset before each test and the display mode is set per case.
 */
package com.zenvavo.laurene.calccore;

import static org.junit.Assert.assertEquals;

import com.zenvavo.laurene.util.BoschMeasurementHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BoschMeasurementHandler's key sequences for each unit list, through the real core. */
@RunWith(RobolectricTestRunner.class)
public class BoschKeySequenceTest {

    /** Forwards to CalcCore the way BaseMainActivity does. */
    private static final BoschMeasurementHandler.MeasurementDelegate DELEGATE = new BoschMeasurementHandler.MeasurementDelegate() {
        @Override
        public boolean shouldAllowKeyPressSimulation() {
            // Answers with the core's current decimal-or-fraction display flag, which decimalFirst
            // switches before each length case.
            return CalcCore.gbDispDecimal();
        }

        @Override
        public void simulateClearKeyPress() {
            // 46 is the core's Clear code (CLEAR in CalcCoreTest).
            simulateKeyPressWithValue(46, false);
        }

        @Override
        public void simulateMeasurementDigits(String digits) {
            // Only digits and '.' become keys, with 15 as the point; any other character is
            // dropped. Example: "2.50000" presses 2, 15, 5, 0, 0, 0, 0.
            for (char c : digits.toCharArray()) {
                if (Character.isDigit(c)) {
                    simulateKeyPressWithValue(Character.getNumericValue(c), false);
                } else if (c == '.') {
                    simulateKeyPressWithValue(15, false);
                }
            }
        }

        @Override
        public void simulateKeyPressWithValue(int keyValue, boolean simulateUpInSameCall) {
            CalcCore.KeyPress(keyValue, simulateUpInSameCall);
        }

        @Override
        public void updateUI() {
        }
    };

    private static String measure(float value, String type, String unit) {
        BoschMeasurementHandler handler = BoschMeasurementHandler.getInstance();
        handler.setDelegate(DELEGATE);
        handler.updateMeasurements(value, type, unit);
        // %g gives six significant digits, so 2.5f becomes "2.50000" and 12f becomes "12.0000";
        // the same string goes into both display arguments.
        String digits = String.format(java.util.Locale.US, "%g", value);
        handler.displayMeasurement(digits, digits);
        return CalcCore.getDisplayText();
    }

    @Before
    public void reset() {
        CalcCore.TotalReset();
    }

    @Test
    public void lengthUnitsEndInTheirDisplayWhicheverFormComesFirst() {
        // Each unit runs once with the core starting in fraction display and once in decimal
        // display, so the expected text must not depend on the mode left over.
        for (boolean decimalFirst : new boolean[]{false, true}) {
            String[][] cases = {
                    {"Meter", "2.5 m"}, {"Feet-Inch-Fractions", "8 feet 2-7/16 inch"}, {"Decimal Feet", "8.202 feet"},
                    {"Decimal Inches", "98.425 inch"}, {"Centimeter", "250 cm"}, {"Millimeter", "2500 mm"},
                    {"0", "8 feet 2-7/16 inch"}, {null, "8 feet 2-7/16 inch"}};
            for (String[] c : cases) {
                CalcCoreTest.decimalFirst(decimalFirst);
                // The message names the unit and the mode, so a failure shows which pair broke.
                assertEquals(c[0] + " " + decimalFirst, c[1], measure(2.5f, "distance", c[0]));
            }
        }
    }

    @Test
    public void areaUnitsRaiseTheMeterEntryAndConvert() {
        // The metre entry is raised to square metres; the core keeps the raw 12 as its value, with
        // the area dimension.
        assertEquals("12.0000 m²", measure(12f, "area", "Square Meter"));
        assertEquals(12, CalcCore.getValue(), 1e-9);
        assertEquals(CalcCore.DIM_AREA, CalcCore.getDimension());
        assertEquals("129.17 square feet", measure(12f, "area", "Square Feet"));
        // Here the type is wall_area, yet the area path still applies; "2" ends in square yards
        // and "Standard" in square feet.
        assertEquals("14.35 square yards", measure(12f, "wall_area", "2"));
        assertEquals("129.17 square feet", measure(12f, "area", "Standard"));
    }

    @Test
    public void volumeUnitsRaiseTheMeterEntryTwiceAndConvert() {
        assertEquals("3.00000 m³", measure(3f, "volume", "Cubic Meter"));
        assertEquals(CalcCore.DIM_VOLUME, CalcCore.getDimension());
        assertEquals("105.94 cubic feet", measure(3f, "trapezoid", "Cubic Feet"));
        // For volume, "1" and a null unit both end in cubic yards, and "trapezoid" takes the
        // volume path.
        assertEquals("3.92 cubic yards", measure(3f, "volume", "1"));
        assertEquals("3.92 cubic yards", measure(3f, "volume", null));
    }
}
