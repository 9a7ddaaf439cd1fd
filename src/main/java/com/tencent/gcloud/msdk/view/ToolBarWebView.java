/*
 * Builds a vertical layout whose first child is a WebView that fills the spare height, and whose
 * last child is a dark tool bar of equal-width buttons: one per share channel, then a closing
 * button. The page's progress, prompts and share-button clicks go to a single ToolBarListener. A
 * page's file input starts an activity for result, and the host must pass that result to
 * onActivityResult to answer the page. The view is shown either in its own dialog or in an
 * activity's content view, and moving between the two first detaches it. close tears it all down
 * once and ends in the listener's onClose.
 */
package com.tencent.gcloud.msdk.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tencent.gcloud.msdk.core.R;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * A web view with a tool bar below it (one button per share channel, and Close), shown in a dialog
 * or over the content of an activity. The X5 flags name an outside web engine: they are logged, and
 * the system WebView is used.
 */
public class ToolBarWebView extends LinearLayout {
    /** The request code of the file chooser that a page's file input starts. */
    public final static int FILE_CHOOSER_REQUEST_CODE = 5173;

    /**
     * Receiver of the view's events; at most one is held, and every callback is skipped while none
     * is set.
     */
    public interface ToolBarListener {
        void onClose();

        void onProgress(int progress);

        /** true when the message was taken; the page's prompt then gets an empty answer. */
        boolean onJsPrompt(String msg);

        void onShare(String label);
    }

    private final Activity mActivity;
    /**
     * Null until createWebView has run on the UI thread; getUrl, getTitle, loadUrl,
     * setWebViewBackground and getWebViewImagePath use it unchecked, so they must come after that.
     */
    private WebView mWebView;
    private final LinearLayout mToolBar;
    private final boolean mPortraitBarEnable;
    private final boolean mLandscapeBarEnable;
    /**
     * The overall switch, combined with the per-orientation flags in updateToolBar.
     */
    private boolean mToolBarEnable = true;
    private ToolBarListener mListener;
    /**
     * The dialog made by showWithDialog; null while the view is not in one, and reset by detach.
     */
    private Dialog mDialog;
    /**
     * The page's pending file-chooser callback, answered exactly once: with a URI or null by
     * onActivityResult, or with null by a newer chooser or by close.
     */
    private ValueCallback<Uri[]> mFileCallback;
    /**
     * Set by the first close, so later calls return at once.
     */
    private boolean mClosed;

    public ToolBarWebView(Activity activity, List<String> shareChannels, boolean x5Enable, boolean x5UploadEnable,
                          boolean portraitBarEnable, boolean landscapeBarEnable) {
        super(activity);
        mActivity = activity;
        mPortraitBarEnable = portraitBarEnable;
        mLandscapeBarEnable = landscapeBarEnable;
        MSDKLog.d("ToolBarWebView shareChannels : " + shareChannels + ", x5 : " + x5Enable + ", x5Upload : " + x5UploadEnable
                + ", portraitBar : " + portraitBarEnable + ", landscapeBar : " + landscapeBarEnable + " (system WebView)");
        // Vertical, so the web view sits above the tool bar.
        setOrientation(VERTICAL);
        // A WebView is made on the UI thread only: off it, the web view comes in a runnable, before
        // the ones that the caller posts after this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createWebView();
            }
        });

        mToolBar = new LinearLayout(activity);
        mToolBar.setBackgroundColor(Color.DKGRAY);
        // Each button keeps its own label, which is what onShare receives; an empty list leaves
        // only the closing button.
        for (final String label : shareChannels) {
            addToolBarButton(label, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onShare(label);
                    }
                }
            });
        }
        // Always the last button; it goes through close, so it ends in onClose just like the
        // dialog's back key.
        addToolBarButton(activity.getString(R.string.msdk_webview_close), new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        addView(mToolBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Sets the bar's first visibility from the current orientation.
        updateToolBar();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        mWebView = new WebView(mActivity);
        WebSettings settings = mWebView.getSettings();
        // JavaScript is needed for the prompt bridge and for scripts run with evaluateJavascript.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Setting a plain WebViewClient keeps link navigation inside this view instead of handing
        // it to a browser app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new ToolBarChromeClient());
        // Index 0 keeps the web view above the tool bar whether this runs before or after the bar
        // is added. Height 0 with weight 1 gives it all the height the bar leaves.
        addView(mWebView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    private void addToolBarButton(String text, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        // Width 0 with weight 1 splits the bar evenly: with two channels, each of the three
        // buttons gets a third.
        mToolBar.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    private class ToolBarChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mListener != null) {
                // newProgress runs from 0 to 100 and is passed on unchanged.
                mListener.onProgress(newProgress);
            }
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // Only a message the listener took is answered, with an empty string; returning false
            // lets the WebView show its own prompt dialog.
            if (mListener != null && mListener.onJsPrompt(message)) {
                result.confirm("");
                return true;
            }
            return false;
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
            // A chooser still open is answered with null, as cancelled, before the new one
            // replaces it, so the page's earlier input is not left waiting.
            if (mFileCallback != null) {
                mFileCallback.onReceiveValue(null);
            }
            mFileCallback = filePathCallback;
            try {
                // The result comes back to the activity, which must forward it to
                // onActivityResult.
                mActivity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST_CODE);
                return true;
            } catch (ActivityNotFoundException e) {
                MSDKLog.e("no activity to choose a file : " + e.getMessage());
                // Cleared, and false returned, because this callback will never be answered.
                mFileCallback = null;
                return false;
            }
        }
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void setToolBarListener(ToolBarListener listener) {
        mListener = listener;
    }

    public void setToolBarEnable(boolean enable) {
        mToolBarEnable = enable;
        updateToolBar();
    }

    /** The tool bar shows when it is enabled and its bar is enabled for the current orientation. */
    private void updateToolBar() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // For example, with the bar enabled, portraitBarEnable true and landscapeBarEnable false,
        // the bar shows in portrait and is GONE in landscape, where the web view then takes the
        // full height.
        boolean show = mToolBarEnable && (landscape ? mLandscapeBarEnable : mPortraitBarEnable);
        mToolBar.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-checks the bar for the new orientation whenever the view is told of a configuration
        // change.
        updateToolBar();
    }

    public String getUrl() {
        return mWebView.getUrl();
    }

    public String getTitle() {
        return mWebView.getTitle();
    }

    /** A picture of the page, saved as a PNG for a share's thumb; "" when it can't be saved. */
    public String getWebViewImagePath() {
        // Saved under one fixed name in the webview folder, so each call overwrites the previous
        // picture.
        File dir = IT.getStoragePath(getContext(), "webview");
        if (dir == null) {
            return "";
        }
        // The max with 1 keeps createBitmap valid before layout, when width and height are still
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mWebView.getWidth()), Math.max(1, mWebView.getHeight()),
                Bitmap.Config.ARGB_8888);
        mWebView.draw(new Canvas(bitmap));
        File file = new File(dir, "webview_thumb.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            MSDKLog.e("save web view image error : " + e.getMessage());
            return "";
        } finally {
            // Recycled on every path, whether or not the PNG was written.
            bitmap.recycle();
        }
    }

    public void setWebViewBackground(Bitmap bitmap) {
        // The bitmap becomes this layout's background, and the web view turns transparent so the
        // background shows behind the page; null removes the background but leaves the web view
        // transparent.
        setBackground(bitmap == null ? null : new BitmapDrawable(getResources(), bitmap));
        mWebView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void onPause() {
        // Null-checked, as are onResume and close, since these may come before the web view is
        // made.
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    public void onResume() {
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to other handlers, and a result with no chooser pending is
        // ignored.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || mFileCallback == null) {
            return;
        }
        // A cancel, missing data or no URI answers null; one picked file answers a one-element
        // array.
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        mFileCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
        // Cleared so the callback is answered once only.
        mFileCallback = null;
    }

    /**
     * Shows the view in a dialog over the game. Back goes back in the page's history, and when
     * there is none it closes the view where canBackPressed allows it.
     */
    public void showWithDialog(final boolean canBackPressed, boolean fullScreen) {
        // A dialog already showing is kept; otherwise the view leaves any dialog or parent and
        // goes into a new dialog.
        if (mDialog == null || !mDialog.isShowing()) {
            detach();
            mDialog = new Dialog(mActivity, fullScreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                    : android.R.style.Theme_Black_NoTitleBar) {
                @Override
                public void onBackPressed() {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else if (canBackPressed) {
                        close();
                    }
                }
            };
            // Not cancelable, so a touch outside does not dismiss it; closing goes through close.
            mDialog.setCancelable(false);
            // setContentView needs the view to have no parent, which detach has just ensured.
            mDialog.setContentView(this);
            Window window = mDialog.getWindow();
            if (window != null) {
                // Dialog windows wrap their content by default; this makes the window fill the
                // screen.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if (fullScreen) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
            mDialog.show();
        }
        // Runs even when the dialog was kept, so the bar follows the current orientation.
        updateToolBar();
    }

    /** Shows the view over the content of activity. */
    public void showWithActivity(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Already in that content frame: nothing moves; otherwise it leaves any dialog or other
        // parent first.
        if (getParent() != content) {
            detach();
            content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        updateToolBar();
    }

    private void detach() {
        if (mDialog != null) {
            // Dismissing closes the dialog's window, but the view stays inside the dialog's
            // layout, so the parent check below still takes it out.
            mDialog.dismiss();
            mDialog = null;
        }
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** Takes the view down, destroys the web view, and ends in the listener's onClose; once only. */
    public void close() {
        if (mClosed) {
            return;
        }
        // Set before teardown, so a close reached again from onClose or from a tap returns at
        // once.
        mClosed = true;
        detach();
        if (mFileCallback != null) {
            // A pending chooser gets null, so the page is not left waiting.
            mFileCallback.onReceiveValue(null);
            mFileCallback = null;
        }
        if (mWebView != null) {
            // Destroyed only after detach has taken it off the screen.
            mWebView.destroy();
        }
        if (mListener != null) {
            // Called last, after every resource has been released.
            mListener.onClose();
        }
    }
}
