package com.tencent.gcloud.msdk.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The plug-ins' tools: the settings in assets/MSDKConfig.ini, lenient JSON reads, bitmaps, and the
 * hand-over of results and reports to the native core. Where NDKHelper did not load the core, a
 * hand-over writes what it would have handed over to the log and returns.
 */
public class IT {
    public static final String CONFIG_FILE = "MSDKConfig.ini";
    private static Map<String, String> sConfig;
    private static final Map<Integer, MSDKRet> sLastRets = Collections.synchronizedMap(new HashMap<Integer, MSDKRet>());

    private static native void pluginRetCallback(int observerID, String retJson, String seqID);

    private static native void pluginReport(String seqID, String json);

    private static native void logReport(String type, String seqID, String json);

    // ---------------- hand-over to the core ----------------

    /** Hands a plug-in's result to the core, which routes it to the observer of observerID. */
    public static void onPluginRetCallback(int observerID, MSDKRet ret, String seqID) {
        sLastRets.put(observerID, ret);
        String json = ret == null ? "null" : ret.toJSONString();
        if (!NDKHelper.isLoaded()) {
            MSDKLog.d("[ " + seqID + " ] onPluginRetCallback (core not loaded), observerID : " + observerID + ", ret : " + json);
            return;
        }
        pluginRetCallback(observerID, json, seqID);
    }

    /** The last result handed over for observerID, or null; what the core received, for a reader. */
    public static MSDKRet getLastRet(int observerID) {
        return sLastRets.get(observerID);
    }

    public static void reportPlugin(String pluginVersion, String name, String sdkVersion, String seqID, String extraJson) {
        JSONObject json = new JSONObject();
        try {
            json.put("pluginVersion", pluginVersion);
            json.put("name", name);
            json.put("sdkVersion", sdkVersion);
            json.put("extraJson", extraJson);
        } catch (JSONException e) {
            MSDKLog.e("reportPlugin json error : " + e.getMessage());
        }
        if (!NDKHelper.isLoaded()) {
            MSDKLog.d("[ " + seqID + " ] reportPlugin (core not loaded) : " + json);
            return;
        }
        pluginReport(seqID, json.toString());
    }

    public static void reportLog(String type, String seqID, String json) {
        if (!NDKHelper.isLoaded()) {
            MSDKLog.d("[ " + seqID + " ] reportLog (core not loaded), type : " + type + ", json : " + json);
            return;
        }
        logReport(type, seqID, json);
    }

    public static String getRetMsg(int retCode) {
        switch (retCode) {
            case 0: return "SUCCESS";
            case 2: return "USER_CANCEL";
            case 3: return "SYSTEM_ERROR";
            case 7: return "NOT_SUPPORT";
            case 11: return "INVALID_ARGUMENT";
            case 15: return "APP_NOT_INSTALLED";
            case 16: return "APP_NEED_UPGRADE";
            case 17: return "NEED_CONFIG";
            case 1000: return "THIRD_EXCEPTION";
            case 9999: return "THIRD_ERROR";
            default: return "UNKNOWN_ERROR";
        }
    }

    // ---------------- settings ----------------

    /** The value of key in assets/MSDKConfig.ini; def when the key is missing or empty. */
    public static String getConfig(String key, String def) {
        String value = config().get(key);
        return isEmpty(value) ? def : value;
    }

    public static int getConfig(String key, int def) {
        String value = getConfig(key, (String) null);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            MSDKLog.e("config " + key + " is not an int : " + value);
            return def;
        }
    }

    /** 1 or true is true, 0 or false is false; anything else gives def. */
    public static boolean getConfig(String key, boolean def) {
        String value = getConfig(key, (String) null);
        if ("1".equals(value) || "true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("0".equals(value) || "false".equalsIgnoreCase(value)) {
            return false;
        }
        if (value != null) {
            MSDKLog.e("config " + key + " is not a boolean : " + value);
        }
        return def;
    }

    /** The debug switch of a module, key <MODULE>_DEBUG. */
    public static boolean getDebugConfig(String module, boolean def) {
        return getConfig(module.toUpperCase(Locale.US) + "_DEBUG", def);
    }

    public static String getAdjustTrackerToken() {
        return getConfig("ADJUST_DEFAULT_TRACKER_ANDROID", "");
    }

    private static synchronized Map<String, String> config() {
        if (sConfig != null) {
            return sConfig;
        }
        Activity activity = MSDKPlatform.getActivityCur();
        if (activity == null) {
            MSDKLog.e("read " + CONFIG_FILE + " : must execute MSDKPlatform.initialize() first !!!");
            return Collections.emptyMap();
        }
        Map<String, String> config = new HashMap<String, String>();
        try (InputStream in = activity.getAssets().open(CONFIG_FILE)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("#") || line.startsWith(";") || eq <= 0) {
                    continue;
                }
                config.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            MSDKLog.e("read " + CONFIG_FILE + " error : " + e.getMessage());
        }
        sConfig = config;
        return config;
    }

    // ---------------- JSON and emptiness ----------------

    private static JSONObject json(String json) {
        if (isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            MSDKLog.e("not a JSON object : " + json);
            return null;
        }
    }

    /** "" for a missing key or bad JSON. */
    public static String getJsonString(String json, String key) {
        JSONObject object = json(json);
        return object == null ? "" : object.optString(key, "");
    }

    /** 0 for a missing key or bad JSON. */
    public static int getJsonInt(String json, String key) {
        JSONObject object = json(json);
        return object == null ? 0 : object.optInt(key, 0);
    }

    /** false for a missing key or bad JSON. */
    public static boolean getJsonBoolean(String json, String key) {
        JSONObject object = json(json);
        return object != null && object.optBoolean(key, false);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNonEmpty(String s) {
        return !isEmpty(s);
    }

    // ---------------- bitmaps, files, activities ----------------

    /**
     * Loads each non-empty path (a file, or an http(s) URL) off the main thread, then calls onNotify
     * with path -> bitmap, null where a path did not load; with no path the map is empty. An error
     * while loading ends in onResult instead.
     */
    public static void queryBitmap(final MSDKInnerCallback<HashMap<String, Bitmap>> callback, final String... paths) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Bitmap> map = new HashMap<String, Bitmap>();
                try {
                    for (String path : paths) {
                        if (isNonEmpty(path) && !map.containsKey(path)) {
                            map.put(path, loadBitmap(path));
                        }
                    }
                } catch (Throwable e) {
                    MSDKLog.e("queryBitmap error : " + e);
                    callback.onResult(new MSDKRet(0, 3, -1, "query bitmap error : " + e.getMessage()));
                    return;
                }
                callback.onNotify(map);
            }
        }, "MSDK-queryBitmap").start();
    }

    private static Bitmap loadBitmap(String path) throws IOException {
        String lower = path.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            Bitmap bitmap = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
            if (bitmap == null) {
                MSDKLog.e("can't decode bitmap file : " + path);
            }
            return bitmap;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                MSDKLog.e("can't load bitmap " + path + ", http code : " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** A new bitmap, scaled down until its JPEG form is at most maxBytes; null for no bitmap. */
    public static Bitmap imageCompress(Bitmap src, int maxBytes) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, false);
        while (true) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            if (bytes.size() <= maxBytes || (out.getWidth() <= 1 && out.getHeight() <= 1)) {
                return out;
            }
            double scale = Math.min(0.9, Math.sqrt((double) maxBytes / bytes.size()));
            Bitmap smaller = Bitmap.createScaledBitmap(out, Math.max(1, (int) (out.getWidth() * scale)),
                    Math.max(1, (int) (out.getHeight() * scale)), true);
            out.recycle();
            out = smaller;
        }
    }

    /** The directory sub in the app's files (external where there are), made if missing; null on failure. */
    public static File getStoragePath(Context context, String sub) {
        if (context == null) {
            return null;
        }
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, sub);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            MSDKLog.e("can't make storage path : " + dir);
            return null;
        }
        return dir;
    }

    /** Starts the app's launch activity (the game's) with from's extras, then finishes from. */
    public static void goBackToMainActivity(Activity from, Intent extrasSrc) {
        Intent intent = from.getPackageManager().getLaunchIntentForPackage(from.getPackageName());
        if (intent == null && MSDKPlatform.getActivity() != null) {
            intent = new Intent(from, MSDKPlatform.getActivity().getClass());
        }
        if (intent == null) {
            MSDKLog.e("goBackToMainActivity : no launch activity in " + from.getPackageName());
        } else {
            if (extrasSrc != null && extrasSrc.getExtras() != null) {
                intent.putExtras(extrasSrc.getExtras());
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            from.startActivity(intent);
        }
        from.finish();
    }
}
