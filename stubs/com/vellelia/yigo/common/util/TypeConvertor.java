package com.vellelia.yigo.common.util;

/**
 * Stand-in for the app framework (the host program): converts formula values.
 */
public class TypeConvertor {
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    public static int toInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = toString(value).trim();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }
}
