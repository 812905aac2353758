/*
 * Maps a calculator key code to the name of a help page. getHelpFileName picks one of two fixed
 * tables, indexed by key code, according to CalcCore's convert flag. Before that, it shifts three
 * key codes when the TrigMode preference is on. calculatorKeyForKeyCode returns null whatever it
 * is given.
 */
package com.zenvavo.laurene.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.zenvavo.laurene.Const;
import com.zenvavo.laurene.calccore.CalcCore;

public class CalculatorHelper {

    public static Const.CalculatorKey calculatorKeyForKeyCode(Context context, int keyCode) {
        return null;
    }

    /**
     * The key code is used directly as an array index, so it must run from 0 to the table length
     * minus one; a negative or larger code throws ArrayIndexOutOfBoundsException. The result can
     * be a page name, an empty string or null, each returned as found, so callers must handle all
     * three.
     */
    public static String getHelpFileName(@NonNull Context context, int keyCode) {
        String helpName = null;
        // Read while convert mode is on. Several key codes share one page name, and some positions
        // hold an empty string or null.
        String[] convertHelpFilenames = {
                "Cost",
                "Help",
                "Help",
                "Help",
                "Help",
                "Conversions",
                "Help",
                "Conversions",
                "BdFeet",
                "Conversions",
                "Help",
                "Help",
                "Help",
                "Clear",
                "Tape",
                "Help",
                "Help",
                "Preferences",
                "Memory",
                "Memory",
                "Blocks",
                "Stored",
                "Stored",
                "Stored",
                "Stored",
                "Stored",
                "Sheets",
                "Stored",
                "Stored",
                "Stored",
                "Conversions",
                "Conversions",
                "Conversions",
                "Conversions",
                "Conversions",
                "Conversions",
                "Conversions",
                "Conversions",
                "Help",
                "Help",
                "Help",
                "Help",
                "Help",
                "Help",
                "Help",
                "Help",
                "Clear",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "Help",
                null,
        };

        // Read otherwise. It holds its own names for the same key codes, so one key can map to
        // different pages in the two modes.
        String[] standardHelpFileNames = {
                "Help",
                "Help",
                "Help",
                "Help",
                "Help",
                "Help",
                "Help",
                "Help",
                "Help",
                "Help",
                "Help",
                "Help",
                "Help",
                "Help",
                "Help",
                "Help",
                "Help",
                "Memory",
                "Memory",
                "Memory",
                "Concrete",
                "Blocks",
                "Gravel",
                "Deck",
                "Fence",
                "Studs",
                "Flooring",
                "CustomTile",
                "Tile",
                "Paint",
                "Conversions",
                "Conversions",
                "Conversions",
                "Conversions",
                "Conversions",
                "DimEntry",
                "DimEntry",
                "DimEntry",
                "DimEntry",
                "Help",
                "Help",
                "Clear",
                "Help",
                "Help",
                "Help",
                "Help",
                "Clear",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "Clear",
                null,
        };

        // Reads the default shared preferences on every call, so a TrigMode change takes effect on
        // the next lookup.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // TrigMode counts as off when the key is absent.
        if (preferences.getBoolean("TrigMode", false))
        {
            // Example: with TrigMode on, key code 32 is looked up at index 43; codes outside 31 to
            // 33 are unchanged.
            if (keyCode >= 31 && keyCode <= 33) keyCode += 11;
        }
        // convert mode applies to a single help lookup and is cleared afterwards
        if (CalcCore.isConvert())
        {
            // clearConvert is called before the table lookup, so it runs even when the index turns
            // out to be out of range.
            CalcCore.clearConvert();
            helpName = convertHelpFilenames[keyCode];
        }
        else
        {
            // Takes the standard table whenever convert mode is off, after any TrigMode shift has
            // been applied.
            helpName = standardHelpFileNames[keyCode];
        }

        return helpName;
    }
}
