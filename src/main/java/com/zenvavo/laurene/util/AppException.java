package com.zenvavo.laurene.util;

/**
 * An exception with a title and a message fit to show to the user.
 */
public class AppException extends Exception {

    private final String _title;

    public AppException(String title, String message) {
        super(message);
        _title = title;
    }

    public String getTitle() {
        return _title;
    }
}
