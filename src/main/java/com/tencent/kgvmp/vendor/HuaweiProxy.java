/*
 * Connects the game to the Huawei IAwareGameSdk. registerSdk registers the app's package with the
 * SDK and sets the registered flag, which detect uses either to claim the channel or to pass to
 * the next proxy. Game info goes out through notifyCallbackInfo or updateGameInfoMap, which build
 * a message with MessageBuilder and hand it to updateGameInfo, only while registered. Messages
 * from the SDK arrive in the getPhoneInfo callback, which keeps rpic info, hands strategy messages
 * to MessageBuilder, and turns temperature levels into notifications to the game callback that is
 * set, plus level reports.
 */
package com.tencent.kgvmp.vendor;

import android.content.Context;

import com.huawei.iaware.sdk.gamesdk.IAwareGameSdk;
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

public class HuaweiProxy extends BaseVendorProxy {

    private IAwareGameSdk sdk;
    private IAwareGameSdk.GameCallBack sdkCallback;

    /**
     * When both are set, level changes go only to vmpCallback; gCallback is used only while
     * vmpCallback is null.
     */
    private VmpCallback vmpCallback;
    private GCallback gCallback;

    private static final String logTag = Constants.LOG_TAG;

    /**
     * -1 matches no mapped level (0 to 2), so the first temperature message always passes the
     * duplicate check.
     */
    private int lastLevel = -1;
    /**
     * Gates every outgoing call to the SDK; only registerSdk changes it.
     */
    private boolean registered = false;

    /**
     * Raw JSON of the last callback that carried "rpic_set", returned by getInfo while registered.
     */
    private String lastInfo = "ERROR";

    private static volatile HuaweiProxy instance = null;

    /**
     * Protected so KogHuaweiProxy can extend it; each instance builds its own IAwareGameSdk.
     */
    protected HuaweiProxy() {
        sdk = new IAwareGameSdk();
        sdkCallback = null;
        vmpCallback = null;
        gCallback = null;
    }

    // Maps the vendor's temperature level to the game's effect level.
    private int mapLevel(int level) {
        // Example: temperature 3 gives 2, while 0, 4 or a negative value give 0, the same as 1.
        switch (level) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 0;
        }
    }

    public static HuaweiProxy getInstance() {
        if (null == instance) {
            synchronized (HuaweiProxy.class) {
                if (null == instance) {
                    instance = new HuaweiProxy();
                }
            }
        }
        return instance;
    }

    @Override
    public ResultCode registerVmpCallback(Context context, VmpCallback callback) {
        // Stored without checking registration, so the callback can be set before or after detect.
        vmpCallback = callback;
        LogUtil.debug(logTag, "registerGame: huawei VmpCallback set success.");
        return ResultCode.VMP_SUCCESS;
    }

    @Override
    public ResultCode registerGCallback(Context context, GCallback callback) {
        gCallback = callback;
        LogUtil.debug(logTag, "registerGame: huawei GCallback set success.");
        return ResultCode.VMP_SUCCESS;
    }

    @Override
    public void notifyCallbackInfo(int scene, String json) {
        if (registered) {
            String msg = MessageBuilder.buildGameInfo(scene, json, getType());
            updateGameInfo(msg);
        }
    }

    @Override
    public void updateGameInfo(String json) {
        // Length 2 or less drops null, "" and "{}", so empty messages never reach the SDK.
        if (!registered || null == json || json.length() <= 2) {
            return;
        }
        LogUtil.debug(logTag, "updateGameInfo: huawei json: " + json);
        sdk.updateGameAppInfo(json);
    }

    @Override
    public void updateGameInfoMap(HashMap<String, String> report) {
        if (registered) {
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
        return ProtocolType.HUAWEI;
    }

    @Override
    public void detect() {
        if (registerSdk() == ResultCode.VMP_SUCCESS) {
            // Recording the channel without calling checkSuccessor ends the chain at this proxy.
            SdkProxyFactory.channel = getType();
            ReportConfig.setVendorSdkAvailable(true);
            LogUtil.debug(logTag, "huawei sdk is available.");
        } else {
            checkSuccessor();
        }
    }

    @Override
    public ResultCode registerSdk() {
        // A new listener is built on each call and replaces the previous one.
        sdkCallback = new IAwareGameSdk.GameCallBack() {
            @Override
            public void getPhoneInfo(String info) {
                try {
                    LogUtil.debug(logTag, "huawei:callback: " + info);
                    JSONObject json = new JSONObject(info);
                    // The rpic part does not return, so the same message is still checked for
                    // strategy and temperature below.
                    if (json.has("rpic_set")) {
                        ReportConfig.setRpicStatus(1);
                        lastInfo = info;
                        if (null != vmpCallback && ReportConfig.isRpicNotifyEnabled()) {
                            String rpicInfo = MessageBuilder.convertRpicSet(json.getString("rpic_set"));
                            vmpCallback.notifySystemInfo(rpicInfo);
                        }
                    }

                    // A strategy message returns here, so a temperature in the same message is
                    // ignored.
                    if (json.has("IsSupport")) {
                        LogUtil.debug(logTag, "huawei:callback: check strategy.");
                        MessageBuilder.checkStrategy(json);
                        return;
                    }

                    if (json.has("temperature")) {
                        int temp = json.getInt("temperature");
                        int cur = mapLevel(temp);
                        // Comparison uses mapped levels: after temperature 1 sets lastLevel to 0,
                        // temperature 4 also maps to 0 and is dropped.
                        if (lastLevel == cur) {
                            LogUtil.debug(logTag, "huawei:callback: same to last level.");
                            return;
                        }
                        // The raw temperature is stored here, not the mapped level.
                        ReportConfig.setVendorLevel(String.valueOf(temp));
                        if (ReportConfig.isLevelNotifyEnabled()) {
                            if (null != vmpCallback) {
                                // lastLevel moves only when a callback receives the level. With
                                // notifications off or no callback set, every message passes the
                                // duplicate check and is reported again.
                                lastLevel = cur;
                                // Level 0 updates lastLevel but sends nothing to a VmpCallback,
                                // whereas a GCallback does get 0.
                                if (cur > 0) {
                                    // Temperature 3 builds {"<signal key>":"2","<level key>":"2"}
                                    // with the FrequencyKey names.
                                    String vmpInfo = "{\""
                                            + FrequencyKey.FREQUENCY_SIGNAL.getKey()
                                            + "\":\"2\",";

                                    vmpInfo += "\""
                                            + FrequencyKey.FREQUENCY_LEVEL.getKey()
                                            + "\":\""
                                            + cur + "\"}";
                                    vmpCallback.notifySystemInfo(vmpInfo);
                                }

                            } else if (null != gCallback) {
                                lastLevel = cur;
                                gCallback.changeSpecialEffects(cur);
                            }
                        }

                        // The report runs whether or not a notification was sent, and carries the
                        // raw temperature and the mapped level.
                        if (ReportConfig.isLevelReportEnabled()) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put(ReportKey.VENDOR_LEVEL.getKey(), String.valueOf(temp));
                            map.put(FrequencyKey.FREQUENCY_SIGNAL.getKey(), "2");
                            map.put(FrequencyKey.FREQUENCY_LEVEL.getKey(), String.valueOf(cur));
                            ReportManager.reportLevel(map);
                        }
                    }
                } catch (Exception e) {
                    // Bad JSON or a wrong value type drops the whole message after logging.
                    LogUtil.debug(logTag, "huawei:callback: exception.");
                }
            }
        };
        // A false return leaves registered false, so all outgoing updates stay disabled.
        if (sdk.registerGame(ReportConfig.getPackageName(), sdkCallback)) {
            registered = true;
            return ResultCode.VMP_SUCCESS;
        }
        LogUtil.debug(logTag, "huawei sdk is not available.");
        registered = false;
        return ResultCode.HUAWEI2_MOBILE_NOT_SUPPORT_SDK;
    }

    @Override
    public boolean isSupported() {
        // Reports true whether or not registration succeeded.
        return true;
    }

    @Override
    public String getInfo() {
        return registered ? lastInfo : "ERROR";
    }
}
