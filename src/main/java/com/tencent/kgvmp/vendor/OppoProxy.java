/*
 * Connects the game to the OPPO OifaceManager service. registerSdk checks the service version and
 * sets supported, which detect uses to claim the channel or pass to the next proxy.
 * registerVmpCallback and registerGCallback need supported to be set, so detect has to run first.
 * Each of them then subscribes to system status, whose callback turns cpuLevel values into effect
 * levels, level reports and notifications to the game. Game info goes out through
 * notifyCallbackInfo or updateGameInfoMap, via MessageBuilder, to oifaceManager.updateGameInfo
 * only while supported.
 */
package com.tencent.kgvmp.vendor;

import android.content.Context;

import com.oppo.oiface.CallBack;
import com.oppo.oiface.OifaceManager;
import com.tencent.kgvmp.VmpCallback;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.FrequencyKey;
import com.tencent.kgvmp.common.ReportKey;
import com.tencent.kgvmp.handler.MessageBuilder;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportManager;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.vmp.GCallback;

import java.util.HashMap;

import org.json.JSONObject;

public class OppoProxy extends BaseVendorProxy {

    private OifaceManager oifaceManager;
    /**
     * Set only by registerSdk and never reset; it gates both registration and every outgoing
     * update.
     */
    private boolean supported;
    private static final String logTag = Constants.LOG_TAG;

    /**
     * -1 matches no mapped level (0 to 2), so the first cpuLevel message always passes the
     * duplicate check.
     */
    private int lastLevel = -1;

    /**
     * vmpCallback takes precedence; gCallback receives levels only while vmpCallback is null.
     */
    private VmpCallback vmpCallback;
    private GCallback gCallback;

    private static volatile OppoProxy instance = null;

    // Maps the vendor's cpu level to the game's effect level.
    private int mapLevel(int level) {
        // Example: cpuLevel 1 and 2 both give 1, 3 gives 2, and 0, 4 or a negative value give 0.
        switch (level) {
            case 1:
            case 2:
                return 1;
            case 0:
                return 0;
            case 3:
                return 2;
            default:
                return 0;
        }
    }

    public static OppoProxy getInstance() {
        if (null == instance) {
            synchronized (OppoProxy.class) {
                if (null == instance) {
                    instance = new OppoProxy();
                }
            }
        }
        return instance;
    }

    private OppoProxy() {
        oifaceManager = OifaceManager.getInstance();
        supported = false;
        vmpCallback = null;
        gCallback = null;
    }

    /**
     * Each register method calls this, so registering both callback kinds subscribes twice, with
     * two listeners that share the same fields.
     */
    private void registerSystemCallback() {
        oifaceManager.systemStatus(new CallBack() {
            @Override
            public void systemCallBack(String json) {
                try {
                    LogUtil.debug(logTag, "oppo:callback: json: " + json);
                    JSONObject object = new JSONObject(json);
                    // A strategy message returns here, so a cpuLevel in the same message is
                    // ignored.
                    if (object.has("IsSupport")) {
                        LogUtil.debug(logTag, "huawei:callback: check strategy.");
                        MessageBuilder.checkStrategy(object);
                        return;
                    }

                    if (object.has("cpuLevel")) {
                        int level = object.getInt("cpuLevel");
                        int cur = mapLevel(level);
                        // Comparison uses mapped levels: after cpuLevel 1 sets lastLevel to 1,
                        // cpuLevel 2 also maps to 1 and is dropped.
                        if (lastLevel == cur) {
                            LogUtil.debug(logTag, "oppo:callback: same to last level.");
                            return;
                        }
                        // The mapped level is stored here, while the report below carries the raw
                        // cpuLevel.
                        ReportConfig.setVendorLevel(String.valueOf(cur));
                        // Reporting comes before notifying here, and runs even when no callback is
                        // set.
                        if (ReportConfig.isLevelReportEnabled()) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put(ReportKey.VENDOR_LEVEL.getKey(), String.valueOf(level));
                            map.put(FrequencyKey.FREQUENCY_SIGNAL.getKey(), "2");
                            map.put(FrequencyKey.FREQUENCY_LEVEL.getKey(), String.valueOf(cur));
                            ReportManager.reportLevel(map);
                        }

                        if (ReportConfig.isLevelNotifyEnabled()) {
                            if (null != vmpCallback) {
                                // lastLevel moves only when a callback receives the level, so with
                                // notifications off every message passes the duplicate check and
                                // is reported again.
                                lastLevel = cur;
                                // Level 0 updates lastLevel but sends nothing to a VmpCallback; a
                                // GCallback does get 0.
                                if (cur > 0) {
                                    // cpuLevel 3 builds {"<signal key>":"2","<level key>":"2"}
                                    // with the FrequencyKey names.
                                    String vmpInfo = "{\""
                                            + FrequencyKey.FREQUENCY_SIGNAL.getKey()
                                            + "\":\"2\",";

                                    vmpInfo += "\""
                                            + FrequencyKey.FREQUENCY_LEVEL.getKey()
                                            + "\":\""
                                            + cur
                                            + "\"";

                                    vmpInfo += "}";
                                    vmpCallback.notifySystemInfo(vmpInfo);
                                }
                            } else if (null != gCallback) {
                                lastLevel = cur;
                                gCallback.changeSpecialEffects(cur);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Bad JSON or a wrong value type drops the whole message after logging.
                    LogUtil.debug(logTag, "oppo:callback: exception.");
                }
            }
        });
    }

    @Override
    public ResultCode registerVmpCallback(Context context, VmpCallback callback) {
        // Before detect has set supported, registration fails and no listener is subscribed.
        if (!supported) {
            LogUtil.debug(logTag, "registerGame: oppo sdk is not available.");
            return ResultCode.OPPO_MOBILE_NOT_SUPPORT_SDK;
        }
        vmpCallback = callback;
        registerSystemCallback();
        LogUtil.debug(logTag, "registerGame: oppo VmpCallback set success.");
        return ResultCode.VMP_SUCCESS;
    }

    @Override
    public ResultCode registerGCallback(Context context, GCallback callback) {
        if (!supported) {
            LogUtil.debug(logTag, "registerGame: oppo sdk is not available.");
            return ResultCode.OPPO_MOBILE_NOT_SUPPORT_SDK;
        }
        gCallback = callback;
        registerSystemCallback();
        LogUtil.debug(logTag, "registerGame: oppo GCallback set success.");
        return ResultCode.VMP_SUCCESS;
    }

    @Override
    public void notifyCallbackInfo(int scene, String json) {
        if (supported) {
            String msg = MessageBuilder.buildGameInfo(scene, json, getType());
            updateGameInfo(msg);
        }
    }

    @Override
    public void updateGameInfo(String json) {
        // Length 2 or less drops null, "" and "{}", so empty messages never reach the service.
        if (!supported || null == json || json.length() <= 2) {
            return;
        }
        LogUtil.debug(logTag, "updateGameInfo: oppo json:  " + json);
        oifaceManager.updateGameInfo(json);
    }

    @Override
    public void updateGameInfoMap(HashMap<String, String> report) {
        if (supported) {
            String msg = MessageBuilder.buildGameInfoFromMap(report, getType());
            updateGameInfo(msg);
        }
    }

    @Override
    public void notifyCallbackInfoAlt(int scene, String json) {
        notifyCallbackInfo(scene, json);

    }

    @Override
    public void notifyCallbackMap(HashMap<String, String> report) {
        updateGameInfoMap(report);
    }

    @Override
    public ProtocolType getType() {
        return ProtocolType.OPPO;
    }

    @Override
    public void detect() {
        if (ResultCode.VMP_SUCCESS == registerSdk()) {
            LogUtil.debug(logTag, "oppo sdk is available.");
            SdkProxyFactory.channel = getType();
            ReportConfig.setVendorSdkAvailable(true);
        } else {
            checkSuccessor();

        }
    }

    @Override
    public ResultCode registerSdk() {
        // A null version means no oiface service on this device; supported then keeps its earlier
        // value.
        String version = oifaceManager.getOifaceversion();
        if (version == null) {
            LogUtil.debug(logTag, "oppo sdk is not available.");
            return ResultCode.OPPO_MOBILE_NOT_SUPPORT_SDK;
        }
        supported = true;
        return ResultCode.VMP_SUCCESS;
    }

    @Override
    public boolean isSupported() {
        // Reports true whether or not the service was found.
        return true;
    }

    @Override
    public String getInfo() {
        // Always "ERROR"; this proxy keeps no info from its callbacks.
        return "ERROR";
    }
}
