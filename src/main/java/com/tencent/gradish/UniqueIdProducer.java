/*
 * Loads a native library once when the class loads, then asks it for two identifier strings and
 * caches each per instance on the first produceID call. The first string must be 66 characters
 * long: its first two characters act as single-character flags and the remaining 64 become a
 * shared static ID. The second string is published unchanged. The static getters return null until
 * produceID has run.
 */
package com.tencent.gradish;

import android.content.Context;
import android.util.Log;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.util.LogUtil;

public class UniqueIdProducer {

    private static final String TAG = Constants.TAG;

    /**
     * These are static, so a later instance's produceID overwrites the values every caller sees.
     */
    private static String uniqueID;
    private static String uniqueIDL2;
    private String fullID;
    private String fullIDL2;

    static {
        try {
            System.loadLibrary("gradish");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "load gradish lib failed.");
        }
    }

    private native String getID(Context context);

    private native String getIDL2(Context context);

    public static String getCommonUniqueID() {
        return uniqueID;
    }

    public static String getCommonUniqueIDL2() {
        return uniqueIDL2;
    }

    public String getFlag1() {
        // A missing or wrongly sized ID yields "-1" instead of letting substring throw.
        if (fullID == null || fullID.length() != 66) {
            return "-1";
        }
        return fullID.substring(0, 1);
    }

    public String getFlag2() {
        if (fullID == null || fullID.length() != 66) {
            return "-1";
        }
        return fullID.substring(1, 2);
    }

    public UniqueIdProducer produceID(Context context) {
        // If the native call returned null, the field stays null and the call is retried next
        // time.
        if (fullID == null) {
            this.fullID = getID(context);
            if (this.fullID == null) {
                // These are failure codes: "-11" for a null result and "-12" for a wrong length,
                // so a 65-character result gives "-12".
                uniqueID = "-11";
            } else if (this.fullID.length() != 66) {
                uniqueID = "-12";
            } else {
                // This drops both flag characters and leaves 64 characters.
                uniqueID = this.fullID.substring(2);
            }
            LogUtil.debug(TAG, "gradish produce ID: " + this.fullID);
            LogUtil.debug(TAG, "gradish unique ID: " + uniqueID);
        }
        if (fullIDL2 == null) {
            fullIDL2 = getIDL2(context);
            LogUtil.debug(TAG, "gradish produce ID2: " + fullIDL2);
            // No length check applies here, so a null native result is published as null.
            uniqueIDL2 = fullIDL2;
        }
        return this;
    }
}
