/*
 * Runs one background message loop that takes key/value pairs, float arrays, maps and apm strings
 * from any thread and handles them one at a time on a HandlerThread. run() must execute first. It
 * builds the MessageHandler and fetches the data dealer from SdkProxyFactory. It can also start
 * GdpHandler and bind the GDP service. Until then the send methods drop their input. Each message
 * ends in dispatchKeyValue or dispatchValues: these save version values to ConfigStore, report
 * through the data dealer, update TransceiverManager and GdpServiceClient, and forward to
 * GdpHandler when enabled or else to the current vendor proxy.
 */
package com.tencent.kgvmp.handler;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.tencent.kgvmp.TransceiverManager;
import com.tencent.kgvmp.VmpCallback;
import com.tencent.kgvmp.config2.ApmConfig;
import com.tencent.kgvmp.config.ConfigStore;
import com.tencent.kgvmp.common.CommandField;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.report.BaseDataDealer;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportManager;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.kgvmp.vendor.SdkProxyFactory;
import com.tencent.vmp.GCallback;

import java.util.HashMap;
import java.util.Map;

public class VmpHandler implements Runnable {
    private static final String TAG = Constants.TAG;

    /**
     * Written once under the class lock in getInstance. It is volatile so other threads in the
     * double-checked path see the fully built object.
     */
    private volatile static VmpHandler instance = null;

    private MessageHandler handler;
    private BaseDataDealer reporter;
    private GdpHandler gdpHandler;

    /**
     * Set to true at the start of run(), before any setup step can fail, so isRunning() reports
     * true even when setup threw.
     */
    private volatile static boolean running = false;
    private Context context = null;

    private VmpHandler(Context context) {
        this.context = context;
    }

    /**
     * Only the context passed on the first call is kept. Later calls return the existing instance
     * and ignore their argument.
     */
    public static VmpHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (VmpHandler.class) {
                if (instance == null) {
                    instance = new VmpHandler(context);
                }
            }
        }
        return instance;
    }

    private static synchronized void setRunning(boolean run) {
        running = run;
    }

    /**
     * 处理收到的键值
     * 1. 保存版本记录
     * 2. 上报
     * 3. 分发给各模块及厂商
     *
     * @param key   key
     * @param value value
     */
    private void dispatchKeyValue(int key, String value) {

        LogUtil.debug(TAG, "handleMessage: 1 key:  " + key + " , value: " + value);

        // A version key is saved only when saving is enabled and the paired version name from
        // ReportConfig is non-empty. The incoming value is stored in ConfigStore under that name.
        if (key == CommandField.SUB_VERCODE.getValue()) {
            if (ReportConfig.isVersionSaveEnabled()) {
                if (!ReportConfig.getMainVersion().equals("")) {
                    ConfigStore.getInstance().setConfigValue(ReportConfig.getMainVersion(), value);
                } else {
                    LogUtil.debug(TAG, "no main version , do not need save version info.");
                }
            }
        } else if (key == CommandField.MAIN_VERCODE.getValue()) {
            if (ReportConfig.isVersionSaveEnabled()) {
                if (!ReportConfig.getSubVersion().equals("")) {
                    ConfigStore.getInstance().setConfigValue(ReportConfig.getSubVersion(), value);
                } else {
                    LogUtil.debug(TAG, "no sub version , do not need save version info.");
                }
            }
        }

        // Reporting gets the raw value. Only scene keys have their value rewritten, and that
        // happens further down.
        if (ReportConfig.isReportEnabled()) {
            reporter.onEvent(key, value);
        } else {
            LogUtil.debug(TAG, "handleMessage: report func is not open. ");
        }

        // These two calls also receive the unmapped value. They run for every key, whether or not
        // the pair is forwarded below.
        TransceiverManager.getInstance().onSceneUpdate(key, value);
        GdpServiceClient.getInstance().reportScene(key, value);

        if (key == CommandField.SCENE.getValue() && ReportConfig.isSceneMapEnabled()) {
            // Translates the scene id into the vendor's id. A result of -1 means the pair goes to
            // neither GdpHandler nor the vendor proxy. Example: if value "7" maps to 3, the
            // receiver gets "3".
            int scene = SceneController.getInstance().toVendorId(value);
            if (scene == -1) {
                LogUtil.debug(TAG, "VmpHandler: do not need send scene to vendor. id: " + value);
            } else {
                value = String.valueOf(scene);

                // gdpHandler is assigned only in run(), and only when GdpHandler was enabled
                // there. Otherwise the current vendor proxy receives the pair.
                if (ReportConfig.isGdpHandlerEnabled() && gdpHandler != null) {
                    gdpHandler.dispatchKeyValue(key, value);
                } else {
                    SdkProxyFactory.getInstance().getCurrentProxy().notifyCallbackInfo(key, value);
                }
            }
        } else {
            if (ReportConfig.isGdpHandlerEnabled() && gdpHandler != null) {
                gdpHandler.dispatchKeyValue(key, value);
            } else {
                SdkProxyFactory.getInstance().getCurrentProxy().notifyCallbackInfo(key, value);
            }
        }
    }

    // apm 字符串的每个字符对应配置中同一位置的 key
    private void handleApmKey(String apm) {
        // Nothing is dispatched unless the config has exactly one position per character. Example:
        // apm "21" with positions {"101","102"} yields key "101" with "2" and key "102" with "1".
        // Each value is then swapped for its entry in item.values when one exists.
        ApmConfig cfg = ReportConfig.getApmConfig();

        if (cfg == null || cfg.positions == null || cfg.positions.length != apm.length()) {
            LogUtil.debug(TAG, "VmpHandler:handleAPMKey: get apmkey arr failed , or length is not matched.");
        } else {
            HashMap<String, String> map = new HashMap<>();
            for (int i = 0; i < apm.length(); ++i) {
                String value = apm.substring(i, i + 1);
                String key = cfg.positions[i];

                // A position without a configured item is skipped entirely: it is neither
                // collected nor reported.
                ApmConfig.ApmItem item = cfg.items.get(key);

                if (item != null) {
                    String toRealValue = item.values.get(value);
                    if (toRealValue == null) {
                        LogUtil.debug(TAG, "VmpHandler:handleAPMKey: can not find key's transform value, use apm's value. key: " + key);
                        toRealValue = value;
                    }

                    // toMEnabled collects the pair for the batch dispatch at the end. toBEnabled
                    // reports it at once without checking isReportEnabled. A non-numeric key makes
                    // Integer.parseInt throw, which abandons the whole string and ends in
                    // handleMessage's catch.
                    if (item.toMEnabled) {
                        map.put(key, toRealValue);
                    }

                    if (item.toBEnabled) {
                        reporter.onEvent(Integer.parseInt(key), toRealValue);
                    }
                }
            }

            // Runs even when no item had toMEnabled set, so an empty map can still be forwarded.
            dispatchValues(map);
        }
    }

    /**
     * 处理收到的 map
     * 1. 保存版本记录
     * 2. 上报
     * 3. 分发给厂商及各模块
     *
     * @param map key/value
     */
    private void dispatchValues(HashMap<String, String> map) {
        // Every key must parse as an int. A non-numeric key throws mid-loop: entries before it are
        // already saved and reported, but nothing is forwarded.
        for (Map.Entry<String, String> entry : map.entrySet()) {

            if (Integer.parseInt(entry.getKey()) == CommandField.SUB_VERCODE.getValue()) {
                if (ReportConfig.isVersionSaveEnabled()) {
                    if (!ReportConfig.getMainVersion().equals("")) {
                        ConfigStore.getInstance().setConfigValue(ReportConfig.getMainVersion(), entry.getValue());
                    } else {
                        LogUtil.debug(TAG, "no main version , do not need save version info.");
                    }
                }
            } else if (Integer.parseInt(entry.getKey()) == CommandField.MAIN_VERCODE.getValue()) {
                if (ReportConfig.isVersionSaveEnabled()) {
                    if (!ReportConfig.getSubVersion().equals("")) {
                        ConfigStore.getInstance().setConfigValue(ReportConfig.getSubVersion(), entry.getValue());
                    } else {
                        LogUtil.debug(TAG, "no sub version , do not need save version info.");
                    }
                }
            }

            // report
            if (ReportConfig.isReportEnabled()) {
                reporter.onEvent(Integer.parseInt(entry.getKey()), entry.getValue());
            } else {
                LogUtil.debug(TAG, "handleMessage: report func is not open. ");
            }
        }

        // Unlike dispatchKeyValue, forwarding happens once for the whole map after the loop, and
        // scene ids in the map are not translated to vendor ids.
        if (ReportConfig.isGdpHandlerEnabled() && gdpHandler != null) {
            gdpHandler.dispatchValues(map);
        } else {
            SdkProxyFactory.getInstance().getCurrentProxy().notifyCallbackMap(map);
        }

        TransceiverManager.getInstance().updateSceneFromMap(map);
        GdpServiceClient.getInstance().reportScenes(map);
    }

    /**
     * Both overloads delegate to the current vendor proxy with the stored context. They return
     * VMP_FAILED when no proxy is selected.
     */
    public ResultCode registerCallback(VmpCallback cb) {
        if (SdkProxyFactory.getInstance().getCurrentProxy() != null) {
            return SdkProxyFactory.getInstance().getCurrentProxy().registerVmpCallback(context, cb);
        } else {
            return ResultCode.VMP_FAILED;
        }
    }

    public ResultCode registerCallback(GCallback cb) {
        if (SdkProxyFactory.getInstance().getCurrentProxy() != null) {
            return SdkProxyFactory.getInstance().getCurrentProxy().registerGCallback(context, cb);
        } else {
            return ResultCode.VMP_FAILED;
        }
    }

    /**
     * Message codes 1 to 4 select the branch in handleMessage's switch. The key travels in arg2
     * and the payload in obj. Calls made before run() has created the handler are dropped without
     * notice.
     */
    public void sendKeyValue(int key, String value) {
        if (handler != null) {
            Message.obtain(handler, 1, 0, key, value).sendToTarget();
        }
    }

    public void sendFloatArray(int key, float[] value) {
        if (handler != null) {
            Message.obtain(handler, 2, 0, key, value).sendToTarget();
        }
    }

    public void sendApmKey(String value) {
        if (handler != null) {
            // This obtain overload sets no args, so only obj carries the apm string.
            Message.obtain(handler, 4, value).sendToTarget();
        }
    }

    public void sendMap(HashMap<Object, String> value) {
        if (handler != null) {
            // Message holds a reference to the caller's map, which is read later on the handler
            // thread.
            Message.obtain(handler, 3, 0, 0, value).sendToTarget();
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        // Sent only if setup fails. It carries where=init plus the exception text under msg.
        HashMap<String, String> params = new HashMap<>();
        params.put("where", "init");

        boolean handleInitError = true;

        setRunning(true);
        try {
            // Every message is handled on this single looper thread in the order it was sent.
            HandlerThread handlerThread = new HandlerThread("tgpa_vmpss");
            handlerThread.start();
            handler = new MessageHandler(handlerThread.getLooper());

            reporter = SdkProxyFactory.getInstance().getDataDealer();

            if (ReportConfig.isGdpHandlerEnabled()) {
                // This is the only place gdpHandler is assigned, so it stays null whenever this
                // flag is off at startup.
                gdpHandler = GdpHandler.getInstance();
                gdpHandler.start();
                gdpHandler.bind();
            }

            if (ReportConfig.isGdpBindEnabled()) {
                GdpServiceClient.getInstance().bindGdpService(context);
            }

            // Reached only when every setup step above finished without throwing.
            handleInitError = false;
        } catch (Throwable e) {
            LogUtil.debug(TAG, "VmpHandler: vmp handler thread run exception. ");
            params.put("msg", e.toString());
        }

        if (handleInitError) {
            try {
                // Failures while reporting are swallowed too, so run() never throws to whoever
                // runs it.
                ReportManager.report(params);
            } catch (Throwable e) {
                LogUtil.debug(TAG, "VmpHandler: vmp handler thread report exception. ");
            }
        }
    }

    private class MessageHandler extends Handler {

        /**
         * Starts at 0, so the first message never sleeps.
         */
        private long lastMessageTime = 0;

        /**
         * Limits failure reports to 10 for the life of this handler. Later failures are only
         * printed and logged.
         */
        private int errorCount = 0;

        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                // 两条消息之间至少间隔 20ms
                if (System.currentTimeMillis() - lastMessageTime < 20) {
                    // Sleeps the full 20 ms, not just the remaining gap. Example: previous message
                    // at 1000 ms and this one at 1005 ms gives a difference of 5, under 20, so
                    // handling starts near 1025 ms.
                    SystemClock.sleep(20);
                }
                lastMessageTime = System.currentTimeMillis();

                switch (msg.what) {
                    case 1:
                        // arg2 holds the key set by sendKeyValue. String.valueOf turns a null
                        // value into the text "null".
                        dispatchKeyValue(msg.arg2, String.valueOf(msg.obj));
                    break;

                    case 2:
                        LogUtil.debug(TAG, "handleMessage: 2 key float array.");

                        if (ReportConfig.isReportEnabled()) {
                            // The cast requires a float[]. The GDP report below runs whether or
                            // not reporting is on.
                            reporter.onData(msg.arg2, (float[]) msg.obj);
                        }

                        if (gdpHandler != null && ReportConfig.isGdpHandlerEnabled()) {
                            gdpHandler.report();
                        }

                    break;

                    case 3: {
                        LogUtil.debug(TAG, "handleMessage: 3 hashmap.");

                        // Keys of any type are turned into strings, so Integer key 5 becomes "5".
                        // They must still parse as ints later in dispatchValues.
                        HashMap<Object, String> map = (HashMap<Object, String>) msg.obj;
                        HashMap<String, String> dataMap = new HashMap<>();

                        for (Map.Entry<Object, String> entry : map.entrySet()) {
                            dataMap.put(String.valueOf(entry.getKey()), entry.getValue());
                        }

                        dispatchValues(dataMap);
                    }

                    break;

                    case 4: {
                        LogUtil.debug(TAG, "handleMessage: 4 apmkey.");

                        String apm = String.valueOf(msg.obj);
                        handleApmKey(apm);
                    }

                    break;

                    default:
                    break;
                }
            } catch (Throwable e) {

                e.printStackTrace();

                LogUtil.debug(TAG, "handleMessage: exception. msg what: " + msg.what);

                // Catching Throwable keeps one bad message from ending the looper thread. The
                // report records the failing message code under type.
                if (errorCount < 10) {
                    errorCount++;
                    try {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("where", "handler");
                        params.put("type", String.valueOf(msg.what));

                        ReportManager.report(params);
                    } catch (Exception ee) {
                        LogUtil.debug(TAG, "handleMessage: report exception except. ");
                    }
                }
            }
        }
    }
}
