/*
 * Singleton client that binds to a GDP service in another package and forwards selected report
 * data to it over the IGdpService binder interface. Binding looks the service up by intent action
 * and package, then binds to the first match with a "client" extra. The inner connection stores or
 * clears the binder proxy in the shared gdpService field. Each report method does nothing unless
 * GDP reporting is enabled in ReportConfig and the connection has been made, so calls made before
 * onServiceConnected are dropped. Remote and JSON errors are swallowed.
 */
package com.tencent.kgvmp.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.tencent.gdp.IGdpService;
import com.tencent.kgvmp.common.CommandField;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.kgvmp.util.TimeFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单例模式的GDP Service客户端实现
 */
public class GdpServiceClient {
    private static final String TAG = Constants.PREFIX + "_" + GdpServiceClient.class.getSimpleName();
    private static final GdpServiceClient INSTANCE = new GdpServiceClient();

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null, every
     * report method returns without doing anything.
     */
    private IGdpService gdpService;
    private GdpConnection connection = new GdpConnection();

    /**
     * 私有构造函数防止外部实例化
     */
    private GdpServiceClient() {}

    /**
     * 获取单例实例
     */
    public static GdpServiceClient getInstance() {
        return INSTANCE;
    }

    /**
     * 场景事件上报
     */
    public void reportScene(final int scene, final String sceneValue) {
        if (ReportConfig.isGdpReportEnabled() && gdpService != null) {
            if (scene == CommandField.SCENE.getValue()) {
                try {
                    // The scene number is sent as the key, followed by a second report carrying
                    // the OpenID; if the first call throws, the OpenID report is skipped.
                    gdpService.report(String.valueOf(scene), sceneValue);
                    gdpService.report("OpenID", ReportConfig.getOpenId());
                } catch (RemoteException e) {
                    // 忽略远程调用异常
                }
            }
        }
    }

    /**
     * 绑定GDP服务
     */
       public void bindGdpService(Context context) {
        // Passes the shared connection so that its callbacks set gdpService on this instance.
        bindGdpService(context, connection);
    }

    /**
     * 用给定的连接绑定GDP服务，GdpHandler 也由此绑定
     */
    void bindGdpService(Context context, ServiceConnection serviceConnection) {
        Intent intent = new Intent("com.tencent.gdptool.server.GdpService");
        intent.setPackage("com.tencent.gdptool");
        // If no installed service matches, the method returns without binding and without logging.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services != null && services.size() > 0) {
            // Only the first resolved entry is used, even when several match.
            ComponentName component = new ComponentName(
                    services.get(0).serviceInfo.packageName,
                    services.get(0).serviceInfo.name
            );
            Intent bindIntent = new Intent(intent);
            bindIntent.setComponent(component);
            bindIntent.putExtra("client", "tgpa");
            try {
                // Any exception thrown while binding is logged with the component name and
                // otherwise ignored, leaving gdpService unset.
                context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                LogUtil.error(TAG, "bind service failed: service=" + component);
            }
        }
    }

    /**
     * 上报事件
     */
    public void reportEvent(final String event, final String param) {
        if (ReportConfig.isGdpReportEnabled() && gdpService != null) {
            // Only "framedelay" events are forwarded; a null event throws NullPointerException
            // here.
            if (event.equals("framedelay")) {
                try {
                    // param must be a JSON object string, e.g. {"fps":30} becomes
                    // {"fps":30,"time":<formatted current time>} before sending; malformed input
                    // is dropped silently.
                    JSONObject obj = new JSONObject(param);
                    obj.put("time", TimeFormat.formatCurrentTime(TimeFormat.Pattern.PATTERN3.getPattern()));
                    gdpService.report(event, obj.toString());
                } catch (RemoteException | JSONException e) {
                    // 忽略远程调用及JSON异常
                }
            }
        }
    }

    /**
     * 批量上报场景事件，只上报第一个场景条目
     */
    public void reportScenes(HashMap<String, String> scenes) {
        if (ReportConfig.isGdpReportEnabled() && gdpService != null) {
            for (Map.Entry<String, String> entry : scenes.entrySet()) {
                // Every key visited must be a decimal integer, otherwise NumberFormatException
                // escapes this method.
                int scene = Integer.parseInt(entry.getKey());
                if (scene == CommandField.SCENE.getValue()) {
                    try {
                        gdpService.report(String.valueOf(scene), entry.getValue());
                        gdpService.report("OpenID", ReportConfig.getOpenId());
                    } catch (RemoteException e) {
                        // 忽略远程调用异常
                    }
                    // Stops after the first matching entry in HashMap iteration order, so keys
                    // such as "7" and "07" that parse to the same value yield only one report.
                    break;
                }
            }
        }
    }

    /**
     * GDP服务连接实现
     */
    private class GdpConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.info(TAG, "onServiceConnected: ComponentName=" + name);
            // Wraps the raw binder in the IGdpService interface used by the report methods.
            gdpService = IGdpService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
			LogUtil.info(TAG, "onServiceDisconnected");
            // Later reports become no-ops until the service connects again.
            gdpService = null;
        }
    }
}
