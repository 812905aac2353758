/*
 * Converts a measured number into simulated calculator key presses through a delegate supplied by
 * the caller. The single instance builds, in its constructor, a table that maps measurement type
 * to unit name to a list of key entries. Callers set the delegate, record the type and unit with
 * updateMeasurements, then call displayMeasurement. That call resolves the unit, which may be a
 * numeric index, "Standard" or missing, to a unit name, looks up its key list and replays it: a
 * clear, the digits, then each key. Flagged entries are pressed or skipped depending on the unit
 * and on whether the delegate allows simulation.
 */
package com.zenvavo.laurene.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import timber.log.Timber;

public class BoschMeasurementHandler {
    /*
     * Turns laser distance measurements into simulated calculator key presses
     */
    private String measurementType;
    /**
     * Both fields hold the values from the last updateMeasurements call and are read by
     * displayMeasurement; they start as null.
     */
    private String unit;

    /**
     * simulateKeySequence calls these in a fixed order: one clear, the digits, zero or more key
     * presses, then updateUI. shouldAllowKeyPressSimulation is consulted only through
     * isSimulatedUnit.
     */
    public interface MeasurementDelegate {
        boolean shouldAllowKeyPressSimulation();
        void simulateClearKeyPress();
        void simulateMeasurementDigits(String digits);
        void simulateKeyPressWithValue(int keyValue, boolean simulateUpInSameCall);
        void updateUI();
    }

    /**
     * Must be set before displayMeasurement reaches a known type, because simulateKeySequence and
     * isSimulatedUnit call it directly.
     */
    private MeasurementDelegate delegate;

    public void setDelegate(MeasurementDelegate delegate) {
        this.delegate = delegate;
    }

    public void updateMeasurements(float value, String measurementType, String unit)
    {
        this.measurementType = measurementType;
        this.unit = unit;
    }

    /**
     * Uses the stored type and unit rather than arguments, so updateMeasurements must come first;
     * numberString goes unchanged to the delegate as the digits.
     */
    public void displayMeasurement(String numberString, String mode) {
        applyMeasurement(numberString, validateUnit(this.unit, this.measurementType), this.measurementType);
    }
    /**
     * Passes the unit through for the listed types, and returns null with an error log for any
     * other. "minMax" is not listed, so its unit becomes null, and applyMeasurement then falls
     * back to defaultUnitFor, giving "Feet-Inch-Fractions".
     */
    private String validateUnit(String unit, String measurementType) {
        switch (measurementType) {
            case "area":
            case "wall_area":
            case "distance":
            case "indirect_length":
            case "indirect_height":
            case "double_indirect_height":
            case "volume":
            case "trapezoid":
                return unit;
            default:
                Timber.tag("BoschMeasurementHandler").e("Unknown measurement type: %s", measurementType);
                return null;
        }
    }
    // Function to apply measurement and simulate key presses
    private void applyMeasurement(String numberString, String unit, String measurementType) {
        // Types without a table entry do nothing at all: no clear, no digits, no UI update.
        if (!unitMappings.containsKey(measurementType)) {
            return;
        }

        // A numeric unit is treated as an index into that type's unit list, so "2" for area
        // becomes "Square Yard". Non-numeric names, and null, make parseInt throw, so they pass
        // through unchanged.
        try {
            int unitIndex = Integer.parseInt(unit);
            unit = unitForIndex(unitIndex, measurementType);
        } catch (NumberFormatException ignored) {
        }

        // Example: volume with unit "0" resolves to "Standard" and becomes "Cubic Yard"; area with
        // an out-of-range index such as "9" resolves to null and becomes "Square Feet".
        if((measurementType.equals("area") || measurementType.equals("wall_area") || measurementType.equals("volume") || measurementType.equals("trapezoid"))&& (unit == null || unit.equals("Standard")))
        {
            // there is no "Standard" unit for area or volume, so pick a default one
            if(!measurementType.equals("area") && !measurementType.equals("wall_area"))
                unit = "Cubic Yard";
            else
                unit = "Square Feet";
        }

        Map<String, List<List<Object>>> unitMap = unitMappings.get(measurementType);
        // A unit name missing from this type's table, such as "Decimal Feet" for area, ends the
        // call silently without pressing any key.
        if(unit != null)
            if (unitMap != null && !unitMap.containsKey(unit)) {
                return;
            }

        // Only the length types and minMax can still have a null unit here, and defaultUnitFor has
        // a default for each of them.
        if(unit == null)
            unit = defaultUnitFor(measurementType);

        List<List<Object>> keySequence = unitMap.get(unit);
        if(keySequence != null)
            simulateKeySequence(numberString, keySequence, measurementType, unit);
        else
            Timber.tag("BoschMeasurementHandler").e("No mapping found for unit: " + unit + " in measurement type: " + measurementType);
    }

    /**
     * The area and volume cases are not reached from applyMeasurement, which has already replaced
     * a null unit for those types.
     */
    private String defaultUnitFor(String measurementType)
    {
        switch (measurementType)
        {
            case "indirect_length":
            case "indirect_height":
            case "double_indirect_height":
            case "distance":
            case "minMax":
                return("Feet-Inch-Fractions");  // the default conversion
            case "area": return "Square Feet";
            case "volume": return "Cubic Yard";
        }
        return null;
    }

    /**
     * The array order defines the index mapping, and it differs from the order of the unit list in
     * initMappings. For example, distance index 3 is "Meter", and any index outside 0 to 5 gives
     * null.
     */
    private String unitForIndex(int index, String measurementType) {
    final String[] lengthUnits = { "Feet-Inch-Fractions", "Decimal Feet", "Decimal Inches", "Meter", "Centimeter", "Millimeter" };
    final String[] areaUnits = { "Standard", "Square Feet", "Square Yard", "Square Meter" };
    final String[] volumeUnits = { "Standard", "Cubic Yard", "Cubic Feet", "Cubic Meter" };

    switch (measurementType) {
        case "distance":
        case "indirect_length":
        case "indirect_height":
        case "double_indirect_height":
            return (index >= 0 && index < lengthUnits.length) ? lengthUnits[index] : null;
        case "area":
        case "wall_area":
            return (index >= 0 && index < areaUnits.length) ? areaUnits[index] : null;
        case "volume":
        case "trapezoid":
            return (index >= 0 && index < volumeUnits.length) ? volumeUnits[index] : null;
        default:
            Timber.tag("MeasurementHandler").e("Unknown measurement type: %s", measurementType);
            return null;
    }
    }
    private static BoschMeasurementHandler instance;

    /**
     * Synchronized so that concurrent first calls create only one instance and one mapping table.
     */
    public static synchronized BoschMeasurementHandler getInstance() {
        if (instance == null) {
            instance = new BoschMeasurementHandler();
        }
        return instance;
    }

    /**
     * Private, so the table is built once, eagerly, when getInstance first creates the instance.
     */
    private BoschMeasurementHandler() {
        initMappings();
    }

    // Each base entry is the meter key, pressed the given number of times
    private List areaBaseUnits()
    {
        return List.of(30, "m", "", false, 2);
    }
    private List lengthBaseUnits()
    {
        return List.of(30, "m", "", false, 1);
    }
    private List volumeBaseUnits()
    {
        return List.of(30, "m", "", false, 3);

    }
    /**
     * Each result is the base meter entry followed by the unit's keys. An unknown unit gives an
     * empty list, which would clear and enter digits without pressing any unit key. Example:
     * "Centimeter" gives key 30 once, then 16, then 7.
     */
    private List lengthConversions(String unit)
    {
        List conversion = lengthBaseUnits();
        switch (unit)
        {
            case "Meter":
                return List.of(conversion, meterUnits);

            case "Decimal Inches":
                return List.of(conversion, inchUnits, inchPreferredUnits);

            case "Centimeter":
                return List.of(conversion, conversionUnits, centimeterUnits);

            case "Millimeter":
            return List.of(conversion, conversionUnits, millimeterUnits);

            case "Feet-Inch-Fractions":
            case "Decimal Feet":
                // Both names share one sequence. They differ only in whether the trailing entry
                // flagged true survives the isSimulatedUnit check.
                return List.of(conversion, feetUnits, feetPreferredUnits);        }
        return Collections.emptyList();
    }
    
    /**
     * Square Meter needs only the base entry; Square Feet and Square Yard each add one unit key
     * after it.
     */
    private List areaConversions(String unit)
    {
        List conversion = areaBaseUnits();

        switch (unit)
        {
            case "Square Meter":
                return List.of(conversion);
            case "Square Feet":
                return List.of(conversion, feetUnits);
            case "Square Yard":
                return List.of(conversion, yardUnits);
        }
        return Collections.emptyList();    }
    /**
     * Follows the area pattern, with the base entry repeated three times instead of twice.
     */
    private List volumeConversions(String unit)
    {
        List conversion = volumeBaseUnits();
        switch (unit)
        {
            case "Cubic Meter":
                return List.of(conversion);
            case "Cubic Feet":
                return List.of(conversion, feetUnits);
            case "Cubic Yard":
                return List.of(conversion, yardUnits);
        }
        return Collections.emptyList();
    }


    /**
     * The outer key is the measurement type and the inner key the unit name; the value is the key
     * entry list. It is filled once in the constructor and only read afterwards.
     */
    private Map<String, Map<String, List<List<Object>>>> unitMappings;
    private void initMappings()
    {
        unitMappings = new HashMap<>();

        // This list only decides which units get table entries; unit indexes come from
        // unitForIndex, not from this order.
        List distanceUnits = List.of(
                "Meter",
                "Feet-Inch-Fractions",
                "Decimal Feet",
                "Decimal Inches",
                "Centimeter",
                "Millimeter"
        );

        addMapping("distance", distanceUnits, (unit -> lengthConversions(unit)));
        addMapping("minMax", distanceUnits, (unit -> lengthConversions(unit)));
        addMapping("indirect_height", distanceUnits, (unit -> lengthConversions(unit)));
        addMapping("double_indirect_height", distanceUnits, (unit -> lengthConversions(unit)));
        addMapping("indirect_length", distanceUnits, (unit -> lengthConversions(unit)));

        List squareUnits = List.of(  "Square Meter", "Square Feet", "Square Yard");

        addMapping("area", squareUnits, (unit -> areaConversions(unit)));
        addMapping("wall_area", squareUnits, (unit -> areaConversions(unit)));
        List cubeUnits = List.of( "Cubic Meter", "Cubic Feet", "Cubic Yard");

        addMapping("volume", cubeUnits, (unit -> volumeConversions(unit)));
        addMapping("trapezoid", cubeUnits,(unit -> volumeConversions(unit)));
    }

    /**
     * Calls the generator once per unit name. The unchecked casts assume every element of units is
     * a String and every generated list holds key entries.
     */
    private void addMapping(String unitTypeKey, List units, Function<String, List> conversionsGenerator)
    {
        Map<String, List<List<Object>>> map = new HashMap<>();
        for (String unit : (List<String>)units)
        {
            map.put(unit, (List<List<Object>>) conversionsGenerator.apply(unit));
        }
        unitMappings.put(unitTypeKey, map);
    }

    /**
     * Each entry holds a key code, two labels, a flag and an optional repeat count.
     * simulateKeySequence reads only index 0 (key code), index 3 (flag) and index 4 (repeat
     * count).
     */
    private static final List meterUnits = List.of(14, "=", "Tape", false);
    private static final List feetUnits = List.of(36, "Feet", "", false);
    private static final List feetPreferredUnits = List.of(36, "Feet", "", true);
    private static final List inchUnits = List.of(37, "Inch", "", false);
    private static final List inchPreferredUnits = List.of(37, "Inch", "", true);
    private static final List centimeterUnits = List.of(7, "7", "cm", false);
    private static final List millimeterUnits = List.of(9,  "9", "mm", false);
    private static final List conversionUnits = List.of(16, "Conv", "", false);
    private static final List yardUnits = List.of(35, "Yds", "", false);

    /**
     * Decides whether flagged entries are pressed. If the delegate allows simulation, only
     * "Feet-Inch-Fractions" presses them; otherwise only "Decimal Inches" and "Decimal Feet" do.
     * No other unit's sequence has a flagged entry.
     */
    private boolean isSimulatedUnit(String unit) {
        boolean isSimulated = delegate.shouldAllowKeyPressSimulation();
        return (unit.equals("Feet-Inch-Fractions") && isSimulated) ||
               (unit.equals("Decimal Inches") && !isSimulated) ||
               (unit.equals("Decimal Feet") && !isSimulated);
    }

    /**
     * Example: distance in "Decimal Feet" with simulation disallowed gives a clear, the digits,
     * key 30 once, key 36, then key 36 again from the flagged entry. With simulation allowed, the
     * second 36 is skipped.
     */
    private void simulateKeySequence(String numberString, List<List<Object>> keySequence, String measurementType, String unit) {
        delegate.simulateClearKeyPress();
        delegate.simulateMeasurementDigits(numberString);
        
        for (Object keyObject : keySequence) {
            // A malformed entry stops the remaining keys, but updateUI still runs after the loop.
            if (!(keyObject instanceof List)) {
                Timber.tag("BoschMeasurementHandler").e("Unexpected format for keyValue: %s", keyObject);
                break;
            }

            List<Object> keyValue = (List<Object>) keyObject;

            if (keyValue.size() < 4 || keyValue.size() > 5) {
                Timber.tag("BoschMeasurementHandler").e("Unexpected number of elements in keyValue: %s", keyValue);
                break;
            }

            // The casts require an Integer at index 0 and a Boolean at index 3; any other type
            // throws ClassCastException.
            int keyCode = (int) keyValue.get(0);
            boolean isSimulated = (boolean) keyValue.get(3);
            if(isSimulated && !isSimulatedUnit(unit))
                continue;

            if(keyValue.size() == 4)
            {
                delegate.simulateKeyPressWithValue(keyCode, false);
            }
            else if(keyValue.size() == 5)
            {
                // A repeat count of 0 or less presses nothing for that entry.
                int repeat = (int) keyValue.get(4);
                for (int i = 0; i < repeat; i++) {
                    // Every press passes false for simulateUpInSameCall, including repeated ones.
                    delegate.simulateKeyPressWithValue(keyCode, false);
                }
            }
        }
        delegate.updateUI();
    }
}
