// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk, the maker's own SDK, not downloaded):
// sends a message to a WeChat chat (scene 0), the timeline (scene 1) or one friend (scene 3).
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;
        /** The friend's openid in scene 3. */
        public String userOpenId;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
        }

        @Override
        public boolean checkArgs() {
            return message != null && message.checkArgs() && (scene != 3 || !TextUtils.isEmpty(userOpenId));
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            message.toBundle(bundle);
            bundle.putInt("_wxapi_sendmessagetowx_req_scene", scene);
            bundle.putString("_wxapi_sendmessagetowx_req_use_open_id", userOpenId);
        }
    }

    public static class Resp extends BaseResp {
        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
        }
    }
}
