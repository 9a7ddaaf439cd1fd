/*
 * Keeps one process-wide map of string entries, each read back either whole or as a "name,value"
 * pair split at its comma. Callers get the shared instance through getInstance and fill it with
 * setConfigValue before the getters can find anything.
 */
package com.tencent.kgvmp.config;

import com.tencent.kgvmp.common.Constants;

import java.util.HashMap;

public class ConfigStore {
    private final static String TAG = Constants.TAG;

    private HashMap<String, String> configMap= new HashMap<>();
    private long lastUpdateTime = 0;

    /**
     * This is volatile so that the double-checked lock in getInstance never hands another thread a
     * reference to an object whose construction that thread cannot yet see.
     */
    static private volatile ConfigStore INSTANCE = null;

    private String defaultKey = "abcdef0123456789";
    private String defaultIv = "1020304050607080";

    private ConfigStore() {
    }

    public static ConfigStore getInstance(){
        if(INSTANCE == null) {
            synchronized (ConfigStore.class) {
                if(INSTANCE == null) {
                    INSTANCE = new ConfigStore();
                }
            }
        }
        return INSTANCE;
    }

    public String getConfigValue(String key) {
        if(key == null) {
            return "-3";
        }
        String entry = configMap.get(key);
        if(entry == null) {
            return "-2";
        }
        // Only an entry with exactly one comma is split, so "fps,60" yields "60". "a,b,c" returns
        // the whole entry, and so does "fps,", because split drops the trailing empty string. A
        // null key gives "-3" and an absent key gives "-2".
        String[] parts = entry.split(",");
        if(parts.length == 2) {
            return parts[1];
        }
        return entry;
    }

    public String getConfigName(String key) {
        if(key == null) {
            return "none";
        }
        String entry = configMap.get(key);
        if(entry == null) {
            return "none";
        }
        // Uses the same split rule as getConfigValue but takes the part before the comma; a null
        // key and an unknown key both give "none".
        String[] parts = entry.split(",");
        if(parts.length == 2) {
            return parts[0];
        }
        return entry;
    }

    public String getConfigDetail(String key){
        return configMap.get(key);
    }

    public void setConfigValue(String key, String value) {
        configMap.put(key, value);
    }
}
