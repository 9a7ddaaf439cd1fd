/*
 * Detects a vendor service over an Android local socket, then keeps reading its messages on a
 * background thread. detect calls connect with a callback whose onConnected claims the channel and
 * whose onFailed passes detection to the next proxy. connect fills the socket, stream, writer and
 * connected fields it shares with SocketProxy. It then hands each chunk it reads to handleReceived
 * until the stream ends or fails, and closes the socket.
 */
package com.tencent.kgvmp.vendor;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.util.LogUtil;

import java.io.InputStreamReader;
import java.io.PrintWriter;

public class KogSocketProxy extends SocketProxy {

    private static final String logTag = Constants.LOG_TAG;
    private static volatile KogSocketProxy instance = null;

    public static KogSocketProxy getInstance() {
        if (null == instance) {
            synchronized (KogSocketProxy.class) {
                if (null == instance) {
                    instance = new KogSocketProxy();
                }
            }
        }
        return instance;
    }

    private KogSocketProxy() {

    }

    @Override
    public void connect(final SocketCallback callback) {
        // Each call starts a new thread and overwrites connectThread and socket.
        connectThread = new Thread(new Runnable() {

            @Override
            public void run() {
                socket = new LocalSocket();
                try {
                    // The one-argument LocalSocketAddress uses Android's abstract socket
                    // namespace.
                    socket.connect(new LocalSocketAddress(getSocketName()));
                    connected = socket.isConnected();
                    // onConnected runs on this thread before the streams and writer are set up, so
                    // they may still be null while it runs.
                    if (connected && null != callback) {
                        callback.onConnected();
                    }
                    if (connected) {
                        socket.setReceiveBufferSize(500000);
                        socket.setSendBufferSize(500000);
                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();
                        // Auto-flush is on, so each println is sent at once.
                        writer = new PrintWriter(outputStream, true);
                        // Reads until the service closes the stream.
                        InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
                        while (true) {
                            // Each chunk of up to 1024 characters is handled by itself, so one
                            // message can arrive across several handleReceived calls.
                            char[] buf = new char[1024];
                            int len = reader.read(buf);
                            if (len == -1) {
                                break;
                            }
                            String result = new String(buf, 0, len);
                            LogUtil.debug(logTag, "KogSocketClient:receive: " + result);
                            handleReceived(result);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every exit, including an orderly close by the service, so this log
                    // line also follows a normal session.
                    LogUtil.debug(logTag, "KogSocketClient:ConnectService: connect failed, socket type: " + getType().getValue());
                    // Only a connect that never succeeded moves the detection on to the next channel.
                    if (!connected && null != callback) {
                        callback.onFailed();
                    }
                    // Reset on every exit so code reading connected sees the link as down.
                    connected = false;
                    try {
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "tgpa_kog_socket_connect");
        connectThread.start();
    }

    @Override
    public ProtocolType getType() {
        return ProtocolType.KOGSOCKET;
    }

    @Override
    public void detect() {
        connect(new SocketCallback() {
            @Override
            public void onConnected() {
                LogUtil.debug(logTag, "KogSocketClient:Connect Socket: connect success. sdk_type: " + getType().getValue());
                SdkProxyFactory.channel = getType();
                ReportConfig.setVendorSdkAvailable(true);
            }

            @Override
            public void onFailed() {
                // Runs on the connect thread, so the next proxy's detect runs there too.
                KogSocketProxy.this.checkSuccessor();
            }
        });
    }

    @Override
    public String getSocketName() {
        return Constants.KOG_SOCKET_NAME;
    }
}
