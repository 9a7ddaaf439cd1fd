/*
 * Formats the current time with a pattern string. TimePattern names three patterns, and Pattern
 * offers one of them under the same constant name.
 */
package com.tencent.kgvmp.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the current time. format and formatCurrentTime are one method under two names.
 */
public class TimeFormat {

    public enum TimePattern {
        PATTERN1("yyyy-MM-dd"),
        PATTERN2("yyyy-MM-dd HH:mm:ss.SSS"),
        PATTERN3("yyyy-MM-dd HH:mm:ss");

        private final String pattern;

        TimePattern(String pattern) {
            this.pattern = pattern;
        }

        public String getPattern() {
            return pattern;
        }
    }

    public enum Pattern {
        PATTERN3;

        public String getPattern() {
            // Looks up the TimePattern constant of the same name, so PATTERN3 gives "yyyy-MM-dd
            // HH:mm:ss".
            return TimePattern.valueOf(name()).getPattern();
        }
    }

    public static String format(String pattern) {
        // Builds a new formatter on each call, in the default time zone.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }

    public static String formatCurrentTime(String pattern) {
        return format(pattern);
    }
}
