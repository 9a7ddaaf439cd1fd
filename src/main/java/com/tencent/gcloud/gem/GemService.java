/*
 * Wraps the quality-monitoring SDK behind the IGemService interface, and nearly every public
 * method passes its arguments straight to a matching static GSDKPlatform call. The three init
 * variants each start the platform and then attach two observers. The event observer turns each
 * SDK event into a flat string map and reports it as a "monitor" event. The log observer is a
 * RspInfoPublisher.
 */
package com.tencent.gcloud.gem;

import android.content.Context;

import com.tencent.gcloud.gem.report.GCloudCoreReporter;
import com.tencent.gcloud.gem.rsp.RspInfoPublisher;
import com.tencent.gsdk.api.Event;
import com.tencent.gsdk.api.GSDKPlatform;
import com.tencent.gsdk.api.IEventObserver;

import java.util.HashMap;
import java.util.Map;

public final class GemService implements IGemService
{
    /**
     * Bit flags, each a power of two, so they can be OR-ed into one channel mask (BEACON | TDM =
     * 3).
     */
    private interface Channel
    {
        int BEACON = 1;
        int TDM = 2;
        int GCC = 4;
    }

    /**
     * The default init always uses the GCC channel (4). Callers who need another mask use the
     * overload that takes channelId.
     */
    @Override
    public void init(Context context, String appid, boolean debugMode, int loginType)
    {
        GSDKPlatform.GSDKInit(context, appid, debugMode, loginType, Channel.GCC);
        // In every init variant both observers are attached only after the platform init call has
        // returned.
        setEventObserver();
        setLogObserver();
    }

    @Override
    public void init(Context context, String appid, boolean debugMode, int loginType, int channelId)
    {
        GSDKPlatform.GSDKInit(context, appid, debugMode, loginType, channelId);
        setEventObserver();
        setLogObserver();
    }

    @Override
    public void initWithBeacon(Context context, String beaconAppKey, boolean debugMode, int loginType)
    {
        // This Beacon variant passes no channel mask. Afterwards it attaches the same observers as
        // the other init variants.
        GSDKPlatform.GSDKInitWithBeacon(context, beaconAppKey, debugMode, loginType);
        setEventObserver();
        setLogObserver();
    }

    @Override
    public void setUserName(int openIdType, String openId)
    {
        GSDKPlatform.GSDKSetUserName(openIdType, openId);
    }

    @Override
    public void setUserNameWithQuality(int openIdType, String openId, String quality)
    {
        GSDKPlatform.GSDKSetUserNameWithQuality(openIdType, openId, quality);
    }

    @Override
    public void start(String accountId, String roleName, String roleId)
    {
        GSDKPlatform.GSDKStart(accountId, roleName, roleId);
    }

    @Override
    public void startWithQuality(String svrId, String roleName, String roleId, String gameLevel, String mapName, String teamid)
    {
        GSDKPlatform.GSDKStartWithQuality(svrId, roleName, roleId, gameLevel, mapName, teamid);
    }

    @Override
    public void end()
    {
        GSDKPlatform.GSDKEnd();
    }

    @Override
    public void setEvent(int frameRate, boolean netfps, String map, boolean chatEnabled, boolean isPrivate)
    {
        GSDKPlatform.GSDKSetEvent(frameRate, netfps, map, chatEnabled, isPrivate);
    }

    @Override
    public void setPayEvent(int payType, int coinsNum, boolean success, String pid)
    {
        GSDKPlatform.GSDKSetPayEvent(payType, coinsNum, success, pid);
    }

    @Override
    public void reportEvent(String keyStr, Map<String, String> extraData)
    {
        GSDKPlatform.GSDKReportEvent(keyStr, extraData);
    }

    @Override
    public void reportEvent(String keyStr, String extraInfo)
    {
        GSDKPlatform.reportEvent(keyStr, extraInfo);
    }

    @Override
    public int getBatteryLevel(Context context)
    {
        return GSDKPlatform.getBatteryLevel(context);
    }

    @Override
    public void detectInTimeout()
    {
        GSDKPlatform.GSDKTimeOutDetect();
    }

    @Override
    public String detectUdpSpeed()
    {
        return GSDKPlatform.GSDKUDPDetect();
    }

    /**
     * Installs one anonymous observer that converts each SDK event into a string map and forwards
     * it to GCloudCoreReporter.
     */
    private void setEventObserver()
    {
        GSDKPlatform.setEventObserver(new IEventObserver()
        {
            @Override
            public void onEvent(Event event)
            {
                // Null events are dropped without a report.
                if (event == null)
                    return;

                Map<String, String> params = new HashMap<>();
                params.put("componentName", "GEM");
                params.put("componentVersion", "1.0.03.49");
                params.put("methodName", event.methodName);
                params.put("methodParams", event.methodParams);
                // Booleans become strings: succeed maps to "1" or "0", and isCore maps to "1", or
                // "2" when false.
                params.put("resultCode", event.succeed ? "1" : "0");
                params.put("resultData", event.resultData);
                params.put("methodType", event.isCore ? "1" : "2");

                // The mask 1 | 2 = 3 sends the report to the Beacon and TDM channels but not to
                // GCC.
                GCloudCoreReporter.reportEvent(Channel.BEACON | Channel.TDM, "monitor", params);
            }
        });
    }

    private void setLogObserver()
    {
        GSDKPlatform.setLogObserver(new RspInfoPublisher());
    }
}
