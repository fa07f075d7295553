package com.obnomex.util;

/**
 * Lenient parsing of values read from server data.
 */
public class Parse {

    /**
     * The string as an int (surrounding blanks ignored); def for null or text that is no int.
     */
    public static int integer(String s, int def) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
