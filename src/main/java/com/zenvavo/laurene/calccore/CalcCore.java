package com.zenvavo.laurene.calccore;

/**
 * The calculator core. SKELETON: the contract that the rest of the app codes against.
 */
public final class CalcCore {

    public static final int DIM_NUMBER = 0;
    public static final int DIM_LENGTH = 1;
    public static final int DIM_AREA = 2;
    public static final int DIM_VOLUME = 3;
    public static final int DIM_WEIGHT_PER_VOLUME = 4;

    private CalcCore() {
    }

    public static void Init(int model) {
    }

    public static void TotalReset() {
    }

    public static void KeyPress(int keyCode, boolean simulateUpInSameCall) {
    }

    public static void updateDisplay() {
    }

    /** The text that the display shows now: the entry or value with its unit, or a one-second message. */
    public static String getDisplayText() {
        return "0";
    }

    public static boolean is1sMessage() {
        return false;
    }

    public static boolean isConvert() {
        return false;
    }

    public static void clearConvert() {
    }

    public static void clearRecall() {
    }

    public static void clearStore() {
    }

    public static boolean gbDispDecimal() {
        return false;
    }

    public static boolean isTape() {
        return false;
    }

    public static boolean isPreferences() {
        return false;
    }

    public static void resetTapeorPref() {
    }

    public static int numEntriesTape() {
        return 0;
    }

    public static boolean readTape(int i) {
        return false;
    }

    public static int tapeUAnnunc(int i) {
        return 0;
    }

    public static void ConvertFromDMS() {
    }

    /** The current value (entry or result) in base units: m, m², m³, kg/m³, or a plain number. */
    public static double getValue() {
        return 0;
    }

    /** The dimension of the current value, one of the DIM_ constants. */
    public static int getDimension() {
        return DIM_NUMBER;
    }

    /** Shows the given value as a finished value. */
    public static void setValue(double value, int dimension) {
    }

    /** Number of stored settings (the registers that Stor / Rcl with digit keys 1..n reach). */
    public static int numStoredSettings() {
        return 0;
    }

    public static String storedSettingKey(int index) {
        return "";
    }

    public static int storedSettingDimension(int index) {
        return DIM_NUMBER;
    }

    public static double storedSettingDefault(int index) {
        return 0;
    }

    public static double getStoredSetting(int index) {
        return 0;
    }

    public static void setStoredSetting(int index, double value) {
    }
}
