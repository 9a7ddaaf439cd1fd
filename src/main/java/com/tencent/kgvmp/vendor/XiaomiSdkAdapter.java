/*
 * Connects a vendor game booster SDK to this framework in both directions, through one lazily
 * created shared instance. detect() runs registerSdk() to set supported; on success it marks the
 * channel and passes the SDK's shared game data to MessageBuilder, and otherwise it hands
 * detection to checkSuccessor(). The register methods store their callback and, when supported,
 * install one thermal listener. That listener maps vendor levels to 0..2, drops repeats of
 * lastLevel, records and optionally reports the level, and prefers the VmpCallback over the
 * GCallback. In the other direction, scene data and maps become JSON through MessageBuilder and
 * are sent to GameBoosterManager.updateGameInfo.
 */
package com.tencent.kgvmp.vendor;

import android.content.Context;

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
import com.xiaomi.boostersdk.GameBoosterEngineCallback;
import com.xiaomi.boostersdk.GameBoosterManager;

import java.util.HashMap;

public class XiaomiSdkAdapter extends BaseVendorProxy {
    private static final String LOG_TAG = Constants.TAG;
    private static volatile XiaomiSdkAdapter instance = null;
    /**
     * Written only by registerSdk(). It gates callback storage, listener registration and every
     * outgoing update.
     */
    private boolean supported;
    private VmpCallback vmpCallback;
    private GCallback gCallback;
    /**
     * Starts at -1, outside the mapped range, so the first thermal event is never taken for a
     * repeat.
     */
    private int lastLevel;
    private GameBoosterEngineCallback thermalListener;

    /**
     * Vendor levels 0, 1 and 2 pass through unchanged. Any other value, such as 3 or -1, gives 0.
     */
    private int mapLevel(int vendorLevel) {
        int level;
        switch (vendorLevel) {
            case 2:
                level = 2;
                break;

            case 1:
                level = 1;
                break;

            case 0:
                level = 0;
                break;

            default:
                level = 0;
                break;
        }

        return level;
    }

    /**
     * Registers one listener, on the first call that succeeds. It reads the callbacks from the
     * adapter, so a later registration of either callback needs no listener of its own.
     */
    private boolean registerThermalListener(Context ctx) {
        if (thermalListener != null) {
            return true;
        }
        GameBoosterEngineCallback listener = new GameBoosterEngineCallback() {
            @Override
            public void onThermalControlChanged(int vendorLevel) {
                try {
                    LogUtil.debug(LOG_TAG, "xiaomi:callback: level: " + vendorLevel);

                    int level = XiaomiSdkAdapter.this.mapLevel(vendorLevel);
                    // With lastLevel 2, a repeated vendor 2 stops here, and so does any later
                    // event that maps to the same level.
                    if (XiaomiSdkAdapter.this.lastLevel == level) {
                        LogUtil.debug(LOG_TAG, "xiaomi:callback: the same to last. ");
                        return;
                    }

                    // The level is recorded even when reporting and callbacks are switched off.
                    ReportConfig.setThermalLevel(String.valueOf(level));
                    if (ReportConfig.isReportEnabled()) {
                        HashMap<String, String> data = new HashMap<String, String>();
                        data.put(ReportKey.VENDOR_LEVEL.getKey(), String.valueOf(vendorLevel));
                        data.put(FrequencyKey.FREQUENCY_SIGNAL.getKey(), "2");
                        data.put(FrequencyKey.FREQUENCY_LEVEL.getKey(), String.valueOf(level));

                        ReportManager.reportData(data);
                    }

                    // lastLevel changes only in this branch. If callbacks are off or none is
                    // stored, every event is recorded and reported again.
                    if (ReportConfig.isCallbackEnabled()) {
                        if (XiaomiSdkAdapter.this.vmpCallback != null) {
                            XiaomiSdkAdapter.this.lastLevel = level;
                            // Level 0 updates lastLevel but sends nothing to the VmpCallback.
                            if (level > 0) {
                                String json = "{\"" + FrequencyKey.FREQUENCY_SIGNAL.getKey() + "\":\"2\",";
                                json += "\"" + FrequencyKey.FREQUENCY_LEVEL.getKey() + "\":\"" + level + "\"}";

                                XiaomiSdkAdapter.this.vmpCallback.notifySystemInfo(json);
                            }
                        } else if (XiaomiSdkAdapter.this.gCallback != null) {
                            XiaomiSdkAdapter.this.lastLevel = level;
                            XiaomiSdkAdapter.this.gCallback.changeSpecialEffects(level);
                        }
                    }
                }
                catch (Exception e) {
                    LogUtil.debug(LOG_TAG, "xiaomi:callback: exception.");
                }
            }
        };

        try {
            GameBoosterManager.registerThermalControlListener(ctx, listener);
            // The field is set only after registration returns normally, so a failed attempt
            // leaves it null and the next register call tries again.
            thermalListener = listener;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    private XiaomiSdkAdapter() {
        this.supported = false;
        this.vmpCallback = null;
        this.gCallback = null;
        this.lastLevel = -1;
    }

    public static XiaomiSdkAdapter getInstance() {
        if (XiaomiSdkAdapter.instance == null) {
            synchronized (XiaomiSdkAdapter.class) {
                if (XiaomiSdkAdapter.instance == null) {
                    XiaomiSdkAdapter.instance = new XiaomiSdkAdapter();
                }
            }
        }

        return XiaomiSdkAdapter.instance;
    }

    @Override
    public ProtocolType getType() {
        return ProtocolType.XIAOMI;
    }

    @Override
    public void detect() {
        ResultCode result = this.registerSdk();

        if (result == ResultCode.VMP_SUCCESS) {
            LogUtil.debug(LOG_TAG, "xiaomi sdk is available.");
            SdkProxyFactory.channel = this.getType();
            ReportConfig.setVendorSdkAvailable(true);

            // The shared data is fetched once, right after a successful detection.
            MessageBuilder.setShareGameData(this.getShareGameData());
        } else {
            this.checkSuccessor();
        }
    }

    @Override
    public ResultCode registerSdk() {
        LogUtil.debug(LOG_TAG, "checking xiaomi sdk available....");

        this.supported = GameBoosterManager.checkIfSupportGameBooster();
        if (this.supported) {
            LogUtil.debug(LOG_TAG, "xiaomi sdk is support.");
            return ResultCode.VMP_SUCCESS;
        }

        LogUtil.debug(LOG_TAG, "xiaomi sdk is not support.");
        return ResultCode.XIAOMI_MOBILE_NOT_SUPPORT_SDK;
    }

    @Override
    public ResultCode registerVmpCallback(Context ctx, VmpCallback callback) {
        // When the SDK is unsupported, nothing is stored or registered, yet success is returned.
        if (this.supported) {
            this.vmpCallback = callback;

            if (!registerThermalListener(ctx)) {
                LogUtil.debug(LOG_TAG, "registerGame: xiaomi VmpCallback register game failed.");
                return ResultCode.XIAOMI_MOBILE_REGISTER_FAILED;
            }
        }

        LogUtil.debug(LOG_TAG, "registerGame: xiaomi VmpCallback set success.");
        return ResultCode.VMP_SUCCESS;
    }

    @Override
    public ResultCode registerGCallback(Context ctx, GCallback callback) {
        if (this.supported) {
            this.gCallback = callback;

            if (!registerThermalListener(ctx)) {
                LogUtil.debug(LOG_TAG, "registerGame: xiaomi GCallback register failed.");
                return ResultCode.XIAOMI_MOBILE_REGISTER_FAILED;
            }
        }

        LogUtil.debug(LOG_TAG, "registerGame: xiaomi GCallback set success.");
        return ResultCode.VMP_SUCCESS;
    }

    @Override
    public String getInfo() {
        return "ERROR";
    }

    @Override
    public void notifyCallbackInfo(int userScene, String param) {
        if (this.supported) {
            // Scene data is built by MessageBuilder, turned into JSON by updateGameInfoMap, then
            // sent by updateGameInfo.
            HashMap<String, String> data = MessageBuilder.buildSceneData(userScene, param, this.getType());
            this.updateGameInfoMap(data);
        }
    }

    @Override
    public void updateGameInfo(String json) {
        if (this.supported && json != null) {
            // Strings of two characters or fewer, such as "{}", are not sent to the SDK.
            if (json.length() > 2) {
                LogUtil.debug(LOG_TAG, "updateGameInfo: xiaomi json: " + json);
                GameBoosterManager.updateGameInfo(json);
            }
        }
    }

    @Override
    public void updateGameInfoMap(HashMap<String, String> dataMap) {
        if (this.supported) {
            String json = MessageBuilder.buildJson(dataMap, this.getType());
            this.updateGameInfo(json);
        }
    }

    @Override
    public void notifyCallbackInfoAlt(int userScene, String param) {
        this.notifyCallbackInfo(userScene, param);
    }

    @Override
    public void notifyCallbackMap(HashMap<String, String> dataMap) {
        this.updateGameInfoMap(dataMap);
    }

    public String getShareGameData() {
        // The fixed arguments are passed to the SDK as they stand, and the result goes to
        // MessageBuilder in detect().
        return GameBoosterManager.getPlatformShareGameData(1003, null);
    }
}
