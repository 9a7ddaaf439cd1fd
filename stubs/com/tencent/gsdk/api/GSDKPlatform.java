/*
 * Stand-in for gsdk's GSDKPlatform (the maker's game-quality SDK, not downloaded; its servers and
 * network probes are not rebuilt). It keeps the init settings, the user, the session (from start
 * to end) and the events it is given, answers getBatteryLevel from the sticky battery broadcast and
 * the UDP detect from the session it keeps, and for each call it takes raises an Event to the event
 * observer and a line to the log observer. Calls before an init, an end or detect with no session
 * are answered as failed.
 */
package com.tencent.gsdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GSDKPlatform {
    public static String appId;
    public static String beaconAppKey;
    public static boolean debugMode;
    public static int loginType;
    public static int channelId;
    public static int openIdType;
    public static String openId;
    public static String quality;
    /** The session from start to end; null outside one. */
    public static Map<String, String> session;
    /** The events given by setEvent, setPayEvent and the report calls, each with the call's "name" and its arguments. */
    public static final List<Map<String, String>> EVENTS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static IEventObserver eventObserver;
    private static ILogObserver logObserver;

    public static void GSDKInit(Context context, String appid, boolean debug, int type, int channel) {
        appId = appid;
        debugMode = debug;
        loginType = type;
        channelId = channel;
        raise("GSDKInit", true, "", true, appid, debug, type, channel);
    }

    public static void GSDKInitWithBeacon(Context context, String appKey, boolean debug, int type) {
        beaconAppKey = appKey;
        debugMode = debug;
        loginType = type;
        raise("GSDKInitWithBeacon", true, "", true, appKey, debug, type);
    }

    public static void GSDKSetUserName(int type, String id) {
        GSDKSetUserNameWithQuality(type, id, null);
    }

    public static void GSDKSetUserNameWithQuality(int type, String id, String userQuality) {
        openIdType = type;
        openId = id;
        quality = userQuality;
        raise("GSDKSetUserName", inited(), "", false, type, id, userQuality);
    }

    public static void GSDKStart(String accountId, String roleName, String roleId) {
        GSDKStartWithQuality(accountId, roleName, roleId, null, null, null);
    }

    public static void GSDKStartWithQuality(String svrId, String roleName, String roleId, String gameLevel, String mapName, String teamid) {
        session = new TreeMap<>();
        String[] keys = {"svrId", "roleName", "roleId", "gameLevel", "mapName", "teamid"};
        String[] values = {svrId, roleName, roleId, gameLevel, mapName, teamid};
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) {
                session.put(keys[i], values[i]);
            }
        }
        raise("GSDKStart", inited(), "", true, (Object[]) values);
    }

    public static void GSDKEnd() {
        boolean started = session != null;
        String ended = String.valueOf(session);
        session = null;
        raise("GSDKEnd", inited() && started, started ? ended : "no session", true);
    }

    public static void GSDKSetEvent(int frameRate, boolean netfps, String map, boolean chatEnabled, boolean isPrivate) {
        keep("GSDKSetEvent", "frameRate", frameRate, "netfps", netfps, "map", map, "chatEnabled", chatEnabled, "isPrivate", isPrivate);
    }

    public static void GSDKSetPayEvent(int payType, int coinsNum, boolean success, String pid) {
        keep("GSDKSetPayEvent", "payType", payType, "coinsNum", coinsNum, "success", success, "pid", pid);
    }

    public static void GSDKReportEvent(String key, Map<String, String> extraData) {
        Map<String, String> event = new TreeMap<>();
        if (extraData != null) {
            event.putAll(extraData);
        }
        event.put("key", key);
        event.put("name", "GSDKReportEvent");
        EVENTS.add(event);
        raise("GSDKReportEvent", inited(), "", false, key, extraData);
    }

    public static void reportEvent(String key, String extraInfo) {
        keep("reportEvent", "key", key, "extraInfo", extraInfo);
    }

    /** The battery level in percent from the sticky ACTION_BATTERY_CHANGED broadcast, -1 where there is none. */
    public static int getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int percent = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
        raise("getBatteryLevel", percent >= 0, String.valueOf(percent), false);
        return percent;
    }

    /** Counts a time-out detect in the session. */
    public static void GSDKTimeOutDetect() {
        if (session != null) {
            String count = session.get("timeOutDetects");
            session.put("timeOutDetects", String.valueOf(count == null ? 1 : Integer.parseInt(count) + 1));
        }
        raise("GSDKTimeOutDetect", inited() && session != null, "", false);
    }

    /** Answers with the session it keeps (no network is probed here), "" with no session. */
    public static String GSDKUDPDetect() {
        String result = session == null ? "" : session.toString();
        raise("GSDKUDPDetect", inited() && session != null, result, false);
        return result;
    }

    public static void setEventObserver(IEventObserver observer) {
        eventObserver = observer;
    }

    public static void setLogObserver(ILogObserver observer) {
        logObserver = observer;
    }

    private static boolean inited() {
        return appId != null || beaconAppKey != null;
    }

    /** Keeps a named event from alternating key, value arguments. */
    private static void keep(String method, Object... keyValues) {
        Map<String, String> event = new TreeMap<>();
        Object[] values = new Object[keyValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = keyValues[2 * i + 1];
            event.put(String.valueOf(keyValues[2 * i]), String.valueOf(values[i]));
        }
        event.put("name", method);
        EVENTS.add(event);
        raise(method, inited(), "", false, values);
    }

    private static void raise(String method, boolean succeed, String result, boolean isCore, Object... params) {
        String methodParams = Arrays.toString(params);
        IEventObserver events = eventObserver;
        if (events != null) {
            events.onEvent(new Event(method, methodParams, succeed, result, isCore));
        }
        ILogObserver log = logObserver;
        if (log != null) {
            log.onLog(method + methodParams + (succeed ? " ok " : " failed ") + result);
        }
    }
}
