package com.tencent.kgvmp.notch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.util.AppUtil;
import com.tencent.kgvmp.util.LogUtil;

/**
 * The device's notch: its size from the cloud control file (NotchCloudConfig), else from a probe
 * of an activity's display cutout. The info is "width,height" in pixels.
 */
public class NotchManager {
  private static final String TAG = Constants.TAG;
  private static final NotchManager INSTANCE = new NotchManager();

  private volatile String probedInfo = null;

  public static NotchManager getInstance() {
    return INSTANCE;
  }

  /**
   * Null when the size is unknown or the device is on the notch blacklist. The control file is
   * read on each call.
   */
  public String getNotchInfo() {
    Context context = AppUtil.getContext();
    NotchCloudConfig config = context == null ? null : new NotchCloudConfig(context);
    if (config == null || config.isNotchBlack()) {
      return null;
    }
    NotchCloudData data = config.getNotchCloudData();
    if (data != null) {
      return data.getNotchWidth() + "," + data.getNotchHeight();
    }
    return probedInfo;
  }

  /**
   * Reads the cutout of the activity's window (Android 9 and later); no cutout gives "0,0". Other
   * contexts, older systems and a window not yet attached leave the info unknown.
   */
  public void notchProbe(Context context) {
    if (!(context instanceof Activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      LogUtil.debug(TAG, "NotchManager: can not probe notch with this context.");
      return;
    }
    WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
    if (insets == null) {
      return;
    }
    DisplayCutout cutout = insets.getDisplayCutout();
    if (cutout == null || cutout.getBoundingRects().isEmpty()) {
      probedInfo = "0,0";
    } else {
      Rect rect = cutout.getBoundingRects().get(0);
      probedInfo = rect.width() + "," + rect.height();
    }
  }
}
