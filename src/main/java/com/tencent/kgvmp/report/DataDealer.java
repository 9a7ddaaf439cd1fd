/*
 * Handles events and data for reporting. Events are stored in ReportConfig by type, and type 4
 * also triggers scene-change detection. Type 5 float samples are buffered and uploaded in batches
 * of MAX_RECORD_COUNT records.
 */
package com.tencent.kgvmp.report;

import com.tencent.kgvmp.common.CommandField;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.kgvmp.util.StringUtil;

import java.util.Locale;

public class DataDealer extends BaseDataDealer {
  private static final String TAG = Constants.TAG;

  private FpsRecord sampleBuffer = null;

  @Override
  public void onEvent(int eventType, String content) {
    switch (eventType) {
      case 17:
      case 18:{
        ReportConfig.put(CommandField.COMMOND_ID.getValue(), String.valueOf(DeviceState.getState()));
        break;
      }

      case 4:{
        // recordChange runs before setCurrentScene stores the new scene.
        recordChange(content);
        ReportConfig.setCurrentScene(content);
      }
      default:
        break;
    }
    // Every event, including types 17, 18 and 4, is also stored under its own type.
    ReportConfig.put(eventType, content);
  }

  @Override
  public void onData(int dataType, float[] oneData) {
    switch (dataType) {
      case 5: {
        try {
          if (sampleBuffer == null) {
            sampleBuffer = new FpsRecord(0);
          }

          if (sampleBuffer.getCount() < Constants.MAX_RECORD_COUNT) {
            // Each record keeps the samples joined with "_" and their mean to two decimals; for
            // example, 30, 31 and 29 give "30.00".
            String fpsStr = String.format(Locale.CHINA, "%.2f", average(oneData));
            String valueStr = StringUtil.joinFloats(oneData, "_");
            sampleBuffer.addValues(valueStr, fpsStr);
          }
          // Once the buffer is full it is uploaded and replaced, so the next batch starts at zero;
          // if an exception is thrown, the current buffer is kept.
          if (sampleBuffer.getCount() >= Constants.MAX_RECORD_COUNT) {
            // upload sampleBuffer
            ReportManager.reportValues(sampleBuffer.valuesByKey);
            sampleBuffer = new FpsRecord(0);
          }
        } catch (Exception e) {
          e.printStackTrace();
          LogUtil.debug(TAG, "DataDealer:dealData: exception2.");
        }

        break;
      }
      
      default:
        break;
    }
  }
}
