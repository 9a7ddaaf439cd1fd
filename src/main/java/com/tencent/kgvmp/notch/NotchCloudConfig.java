/*
 * Loads a per-device notch configuration once, at construction, from a JSON control file in the
 * app's external files directory. It answers two questions from that file: whether this device is
 * blacklisted, and which notch size applies to it. The constructor builds the file path and calls
 * checkCloudConfig, which fills mNotchCloudList and inNotchBlacklist; getNotchCloudData and
 * isNotchBlack only read that state afterwards. A missing, empty or unparsable file leaves the
 * list empty and the flag false.
 */
package com.tencent.kgvmp.notch;

import android.content.Context;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.config2.ReportUploader;
import com.tencent.kgvmp.util.DeviceInfo;
import com.tencent.kgvmp.util.FileUtil;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.kgvmp.util.StringUtil;
import com.tencent.kgvmp.util.TextUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotchCloudConfig {
  private static final String TAG = Constants.TAG;

  private Context mContext;
  private String controlFilePath;

  private ArrayList<NotchCloudData> mNotchCloudList;
  /**
   * Set only when the file has a notchConfigBlack object; it holds the manufacturer and model
   * lists checked against this device.
   */
  private ReportUploader mNotchConfigBlack;
  private boolean inNotchBlacklist = false;

  public NotchCloudConfig(Context context) {
    mContext = context;

    controlFilePath = FileUtil.getExternalFilesPath(context) + File.separator + Constants.CONTROL_FILE_NAME;

    mNotchCloudList = new ArrayList<>();
    checkCloudConfig();
  }

  private void checkCloudConfig() {
    try {
      if (FileUtil.fileExists(controlFilePath)) {
        String configString = FileUtil.readFile(controlFilePath);
        if (!TextUtil.isEmpty(configString)) {
          JSONObject jsonObject = new JSONObject(configString);

          JSONObject notchJson;
          if (jsonObject.has("notchConfigBlack")) {
            mNotchConfigBlack = new ReportUploader();
            notchJson = jsonObject.getJSONObject("notchConfigBlack");
            mNotchConfigBlack.parse(notchJson);

            String manufacturer = DeviceInfo.getManufacturer().toLowerCase();
            String model = DeviceInfo.getMobile().toLowerCase();
            // A blacklisted device returns here, before notchCloudData is read, so its list stays
            // empty and getNotchCloudData returns null for it.
            if (StringUtil.containsString(mNotchConfigBlack.manufacturers, manufacturer)) {
              inNotchBlacklist = true;
              return;
            }
            if (StringUtil.containsString(mNotchConfigBlack.mobiles, model)) {
              inNotchBlacklist = true;
              return;
            }
          }

          JSONArray cloudList;
          if (jsonObject.has("notchCloudData")) {
            cloudList = jsonObject.getJSONArray("notchCloudData");
            // A missing key or wrong type in any entry throws and ends the whole parse in the
            // catch below; entries added before that one stay in the list.
            for (int i = 0; i < cloudList.length(); i++) {
              JSONObject cloudItem = cloudList.getJSONObject(i);
              String manufacturer = cloudItem.getString("manufacturer");
              String mobile = cloudItem.getString("mobile");
              int notchwidth = cloudItem.getInt("notchwidth");
              int notchheight = cloudItem.getInt("notchheight");
              NotchCloudData notchCloudData = new NotchCloudData(manufacturer, mobile, notchwidth, notchheight);

              LogUtil.info(TAG, notchCloudData.toString());

              mNotchCloudList.add(notchCloudData);
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public NotchCloudData getNotchCloudData() {
    String manufacturer = DeviceInfo.getManufacturer().toLowerCase();
    String mobile = DeviceInfo.getMobile().toLowerCase();

    try {
      if (!mNotchCloudList.isEmpty()) {
        for (NotchCloudData item : mNotchCloudList) {
          // Matching is exact and case-sensitive against the lowercased device values, so only
          // entries written in lowercase can match; the first matching entry wins.
          if (item.getManufacturer().equals(manufacturer) && item.getMobile().equals(mobile)) {
            return item;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  public boolean isNotchBlack() {
    return inNotchBlacklist;
  }
}
