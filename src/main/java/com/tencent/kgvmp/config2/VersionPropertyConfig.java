/*
 * Chooses which system property names to read for the device's ROM and software version, from the
 * "versionPropertyConfig" section. Built-in property names are the starting values.
 * parseVersionProperty overwrites defaultRom and defaultSoftware from the "default" entry, and rom
 * and software from the entry keyed by the lowercased manufacturer. Any key absent from the JSON
 * keeps its previous value.
 */
package com.tencent.kgvmp.config2;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.util.DeviceInfo;
import com.tencent.kgvmp.util.LogUtil;

import org.json.JSONObject;

public class VersionPropertyConfig {

    public String rom = "ro.build.version.release";
    public String software = "ro.build.display.id";
    public String manufacturer;

    public String defaultRom = "ro.build.version.release";
    public String defaultSoftware = "ro.build.display.id";

    public boolean parseVersionProperty(JSONObject json) {
        try {
            manufacturer = DeviceInfo.getManufacturer().toLowerCase();

            JSONObject object = json.getJSONObject("versionPropertyConfig");
            // Keys must be lowercase to match: a device reporting "OPPO" finds "oppo" but not
            // "Oppo".
            JSONObject vendor = object.has(manufacturer)?object.getJSONObject(manufacturer) : null;
            JSONObject def = object.has("default")?object.getJSONObject("default") : null;
            if (null != def) {
                if (def.has("rom")) {
                    defaultRom = def.getString("rom");
                }
                if (def.has("software")) {
                    defaultSoftware = def.getString("software");
                }
            }
            // rom and software never take the "default" entry's values; without a vendor entry
            // they keep the built-in names.
            if (null != vendor) {
                if (vendor.has("rom")) {
                    rom = vendor.getString("rom");
                }
                if (vendor.has("software")) {
                    software = vendor.getString("software");
                }
            }
            LogUtil.info(Constants.LOG_TAG, "manufacturer: " + manufacturer +
                        ", rom: " + rom +
                        ", software: " + software);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
