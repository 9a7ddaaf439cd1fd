package com.tencent.kgvmp.vendor;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.util.LogUtil;

/**
 * The vivo2 channel. Its vendor service is not available to this SDK build, so detect never claims
 * the channel and hands detection on to the successor; every other call keeps the base behaviour.
 */
public class Vivo2Proxy extends BaseVendorProxy {

    private static final String logTag = Constants.LOG_TAG;
    private static volatile Vivo2Proxy instance = null;

    public static Vivo2Proxy getInstance() {
        if (null == instance) {
            synchronized (Vivo2Proxy.class) {
                if (null == instance) {
                    instance = new Vivo2Proxy();
                }
            }
        }
        return instance;
    }

    private Vivo2Proxy() {
    }

    @Override
    public ProtocolType getType() {
        return ProtocolType.VIVO2;
    }

    @Override
    public void detect() {
        LogUtil.debug(logTag, "vivo2 sdk is not available.");
        checkSuccessor();
    }
}
