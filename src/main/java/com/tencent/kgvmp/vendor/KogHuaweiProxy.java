/*
 * Variant of the Huawei proxy that reports KOGHUAWEI as its type and keeps its own singleton,
 * reusing all of HuaweiProxy's registration and callback handling.
 */
package com.tencent.kgvmp.vendor;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.util.LogUtil;

public class KogHuaweiProxy extends HuaweiProxy {

    private static final String logTag = Constants.LOG_TAG;
    /**
     * Named apart from the parent's field. The inherited static getInstance still returns the
     * HuaweiProxy singleton, so getInstance2 is the way to get this one.
     */
    private static volatile KogHuaweiProxy instance2 = null;

    public static KogHuaweiProxy getInstance2() {
        if (null == instance2) {
            synchronized (KogHuaweiProxy.class) {
                if (null == instance2) {
                    instance2 = new KogHuaweiProxy();
                }
            }
        }
        return instance2;
    }

    private KogHuaweiProxy(){

    }

    @Override
    public ProtocolType getType() {
        return ProtocolType.KOGHUAWEI;
    }

    @Override
    public void detect() {
        // registerSdk is the inherited one, using this instance's own IAwareGameSdk.
        if (registerSdk() == ResultCode.VMP_SUCCESS) {
            LogUtil.debug(logTag, "koghuawei sdk is available.");
            SdkProxyFactory.channel = getType();
            ReportConfig.setVendorSdkAvailable(true);
        } else {
            checkSuccessor();
        }
    }
}
