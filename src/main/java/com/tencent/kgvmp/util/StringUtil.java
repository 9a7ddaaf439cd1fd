/*
 * Joins lists and arrays into delimited strings and tests array membership. The join methods
 * return "" for a null or empty input and place the delimiter only between elements, so
 * ["a","b","c"] with "," gives "a,b,c".
 */
package com.tencent.kgvmp.util;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class StringUtil {
    /**
     * The pattern ".00" prints exactly two decimals and no digit before the point for values under
     * 1. For example, 3.14159 gives "3.14" and 0.5 gives ".50".
     */
    private static DecimalFormat decimalFormat = new DecimalFormat(".00");

    public static String join(ArrayList<String> strings, String delimiter) {
        if (strings == null)   return "";
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String str : strings) {
            if (!first) {
                builder.append(delimiter);
            } else {
                first = false;
            }
            // A null element is appended as the text "null".
            builder.append(str);
        }
        return builder.toString();
    }

    public static String joinFloats(float[] values, String delimiter) {
        if (values == null)   return "";
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (float value : values) {
            if (!first) {
                builder.append(delimiter);
            } else {
                first = false;
            }
            builder.append(decimalFormat.format(value));
        }
        return builder.toString();
    }

    public static boolean containsString(String[] strings, String target) {
        for (String s : strings) {
            // Exact, case-sensitive equality.
            if (s.equals(target)) {
                return true;
            }
        }
        return false;
    }

    public static String joinIntegers(ArrayList<Integer> integers, String delimiter) {
        if (integers == null)   return "";
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Integer i : integers) {
            if (!first) {
                builder.append(delimiter);
            } else {
                first = false;
            }
            builder.append(i);
        }
        return builder.toString();
    }
}
