package com.zenvavo.data;

import androidx.annotation.NonNull;

/**
 * A dotted version number such as 10.17.8.
 */
public final class Version implements Comparable<Version> {

    private final int[] _parts;

    private Version(int[] parts) {
        _parts = parts;
    }

    /**
     * Parses a dotted version number.
     *
     * @return The version, or <code>null</code> when the text is no version.
     */
    public static Version newVersion(String text) {
        if (text == null || !text.matches("\\d+(\\.\\d+)*")) {
            return null;
        }

        String[] strings = text.split("\\.");
        int[] parts = new int[strings.length];
        for (int i = 0; i < strings.length; ++i) {
            try {
                parts[i] = Integer.parseInt(strings[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return new Version(parts);
    }

    /**
     * Compares part by part; a missing part counts as 0, so 10.17 equals 10.17.0.
     */
    @Override
    public int compareTo(@NonNull Version other) {
        int length = Math.max(_parts.length, other._parts.length);
        for (int i = 0; i < length; ++i) {
            int a = i < _parts.length ? _parts[i] : 0;
            int b = i < other._parts.length ? other._parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _parts.length; ++i) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(_parts[i]);
        }
        return sb.toString();
    }
}
