/*
 * Chooses a reporting backend and routes events to it, preferring the native TDM plugin over
 * Beacon. initReporters probes TDM first, falls back to Beacon only when TDM is unavailable, and
 * sets userId from whichever backend answered. The report methods then send to TDM if it was
 * found, otherwise to Beacon, and drop events when neither is available. Both availability flags
 * are only ever set to true, never cleared.
 */
package com.tencent.kgvmp.report;

import com.tencent.beacon.event.UserAction;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.onesdk.TGPAPlugin;
import com.tencent.kgvmp.util.LogUtil;

import java.util.HashMap;

public class DataReporter {
  private static final String TAG = Constants.TAG;

  private static boolean beaconAvailable = false;
  private static boolean tdmAvailable = false;

  private static String userId = "";
  public static String getUserId(){
    if(tdmAvailable || beaconAvailable) {
        return userId;
    }else{
        // On the first call with no known backend, this runs initReporters lazily; it returns null
        // while neither backend is available.
        if(initReporters()) {
            return userId;
        }else{
            return null;
        }
    }
  }

  public static void reportEvent(ReportEvent event, HashMap<String, String> params) {
    LogUtil.printMap(event.getEventName(), params);
    if(tdmAvailable){
      TGPAPlugin.getInstance().reportDataToTDM(event.getEventName(), params);
    }else if(beaconAvailable){
      UserAction.onUserAction(event.getEventName(), true, -1, -1, params, true, true);
    }
  }

    /**
     * On TDM, appKey, gameId and the event name fill the native event name, sub-type and info
     * slots; Beacon receives only the event name.
     */
    public static void reportEventToTdm(String appKey, int gameId, ReportEvent event, HashMap<String, String> params) {
        LogUtil.printMap(event.getEventName(), params);
        if(tdmAvailable){
            TGPAPlugin.getInstance().reportDataToTDM(appKey, gameId, event.getEventName(), params);
        }else if(beaconAvailable){
            UserAction.onUserAction(event.getEventName(), true, -1, -1, params, true, true);
        }
    }

    public static void reportEventDeferred(ReportEvent event, HashMap<String, String> params) {
    LogUtil.printMap(event.getEventName(), params);
    if(tdmAvailable){
      TGPAPlugin.getInstance().reportDataToTDM(event.getEventName(), params);
    }else if(beaconAvailable){
      // Differs from reportEvent only in the last two Beacon flags, which are passed as false.
      UserAction.onUserAction(event.getEventName(), true, -1, -1, params, false, false);
    }
  }

  public static boolean initReporters() {
    //check tdm
    try {
      if (TGPAPlugin.getInstance().isAvailable()) {
        String tdmUuid = TGPAPlugin.getInstance().getUUID();
        String uuid = "0000";
        if (tdmUuid == null) {
          LogUtil.debug(TAG, "TDM: get tdm uuid failed. default uuid: " + uuid);
        } else {
          uuid = tdmUuid;
          LogUtil.debug(TAG, "TDM: get tdm uuid success. uuid: " + uuid);
        }

        userId = uuid;
        tdmAvailable = true;
      }
    } catch (Throwable e) {
      LogUtil.debug(TAG, "TDM: check tdm exception.");
    }

    if (!tdmAvailable) {
      LogUtil.debug(TAG, "TDM: tdm is not available. ");

      //tdm is not available. check beacon
      try {
        String qimei = UserAction.getQIMEI();
        if (qimei != null) {
          LogUtil.debug(TAG, "Beacon: get beacon qimei success. qimei: " + qimei);
          userId = qimei;
        }
        // When the QIMEI is null, userId keeps its previous value, which is initially empty.
        LogUtil.debug(TAG, "Beacon: no matter whether qimei is null, no exception means beacon is available.");
        beaconAvailable = true;
      } catch (Throwable e) {
        LogUtil.debug(TAG, "Beacon: check beacon exception.");
      }
    }
    TdmReporter.checkTdm();

    if(beaconAvailable){
      LogUtil.debug(TAG, "Beacon: beacon is available. ");
    }

    if(tdmAvailable){
      LogUtil.debug(TAG, "TDM: tdm is available. ");
    }

    return beaconAvailable || tdmAvailable;
  }
}
