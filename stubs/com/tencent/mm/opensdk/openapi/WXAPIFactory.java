// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk, the maker's own SDK, not downloaded):
// makes the IWXAPI. Its requests go to the WeChat app (package com.tencent.mm) as an activity
// intent whose extras hold the request; WeChat answers by starting the app's
// <package>.wxapi.WXEntryActivity with the reply's extras, which handleIntent reads back. The API
// level is the installed WeChat's versionCode. registerApp only keeps the app id: sendReq does not
// wait for it, as the share plug-in sends before WeChat ever called the app back.
package com.tencent.mm.opensdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;

public class WXAPIFactory {
    private static final String TAG = "WXAPIFactory";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXApi(context, appId);
    }

    private static class WXApi implements IWXAPI {
        private final Context context;
        private String appId;

        WXApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            if (TextUtils.isEmpty(appId)) {
                return false;
            }
            this.appId = appId;
            return true;
        }

        private PackageInfo weChat() {
            try {
                return context.getPackageManager().getPackageInfo(ConstantsAPI.WECHAT_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        @Override
        public boolean isWXAppInstalled() {
            return weChat() != null;
        }

        @Override
        public int getWXAppSupportAPI() {
            PackageInfo info = weChat();
            return info == null ? 0 : info.versionCode;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req == null || !req.checkArgs() || !isWXAppInstalled()) {
                Log.e(TAG, "sendReq: " + (req == null || !req.checkArgs() ? "bad request" : "WeChat is not installed"));
                return false;
            }
            Bundle extras = new Bundle();
            req.toBundle(extras);
            Intent intent = new Intent(ConstantsAPI.ACTION_REQ_TO_WX).setPackage(ConstantsAPI.WECHAT_PACKAGE)
                    .putExtras(extras)
                    .putExtra(ConstantsAPI.KEY_APP_ID, appId)
                    .putExtra(ConstantsAPI.KEY_CALLER_PACKAGE, context.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "sendReq: WeChat can't take the request : " + e.getMessage());
                return false;
            }
        }

        /**
         * Any intent whose command type matches a known case is accepted, unlike the SDK's
         * handleIntent, which first checks that the intent came from WeChat and drops it
         * otherwise.
         */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || handler == null) {
                return false;
            }
            BaseReq req = null;
            BaseResp resp = null;
            switch (extras.getInt(ConstantsAPI.KEY_COMMAND_TYPE, 0)) {
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    resp = new SendMessageToWX.Resp();
                    break;
                case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                    resp = new WXLaunchMiniProgram.Resp();
                    break;
                case ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW:
                    resp = new WXOpenBusinessView.Resp();
                    break;
                case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                    req = new ShowMessageFromWX.Req();
                    break;
                case ConstantsAPI.COMMAND_LAUNCH_BY_WX:
                    req = new LaunchFromWX.Req();
                    break;
                default:
                    return false;
            }
            if (resp != null) {
                resp.fromBundle(extras);
                handler.onResp(resp);
            } else {
                req.fromBundle(extras);
                handler.onReq(req);
            }
            return true;
        }
    }
}
