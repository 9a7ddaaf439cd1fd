package com.tencent.kgvmp.config2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;

/**
 * The "limitKey" section: the command ids that are limited for the vendor.
 */
public class VendorLimitConfig {
    public HashSet<String> keys = new HashSet<String>();

    public boolean parse(JSONObject root) {
        JSONArray array = root.optJSONArray("limitKey");
        if (array == null || array.length() == 0) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            keys.add(array.optString(i));
        }
        return true;
    }
}
