/*
 * Sends report events through TDataMaster only after checkTdm has confirmed the library can be
 * reached.
 */
package com.tencent.kgvmp.report;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.tdm.TDataMaster;

import java.util.HashMap;

public class TdmReporter {

  private static final String logTag = Constants.TAG;
  private static boolean tdmAvailable = false;

  static public void checkTdm() {
    try {
      String uuid = TDataMaster.getInstance().getTDMUID();
      tdmAvailable = true;
      LogUtil.debug(logTag, "TDMReport: check tdm exsit, uuid: " + uuid);
    } catch (Throwable t) {
      t.printStackTrace();
      LogUtil.debug(logTag, "TDMReport: check tdm not exsit.");
      tdmAvailable = false;
    }
  }

  static public void report(ReportEventType eventType, HashMap<String, String> values) {
    // Calls are silently dropped until checkTdm succeeds.
    if (tdmAvailable) {
      TDataMaster.getInstance().reportEvent(10009,
          eventType.getId(), values);
    }
  }
}
