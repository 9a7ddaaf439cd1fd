/*
 * Reads Android system properties by calling android.os.SystemProperties.get through reflection,
 * caching the class and Method in static fields after the first lookup. Any failure returns null,
 * and getSystemPropertyOrDefault replaces a null or empty result with the caller's default.
 */
package com.tencent.kgvmp.util;

import com.tencent.kgvmp.common.Constants;

import java.lang.reflect.Method;

public class SystemPropUtil {
    private final static String tag = Constants.tag;
    private static Class systemPropertiesClass;
    private static Method getMethod;

    public static String getSystemProperty(String name) {
        try {
            if (systemPropertiesClass == null) {
                systemPropertiesClass =  Class.forName("android.os.SystemProperties");
            }
            if (getMethod == null) {
                getMethod = systemPropertiesClass.getMethod("get", String.class, String.class);
            }
            return (String) getMethod.invoke(null, name, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getSystemPropertyOrDefault(String key, String defaultValue) {
        String result = getSystemProperty(key);
        if(TextUtil.isEmpty(result)) {
            result = defaultValue;
        }
        return result;
    }

}
