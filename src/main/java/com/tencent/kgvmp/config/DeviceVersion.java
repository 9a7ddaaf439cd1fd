/*
 * Reads the ROM and software version strings from device system properties, whose names come from
 * ReportConfig, and caches each value in ReportConfig. Later calls return the stored value without
 * reading the properties again.
 */
package com.tencent.kgvmp.config;

import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.kgvmp.util.SystemPropUtil;
import com.tencent.kgvmp.util.TextUtil;

public final class DeviceVersion {

    public static String getRomVersion() {
        // Properties are read only while nothing is cached and property names are configured;
        // without names this returns whatever ReportConfig holds, possibly null. An empty primary
        // property falls through to the fallback property, which yields the text "null" when it
        // too is unset, so the cache is filled either way and never retried.
        if(ReportConfig.getRomVersion() == null && ReportConfig.getVersionProps() != null) {
            String romVersion = SystemPropUtil.getSystemProperty(ReportConfig.getVersionProps().romVersionProp);
            if (TextUtil.isEmpty(romVersion)) {
                romVersion = SystemPropUtil.getSystemPropertyOrDefault(ReportConfig.getVersionProps().romVersionFallbackProp, "null");
            }
            LogUtil.info(Constants.TAG, "romVersion: " + romVersion);
            ReportConfig.setRomVersion(romVersion);
        }
        return ReportConfig.getRomVersion();
    }

    public static String getSwVersion() {
        // Uses the same primary-then-fallback lookup and caching as getRomVersion, with the
        // software version property names.
        if(ReportConfig.getSwVersion() == null && ReportConfig.getVersionProps() != null) {
            String version = SystemPropUtil.getSystemProperty(ReportConfig.getVersionProps().swVersionProp);
            if (TextUtil.isEmpty(version)) {
                version = SystemPropUtil.getSystemPropertyOrDefault(ReportConfig.getVersionProps().swVersionFallbackProp, "null");
            }
            LogUtil.info(Constants.TAG, "swVersion: " + version);
            ReportConfig.setSwVersion(version);
        }
        return ReportConfig.getSwVersion();
    }
}
