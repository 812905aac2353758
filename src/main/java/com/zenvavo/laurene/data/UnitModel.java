package com.zenvavo.laurene.data;

/**
 * A value with its unit. SKELETON.
 */
public class UnitModel {

    /**
     * @param fromTape <code>true</code> for the tape entry that CalcCore.readTape last loaded.
     */
    public UnitModel(boolean fromTape) {
    }

    public String numberWithUnitString(int format) {
        return "";
    }
}
