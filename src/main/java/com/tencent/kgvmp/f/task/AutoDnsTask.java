/*
 * Runs one HTTP-based lookup of a shared random domain name and stores the reply in
 * TransceiverManager.localDns. Before the lookup it may refresh the client's IPv6 address from an
 * IP-echo URL. It then waits a configured delay and sends the domain, Base64-encoded, as a query
 * parameter to the configured DNS URL. The domain is read from TransceiverManager.autoDnsDomain,
 * which AutoInitTask fills before it queues this task. execute sets status, errorCode and
 * reportParams, and report sends those parameters only after execute has given a finished status.
 */
package com.tencent.kgvmp.f.task;

import android.util.Base64;

import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.kgvmp.config3.Config;
import com.tencent.kgvmp.config3.ErrorCode;
import com.tencent.kgvmp.config3.TaskStatus;
import com.tencent.kgvmp.util.HttpUtil;
import com.tencent.kgvmp.report2.ReportBase;
import com.tencent.kgvmp.task.BaseTask;
import com.tencent.kgvmp.util.LogUtil;

import java.util.HashMap;

//任务执行类：通过http方式获取随机域名的DNS解析结果
public class AutoDnsTask extends BaseTask {
    // 构造函数，将data中的参数存放在params中
  public AutoDnsTask(String name, long taskid, String type, HashMap<String, String> data) {
    // The caller's map is copied with putAll, so later changes to it do not reach params.
    // reportParams starts empty and is filled only by the finally block of execute.
    this.name = name;
    this.taskId = taskid;
    this.type = type;
    params = new HashMap<String, String>();
    params.putAll(data);
    reportParams = new HashMap<String, String> ();
  }

  // 检查必要参数是否有效
  public boolean checkParamValid() {
    // autoDnsDomain is the domain this task looks up. When it is null the task ends as FAILED with
    // ERROR_PARAM_TASK_INVALID instead of REDO, so it is not tried again.
    if (TransceiverManager.getInstance().autoDnsDomain == null) {
      return false;
    }
    return true;
  }

  // 更新上报状态
  @Override
  public void report() {
    LogUtil.info(tag, "report status=" + String.valueOf(status));
    //任务已结束时才上报
    if (status != TaskStatus.UPLOAD.getValue() && status != TaskStatus.REDO.getValue() &&
        status != TaskStatus.DOING.getValue() && status != TaskStatus.TODO.getValue()) {
     ReportBase.getInstance().report(type, reportParams);
     status = TaskStatus.UPLOAD.getValue();
    }
  }

  // 自动化DNS任务执行重载函数
  @Override
  public void execute() {
    // DOING is set before the run-count check, so a discarded or failed run still leaves a
    // finished status that report will send.
    status = TaskStatus.DOING.getValue();
    LogUtil.info(tag, "[AutoDnsTask.executeTask] Begin! ");
    long begin = System.currentTimeMillis();
    try {
      // 探测次数加1
      runCount++;
      // 检测执行次数是否超标，超过配置，则丢弃该任务。
      if (runCount > Config.maxTaskRuns) {
        LogUtil.error(tag, String.format("[AutoDnsTask.executeTask] Taskid=%d Discard: it has run %d times", taskId, runCount));
        //设置状态discard
        status = TaskStatus.DISCARD.getValue();
        errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getCode();

        return;
      }
      // 检查必要参数是否有效
      if (!checkParamValid()) {
        LogUtil.error(tag, String.format("[AutoDnsTask.executeTask] Taskid=%d Failed: CheckParamValid fail", taskId));
        status = TaskStatus.FAILED.getValue();
        errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
        return;
      }

      //使用随机串作为获取ip的域名
      String domain = TransceiverManager.getInstance().autoDnsDomain;
      HttpUtil httpUtil = new HttpUtil();
      httpUtil.setConnectTimeout(Config.httpTimeoutMillis);
      httpUtil.setReadTimeout(Config.httpTimeoutMillis);


      //判断ip类型，如果包含6则获取v6 ip并保存
      if (TransceiverManager.getInstance().netProtocolType.contains("6") && TransceiverManager.getInstance().clientIpv6 != null && TransceiverManager.getInstance().clientIpv6.length() > 3) {
        // clientIpv6 is replaced only when the reply contains ':', so a reply that is not an IPv6
        // literal keeps the earlier value.
        LogUtil.info(tag, "[AutoDnsTask.executeTask]  begin get v6ip http request:");
        String result = httpUtil.httpGet(Config.clientIpUrl);
        LogUtil.info(tag, "[AutoDnsTask.executeTask] getip response:" + result);
        if (result != null && result.contains(":")) {
          TransceiverManager.getInstance().clientIpv6 = result;
        }
      }

      //使用http方式拉取dns
      String queryUrl = String.format("%s?domain=%s", Config.autoDnsUrl, Base64.encodeToString(domain.getBytes(), Base64.NO_WRAP));
      // 在查询ip之前先延时
      Thread.sleep(Config.autoDnsDelayMillis);
      String response = httpUtil.httpGet(queryUrl);
      // A null or empty reply becomes REDO with ERROR_HTTP_RESP_NULL, and localDns keeps its
      // earlier value.
      if (response != null && response.length() > 0) {
        LogUtil.info(tag, "[AutoDnsTask.executeTask] dns response:" + response.toString());

        TransceiverManager.getInstance().localDns = response;
        this.status = TaskStatus.DONE.getValue();
        this.errorCode = ErrorCode.SUCCESS.getCode();
      } else {
        LogUtil.error(tag, "[AutoDnsTask.executeTask] Fail: autodns result is null");
        this.status = TaskStatus.REDO.getValue();
        this.errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getCode();
      }
    } catch (Exception e) {
      // Any exception thrown in the try, including an interrupted sleep, ends the task as FAILED
      // with the unknown-failure code.
      LogUtil.error(tag, "[AutoDnsTask.executeTask] Fail:\n" + e.toString());
      this.status = TaskStatus.FAILED.getValue();
      this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode();
    } finally {
      // This block runs on every path, including the early returns, so reportParams always holds
      // the latest errorCode and elapsed time. On a failed run, local_dns may hold a value from an
      // earlier run.
      long end = System.currentTimeMillis();
      LogUtil.info(tag, "[AutoDnsTask.executeTask] Success:" + TransceiverManager.getInstance().localDns);
      reportParams.put("local_dns", TransceiverManager.getInstance().localDns);
      reportParams.put("event_code", String.valueOf(errorCode));
      reportParams.put("event_total_time", String.valueOf(end - begin));
    }
  }
}
