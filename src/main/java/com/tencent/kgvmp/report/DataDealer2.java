/*
 * Buffers per-frame FPS samples into FpsRecord batches and hands completed batches to
 * ReportManager, while forwarding every event to ReportEvent. onData fills records, and state
 * events or a full frame counter trigger flushRecords, all sharing frameCount, records and
 * currentRecord.
 */
package com.tencent.kgvmp.report;

import com.tencent.kgvmp.common.CommandField;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.PlayState;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.kgvmp.util.StringUtil;

import java.util.ArrayList;
import java.util.Locale;

public class DataDealer2 extends BaseDataDealer {
  private static final String logTag = Constants.TAG;

  /**
   * Frames counted since the last flush; checked against Constants.MAX_FRAMES and used as each new
   * record's index.
   */
  private int frameCount = 0;
  private ArrayList<FpsRecord> records = new ArrayList<FpsRecord>();
  private FpsRecord currentRecord = null;

  /**
   * Submits queued records in order and resets the counter; currentRecord is untouched, so a
   * partly filled record keeps its values across a flush.
   */
  private void flushRecords() {
    for (FpsRecord record : records) {
      ReportManager.submitRecord(record.valuesByKey);
    }
    records.clear();
    frameCount = 0;
  }

  /**
   * For type 4, flushing runs before updateState, so the PLAYING check sees the state prior to
   * this event.
   */
  @Override
  public void onEvent(int type, String value) {
    switch (type) {
      case 4:
        try {
          switch (value) {
            case "4":
              // 仅在当前已处于比赛状态时才flush
              if (ReportEvent.currentState.compareTo(PlayState.PLAYING.getValue()) == 0) {
                flushRecords();
              }
              break;
            case "5":
              flushRecords();
              break;
            default:
              break;
          }
        } catch (Exception e) {
          e.printStackTrace();
          LogUtil.debug(logTag, "DataDealer:dealData: exception.");
        }
        this.recordChange(value);
        ReportEvent.updateState(value);
        break;
      case 17:
      case 18:
        String deviceState = String.valueOf(DeviceState.getStatus());
        ReportEvent.reportEvent(CommandField.COMMOND_ID.getValue(), deviceState);
        break;
      default:
        break;
    }
    // Runs for every type, after any type-specific handling above.
    ReportEvent.reportEvent(type, value);
  }

  @Override
  public void onData(int type, float[] data) {
    switch (type) {
      case 5:
        try {
          // With the buffer full, state "7" drops the frame before it is counted; any other state
          // flushes and keeps it.
          if (frameCount >= Constants.MAX_FRAMES) {
            // 状态为"7"时缓冲已满,丢弃新数据
            switch (ReportEvent.currentState) {
              case "7":
                return;
              default:
                flushRecords();
                break;
            }
          }
          frameCount++;
          if (currentRecord == null) {
            currentRecord = new FpsRecord(frameCount);
          }
          if (currentRecord.getCount() < Constants.FRAMES_PER_RECORD) {
            String avg = String.format(Locale.CHINA, "%.2f", average(data));
            String fpsValue = StringUtil.joinFloats(data, "_");
            currentRecord.addValues(fpsValue, avg);
          }
          // With a limit of 3, frames 1–3 fill this record, it is queued, and the next record gets
          // index 3.
          if (currentRecord.getCount() >= Constants.FRAMES_PER_RECORD) {
            records.add(currentRecord);
            currentRecord = new FpsRecord(frameCount);
          }
        } catch (Exception e) {
          e.printStackTrace();
          LogUtil.debug(logTag, "DataDealer:dealData: exception2.");
        }
        break;
      default:
        break;
    }
  }
}
