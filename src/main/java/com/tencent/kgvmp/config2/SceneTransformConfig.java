/*
 * Loads scene code mappings from the root config and answers lookups by exact string key.
 */
package com.tencent.kgvmp.config2;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The "sceneTransform" section: {"scene code":"code the vendor gets", ...}.
 */
public class SceneTransformConfig {
    private final HashMap<String, String> codes = new HashMap<String, String>();

    public boolean parse(JSONObject root) {
        JSONObject object = root.optJSONObject("sceneTransform");
        // An empty section counts as absent, so map returns null for every code.
        if (object == null || object.length() == 0) {
            return false;
        }
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String code = it.next();
            // Entries are added without clearing older ones; a later parse overwrites matching
            // codes.
            codes.put(code, object.optString(code));
        }
        return true;
    }

    /** Null when the code has no mapping. */
    public String map(String code) {
        return codes.get(code);
    }
}
