package com.tencent.gcloud.gem;

import android.content.Context;

import java.util.Map;

/**
 * GEM's calls as a game makes them: init, the user and the game session, its events and reports,
 * and the device and network probes.
 */
public interface IGemService
{
    void init(Context context, String appid, boolean debugMode, int loginType);

    void init(Context context, String appid, boolean debugMode, int loginType, int channelId);

    void initWithBeacon(Context context, String beaconAppKey, boolean debugMode, int loginType);

    void setUserName(int openIdType, String openId);

    void setUserNameWithQuality(int openIdType, String openId, String quality);

    void start(String accountId, String roleName, String roleId);

    void startWithQuality(String svrId, String roleName, String roleId, String gameLevel, String mapName, String teamid);

    void end();

    void setEvent(int frameRate, boolean netfps, String map, boolean chatEnabled, boolean isPrivate);

    void setPayEvent(int payType, int coinsNum, boolean success, String pid);

    void reportEvent(String keyStr, Map<String, String> extraData);

    void reportEvent(String keyStr, String extraInfo);

    int getBatteryLevel(Context context);

    void detectInTimeout();

    String detectUdpSpeed();
}
