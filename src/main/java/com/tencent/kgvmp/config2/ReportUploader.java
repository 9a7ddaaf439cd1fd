package com.tencent.kgvmp.config2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A black or white list of the cloud config: {"brands":[..],"models":[..],"ranges":[..]}. Entries
 * are compared as written (brands and models lowercase, "ALL" for any); a range is a number or
 * "min,max". manufacturers and mobiles are the brand and model lists under the names the notch
 * config uses. A missing list is empty, never null.
 */
public class ReportUploader {
    public String[] brands = new String[0];
    public String[] models = new String[0];
    public String[] ranges = new String[0];
    public String[] manufacturers = brands;
    public String[] mobiles = models;

    private static String[] list(JSONObject json, String key) throws JSONException {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return new String[0];
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getString(i);
        }
        return result;
    }

    public boolean parse(JSONObject json) throws JSONException {
        brands = list(json, "brands");
        models = list(json, "models");
        ranges = list(json, "ranges");
        manufacturers = brands;
        mobiles = models;
        return true;
    }
}
