/*
 * Base for data handlers: onEvent and onData do nothing by default, and the class offers helpers
 * for averaging samples and reporting scene changes.
 */
package com.tencent.kgvmp.report;

import com.tencent.kgvmp.common.Constants;

public class BaseDataDealer {
  private static final String TAG = Constants.TAG;

  public void onEvent(int eventType, String eventName) {

  }

  public void onData(int dataType, float[] oneData) {

  }

  protected float average(float[] numbers) {
    float sum = 0.0F;
    for (float num : numbers) {
      sum += num;
    }
    // An empty array gives 0/0, so the result is NaN.
    return sum / numbers.length;
  }

  protected void recordChange(String eventName) {
    long now = System.currentTimeMillis();
    // "-1" means no scene has been recorded yet, so only the time is stored and nothing is
    // reported.
    if (ReportConfig.lastScene.compareTo("-1") == 0) {
      ReportConfig.setLastTime(now);
      return;
    }

    if (ReportConfig.lastScene.compareTo(eventName) == 0) {
      return;
    }
    ReportManager.reportSceneChange(eventName, ReportConfig.lastScene);
    ReportConfig.setLastTime(now);
  }
}
