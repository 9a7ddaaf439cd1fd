/*
 * Robolectric tests of EmbedWebViewManager, reached through MSDKPlatform.WebView.openUrl and
 * getInstance. Each test opens a page with an extraJson that picks a dialog or the activity's
 * content view and sets observer 300. It then drives the ToolBarWebView's shadowed WebView and
 * chrome client, the manager's lifecycle methods and its share and JS calls. What goes back to the
 * game is read as the MSDKWebViewRet from IT.getLastRet(300) and checked by msgType. tearDown
 * closes the manager and idles the main looper, so no view carries into the next test.
 */
package com.tencent.gcloud.msdk.embedwebview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewRet;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.view.ToolBarWebView;
import com.tencent.gcloud.msdk.webview.WebViewIPCActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmbedWebViewManagerTest {
    /**
     * Uses the reserved .invalid domain, so no real host is ever loaded.
     */
    private static final String URL = "https://game.invalid/notice";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.initialize(activity);
    }

    @After
    public void tearDown() {
        EmbedWebViewManager.getInstance().close();
        // Idling after close runs any tasks still queued on the main looper before the next test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MSDKWebViewRet ret() {
        return (MSDKWebViewRet) IT.getLastRet(300);
    }

    private ToolBarWebView openInActivity(String extra) throws Exception {
        // Sets observer 300 and in-activity mode over whatever extra holds, so the view ends up as
        // the last child of the content view, which is where it is read.
        JSONObject json = new JSONObject(extra).put("MSDK_KEY_OBSERVER_ID", 300).put("withDialog", false);
        MSDKPlatform.WebView.openUrl(URL, 1, false, true, json.toString(), false);
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ToolBarWebView) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void dialogWithSettingsReportsProgressAndBackPressCloses() throws Exception {
        File bg = new File(activity.getFilesDir(), "bg.png");
        try (FileOutputStream out = new FileOutputStream(bg)) {
            // A real 4x4 PNG on disk, so the bgPath background can be decoded.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // toolBarEnable 0 hides the tool bar, which is child 1 of the ToolBarWebView, and
        // canBackPressed lets back close the dialog.
        String extra = new JSONObject().put("MSDK_KEY_OBSERVER_ID", 300).put("withDialog", true)
                .put("toolBarEnable", 0).put("canBackPressed", true).put("bgPath", bg.getPath()).toString();
        MSDKPlatform.WebView.openUrl(URL, 1, true, true, extra, false);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ToolBarWebView view = (ToolBarWebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(View.GONE, view.getChildAt(1).getVisibility());
        WebView webView = view.getWebView();
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // The background is read on another thread, so this polls up to 100 times, 20 ms apart
        // (about 2 s), idling the looper each time to run the posted result.
        for (int i = 0; i < 100 && view.getBackground() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getBackground());

        // Progress is passed on as msgType 111 with the percent and the page address.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(111, ret().msgType);
        assertEquals(60, ret().embedProgress);
        assertEquals(URL, ret().embedUrl);

        // Back press reports msgType 100, hides the dialog and destroys the WebView.
        dialog.onBackPressed();
        assertEquals(100, ret().msgType);
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // The cleared state makes the next openUrl build a new view; an extraJson that is not JSON
        // gives the defaults: in the activity, tool bar shown.
        MSDKPlatform.WebView.openUrl(URL, 1, true, true, "not json", false);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ToolBarWebView next = (ToolBarWebView) content.getChildAt(content.getChildCount() - 1);
        assertNotSame(view, next);
        assertEquals(View.VISIBLE, next.getChildAt(1).getVisibility());
    }

    @Test
    public void closingBeforeTheBackgroundIsReadLeavesTheClosedViewAlone() throws Exception {
        File bg = new File(activity.getFilesDir(), "bg.png");
        try (FileOutputStream out = new FileOutputStream(bg)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        openInActivity(new JSONObject().put("bgPath", bg.getPath()).toString());
        // onDestroy right after opening closes the view while its background bitmap is still being
        // read.
        EmbedWebViewManager.getInstance().onDestroy();
        assertEquals(100, ret().msgType);
        // the bitmap comes back after the view is gone
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joins the reader thread, found by its name, so its work is done before the looper
            // runs.
            if ("MSDK-queryBitmap".equals(thread.getName())) {
                thread.join();
            }
        }
        // Runs the reader's late result against the already-closed view; the test only needs this
        // to finish without throwing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jsBridgeTakesGameMessagesAndCallJsRunsInThePage() throws Exception {
        WebView webView = openInActivity("{}").getWebView();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The receiver does nothing; the result object is only needed to call onJsPrompt.
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
            }
        });
        String msg = "{\"msdkMethod\":\"sendToGame\",\"score\":7}";
        // A prompt whose JSON has msdkMethod sendToGame is consumed (true) and passed whole to the
        // game as msgType 101; other methods and non-JSON text return false, which leaves the
        // prompt to the WebView's default handling.
        assertTrue(chrome.onJsPrompt(webView, URL, msg, "", result));
        assertEquals(101, ret().msgType);
        assertEquals(msg, ret().msgJsonData);
        assertFalse(chrome.onJsPrompt(webView, URL, "{\"msdkMethod\":\"other\"}", "", result));
        assertFalse(chrome.onJsPrompt(webView, URL, "plain question", "", result));

        // callJS escapes the JSON into a JS string literal and passes it to window.msdkReceive
        // only if that exists.
        EmbedWebViewManager.getInstance().callJS("{\"k\":\"v\"}");
        assertEquals("window.msdkReceive && window.msdkReceive(\"{\\\"k\\\":\\\"v\\\"}\");",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void toolBarSharesToBrowserAndThroughTheIpcActivity() throws Exception {
        // Four labels, one empty and one repeated, so dropping them can be checked.
        ToolBarWebView view = openInActivity("{\"shareChannels\":[\"Browser\",\"\",\"QQ\",\"Browser\"]}");
        LinearLayout bar = (LinearLayout) view.getChildAt(1);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // one button a channel (empty and repeated labels dropped), then close
        assertEquals(3, bar.getChildCount());

        ((Button) bar.getChildAt(0)).performClick();
        // The first button opens the page address in an outside viewer with ACTION_VIEW.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(URL, browser.getDataString());

        ((Button) bar.getChildAt(1)).performClick();
        // The second button starts WebViewIPCActivity with message type 103, the observer id and a
        // JSON of channel, link and a thumbnail file that exists on disk.
        Intent ipc = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewIPCActivity.class.getName(), ipc.getComponent().getClassName());
        assertEquals(103, ipc.getIntExtra("ipc_webview_msg_type", 0));
        assertEquals(300, ipc.getIntExtra("webview_key_observer_id", 0));
        JSONObject msg = new JSONObject(ipc.getStringExtra("ipc_webview_msg"));
        assertEquals("QQ", msg.getString("channel"));
        assertEquals(URL, msg.getString("link"));
        assertTrue(new File(msg.getString("thumbPath")).isFile());

        // No QQ friend plug-in exists: the share ends in code 7 and its toast.
        WebViewIPCActivity ipcActivity = Robolectric.buildActivity(WebViewIPCActivity.class, ipc).setup().get();
        assertTrue(ipcActivity.isFinishing());
        assertEquals("Sharing there is not supported", ShadowToast.getTextOfLatestToast());

        // A share callback with retCode 0 shows the Shared toast.
        EmbedWebViewManager.getInstance().onShareCallback("{\"retCode\":0}");
        assertEquals("Shared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lifeCycleAndActivityResultReachTheWebView() throws Exception {
        ToolBarWebView view = openInActivity("{}");
        WebView webView = view.getWebView();
        EmbedWebViewManager manager = EmbedWebViewManager.getInstance();
        // Pause and resume reach the WebView; onStop is only checked not to throw.
        manager.onPause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        manager.onStop();
        manager.onResume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        // One-slot holder so the anonymous callback can hand its array out.
        final Uri[][] chosen = new Uri[1][];
        // The chooser is started for a result with FILE_CHOOSER_REQUEST_CODE; sending that code
        // back through the manager delivers the picked Uri to the page's callback.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        assertEquals(ToolBarWebView.FILE_CHOOSER_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Uri image = Uri.parse("content://media/1");
        manager.onActivityResult(ToolBarWebView.FILE_CHOOSER_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, chosen[0]);

        // onDestroy removes the view from its parent and reports msgType 100.
        manager.onDestroy();
        assertNull(view.getParent());
        assertEquals(100, ret().msgType);
    }

    @Test
    public void openOffTheUiThreadOnANewActivityClosesOnlyTheOldView() throws Exception {
        ToolBarWebView old = openInActivity("{}");
        // A second activity becomes current before the next open, so the new view must go there.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.initialize(activity);
        // openUrl runs on a worker thread; the join and the idle that follow run anything it
        // posted to the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MSDKPlatform.WebView.openUrl(URL, 1, false, true, "{\"MSDK_KEY_OBSERVER_ID\":300,\"withDialog\":false}", false);
            }
        });
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();

        // The old view is removed from the first activity, and the new one in the second activity
        // is the one callJS reaches and stays last in its content.
        assertNull(old.getParent());
        ViewGroup content = activity.findViewById(android.R.id.content);
        ToolBarWebView view = (ToolBarWebView) content.getChildAt(content.getChildCount() - 1);
        assertNotSame(old, view);
        assertEquals(URL, shadowOf(view.getWebView()).getLastLoadedUrl());
        EmbedWebViewManager.getInstance().callJS("{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(view.getWebView()).getLastEvaluatedJavascript());
        assertSame(view, content.getChildAt(content.getChildCount() - 1));
    }
}
