package com.tencent.midas.oversea.business.payhub.gwallet;

import com.tencent.midas.comm.APLog;
import com.tencent.midas.oversea.comm.APDataReportManager;

public class APLogHelper {

    /** Logs the exception and reports it under the given event name. */
    public static void logException(String key, Exception e) {
        APLog.e(APPay.TAG, key + ": " + e);
        APDataReportManager.instance().insertData(key, "exception=" + e.getMessage());
    }
}
