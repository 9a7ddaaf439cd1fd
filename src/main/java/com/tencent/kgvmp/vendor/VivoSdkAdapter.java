/*
 * Connects a vendor game SDK's temperature notifications to this framework's thermal level, data
 * reporting and game callbacks, through one lazily created shared instance. detect() calls
 * registerSdk(), which checks SDK availability for sdkVersion and sets sdkAvailable. On success
 * the channel is marked; on failure detection passes on through checkSuccessor(). Either register
 * method needs sdkAvailable, so detection must run first, and it registers a single engine
 * callback. That callback maps each vendor temperature to a level from 0 to 2, drops repeats of
 * lastLevel, records and optionally reports the level, and forwards it to the VmpCallback in
 * preference to the GCallback. The game-info and notify methods here do nothing.
 */
package com.tencent.kgvmp.vendor;

import android.content.Context;

import com.tencent.kgvmp.VmpCallback;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.FrequencyKey;
import com.tencent.kgvmp.common.ReportKey;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportManager;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.vmp.GCallback;
import com.vivo.vivogamesdk.GameEngineCallBack;
import com.vivo.vivogamesdk.VivoGameSDK;

import java.util.HashMap;

public class VivoSdkAdapter extends BaseVendorProxy {
    private static final String LOG_TAG = Constants.TAG;
    /**
     * Volatile together with the double-checked lock in getInstance(), so other threads never see
     * a half-constructed adapter.
     */
    private static volatile VivoSdkAdapter instance = null;
    private VivoGameSDK vivoSdk;
    private String sdkVersion;
    /**
     * Set only by registerSdk() and never reset to false; both register methods refuse to work
     * until it is true.
     */
    private boolean sdkAvailable;
    /**
     * Once true, later calls to either register method return success without storing their
     * callback. The first registered callback therefore stays in use.
     */
    private boolean registered;
    /**
     * Starts at -1, outside the mapped range 0..2, so the first notification can never be taken
     * for a repeat.
     */
    private int lastLevel;
    private VmpCallback vmpCallback;
    private GCallback gCallback;

    @Override
    public boolean isSupported() {
        return false;
    }

    /**
     * Folds vendor values onto three levels: 3 gives 2, 1 or 2 gives 1, and 0 gives 0. Any other
     * value, such as 4 or -1, also gives 0.
     */
    private int mapLevel(int vendorLevel) {
        int level;
        switch (vendorLevel) {
            case 3:
                level = 2;
                break;

            case 1:
            case 2:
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

    private VivoSdkAdapter() {
        this.vmpCallback = null;
        this.gCallback = null;

        // The result may be null; registerSdk() retries getInstance() before giving up.
        this.vivoSdk = VivoGameSDK.getInstance();
        this.sdkVersion = "V1.0.0";

        this.sdkAvailable = false;
        this.registered = false;
        this.lastLevel = -1;
    }

    public static VivoSdkAdapter getInstance() {
        if (VivoSdkAdapter.instance == null) {
            synchronized (VivoSdkAdapter.class) {
                if (VivoSdkAdapter.instance == null) {
                    VivoSdkAdapter.instance = new VivoSdkAdapter();
                }
            }
        }
        return VivoSdkAdapter.instance;
    }

    private boolean registerGame() {

        // Only notifySystemTemperature acts on the SDK; the other three overrides just log what
        // they receive.
        GameEngineCallBack callback = new GameEngineCallBack() {
            @Override
            public void notifySystemTemperature(int temperature) {
                try {
                    LogUtil.debug(LOG_TAG, "vivo:callback: last level: " + VivoSdkAdapter.this.lastLevel + " , current level: " + temperature);

                    int level = VivoSdkAdapter.this.mapLevel(temperature);
                    // With lastLevel 1, vendor values 1 and then 2 both map to 1, so the second
                    // notification stops here.
                    if (VivoSdkAdapter.this.lastLevel == level) {
                        LogUtil.debug(LOG_TAG, "vivo:callback: the same to last.");
                        return;
                    }

                    // The level is recorded even when reporting and callbacks are both switched
                    // off.
                    ReportConfig.setThermalLevel(String.valueOf(level));
                    if (ReportConfig.isReportEnabled()) {
                        HashMap<String, String> data = new HashMap<String, String>();
                        data.put(ReportKey.VENDOR_LEVEL.getKey(), String.valueOf(temperature));
                        data.put(FrequencyKey.FREQUENCY_SIGNAL.getKey(), "2");
                        data.put(FrequencyKey.FREQUENCY_LEVEL.getKey(), String.valueOf(level));

                        ReportManager.reportData(data);
                    }

                    // lastLevel is updated only inside this branch. With callbacks disabled, or
                    // with no callback stored, the same level is recorded and reported again on
                    // every notification.
                    if (ReportConfig.isCallbackEnabled()) {
                        if (VivoSdkAdapter.this.vmpCallback != null) {
                            VivoSdkAdapter.this.lastLevel = level;
                            // Level 0 still updates lastLevel but sends nothing. For level 1 the
                            // text is {"<signal key>":"2","<level key>":"1"}, with the keys taken
                            // from FrequencyKey.
                            if (level > 0) {
                                String json = "{\"" + FrequencyKey.FREQUENCY_SIGNAL.getKey() + "\":\"2\",";
                                json += "\"" + FrequencyKey.FREQUENCY_LEVEL.getKey() + "\":\"" + level + "\"}";

                                VivoSdkAdapter.this.vmpCallback.notifySystemInfo(json);
                            }
                        } else if (VivoSdkAdapter.this.gCallback != null) {
                            VivoSdkAdapter.this.lastLevel = level;
                            VivoSdkAdapter.this.gCallback.changeSpecialEffects(level);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.debug(LOG_TAG, "vivo:callback: exception.");
                }
            }

            @Override
            public void changeFpsRate(int fps) {
                LogUtil.debug(LOG_TAG, "changeFpsRate: " + fps);
            }

            @Override
            public void changeMuteEnabled(boolean mute) {
                LogUtil.debug(LOG_TAG, "changeMuteEnabled: " + mute);
            }

            @Override
            public void changeSpecialEffects(int level) {
                LogUtil.debug(LOG_TAG, "changeSpecialEffects: " + level);
            }
        };

        boolean result = false;
        
        try {
            // Any exception from the SDK counts as a failed registration.
            result = this.vivoSdk.registerGame(this.sdkVersion, callback);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.debug(LOG_TAG, "registerGame: vivo register exception.");
            result = false;
        }

        return result;
    }

    @Override
    public ResultCode registerVmpCallback(Context ctx, VmpCallback callback) {
        if (!this.sdkAvailable) {
            LogUtil.debug(LOG_TAG, "registerGame: vivo sdk is not available.");
            return ResultCode.VIVO_MOBILE_REGISTER_FAILED;
        }

        if (this.registered) {
            LogUtil.debug(LOG_TAG, "registerGame: already registered.");
            return ResultCode.VMP_SUCCESS;
        }

        // The callback is stored before registering, so it stays set even if registration fails. A
        // retry replaces it.
        this.vmpCallback = callback;
        this.registered = this.registerGame();

        if (!this.registered) {
            LogUtil.debug(LOG_TAG, "registerGame: vivo failed.");
            return ResultCode.VIVO_MOBILE_REGISTER_FAILED;
        }

        LogUtil.debug(LOG_TAG, "registerGame: vivo VmpCallback set success.");
        return ResultCode.VMP_SUCCESS;
    }

    @Override
    public ResultCode registerGCallback(Context ctx, GCallback callback) {
        if (!this.sdkAvailable) {
            LogUtil.debug(LOG_TAG, "registerGame: vivo sdk is not available.");
            return ResultCode.VIVO_MOBILE_REGISTER_FAILED;
        }

        if (this.registered) {
            LogUtil.debug(LOG_TAG, "registerGame: already registered.");
            return ResultCode.VMP_SUCCESS;
        }

        // As in registerVmpCallback, the callback is kept even when registerGame() fails.
        this.gCallback = callback;
        this.registered = this.registerGame();

        if (!this.registered) {
            LogUtil.debug(LOG_TAG, "registerGame: vivo failed.");
            return ResultCode.VIVO_MOBILE_REGISTER_FAILED;
        }

        LogUtil.debug(LOG_TAG, "registerGame: vivo GCallback set success.");
        return ResultCode.VMP_SUCCESS;
    }

    @Override
    public ProtocolType getType() {
        return ProtocolType.VIVO;
    }

    @Override
    public void detect() {
        // Success makes this vendor the active channel; otherwise checkSuccessor() hands detection
        // to the next proxy.
        ResultCode result = this.registerSdk();

        if (result == ResultCode.VMP_SUCCESS) {
            LogUtil.debug(LOG_TAG, " vivo sdk is available.");
            SdkProxyFactory.channel = this.getType();
            ReportConfig.setVendorSdkAvailable(true);
        } else {
            this.checkSuccessor();
        }
    }

    @Override
    public ResultCode registerSdk() {
        if (this.vivoSdk == null) {
            LogUtil.debug(LOG_TAG, " vivo sdk object is null.");
            this.vivoSdk = VivoGameSDK.getInstance();
            if (this.vivoSdk == null) {
                LogUtil.debug(LOG_TAG, " vivo sdk object is still null.");
                return ResultCode.VIVO_CREATE_SDK_OBJECT_NULL;
            }
        }

        // Availability is asked for the fixed sdkVersion set in the constructor, and that same
        // version is used again in registerGame().
        if (this.vivoSdk.isAvailable(this.sdkVersion)) {
            this.sdkAvailable = true;
            return ResultCode.VMP_SUCCESS;
        }

        LogUtil.debug(LOG_TAG, "vivo sdk is not available.");
        return ResultCode.VIVO_MOBILE_NOT_SUPPORT_SDK;
    }

    @Override
    public void updateGameInfo(String json) {
    }

    @Override
    public void updateGameInfoMap(HashMap<String, String> dataMap) {
    }

    @Override
    public void notifyCallbackInfo(int userScene, String param) {
    }

    @Override
    public void notifyCallbackInfoAlt(int userScene, String param) {
        // Has no effect, because notifyCallbackInfo is empty in this adapter.
        this.notifyCallbackInfo(userScene, param);
    }

    @Override
    public void notifyCallbackMap(HashMap<String, String> dataMap) {
        // Has no effect, because updateGameInfoMap is empty in this adapter.
        this.updateGameInfoMap(dataMap);
    }

    @Override
    public String getInfo() {
        return "ERROR";
    }
}
