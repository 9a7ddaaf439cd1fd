/*
 * Null-or-empty test for strings; whitespace-only text counts as non-empty.
 */
package com.tencent.kgvmp.util;

public class TextUtil {
    public static boolean isEmpty(String text) {
        return (text == null || text.length() == 0);
    }
}
