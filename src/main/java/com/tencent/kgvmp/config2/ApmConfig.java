/*
 * Parses the APM section of the cloud config. parseConfig reads the "position" name list and, for
 * each name, parses the object stored under that same name into an ApmItem. Each ApmItem holds two
 * boolean flags plus the item's keys as strings.
 */
package com.tencent.kgvmp.config2;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** APM 方案 Config 解析类 */
public class ApmConfig {
    /**
     * Names in the order given by "position", including any whose item failed to parse.
     */
    public String[] positions;
    /**
     * Only the items whose own parse succeeded, keyed by position name.
     */
    public HashMap<String, ApmItem> items;

    public class ApmItem {
        public boolean toMEnabled;
        public boolean toBEnabled;
        public HashMap<String, String> values;

        public boolean parseConfig(JSONObject jsonItem) {
            try {
                Iterator<String> itors = jsonItem.keys();
                // values is rebuilt on every call, so a reparse drops keys from an earlier parse.
                values = new HashMap<String, String>();
                while (itors.hasNext()) {
                    String key = String.valueOf(itors.next());
                    if (key.equals("toM")) {
                        toMEnabled = jsonItem.getBoolean(key);
                    }
                    if (key.equals("toB")) {
                        toBEnabled = jsonItem.getBoolean(key);
                        continue;
                    }
                    // getString turns numbers and booleans into text; any failure makes this
                    // method return false.
                    String value = jsonItem.getString(key);
                    values.put(key, value);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public boolean parseConfig(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("position");
            int posSize = jsonArray.length();
            positions = new String[posSize];
            items = new HashMap<String, ApmItem>();
            for (int i = 0; i < posSize; i++) {
                String pos = jsonArray.getString(i);
                positions[i] = pos;
                // A position listed without a matching object throws, so the whole parse returns
                // false with positions and items only partly filled. For example, position
                // ["a","b"] with only "a" present fails on "b".
                JSONObject jsonItem = jsonObject.getJSONObject(pos);
                ApmItem item = new ApmItem();
                boolean itemResult = item.parseConfig(jsonItem);
                if (itemResult) {
                    items.put(pos, item);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
