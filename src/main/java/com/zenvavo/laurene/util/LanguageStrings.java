package com.zenvavo.laurene.util;

/**
 * Texts of the core's message ids. SKELETON.
 */
public class LanguageStrings {
    public static final LanguageStrings LANGUAGE_STRINGS = new LanguageStrings();

    public String getMessage(int id) {
        return "";
    }
}
