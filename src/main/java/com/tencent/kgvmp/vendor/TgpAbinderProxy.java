package com.tencent.kgvmp.vendor;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.util.LogUtil;

/**
 * The tgpabinder channel. Its vendor service is not available to this SDK build, so detect never claims
 * the channel and hands detection on to the successor; every other call keeps the base behaviour.
 */
public class TgpAbinderProxy extends BaseVendorProxy {

    private static final String logTag = Constants.LOG_TAG;
    private static volatile TgpAbinderProxy instance = null;

    public static TgpAbinderProxy getInstance() {
        if (null == instance) {
            synchronized (TgpAbinderProxy.class) {
                if (null == instance) {
                    instance = new TgpAbinderProxy();
                }
            }
        }
        return instance;
    }

    private TgpAbinderProxy() {
    }

    @Override
    public ProtocolType getType() {
        return ProtocolType.TGPABINDER;
    }

    @Override
    public void detect() {
        LogUtil.debug(logTag, "tgpabinder sdk is not available.");
        checkSuccessor();
    }
}
