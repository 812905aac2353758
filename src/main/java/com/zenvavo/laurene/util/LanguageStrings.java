/*
 * Maps a message id to its text by using the id as an index into MESSAGES, so each constant must
 * equal the position of its text in that array.
 */
package com.zenvavo.laurene.util;

/**
 * Texts of the calculator core's message ids: the steps of the tape and the one-second messages.
 */
public class LanguageStrings {
    public static final int MSG_NONE = 0;
    public static final int MSG_ENTRY = 1;
    public static final int MSG_ADD = 2;
    public static final int MSG_SUBTRACT = 3;
    public static final int MSG_MULTIPLY = 4;
    public static final int MSG_DIVIDE = 5;
    public static final int MSG_EQUAL = 6;
    public static final int MSG_MEMORY_PLUS = 7;
    public static final int MSG_DIMENSION_ERROR = 8;
    public static final int MSG_ERROR = 9;

    private static final String[] MESSAGES = {
            "", "Entry", "+", "-", "×", "÷", "=", "M+", "Dimension Error", "Error"
    };

    public static final LanguageStrings LANGUAGE_STRINGS = new LanguageStrings();

    public String getMessage(int id) {
        // Ids outside the array give "", the same as MSG_NONE: 9 gives "Error", 10 gives "".
        return id >= 0 && id < MESSAGES.length ? MESSAGES[id] : "";
    }
}
