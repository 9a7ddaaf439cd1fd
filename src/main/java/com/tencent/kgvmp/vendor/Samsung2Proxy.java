package com.tencent.kgvmp.vendor;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.util.LogUtil;

/**
 * The samsung2 channel. Its vendor service is not available to this SDK build, so detect never claims
 * the channel and hands detection on to the successor; every other call keeps the base behaviour.
 */
public class Samsung2Proxy extends BaseVendorProxy {

    private static final String logTag = Constants.LOG_TAG;
    private static volatile Samsung2Proxy instance = null;

    public static Samsung2Proxy getInstance() {
        if (null == instance) {
            synchronized (Samsung2Proxy.class) {
                if (null == instance) {
                    instance = new Samsung2Proxy();
                }
            }
        }
        return instance;
    }

    private Samsung2Proxy() {
    }

    @Override
    public ProtocolType getType() {
        return ProtocolType.SAMSUNG2;
    }

    @Override
    public void detect() {
        LogUtil.debug(logTag, "samsung2 sdk is not available.");
        checkSuccessor();
    }
}
