/*
 * Holds one process-wide application Context, either set explicitly or found lazily through
 * GameContextUtil's reflective engine lookup.
 */
package com.tencent.kgvmp.util;

import android.content.Context;

import com.tencent.kgvmp.common.Constants;

public class AppUtil {
    private final static String tag = Constants.tag;
    private static Context context = null;
    public static Context getContext() {
        // A failed lookup leaves the cache null, so the next call tries again.
        if (context == null) {
            context = GameContextUtil.getApplicationContext();
            if (context == null) {
                LogUtil.error(tag, "AppUtil: context is null! U should init sdk first.");
                return null;
            }
        }
        return context;
    }

    public static void setContext(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext();
        } else {
            context = GameContextUtil.getApplicationContext();
        }
    }
}
