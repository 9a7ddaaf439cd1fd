/*
 * Stand-in for the QQ SDK's com.tencent.tauth.Tencent (the maker's SDK, not fetched here; the QQ
 * app and its auth are not rebuilt). login starts the QQ auth activity for REQUEST_LOGIN with the
 * app id and scope; onActivityResultData turns the Intent the auth activity returns into the
 * listener's callback from what it carries: RESULT_CANCELED is a cancel, an EXTRA_ERROR_CODE other
 * than 0 an error, otherwise the JSON object in EXTRA_RESPONSE is the answer.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    public static final String EXTRA_APP_ID = "client_id";
    public static final String EXTRA_SCOPE = "scope";
    public static final String EXTRA_RESPONSE = "response";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_MSG = "error_msg";
    public static final String EXTRA_ERROR_DETAIL = "error_detail";

    private final String appId;
    private String openId = "";
    private String accessToken = "";
    private String expiresIn = "0";

    private Tencent(String appId) {
        this.appId = appId;
    }

    /** null when the app id or the context is missing. */
    public static Tencent createInstance(String appId, Context context) {
        if (appId == null || appId.length() == 0 || context == null) {
            return null;
        }
        return new Tencent(appId);
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String token, String expiresIn) {
        this.accessToken = token;
        this.expiresIn = expiresIn;
    }

    /** Starts the QQ auth for REQUEST_LOGIN; the answer comes back through onActivityResultData. */
    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_SCOPE, scope);
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
        } catch (RuntimeException e) {
            listener.onError(new UiError(-6, "can't start the QQ auth", e.toString()));
            return -1;
        }
        return 0;
    }

    /** Forgets the session. */
    public void logout(Context context) {
        setOpenId("");
        setAccessToken("", "0");
    }

    public void releaseResource() {
    }

    /** Whether the result was the QQ auth's; if so, listener gets its callback. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN || listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        if (data == null) {
            listener.onError(new UiError(-6, "the QQ auth returned no data", null));
            return true;
        }
        int errorCode = data.getIntExtra(EXTRA_ERROR_CODE, 0);
        if (errorCode != 0) {
            listener.onError(new UiError(errorCode, data.getStringExtra(EXTRA_ERROR_MSG), data.getStringExtra(EXTRA_ERROR_DETAIL)));
            return true;
        }
        String response = data.getStringExtra(EXTRA_RESPONSE);
        try {
            listener.onComplete(new JSONObject(response == null ? "" : response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "the QQ auth's response is not JSON", response));
        }
        return true;
    }
}
