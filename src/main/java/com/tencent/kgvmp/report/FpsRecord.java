/*
 * Accumulates one batch of frame samples as pipe-joined columns, one column per key of the shared
 * ReportEvent.reportValues map. Each addValues call first writes the current FPS and session
 * values into that shared map, then appends every entry in the map to its column.
 */
package com.tencent.kgvmp.report;

import com.tencent.kgvmp.common.CommandField;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.ReportKey;

import java.util.HashMap;
import java.util.Map;

class FpsRecord {
  private static final String logTag = Constants.TAG;

  public int index;
  public int count = 0;
  public HashMap<String, String> valuesByKey;

  public FpsRecord(int index) {
    this.index = index;
    this.valuesByKey = new HashMap<String, String>();
  }

  public int getCount() {
    return count;
  }

  /**
   * Count is incremented first, so padding for a newly seen key uses the number of earlier calls.
   */
  public void addValues(String fpsValue, String fpsAvg) {
    this.count++;
    ReportEvent.reportValues.put(ReportKey.TIME_RELATIVE.getValue(), ReportManager.getTimeRelative());
    ReportEvent.reportValues.put(CommandField.FPS.getKey(), fpsValue);
    ReportEvent.reportValues.put(ReportKey.FPS_AVG.getValue(), fpsAvg);
    ReportEvent.reportValues.put(ReportKey.MATCH_MARK.getValue(), String.valueOf(
        ReportEvent.getMatchMark()));
    // 当前的sceneId是否支持
    String supportedString = String.valueOf(ReportEvent.isSceneSupported(ReportEvent.getSceneId()));
    ReportEvent.reportValues.put(ReportKey.SDK_SCENEID_SUPPORT.getValue(), supportedString);

    String match = ReportEvent.getMatchState();
    String tempLevel = ReportEvent.getTempLevel();
    String dynamicSetting = ReportEvent.getDynamicSetting();
    // A null getter result leaves that key unwritten on this call.
    if (match != null) {
      ReportEvent.reportValues.put(ReportKey.MATCH_STATE.getValue(), match);
    }
    if (tempLevel != null) {
      ReportEvent.reportValues.put(ReportKey.TEMP_LEVEL.getValue(), tempLevel);
    }
    if (dynamicSetting != null) {
      ReportEvent.reportValues.put(ReportKey.DYNAMIC_SETTING.getValue(), dynamicSetting);
    }

    // Every key in the shared map is appended, including keys put there outside this method.
    for (Map.Entry<String, String> item : ReportEvent.reportValues.entrySet()) {
      String key = item.getKey();
      String value = item.getValue();
      StringBuilder sb = new StringBuilder();
      // Padding keeps columns aligned: a key first seen on the third call gets "||v", while an
      // existing "a|b" becomes "a|b|c".
      if (valuesByKey.get(key) == null) {
        // 之前缺失的数据用空位补齐
        for (int i = 0; i < this.count - 1; i++) {
          sb.append("|");
        }
      } else {
        sb.append(valuesByKey.get(key));
        sb.append("|");
      }
      sb.append(value);
      valuesByKey.put(key, sb.toString());

      ReportEvent.logKey(key);
    }
  }
}
