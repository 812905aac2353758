package com.zenvavo.laurene.calccore;

import com.zenvavo.laurene.data.UnitModel;
import com.zenvavo.laurene.util.LanguageStrings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The calculator core: takes key presses, keeps the entry, the pending operation, the memory, the
 * stored settings and the tape, and gives the text that the display shows.
 *
 * An entry is the list of keys typed since it began (digits, ".", "/" and unit keys), read again
 * after every key; a finished value is a UnitModel. Operations run from left to right.
 */
public final class CalcCore {

    public static final int DIM_NUMBER = 0;
    public static final int DIM_LENGTH = 1;
    public static final int DIM_AREA = 2;
    public static final int DIM_VOLUME = 3;
    public static final int DIM_WEIGHT_PER_VOLUME = 4;
    /** A volume times a weight per volume; its unit is the weight-per-volume unit that names its weight. */
    public static final int DIM_WEIGHT = 5;

    // Key codes (res/values/calculator.xml).
    private static final int KEY_ADD = 10;
    private static final int KEY_SUBTRACT = 11;
    private static final int KEY_MULTIPLY = 12;
    private static final int KEY_DIVIDE = 13;
    private static final int KEY_EQUAL = 14;
    private static final int KEY_DECIMAL = 15;
    private static final int KEY_CONVERT = 16;
    private static final int KEY_MEMORY_PLUS = 17;
    private static final int KEY_RECALL = 18;
    private static final int KEY_STORE = 19;
    private static final int KEY_FRACTION = 38;
    private static final int KEY_BACKSPACE = 39;
    private static final int KEY_CLEAR = 46;
    private static final int KEY_LEGACY_CLEAR = 72;
    private static final int MAX_DIGITS = 12;
    private static final int MAX_TAPE = 500;

    private static final String[] SETTING_KEYS = {"StudSpacing", "Angle", "WeightPerVolume"};
    private static final int[] SETTING_DIMENSIONS = {DIM_LENGTH, DIM_NUMBER, DIM_WEIGHT_PER_VOLUME};
    private static final double[] SETTING_DEFAULTS = {0.4064, 45, 2400};
    private static final int[] SETTING_UNITS = {UnitModel.UNIT_IN, UnitModel.UNIT_NONE, UnitModel.UNIT_KG_PER_M3};

    // The state that a CCContext keeps.
    private static final List<Integer> entry = new ArrayList<>();
    private static UnitModel current = zero();
    private static UnitModel accumulator = zero();
    private static UnitModel memory = zero();
    private static int pendingOperation;
    private static boolean operandReady;
    private static boolean dispDecimal;
    private static boolean typed;
    private static double[] storedSettings = SETTING_DEFAULTS.clone();
    private static int[] storedUnits = SETTING_UNITS.clone();
    private static final List<UnitModel> tape = new ArrayList<>();
    private static final List<Integer> tapeSteps = new ArrayList<>();

    // Transient state.
    private static int model;
    private static int message;
    private static boolean convert;
    private static int prefix;
    private static boolean tapeRequested;
    private static boolean preferencesRequested;
    private static boolean lastKeyWasClear;
    private static UnitModel tapeEntry = zero();

    private CalcCore() {
    }

    public static void Init(int calculatorModel) {
        model = calculatorModel;
    }

    /** Back to a new calculator: stored settings at their defaults, memory and tape empty. */
    public static void TotalReset() {
        loadState("{}");
        storedSettings = SETTING_DEFAULTS.clone();
        storedUnits = SETTING_UNITS.clone();
        message = 0;
        convert = false;
        prefix = 0;
        tapeRequested = false;
        preferencesRequested = false;
        lastKeyWasClear = false;
    }

    public static void KeyPress(int keyCode, boolean simulateUpInSameCall) {
        message = 0;
        boolean wasClear = lastKeyWasClear;
        lastKeyWasClear = false;

        if (prefix != 0) {
            boolean recall = prefix == KEY_RECALL;
            prefix = 0;
            if (keyCode >= 1 && keyCode <= numStoredSettings()) {
                if (recall) {
                    recallValue(storedSettingModel(keyCode - 1));
                } else {
                    storeSetting(keyCode - 1);
                }
                return;
            }
            if (keyCode == KEY_MEMORY_PLUS) {
                if (recall) {
                    recallValue(memory);
                } else {
                    finishEntry();
                    memory = new UnitModel(current);
                }
                return;
            }
        }

        if (convert) {
            convert = false;
            switch (keyCode) {
                case KEY_EQUAL: tapeRequested = true; return;
                case KEY_MEMORY_PLUS: preferencesRequested = true; return;
                case 7: unitKey(UnitModel.UNIT_CM); return;
                case 9: unitKey(UnitModel.UNIT_MM); return;
                case KEY_CONVERT: return;
                default: break;
            }
        }

        if (keyCode >= 0 && keyCode <= 9 || keyCode == KEY_DECIMAL || keyCode == KEY_FRACTION) {
            typeKey(keyCode);
        } else if (keyCode >= KEY_ADD && keyCode <= KEY_DIVIDE) {
            operation(keyCode);
        } else if (UnitModel.isUnit(keyCode)) {
            unitKey(keyCode);
        } else {
            switch (keyCode) {
                case KEY_EQUAL: equal(); break;
                case KEY_CONVERT: convert = true; break;
                case KEY_MEMORY_PLUS: memoryPlus(); break;
                case KEY_RECALL:
                case KEY_STORE: prefix = keyCode; break;
                case KEY_BACKSPACE: backspace(); break;
                case KEY_CLEAR:
                case KEY_LEGACY_CLEAR: clear(wasClear); lastKeyWasClear = true; break;
                default: break;
            }
        }
    }

    /** Ends the one-second message. */
    public static void updateDisplay() {
        message = 0;
    }

    /** The text that the display shows now: the entry or value with its unit, or a one-second message. */
    public static String getDisplayText() {
        if (message != 0) {
            return LanguageStrings.LANGUAGE_STRINGS.getMessage(message);
        }
        return entry.isEmpty() ? current.numberWithUnitString(0) : parse(entry).text;
    }

    /** The small marks beside the display: Conv, M, Rcl or Stor, and the pending operation. */
    public static String getAnnunciatorText() {
        StringBuilder sb = new StringBuilder();
        if (convert) sb.append("Conv ");
        if (memory.value != 0) sb.append("M ");
        if (prefix != 0) sb.append(prefix == KEY_RECALL ? "Rcl " : "Stor ");
        if (pendingOperation != 0) sb.append(LanguageStrings.LANGUAGE_STRINGS.getMessage(step(pendingOperation)));
        return sb.toString().trim();
    }

    public static boolean is1sMessage() {
        return message != 0;
    }

    public static boolean isConvert() {
        return convert;
    }

    public static void clearConvert() {
        convert = false;
    }

    public static void clearRecall() {
        if (prefix == KEY_RECALL) prefix = 0;
    }

    public static void clearStore() {
        if (prefix == KEY_STORE) prefix = 0;
    }

    /** Whether a conversion to feet or inch shows decimals first (the user's last choice). */
    public static boolean gbDispDecimal() {
        return dispDecimal;
    }

    public static boolean isTape() {
        return tapeRequested;
    }

    public static boolean isPreferences() {
        return preferencesRequested;
    }

    public static void resetTapeorPref() {
        tapeRequested = false;
        preferencesRequested = false;
    }

    public static int numEntriesTape() {
        return tape.size();
    }

    /** Loads tape entry i for <code>new UnitModel(true)</code>. */
    public static boolean readTape(int i) {
        if (i < 0 || i >= tape.size()) {
            return false;
        }
        tapeEntry = tape.get(i);
        return true;
    }

    /** The message id of tape entry i's step. */
    public static int tapeUAnnunc(int i) {
        return i >= 0 && i < tapeSteps.size() ? tapeSteps.get(i) : LanguageStrings.MSG_NONE;
    }

    public static UnitModel tapeEntry() {
        return tapeEntry;
    }

    /** The current value: the entry as read so far, or the finished value. */
    public static UnitModel currentModel() {
        return entry.isEmpty() ? current : parse(entry).model;
    }

    /**
     * Reads the current value as degrees.minutes-seconds (D.MMSS) and shows it as decimal degrees.
     * A value that was not typed (recalled, or a result of none typed) is decimal already.
     */
    public static void ConvertFromDMS() {
        finishEntry();
        if (!typed) {
            return;
        }
        long units = Math.round(Math.abs(current.value) * 1e6);
        double degrees = units / 1000000 + (units % 1000000 / 10000) / 60.0 + (units % 10000) / 100.0 / 3600.0;
        current = new UnitModel(Math.signum(current.value) * degrees, DIM_NUMBER, UnitModel.UNIT_NONE, false);
    }

    /** The current value (entry or result) in base units: m, m², m³, kg/m³, kg, or a plain number. */
    public static double getValue() {
        return currentModel().value;
    }

    /** The dimension of the current value, one of the DIM_ constants. */
    public static int getDimension() {
        return currentModel().dimension;
    }

    /** Number of stored settings (the registers that Stor / Rcl with digit keys 1..n reach). */
    public static int numStoredSettings() {
        return SETTING_KEYS.length;
    }

    public static String storedSettingKey(int index) {
        return SETTING_KEYS[index];
    }

    public static int storedSettingDimension(int index) {
        return SETTING_DIMENSIONS[index];
    }

    public static double storedSettingDefault(int index) {
        return SETTING_DEFAULTS[index];
    }

    public static double getStoredSetting(int index) {
        return storedSettings[index];
    }

    /** The unit that the stored setting was stored in, its default unit until then. */
    public static int getStoredSettingUnit(int index) {
        return storedUnits[index];
    }

    /** Sets the stored setting to a value in base units, shown in its default unit. */
    public static void setStoredSetting(int index, double value) {
        setStoredSetting(index, value, SETTING_UNITS[index]);
    }

    public static void setStoredSetting(int index, double value, int unit) {
        storedSettings[index] = value;
        storedUnits[index] = unit;
    }

    /** The stored setting as Rcl shows it. */
    public static UnitModel storedSettingModel(int index) {
        return new UnitModel(storedSettings[index], SETTING_DIMENSIONS[index], storedUnits[index], true);
    }

    // Keys.

    private static void typeKey(int key) {
        if (!entry.isEmpty() && !parse(entry).open) {
            entry.clear();
        }
        int start = entry.size();
        while (start > 0 && !UnitModel.isUnit(entry.get(start - 1))) {
            start--;
        }
        List<Integer> segment = entry.subList(start, entry.size());
        boolean hasDecimal = segment.contains(KEY_DECIMAL);
        boolean hasFraction = segment.contains(KEY_FRACTION);
        if (key == KEY_DECIMAL && (hasDecimal || hasFraction)
                || key == KEY_FRACTION && (hasDecimal || hasFraction || segment.isEmpty())
                || segment.size() >= MAX_DIGITS) {
            return;
        }
        entry.add(key);
    }

    private static void unitKey(int unit) {
        if (!entry.isEmpty()) {
            Parsed p = parse(entry);
            int last = entry.get(entry.size() - 1);
            boolean raise = last == unit && p.units == 1 && UnitModel.isLength(unit) && p.power < 3;
            if (!UnitModel.isUnit(last) || raise) {
                if (p.lastUnit != 0 && UnitModel.isWeightPerVolume(p.lastUnit) != UnitModel.isWeightPerVolume(unit)) {
                    message = LanguageStrings.MSG_DIMENSION_ERROR;
                    return;
                }
                entry.add(unit);
                Parsed q = parse(entry);
                int highest = q.units == 1 && UnitModel.isLength(unit) ? DIM_VOLUME : q.model.dimension;
                boolean fits = pendingOperation == 0;
                for (int dimension = q.model.dimension; !fits && dimension <= highest; dimension++) {
                    fits = resultDimension(accumulator.dimension, pendingOperation, dimension) >= 0;
                }
                if (!fits) {
                    // The entry would not fit the pending operation, even raised further (m, m², m³): refuse the key.
                    entry.remove(entry.size() - 1);
                    message = LanguageStrings.MSG_DIMENSION_ERROR;
                }
                return;
            }
            finishEntry();
        }
        convertCurrent(unit);
    }

    /** A unit key on a finished value: gives a plain number the unit, converts, or switches feet/inch display. */
    private static void convertCurrent(int unit) {
        boolean feetOrInch = unit == UnitModel.UNIT_FT || unit == UnitModel.UNIT_IN;
        if (current.dimension == DIM_NUMBER) {
            boolean wpv = UnitModel.isWeightPerVolume(unit);
            current = new UnitModel(current.value * UnitModel.factor(unit), wpv ? DIM_WEIGHT_PER_VOLUME : DIM_LENGTH, unit, feetOrInch && !dispDecimal);
        } else if (current.dimension == DIM_WEIGHT || UnitModel.isWeightPerVolume(unit) != (current.dimension == DIM_WEIGHT_PER_VOLUME)) {
            message = LanguageStrings.MSG_DIMENSION_ERROR;
            return;
        } else if (unit == current.unit) {
            if (current.dimension == DIM_LENGTH && feetOrInch) {
                current.fractional = !current.fractional;
                dispDecimal = !current.fractional;
            }
        } else {
            current.unit = unit;
            current.fractional = current.dimension == DIM_LENGTH && feetOrInch && !dispDecimal;
        }
        if (pendingOperation != 0 && !operandReady) {
            accumulator = new UnitModel(current);
        }
    }

    private static void operation(int key) {
        finishEntry();
        if (pendingOperation != 0 && operandReady) {
            UnitModel result = apply(accumulator, pendingOperation, current);
            if (result == null) {
                return;
            }
            addTape(step(pendingOperation), current);
            accumulator = result;
        } else if (pendingOperation == 0) {
            if (operandReady) {
                addTape(LanguageStrings.MSG_ENTRY, current);
            }
            accumulator = new UnitModel(current);
        }
        pendingOperation = key;
        operandReady = false;
        current = new UnitModel(accumulator);
    }

    private static void equal() {
        finishEntry();
        if (pendingOperation != 0) {
            if (operandReady) {
                UnitModel result = apply(accumulator, pendingOperation, current);
                if (result == null) {
                    pendingOperation = 0;  // an = that fails ends the calculation
                    return;
                }
                addTape(step(pendingOperation), current);
                addTape(LanguageStrings.MSG_EQUAL, result);
                current = result;
            } else {
                current = new UnitModel(accumulator);
            }
            pendingOperation = 0;
        } else if (operandReady) {
            addTape(LanguageStrings.MSG_ENTRY, current);
        }
        operandReady = false;
    }

    private static void memoryPlus() {
        finishEntry();
        if (memory.value == 0) {
            memory = new UnitModel(current);
        } else if (memory.dimension != current.dimension) {
            message = LanguageStrings.MSG_DIMENSION_ERROR;
            return;
        } else {
            memory.value += current.value;
        }
        addTape(LanguageStrings.MSG_MEMORY_PLUS, current);
    }

    private static void recallValue(UnitModel value) {
        entry.clear();
        typed = false;
        current = new UnitModel(value);
        operandReady = true;
    }

    /**
     * Stores the current value in the stored setting when its dimension fits.
     *
     * @return <code>false</code>, with the dimension error message, when it doesn't fit.
     */
    public static boolean storeSetting(int index) {
        finishEntry();
        if (current.dimension != SETTING_DIMENSIONS[index]) {
            message = LanguageStrings.MSG_DIMENSION_ERROR;
            return false;
        }
        setStoredSetting(index, current.value, current.unit);
        return true;
    }

    private static void backspace() {
        if (!entry.isEmpty()) {
            entry.remove(entry.size() - 1);
            if (entry.isEmpty()) {
                current = zero();
                operandReady = false;
            }
        }
    }

    /** The first Clear clears the entry; a second one in a row clears the pending operation too. */
    private static void clear(boolean all) {
        entry.clear();
        convert = false;
        prefix = 0;
        current = zero();
        operandReady = false;
        if (all) {
            pendingOperation = 0;
            accumulator = zero();
        }
    }

    private static void finishEntry() {
        if (!entry.isEmpty()) {
            current = parse(entry).model;
            entry.clear();
            operandReady = true;
            typed = true;
        }
    }

    // Arithmetic with dimensions.

    /**
     * The dimension of a op b, or -1 when the dimensions don't fit. A weight per volume or a weight
     * goes with plain numbers and its own kind only, but a volume times a weight per volume is a weight.
     */
    private static int resultDimension(int a, int operation, int b) {
        boolean wpv = a >= DIM_WEIGHT_PER_VOLUME || b >= DIM_WEIGHT_PER_VOLUME;
        switch (operation) {
            case KEY_ADD:
            case KEY_SUBTRACT:
                return a == b ? a : -1;
            case KEY_MULTIPLY:
                if (a + b == DIM_VOLUME + DIM_WEIGHT_PER_VOLUME && Math.max(a, b) == DIM_WEIGHT_PER_VOLUME) return DIM_WEIGHT;
                if (wpv) return a == DIM_NUMBER || b == DIM_NUMBER ? a + b : -1;
                return a + b <= DIM_VOLUME ? a + b : -1;
            default:
                if (wpv) return b == DIM_NUMBER ? a : a == b ? DIM_NUMBER : -1;
                return a >= b ? a - b : -1;
        }
    }

    private static UnitModel apply(UnitModel a, int operation, UnitModel b) {
        int dimension = resultDimension(a.dimension, operation, b.dimension);
        if (dimension < 0) {
            message = LanguageStrings.MSG_DIMENSION_ERROR;
            return null;
        }
        double value;
        switch (operation) {
            case KEY_ADD: value = a.value + b.value; break;
            case KEY_SUBTRACT: value = a.value - b.value; break;
            case KEY_MULTIPLY: value = a.value * b.value; break;
            default: value = b.value == 0 ? Double.NaN : a.value / b.value; break;
        }
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            message = LanguageStrings.MSG_ERROR;
            return null;
        }
        if (dimension == DIM_NUMBER) {
            return new UnitModel(value, dimension, UnitModel.UNIT_NONE, false);
        }
        // The unit comes from the first operand that has one of the result's kind.
        boolean wpv = dimension >= DIM_WEIGHT_PER_VOLUME;
        UnitModel source = (a.dimension >= DIM_WEIGHT_PER_VOLUME) == wpv && a.dimension != DIM_NUMBER ? a : b;
        boolean fractional = dimension == DIM_LENGTH && (source.dimension == DIM_LENGTH ? source.fractional
                : (source.unit == UnitModel.UNIT_FT || source.unit == UnitModel.UNIT_IN) && !dispDecimal);
        return new UnitModel(value, dimension, source.unit, fractional);
    }

    private static int step(int operation) {
        return LanguageStrings.MSG_ADD + operation - KEY_ADD;
    }

    private static void addTape(int step, UnitModel value) {
        tapeSteps.add(step);
        tape.add(new UnitModel(value));
        if (tape.size() > MAX_TAPE) {
            tapeSteps.remove(0);
            tape.remove(0);
        }
    }

    private static UnitModel zero() {
        return new UnitModel(0, DIM_NUMBER, UnitModel.UNIT_NONE, false);
    }

    // Reading an entry.

    private static final class Parsed {
        UnitModel model;
        String text;
        int units;
        int lastUnit;
        int power = 1;
        boolean open;
    }

    /**
     * Reads an entry: numbers (with "." or a fraction "a/b"), each followed by its unit. The same
     * length unit again right after itself raises the power (m, m², m³). A number after feet is
     * inches, after yards feet, after inch more inches.
     */
    private static Parsed parse(List<Integer> keys) {
        Parsed p = new Parsed();
        StringBuilder text = new StringBuilder();
        StringBuilder number = new StringBuilder();
        double total = 0;
        boolean mixed = false;
        boolean fraction = false;
        int labelStart = 0;
        int previous = Integer.MIN_VALUE;
        for (int key : keys) {
            if (!UnitModel.isUnit(key)) {
                number.append(key == KEY_DECIMAL ? '.' : key == KEY_FRACTION ? '/' : (char) ('0' + key));
            } else if (number.length() == 0 && key == previous) {
                p.power++;
                text.setLength(labelStart);
                text.append(UnitModel.label(key, p.power));
            } else {
                mixed |= p.lastUnit != 0 && p.lastUnit != key;
                fraction |= number.indexOf("/") >= 0;
                total += readNumber(number) * UnitModel.factor(key);
                appendNumber(text, number).append(' ');
                labelStart = text.length();
                text.append(UnitModel.label(key, 1));
                p.lastUnit = key;
                p.units++;
                number.setLength(0);
            }
            previous = key;
        }
        boolean trailing = number.length() > 0;
        if (trailing) {
            appendNumber(text, number);
            fraction |= number.indexOf("/") >= 0;
            int smaller = p.lastUnit == UnitModel.UNIT_YD ? UnitModel.UNIT_FT : UnitModel.UNIT_IN;
            if (p.lastUnit == 0) {
                total = readNumber(number);
            } else {
                total += readNumber(number) * UnitModel.factor(smaller);
                mixed |= smaller != p.lastUnit;
            }
        }
        p.open = trailing || p.lastUnit == 0 || UnitModel.isImperial(p.lastUnit) && p.power == 1;
        p.text = text.length() == 0 ? "0" : text.toString();

        int unit = p.lastUnit == 0 ? UnitModel.UNIT_NONE : mixed ? UnitModel.UNIT_FT : p.lastUnit;
        int dimension = p.lastUnit == 0 ? DIM_NUMBER : UnitModel.isWeightPerVolume(unit) ? DIM_WEIGHT_PER_VOLUME : p.power;
        double value = dimension >= DIM_AREA && dimension <= DIM_VOLUME ? total * Math.pow(UnitModel.factor(unit), p.power - 1) : total;
        boolean feetOrInch = unit == UnitModel.UNIT_FT || unit == UnitModel.UNIT_IN;
        p.model = new UnitModel(value, dimension, unit, dimension == DIM_LENGTH && feetOrInch && (mixed || fraction || !dispDecimal));
        return p;
    }

    private static StringBuilder appendNumber(StringBuilder text, StringBuilder number) {
        if (text.length() > 0) text.append(' ');
        if (number.length() == 0 || number.charAt(0) == '.') text.append('0');
        return text.append(number);
    }

    private static double readNumber(CharSequence number) {
        String s = number.toString();
        int slash = s.indexOf('/');
        double value = toDouble(slash < 0 ? s : s.substring(0, slash));
        if (slash >= 0) {
            double denominator = toDouble(s.substring(slash + 1));
            if (denominator != 0) value /= denominator;
        }
        return value;
    }

    private static double toDouble(String s) {
        try {
            return s.isEmpty() || s.equals(".") ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // The state as a plain string, for CCContext.

    /** The core's state (entry, values, memory, display choice, tape); the stored settings are kept apart. */
    static String saveState() {
        try {
            JSONObject o = new JSONObject();
            o.put("entry", new JSONArray(entry));
            o.put("current", toJson(current));
            o.put("accumulator", toJson(accumulator));
            o.put("memory", toJson(memory));
            o.put("operation", pendingOperation);
            o.put("operandReady", operandReady);
            o.put("dispDecimal", dispDecimal);
            JSONArray rows = new JSONArray();
            for (int i = 0; i < tape.size(); i++) rows.put(toJson(tape.get(i)).put(tapeSteps.get(i)));
            o.put("tape", rows);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads a state that saveState gave; what it lacks takes the values of a new calculator. */
    static void loadState(String state) {
        try {
            JSONObject o = new JSONObject(state);
            entry.clear();
            JSONArray keys = o.optJSONArray("entry");
            for (int i = 0; keys != null && i < keys.length(); i++) entry.add(keys.getInt(i));
            current = fromJson(o.optJSONArray("current"));
            accumulator = fromJson(o.optJSONArray("accumulator"));
            memory = fromJson(o.optJSONArray("memory"));
            pendingOperation = o.optInt("operation");
            operandReady = o.optBoolean("operandReady");
            dispDecimal = o.optBoolean("dispDecimal");
            tape.clear();
            tapeSteps.clear();
            JSONArray rows = o.optJSONArray("tape");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                tape.add(fromJson(rows.getJSONArray(i)));
                tapeSteps.add(rows.getJSONArray(i).getInt(4));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The state with a fresh calculation (no entry, value 0, nothing pending); memory and tape stay. */
    static String clearedState(String state) {
        try {
            JSONObject o = new JSONObject(state);
            for (String key : new String[]{"entry", "current", "accumulator", "operation", "operandReady"}) {
                o.remove(key);
            }
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONArray toJson(UnitModel m) throws JSONException {
        return new JSONArray().put(m.value).put(m.dimension).put(m.unit).put(m.fractional ? 1 : 0);
    }

    private static UnitModel fromJson(JSONArray a) throws JSONException {
        return a == null ? zero() : new UnitModel(a.getDouble(0), a.getInt(1), a.getInt(2), a.getInt(3) != 0);
    }
}
