/*
 * Holds one connection to the platform service per process, through a lazily created singleton.
 * detect starts connect, whose thread opens the socket, publishes the streams, sets connected and
 * then reads reply lines until the service closes, passing each line to handleReceived. Game info
 * calls write through the shared writer only while connected is true, and the register calls
 * report success only if the connection is already up. Temperature replies are mapped to an effect
 * level and checked against the last level delivered, then sent to at most one registered callback
 * and optionally reported.
 */
package com.tencent.kgvmp.vendor;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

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

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Default channel: a platform service listening on an abstract local socket. Game info goes out as
 * one JSON line per message; the service's replies come back as JSON, "IsSupport" for the strategy
 * check and "temperature" (vendor level 1 to 3) for the thermal state. The connection runs on its
 * own thread, so detect returns before the outcome is known.
 */
public class SocketProxy extends BaseVendorProxy {

    private static final String logTag = Constants.LOG_TAG;
    private static final String SOCKET_NAME = "tgpa_socket";
    private static volatile SocketProxy instance = null;

    protected Thread connectThread;
    protected LocalSocket socket;
    /**
     * Written by the connect thread and read by game threads, hence volatile. It is true only
     * between a successful connect and the end of the read loop.
     */
    protected volatile boolean connected = false;
    protected OutputStream outputStream;
    protected InputStream inputStream;
    protected PrintWriter writer;

    private VmpCallback vmpCallback = null;
    private GCallback gCallback = null;
    /**
     * -1 matches no mapped level, so the first temperature reply is never dropped as a repeat.
     */
    private int lastLevel = -1;

    public static SocketProxy getInstance() {
        if (null == instance) {
            synchronized (SocketProxy.class) {
                if (null == instance) {
                    instance = new SocketProxy();
                }
            }
        }
        return instance;
    }

    protected SocketProxy() {
    }

    public void connect(final SocketCallback callback) {
        // Each call starts a new thread and replaces the socket and stream fields.
        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                socket = new LocalSocket();
                try {
                    socket.connect(new LocalSocketAddress(getSocketName()));
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    // Auto-flush is on, so each println in updateGameInfo is sent at once.
                    writer = new PrintWriter(outputStream, true);
                    // Set before onConnected, so callbacks registered from inside it already see
                    // success.
                    connected = true;
                    if (null != callback) {
                        callback.onConnected();
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String line;
                    // Blocks until each line arrives. The loop ends when the service closes the
                    // stream.
                    while ((line = reader.readLine()) != null) {
                        LogUtil.debug(logTag, "SocketClient:receive: " + line);
                        handleReceived(line);
                    }
                    LogUtil.debug(logTag, "SocketClient: service closed the connection.");
                } catch (Throwable e) {
                    LogUtil.debug(logTag, "SocketClient:ConnectService: connect failed, socket type: " + getType().getValue());
                    // Only a failure before the connection is up counts as a failed detect. A read
                    // error afterwards hands nothing to the successor.
                    if (!connected && null != callback) {
                        callback.onFailed();
                    }
                } finally {
                    // Every exit of the thread clears the flag, so later writes are skipped and
                    // registrations return VMP_FAILED.
                    connected = false;
                }
            }
        }, "tgpa_socket_connect");
        connectThread.start();
    }

    // Maps the service's temperature level to the game's effect level, as the Huawei service does.
    private int mapLevel(int level) {
        // Level 2 becomes 1, level 3 becomes 2, and level 1 or any other value becomes 0.
        switch (level) {
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 0;
        }
    }

    public void handleReceived(String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            if (json.has("IsSupport")) {
                MessageBuilder.checkStrategy(json);
                return;
            }
            if (!json.has("temperature")) {
                return;
            }
            int temp = json.getInt("temperature");
            int cur = mapLevel(temp);
            // lastLevel changes only when a callback is notified, so without one the same level is
            // recorded and reported again on each reply.
            if (lastLevel == cur) {
                LogUtil.debug(logTag, "socket:callback: same to last level.");
                return;
            }
            ReportConfig.setVendorLevel(String.valueOf(cur));
            if (ReportConfig.isLevelNotifyEnabled()) {
                // The VmpCallback takes precedence, and the GCallback is used only when no
                // VmpCallback is set.
                if (null != vmpCallback) {
                    lastLevel = cur;
                    // Level 0 is remembered but not sent to the VmpCallback, while the GCallback
                    // does receive 0.
                    if (cur > 0) {
                        vmpCallback.notifySystemInfo("{\"" + FrequencyKey.FREQUENCY_SIGNAL.getKey() + "\":\"2\",\""
                                + FrequencyKey.FREQUENCY_LEVEL.getKey() + "\":\"" + cur + "\"}");
                    }
                } else if (null != gCallback) {
                    lastLevel = cur;
                    gCallback.changeSpecialEffects(cur);
                }
            }
            if (ReportConfig.isLevelReportEnabled()) {
                HashMap<String, String> map = new HashMap<>();
                // The report carries the raw service value and the mapped level: a temperature of
                // 3 gives 3 and 2.
                map.put(ReportKey.VENDOR_LEVEL.getKey(), String.valueOf(temp));
                map.put(FrequencyKey.FREQUENCY_SIGNAL.getKey(), "2");
                map.put(FrequencyKey.FREQUENCY_LEVEL.getKey(), String.valueOf(cur));
                ReportManager.reportLevel(map);
            }
        } catch (Exception e) {
            // A line that is not JSON, or that lacks a numeric temperature, is dropped here and
            // reading goes on.
            LogUtil.debug(logTag, "socket:callback: exception.");
        }
    }

    public String getSocketName() {
        return SOCKET_NAME;
    }

    @Override
    public ResultCode registerVmpCallback(Context context, VmpCallback callback) {
        vmpCallback = callback;
        // The callback is stored either way. The result only shows whether the connection is up at
        // this moment.
        return connected ? ResultCode.VMP_SUCCESS : ResultCode.VMP_FAILED;
    }

    @Override
    public ResultCode registerGCallback(Context context, GCallback callback) {
        gCallback = callback;
        return connected ? ResultCode.VMP_SUCCESS : ResultCode.VMP_FAILED;
    }

    @Override
    public void notifyCallbackInfo(int scene, String json) {
        updateGameInfo(MessageBuilder.buildGameInfo(scene, json, getType()));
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
    public void updateGameInfo(String json) {
        PrintWriter out = writer;
        // The writer is read once into a local. Messages of two characters or fewer, such as "{}",
        // are not sent.
        if (!connected || null == out || null == json || json.length() <= 2) {
            return;
        }
        LogUtil.debug(logTag, "updateGameInfo: socket json: " + json);
        out.println(json);
    }

    @Override
    public void updateGameInfoMap(HashMap<String, String> report) {
        updateGameInfo(MessageBuilder.buildGameInfoFromMap(report, getType()));
    }

    @Override
    public ProtocolType getType() {
        return ProtocolType.SOCKET;
    }

    @Override
    public void detect() {
        connect(new SocketCallback() {
            @Override
            public void onConnected() {
                LogUtil.debug(logTag, "SocketClient:Connect Socket: connect success. sdk_type: " + getType().getValue());
                // On success this channel becomes the SDK's channel. On failure, detection moves
                // on to the successor.
                SdkProxyFactory.channel = getType();
                ReportConfig.setVendorSdkAvailable(true);
            }

            @Override
            public void onFailed() {
                SocketProxy.this.checkSuccessor();
            }
        });
    }

    @Override
    public boolean isSupported() {
        // Returns true whether or not the socket has connected.
        return true;
    }
}
