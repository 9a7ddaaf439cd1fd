/*
 * Fetches a task list from a cloud server and queues the tasks it supports on the shared
 * TransceiverManager.tasks list. execute checks the run count and status, then builds a POST body
 * from TransceiverManager identity fields through TaskRequest and hands it to queryTaskFromCloud.
 * queryTaskFromCloud parses the JSON reply, records lastTaskInfo and clientIpv4, and creates
 * autoDnsDomain the first time a supported task other than "log" appears. After a successful
 * fetch, prepareAutoDns resolves that domain with the system resolver and, if the lookup does not
 * throw, queues an AutoDnsTask. The elapsed time is split into ldns_time and http_time in
 * reportParams, which report sends once the task has finished.
 */
package com.tencent.kgvmp.f.task;

import android.content.Context;

import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.kgvmp.config3.Config;
import com.tencent.kgvmp.config3.ErrorCode;
import com.tencent.kgvmp.config3.TaskStatus;
import com.tencent.kgvmp.task2.TaskConfig;
import com.tencent.kgvmp.task2.TaskRequest;
import com.tencent.kgvmp.task2.TaskSubConfig;
import com.tencent.kgvmp.net.CryptoUtil;
import com.tencent.kgvmp.util.HttpUtil;
import com.tencent.kgvmp.report2.ReportBase;
import com.tencent.kgvmp.task.BaseTask;
import com.tencent.kgvmp.http.task.HttpRangeTask;
import com.tencent.kgvmp.http.task.NetworkProbeTask;
import com.tencent.kgvmp.http.task.PingTask;
import com.tencent.kgvmp.task.ldns.LdnsTask;
import com.tencent.kgvmp.upload.TransferFileTask;
import com.tencent.kgvmp.signal.SignalPipeTask;
import com.tencent.kgvmp.util.LogUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

//任务执行类：从云端拉取任务并加入任务列表
public class AutoInitTask extends BaseTask {
  /**
   * This is used only by checkParamValid and by the TransferFileTask created for "log" entries.
   */
  private Context context = null; //task特有的变量

  // 构造函数，将data中的参数存放在params中
  public AutoInitTask(Context context, String name, long taskid, String type, HashMap<String, String> data) {
    this.name = name;
    this.taskId = taskid;
    this.type = type;
    params = new HashMap<String, String>();
    params.putAll(data);
    reportParams = new HashMap<String, String> ();
    this.context = context;

    // These keys are pre-filled with empty strings so a report after an early return, such as a
    // discard, still carries them.
    reportParams.put("request_param", "");
    reportParams.put("response_code", "");
  }

  // 检查参数有效性
  public boolean checkParamValid() {
    //本方法用于检测参数有效性，此处只是做简单的判空
    if (context == null) {
      return false;
    }
    return true;
  }

  //解析相应包
  private boolean queryTaskFromCloud(String url, String request) {
    // The names are lowercase because they are matched against cfg.name.toLowerCase(). "log" is
    // absent because it is handled before this check.
    ArrayList<String> supportTaskList = new ArrayList<String>(10);
    //目前支持的任务类型
    supportTaskList.add("ldns");
    supportTaskList.add("ping");
    supportTaskList.add("boce");
    supportTaskList.add("httpboce");
    supportTaskList.add("signal");

    TaskConfig taskConfig = new TaskConfig();
    //初始化Post请求
    HttpUtil httpUtil = new HttpUtil();
    //设置请求的连接、读取超时时间
    httpUtil.setConnectTimeout(Config.httpTimeoutMillis);
    httpUtil.setReadTimeout(Config.httpTimeoutMillis);

    //通过request字段，从url地址请求参数
    String response = httpUtil.httpPost(url, request);
    LogUtil.info(tag, String.format("[AutoInitTask.queryTaskFromCloud] cloudconfig response:%s\n", response));
    // execute turns ERROR_HTTP_RESP_NULL into REDO rather than FAILED. lastTaskInfo gets the
    // literal text "null".
    if (response == null) {
      // 返回空值时，请求配置失败
      errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getCode();
      //记录回包内容
      TransceiverManager.getInstance().lastTaskInfo = "null";
      return false;
    }

    try {
      //记录回包内容
      TransceiverManager.getInstance().lastTaskInfo = response;
      // 解析请求
      taskConfig.parseJson(new JSONObject(response));
      //记录回包状态
      reportParams.put("response_code", String.valueOf(taskConfig.code));

      if(taskConfig.tasks.size() > 0) {
        LogUtil.info(tag, "message=" + taskConfig.message + "\ncode=" + String.valueOf(taskConfig.code)+"\ntask1.name="+taskConfig.tasks.get(0).name+"\ntask1.msg.type="+taskConfig.tasks.get(0).msg.get("type"));
      }

      // clientIpv4 is overwritten with the ip field of every parsed reply.
      TransceiverManager.getInstance().clientIpv4 = taskConfig.ip;

      // Unsupported entries still use up slots. For example, with 12 entries and a maximum of 10,
      // only the first 10 are examined, and any unsupported ones among them are skipped without
      // being replaced.
      int taskCount = taskConfig.tasks.size();
      //如果任务超过任务允许的最大数量，取允许的最大值
      if (taskCount > Config.maxTasksPerQuery) {
        taskCount = Config.maxTasksPerQuery;
      }

      //将从服务器下来的任务添加到列表当中，最多添加规定的最大值的任务，即Config.maxTasksPerQuery
      for (TaskSubConfig cfg : taskConfig.tasks.subList(0, taskCount)) {
        // "log" in any letter case becomes a TransferFileTask and never creates autoDnsDomain.
        if (cfg.name.compareToIgnoreCase("log") == 0) {
          TransceiverManager.getInstance().tasks.add(new TransferFileTask(context, cfg.name, cfg.taskId, "log", cfg.msg));
        } else {
          //检查是否为支持的任务类型
          if (!supportTaskList.contains(cfg.name.toLowerCase())) {
            LogUtil.info(tag, String.format("[AutoInitTask.queryTaskFromCloud] unsupport task type %s", cfg.name));
            continue;
          }
          // The random name is created only while autoDnsDomain is null, so all later tasks reuse it. A
          // list with only log or unsupported tasks leaves it null, and then prepareAutoDns adds
          // no DNS task.
          if (TransceiverManager.getInstance().autoDnsDomain == null) {
            TransceiverManager.getInstance().autoDnsDomain = String.format("%s.autodns.example", CryptoUtil.randomUuid());
          }

          // Names are compared ignoring case. Each task keeps the server's spelling as its name
          // but gets the lowercase form as its type.
          if (cfg.name.compareToIgnoreCase("ldns") == 0) {
            TransceiverManager.getInstance().tasks.add(new LdnsTask(cfg.name, cfg.taskId, "ldns", cfg.msg));
          } else if (cfg.name.compareToIgnoreCase("ping") == 0) {
            TransceiverManager.getInstance().tasks.add(new PingTask(cfg.name, cfg.taskId, "ping", cfg.msg));
          } else if (cfg.name.compareToIgnoreCase("boce") == 0) {
            TransceiverManager.getInstance().tasks.add(new NetworkProbeTask(cfg.name, cfg.taskId, "boce", cfg.msg));
          } else if (cfg.name.compareToIgnoreCase("httpboce") == 0) {
            TransceiverManager.getInstance().tasks.add(new HttpRangeTask(cfg.name, cfg.taskId, "httpboce", cfg.msg));
          } else if (cfg.name.compareToIgnoreCase("signal") == 0) {
            TransceiverManager.getInstance().tasks.add(new SignalPipeTask(cfg.name, cfg.taskId, "signal", cfg.msg));
          }
        }
      }
      return true;
    } catch (Exception ex) {
      // Tasks added to the shared list before the exception stay queued even though this method
      // returns false.
      LogUtil.error(tag, "[AutoInitTask.queryTaskFromCloud] Parse Remote response Fail!");
      ex.printStackTrace();
      errorCode = ErrorCode.ERROR_DATA_INIT_PARSE.getCode();
    }

    return false;
  }

  //通过getByName解析随机域名，成功后添加AutoDnsTask，返回此次getByName的耗时
  private long prepareAutoDns() {
    // A return of 0 makes ldns_time 0 and leaves the whole elapsed time to http_time.
    if (TransceiverManager.getInstance().autoDnsDomain == null) {
      return 0;
    }
    LogUtil.info(tag, String.format("[AutoInitTask.prepareAutoDns] randomUrl = %s", TransceiverManager.getInstance().autoDnsDomain));
    long begin = System.currentTimeMillis();
    try {
      // The returned address is not used; only whether this call throws, and how long it takes,
      // matters here.
      InetAddress.getByName(TransceiverManager.getInstance().autoDnsDomain);
      // A non-empty list gets the DNS task at index 1, right after the current head, and an empty
      // list gets it as its only entry. It always uses taskId 1 and an empty parameter map.
      if (TransceiverManager.getInstance().tasks.size() > 0) {
        TransceiverManager.getInstance().tasks.add(1, new AutoDnsTask("dns", 1, "dns", new HashMap<String, String>()));
      } else {
        TransceiverManager.getInstance().tasks.add(new AutoDnsTask("dns", 1, "dns", new HashMap<String, String>()));
      }
    } catch (Exception ex) {
      // Any exception lands here and is logged as a timeout, and no DNS task is added.
      LogUtil.info(tag, String.format("[AutoInitTask.prepareAutoDns] InetAddress.getByName timeout"));
    } finally {
      long end = System.currentTimeMillis();
      LogUtil.info(tag, String.format("[AutoInitTask.prepareAutoDns] getByName cost time is %d", end - begin));
      return end - begin;
    }
  }

  //从云端拉取任务的初始化过程
  @Override
  public void execute() {
      // 执行次数加1
      runCount++;
      // 检测执行次数是否超标，超过配置，则丢弃该任务。
      if (runCount > Config.maxTaskRuns) {
        LogUtil.error(tag, String.format("[AutoInitTask.executeTask] Taskid=%d Discard: it has run %d times", taskId, runCount));
        //设置状态discard
        status = TaskStatus.DISCARD.getValue();
        errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getCode();
        return;
      }

      long begin = System.currentTimeMillis();
      if (status == TaskStatus.TODO.getValue()) {
        status = TaskStatus.DOING.getValue();
      } else if (status == TaskStatus.DOING.getValue()) {
        status = TaskStatus.REDO.getValue();
      } else if (status == TaskStatus.REDO.getValue()) {
      } else {
        LogUtil.error(tag, String.format("[AutoInitTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", taskId, status));
        status = TaskStatus.FAILED.getValue();
        errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getCode();
        return;
      }

      LogUtil.info(tag, String.format("[AutoInitTask.executeTask] Taskid=%d Begin,Current status is %d ", taskId, status));
      LogUtil.info(tag, String.format("[AutoInitTask.executeTask] Taskid=%d Detail: \ntaskid=%d\n name=%s\n type=%s\n msg=%s",
              taskId, taskId, name, type, params.toString()));

      //检查必要参数是否有效
      if (!checkParamValid()) {
        // A null context fails here before any request is built.
        status = TaskStatus.FAILED.getValue();
        errorCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getCode();
        return;
      }

      //填充全局参数
      TaskRequest taskreq = new TaskRequest(TransceiverManager.getInstance().openId,
              TransceiverManager.getInstance().sdkName, TransceiverManager.getInstance().netProtocolType, TransceiverManager.getInstance().netAccessType,
              TransceiverManager.getInstance().gameKey);

      //从云端拉取任务的地址
      String url = Config.probeServerUrl;
      String reqInfo = taskreq.generatePostParam();
      long getaddr_time = 0;
      //记录请求参数
      reportParams.put("request_param", reqInfo);
      if (reqInfo == null) {
        LogUtil.error(tag, String.format("[AutoInitTask.executeTask] Taskid=%d Failed,generate request info failed ", taskId));
        status = TaskStatus.FAILED.getValue();
        errorCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getCode();
      } else {
        LogUtil.info(tag, String.format("[AutoInitTask.executeTask] Taskid=%d  request info \n%s ", taskId, reqInfo));
        // 向云控请求任务信息
        if (queryTaskFromCloud(url, reqInfo)) {
          status = TaskStatus.DONE.getValue();
          errorCode = ErrorCode.SUCCESS.getCode();

          //解析回包完成后，已经将需要的tasks加了进来，就该添加dns了
          getaddr_time = prepareAutoDns();
        } else {
          // A missing reply leaves REDO so the task can run again. A parse failure is final.
          if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getCode()) {
            status = TaskStatus.REDO.getValue();
            LogUtil.error(tag, String.format("[AutoInitTask.executeTask] Taskid=%d Failed,response info is null ", taskId));
          } else {
            status = TaskStatus.FAILED.getValue();
            LogUtil.error(tag, String.format("[AutoInitTask.executeTask] Taskid=%d Failed,parse response info failed ", taskId));
          }
        }
      }
      long end = System.currentTimeMillis();
      LogUtil.info(tag, String.format("[AutoInitTask.init] process done,cost %dms,errorCode=%d", end - begin, errorCode));

      //记录上报参数
      reportParams.put("task_num", String.valueOf(TransceiverManager.getInstance().tasks.size()));
      reportParams.put("ldns_time", String.valueOf(getaddr_time));
      // For example, a total of 850 ms with a 200 ms lookup gives an http_time of 650 ms. That
      // figure also includes request building and parsing.
      reportParams.put("http_time", String.valueOf(end - begin - getaddr_time));
      reportParams.put("event_code", String.valueOf(errorCode));
      reportParams.put("event_total_time", String.valueOf(end - begin));

      // 设置上次查询的时间
      TransceiverManager.getInstance().lastQueryTime = System.currentTimeMillis();
  }

  // 上报任务结果
  @Override
  public void report() {
    LogUtil.info(tag, "report status=" + String.valueOf(status));
    //任务已结束时才上报
    if (status != TaskStatus.UPLOAD.getValue() && status != TaskStatus.REDO.getValue() &&
        status != TaskStatus.DOING.getValue() && status != TaskStatus.TODO.getValue()) {
      // 上报
      ReportBase.getInstance().report(type, reportParams);
      status = TaskStatus.UPLOAD.getValue();
    }
  }
}
