/*
 * Forwards game key/value data to a bound GDP service over Binder and buffers whatever the service
 * has not yet taken. bind() starts the connection, and its callbacks set or clear the service
 * handle. start() opens the buffer, and each dispatch method adds entries and then tries an
 * immediate send through report(). An entry leaves the buffer only after its remote call returns,
 * so data queued before the connection or after a failed call waits for a later report().
 */
package com.tencent.kgvmp.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.tencent.gdp.IGdpService;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.util.AppUtil;
import com.tencent.kgvmp.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GDP 工具的第二条通道：开关打开时，VmpHandler 把游戏数据交给这里而不是厂商。
 * 服务连上之前收到的数据先保存，由下一次 report() 发出。
 */
public class GdpHandler {
    private static final String TAG = Constants.PREFIX + "_" + GdpHandler.class.getSimpleName();
    private static final GdpHandler INSTANCE = new GdpHandler();

    /**
     * Insertion-ordered buffer; a repeated key overwrites the value but keeps its first position,
     * so only the latest value of each key is sent.
     */
    private final LinkedHashMap<String, String> pending = new LinkedHashMap<>();
    /**
     * Written from the connection callbacks and read inside report's lock, hence volatile.
     */
    private volatile IGdpService gdpService;
    private boolean started = false;

    private GdpHandler() {}

    public static GdpHandler getInstance() {
        return INSTANCE;
    }

    /**
     * 开始接收数据，之前的缓存清空
     */
    public synchronized void start() {
        pending.clear();
        started = true;
    }

    /**
     * 绑定GDP服务
     */
    public void bind() {
        Context context = AppUtil.getContext();
        if (context == null) {
            return;
        }
        GdpServiceClient.getInstance().bindGdpService(context, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogUtil.info(TAG, "onServiceConnected: ComponentName=" + name);
                gdpService = IGdpService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtil.info(TAG, "onServiceDisconnected");
                gdpService = null;
            }
        });
    }

    /**
     * Drops the value unless start() has run; the int key is queued as its decimal text, so key 12
     * here and "12" from dispatchValues share one entry.
     */
    public synchronized void dispatchKeyValue(int key, String value) {
        if (started) {
            pending.put(String.valueOf(key), value);
            report();
        }
    }

    public synchronized void dispatchValues(HashMap<String, String> values) {
        if (started) {
            pending.putAll(values);
            report();
        }
    }

    /**
     * 发出尚未送达的数据；远程调用失败的条目留到下次
     */
    public synchronized void report() {
        // A local copy keeps one handle for the whole loop even if the disconnect callback clears
        // the field meanwhile.
        IGdpService service = gdpService;
        if (service == null) {
            return;
        }
        Iterator<Map.Entry<String, String>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            try {
                service.report(entry.getKey(), entry.getValue());
                // Removed only after a successful call; a RemoteException stops the loop and
                // leaves this entry and the later ones, in order, for the next try.
                it.remove();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "report failed, key: " + entry.getKey());
                return;
            }
        }
    }
}
