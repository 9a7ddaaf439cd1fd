/*
 * Builds a table from manufacturer name to a list of channel names out of JSON config, and answers
 * which list applies to the running device. parseChannelControl has to succeed before getChannels
 * returns anything but null.
 */
package com.tencent.kgvmp.config2;

import com.tencent.kgvmp.util.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-manufacturer channel lists read from the "vendorChannelControl" config section. Keys are
 * stored lowercased, as getChannels looks them up.
 */
public class ChannelControl {

    /**
     * Null until a parse reaches a non-empty section. It is replaced before entries are read, so a
     * parse that throws midway leaves only the entries read so far.
     */
    public HashMap<String, ArrayList<String>> channelMap;

    public ArrayList<String> getChannels() {
        if (null == channelMap) {
            return null;
        }
        String vendor = DeviceInfo.getManufacturer();

        // Falls back to the "default" entry when the manufacturer has no own list.
        ArrayList<String> result = channelMap.containsKey(vendor.toLowerCase())?
                channelMap.get(vendor.toLowerCase()) : channelMap.get("default");
        // A missing list and an empty list both come back as null.
        if (null != result && result.size() > 0) {
            return result;
        }
        return null;
    }

    public boolean parseChannelControl(JSONObject json) {
        try {
            JSONObject object = json.getJSONObject("vendorChannelControl");
            if (object.length() <= 0) {
                return false;
            }
            channelMap = new HashMap<String, ArrayList<String>>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String vendor = iterator.next();
                JSONArray array = object.getJSONArray(vendor);
                // Vendors with an empty array get no entry, so they fall back to "default": with
                // {"xiaomi":[],"default":["a"]} a xiaomi device gets ["a"].
                if (array.length() > 0) {
                    ArrayList<String> list = new ArrayList<String>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.getString(i));
                    }
                    channelMap.put(vendor.toLowerCase(), list);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }
}
