package com.tencent.kgvmp.config2;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The "sceneTypeControl" section: {"scene id":vendor id, ...}; a scene it doesn't list is not
 * sent to the vendor.
 */
public class SceneTypeConfig {
    private final HashMap<String, Integer> vendorIds = new HashMap<String, Integer>();

    public boolean parse(JSONObject root) {
        JSONObject object = root.optJSONObject("sceneTypeControl");
        if (object == null || object.length() == 0) {
            return false;
        }
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String scene = it.next();
            vendorIds.put(scene, object.optInt(scene, -1));
        }
        return true;
    }

    /** -1 when the scene is not listed. */
    public int getVendorId(String scene) {
        Integer id = vendorIds.get(scene);
        return id == null ? -1 : id;
    }
}
