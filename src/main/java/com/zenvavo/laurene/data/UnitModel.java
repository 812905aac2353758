package com.zenvavo.laurene.data;

import com.zenvavo.laurene.calccore.CalcCore;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A value with its unit: the value in base units (m, m², m³, kg/m³, kg or plain), its dimension, the
 * unit it is shown in and, for feet and inch lengths, whether it is shown as feet-inch-fractions.
 */
public class UnitModel {

    /** Units are the key codes that give them; cm and mm are the codes NumberSettingsActivity uses (Conv 7, Conv 9). */
    public static final int UNIT_NONE = 0;
    public static final int UNIT_M = 30;
    public static final int UNIT_YD = 35;
    public static final int UNIT_FT = 36;
    public static final int UNIT_IN = 37;
    public static final int UNIT_CM = -7;
    public static final int UNIT_MM = -9;
    /** Weight-per-volume units, 100 to 105: t/m³, kg/m³, short tn/yd³, lb/yd³, lb/ft³, g/cm³. */
    public static final int UNIT_KG_PER_M3 = 101;

    private static final double FOOT = 0.3048;
    private static final double INCH = 0.0254;
    private static final double YARD = 0.9144;
    private static final double POUND = 0.45359237;
    private static final double SHORT_TON = 907.18474;
    private static final double CUBIC_YARD = YARD * YARD * YARD;
    private static final double CUBIC_FOOT = FOOT * FOOT * FOOT;

    private static final String[] WPV_LABELS = {"t/m³", "kg/m³", "tons/yd³", "lb/yd³", "lb/ft³", "g/cm³"};
    private static final double[] WPV_FACTORS = {1000, 1, SHORT_TON / CUBIC_YARD, POUND / CUBIC_YARD, POUND / CUBIC_FOOT, 1000};
    /** A weight's unit is the weight-per-volume unit whose weight it names. */
    private static final String[] WEIGHT_LABELS = {"t", "kg", "tons", "lb", "lb", "g"};
    private static final double[] WEIGHT_FACTORS = {1000, 1, SHORT_TON, POUND, POUND, 0.001};

    public double value;
    public int dimension;
    public int unit;
    public boolean fractional;

    /**
     * @param fromTape <code>true</code> for the tape entry that CalcCore.readTape last loaded,
     *                 <code>false</code> for the core's current value.
     */
    public UnitModel(boolean fromTape) {
        this(fromTape ? CalcCore.tapeEntry() : CalcCore.currentModel());
    }

    public UnitModel(UnitModel other) {
        this(other.value, other.dimension, other.unit, other.fractional);
    }

    public UnitModel(double value, int dimension, int unit, boolean fractional) {
        this.value = value;
        this.dimension = dimension;
        this.unit = unit;
        this.fractional = fractional;
    }

    public static boolean isWeightPerVolume(int unit) {
        return unit >= 100 && unit <= 105;
    }

    public static boolean isLength(int unit) {
        return unit == UNIT_M || unit == UNIT_CM || unit == UNIT_MM || isImperial(unit);
    }

    public static boolean isImperial(int unit) {
        return unit == UNIT_YD || unit == UNIT_FT || unit == UNIT_IN;
    }

    public static boolean isUnit(int key) {
        return isLength(key) || isWeightPerVolume(key);
    }

    /** One unit in base units (m for lengths, kg/m³ for weight per volume). */
    public static double factor(int unit) {
        switch (unit) {
            case UNIT_CM: return 0.01;
            case UNIT_MM: return 0.001;
            case UNIT_FT: return FOOT;
            case UNIT_IN: return INCH;
            case UNIT_YD: return YARD;
            default: return isWeightPerVolume(unit) ? WPV_FACTORS[unit - 100] : 1;
        }
    }

    /** The name of a unit raised to a power (1 length, 2 area, 3 volume). */
    public static String label(int unit, int power) {
        if (isWeightPerVolume(unit)) {
            return WPV_LABELS[unit - 100];
        }
        String suffix = power == 2 ? "²" : power == 3 ? "³" : "";
        String prefix = power == 2 ? "square " : power == 3 ? "cubic " : "";
        switch (unit) {
            case UNIT_M: return "m" + suffix;
            case UNIT_CM: return "cm" + suffix;
            case UNIT_MM: return "mm" + suffix;
            case UNIT_FT: return prefix + "feet";
            case UNIT_IN: return prefix + "inch";
            case UNIT_YD: return prefix + "yards";
            default: return "";
        }
    }

    /**
     * The value with its unit as the screen shows it.
     *
     * @param format 0: as shown (the only form).
     */
    public String numberWithUnitString(int format) {
        if (dimension == CalcCore.DIM_NUMBER || unit == UNIT_NONE) {
            return plain(value, 6);
        }
        if (dimension == CalcCore.DIM_LENGTH && fractional && (unit == UNIT_FT || unit == UNIT_IN)) {
            return fractionString();
        }
        if (dimension == CalcCore.DIM_WEIGHT) {
            return plain(value / WEIGHT_FACTORS[unit - 100], 2) + " " + WEIGHT_LABELS[unit - 100];
        }
        int power = dimension == CalcCore.DIM_WEIGHT_PER_VOLUME ? 1 : dimension;
        double shown = value / Math.pow(factor(unit), power);
        return plain(shown, dimension == CalcCore.DIM_AREA || dimension == CalcCore.DIM_VOLUME ? 2 : 3) + " " + label(unit, power);
    }

    /** Feet-inch-fractions (or inch-fractions) to the nearest 1/16 inch, the fraction reduced. */
    private String fractionString() {
        long sixteenths = Math.round(Math.abs(value) / INCH * 16);
        String sign = value < 0 && sixteenths > 0 ? "-" : "";
        if (unit == UNIT_IN) {
            return sign + inchString(sixteenths) + " inch";
        }
        return sign + (sixteenths / 192) + " feet " + inchString(sixteenths % 192) + " inch";
    }

    private static String inchString(long sixteenths) {
        long whole = sixteenths / 16;
        long numerator = sixteenths % 16;
        if (numerator == 0) {
            return Long.toString(whole);
        }
        long denominator = 16;
        while (numerator % 2 == 0) {
            numerator /= 2;
            denominator /= 2;
        }
        return (whole > 0 ? whole + "-" : "") + numerator + "/" + denominator;
    }

    private static String plain(double v, int decimals) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return "Error";
        }
        String s = BigDecimal.valueOf(v).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return s.equals("-0") ? "0" : s;
    }
}
