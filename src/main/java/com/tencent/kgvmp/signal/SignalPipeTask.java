package com.tencent.kgvmp.signal;

import com.tencent.kgvmp.config3.Config;
import com.tencent.kgvmp.config3.ErrorCode;
import com.tencent.kgvmp.config3.TaskStatus;
import com.tencent.kgvmp.net.CryptoUtil;
import com.tencent.kgvmp.report2.ReportBase;
import com.tencent.kgvmp.task.BaseTask;
import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.kgvmp.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通过游戏回调转发信号的task
 */
public class SignalPipeTask extends BaseTask {
    private String logTag = Config.logTag;


    /**
     * 初始化信号管道task
     */
    public SignalPipeTask(String tname, long taskid, String ttype, Map<String, String> param) {
        super();
        name = tname;
        this.taskId = taskid;
        this.type = ttype;
        // Every report key is seeded with an empty string, so an early failure still reports the
        // full key set with blanks. The incoming map is copied with putAll, so a null param throws
        // here.
        reportParams = new HashMap<>();
        params = new HashMap<>();
        params.putAll(param);
        reportParams.put("taskid", String.valueOf(taskId));
        reportParams.put("event_id", CryptoUtil.randomUuid());
        reportParams.put("event_type", tname);
        reportParams.put("client_addr", "");
        reportParams.put("network_type", "");
        reportParams.put("signal_name", "");
        reportParams.put("signal_time", "");
        reportParams.put("signal_result", "");
        reportParams.put("event_code", "");
        reportParams.put("event_total_time", "");
    }

    @Override
    public void execute() {
        // The start time is taken before the status check, so event_total_time also covers logging
        // and validation.
        long startTime = System.currentTimeMillis();
        // A second execute call while the status is still DOING marks the task REDO, and REDO is
        // kept as is. Any other status, such as DONE or FAILED, fails the task without touching
        // runCount or the report map.
        if (status == TaskStatus.TODO.getValue()) {
            status = TaskStatus.DOING.getValue();
        } else if (status == TaskStatus.DOING.getValue()) {
            status = TaskStatus.REDO.getValue();
        } else if (status == TaskStatus.REDO.getValue()) {
            // do nothing
        } else {     //其他状态不允许执行，任务失败
            LogUtil.error(logTag, String.format("[SignalPipeTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", taskId, status));
            status = TaskStatus.FAILED.getValue();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getCode();
            return;
        }
        LogUtil.info(logTag, String.format("[SignalPipeTask.executeTask] Taskid=%d Begin,Current status is %d ", taskId, status));
        LogUtil.info(logTag, String.format("[SignalPipeTask.executeTask] Taskid=%d Detail: \ntaskid=%d\n name=%s\n type=%s\n msg=%s", taskId, taskId, name, type, params.toString()));
        try {
            // The count rises before the limit check. With maxTaskRuns set to 3, the fourth call
            // is discarded.
            runCount++;
            //超出最大执行次数则丢弃
            if (runCount > Config.maxTaskRuns) {
                LogUtil.error(logTag, String.format("[SignalPipeTask.executeTask] Taskid=%d Discard: it has run %d times", taskId, runCount));
                status = TaskStatus.DISCARD.getValue();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getCode();
                return;
            }

            if (!checkParamValid()) {
                LogUtil.error(logTag, String.format("[SignalPipeTask.executeTask] Taskid=%d Failed: CheckParamValid fail", taskId));
                status = TaskStatus.FAILED.getValue();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
                return;
            }
            String signalName = params.get("signal");
            //获取transceiver的默认实例
            TransceiverManager transceiverManager = TransceiverManager.getInstance();

            // A missing callback does not fail the task. It still ends DONE, but with the
            // no-command error code and a signal_time of "0".
            if (transceiverManager.callback == null) {
                LogUtil.info(logTag, String.format("[SignalPipeTask.executeTask] Taskid=%d Fail:game callback unregisted ", taskId));
                reportParams.put("signal_time", "0");
                reportParams.put("signal_result", ErrorCode.ERROR_PROCESS_NO_CMD.getCodeString());
                errorCode = ErrorCode.ERROR_PROCESS_NO_CMD.getCode();
            } else {    //游戏回调已注册，执行回调：
                LogUtil.info(logTag, String.format("[SignalPipeTask.executeTask] Taskid=%d signalName=%s:game callback execute begin ", taskId, signalName));

                long signalTimeStart = System.currentTimeMillis();

                // 把信号打包到jsonobject传给游戏

                JSONObject dataJsonObject = new JSONObject();
                // For signal "pause", the callback receives {"signalpipe":"pause"}.
                dataJsonObject.put("signalpipe", signalName);
                transceiverManager.callback.notifySystemInfo(dataJsonObject.toString());
                // Only the synchronous callback call is timed, so work the game defers is not
                // counted.
                reportParams.put("signal_time", String.valueOf(System.currentTimeMillis() - signalTimeStart));

                LogUtil.info(logTag, String.format("[SignalPipeTask.executeTask] Taskid=%d signalName=%s:game callback execute end ", taskId, signalName));


                reportParams.put("signal_result", ErrorCode.SUCCESS.getCodeString());
                errorCode = ErrorCode.SUCCESS.getCode();

            }

            // These fields are set in both callback branches, but they are skipped if an exception
            // is thrown earlier.
            reportParams.put("client_addr", transceiverManager.clientIpv4);
            reportParams.put("network_type", transceiverManager.netAccessType);
            reportParams.put("signal_name", signalName);

            status = TaskStatus.DONE.getValue();

        } catch (Exception e) {
            // After an exception, signal_result may still be the empty seed value, while
            // event_code carries the unknown-failure code.
            status = TaskStatus.FAILED.getValue();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode();
            LogUtil.info(logTag, String.format("[SignalPipeTask.executeTask] Taskid=%d Fail:\n%s ", taskId, e.toString()));
        } finally {
            LogUtil.info(logTag, String.format("[SignalPipeTask.executeTask] Taskid=%d End ", taskId));

            // errorCode is read here after every return inside the try, so each early exit already
            // set it.
            reportParams.put("event_code", String.valueOf(errorCode));
            long endTime = System.currentTimeMillis();
            reportParams.put("event_total_time", String.valueOf(endTime - startTime));
        }
    }

    /**
     * 校验task参数是否有效，校验不通过时不可执行
     *
     * @return boolean
     */
    public boolean checkParamValid() {
        if (params == null) {
            return false;
        }
        // Only the presence of the type key is required; its value is not checked.
        if (!params.containsKey("type")) {
            return false;
        }

        boolean flag = false;
        // The checks short-circuit, so the length call is reached only when signal is present and
        // non-null. For example, {"type":"a","signal":""} fails on length.
        flag = flag || !params.containsKey("signal");
        flag = flag || (params.get("signal") == null);
        flag = flag || (params.get("signal").length() < 1);
        if (flag == true) return false;

        return true;
    }

    @Override
    public void report() {
        LogUtil.info(logTag, "report status=" + String.valueOf(status));
        // Pending statuses and UPLOAD return without sending, so the data is reported at most once
        // after a DONE, FAILED or DISCARD result.
        if (status == TaskStatus.UPLOAD.getValue() || status == TaskStatus.REDO.getValue()
                || status == TaskStatus.DOING.getValue() || status == TaskStatus.TODO.getValue()) {
            return;
        }
        ReportBase.getInstance().report(type, reportParams);
        status = TaskStatus.UPLOAD.getValue();
    }


}
