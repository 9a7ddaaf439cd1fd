/*
 * Initializes a game performance-monitoring SDK and relays game state and callbacks between the
 * game and a background handler. init runs setup on a worker thread while the caller polls it for
 * about five seconds, then reports the result code, the elapsed time and screen notch info. Setup
 * loads cloud config whose switches, read through ReportConfig, gate the later features; the
 * VmpHandler is created and started on a single-thread executor only when loading succeeds, and
 * the handler-bound update and register methods return early or report "-1" while it is null. Game
 * events enter through the updateGameInfo overloads, which map string keys to CommandField ids,
 * store values in ReportConfig or forward them to the handler. A MatchReportThread, resumed and
 * paused by match state, sends a zero FPS sample every five seconds while a match runs.
 */
package com.tencent.kgvmp;

import android.content.Context;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.tencent.kgvmp.config2.CloudChecker;
import com.tencent.kgvmp.common.CommandField;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.config.ConfigDownloader;
import com.tencent.kgvmp.config.ConfigStore;
import com.tencent.kgvmp.config.DeviceChecker;
import com.tencent.kgvmp.config.FpsStrategyChecker;
import com.tencent.kgvmp.config.OptConfigChecker;
import com.tencent.kgvmp.config.UniqueIdHelper;
import com.tencent.kgvmp.handler.GdpServiceClient;
import com.tencent.kgvmp.handler.SceneCodeMapper;
import com.tencent.kgvmp.handler.VmpHandler;
import com.tencent.kgvmp.vendor.SdkProxyFactory;
import com.tencent.kgvmp.util.AppUtil;
import com.tencent.kgvmp.util.DeviceInfo;
import com.tencent.kgvmp.util.FileUtil;
import com.tencent.kgvmp.util.GameContextUtil;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.kgvmp.notch.NotchManager;
import com.tencent.kgvmp.report.BatteryInfoReceiver;
import com.tencent.kgvmp.report.DataReporter;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.report.ReportManager;
import com.tencent.vmp.GCallback;
import com.tencent.vmp.GCallbackStr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 高性能框架监控客户端SDK接入
 */
public class PerformanceAdjuster {

  private static final String logTag = Constants.TAG;
  /**
   * Outcome of init, written by the worker thread and by the timeout path and reported after the
   * wait; it keeps whichever code was assigned last.
   */
  private ResultCode initResult = ResultCode.VMP_SUCCESS;

  /**
   * Runs the VmpHandler task; startVmpHandler submits it only when the handler says it is not
   * already running.
   */
  private ExecutorService initExecutor = Executors.newSingleThreadExecutor();
  /**
   * Set only when cloud config loaded successfully and the SDK function switch is on.
   */
  private VmpHandler vmpHandler = null;
  /**
   * Created at most once by startReportThread; while null, MatchState and FPS updates skip the
   * pause and resume steps.
   */
  private MatchReportThread reportThread = null;
  /**
   * Non-null only if the FPS strategy switch was on during init; postGameMatchFPS scores through
   * it and registerCallback(GCallback) hands it the callback.
   */
  private FpsStrategyChecker fpsStrategy = null;

  /**
   * Log path and package name are set before config loads, so the later steps can log and report.
   * A failed load stores its code in initResult instead of throwing. The vendor proxy and the
   * handler start only on success.
   */
  private void initComponents(Context context) {
    String logPath = FileUtil.getExternalFilesPath(context);
    ReportManager.setFilePath(logPath);
    ReportConfig.setPackageName(context.getPackageName());
    //获取设备详情
    ReportConfig.setDeviceFinger(DeviceInfo.getDeviceFinger(context));
    //log和debug文件判断
    checkLogFiles(logPath);

    LogUtil.info(logTag, "Perf_init: tgpa sdk version name: 1.3.5.2.275");

    LogUtil.debug(logTag, "Perf_init: start to load cloud config.");
    //加载配置文件
    CloudChecker cloudChecker = new CloudChecker(context);
    ResultCode loadRet = cloudChecker.loadConfig();
    if (loadRet != ResultCode.VMP_SUCCESS) {
      LogUtil.debug(logTag, "Perf_init: load config file failed. ");
      initResult = loadRet;
    }
    LogUtil.debug(logTag, "Perf_init:loadCloudFileConfig: success.");
    // Runs whatever loadRet was, so user and switch settings are applied from whatever state the
    // checker holds after a failed load.
    cloudChecker.prepareUser()
        .applyGlobalSwitches().applyFuncSwitches();

    if (loadRet == ResultCode.VMP_SUCCESS) {
      SdkProxyFactory.getInstance().setDataDealerByPackage(context.getPackageName());
      SdkProxyFactory.getInstance().initWithContext(context);
      startVmpHandler(context);
    }
  }

  //log和debug文件判断
  private void checkLogFiles(String filePath) {
    String logFilePath = filePath + "/" + Constants.LOG_FILE_NAME;
    // The debug message prints only when openLogFile reports success.
    if (LogUtil.openLogFile(logFilePath)) {
      LogUtil.debug(logTag, "Perf_init: found log file. logfile path: " + logFilePath);
    }
    String debugFilePath = filePath + "/" + Constants.DEBUG_FILE_NAME;
    // Only whether the debug marker file exists matters. If it does, debug mode is switched on;
    // nothing here switches it off.
    if (FileUtil.fileExists(debugFilePath)) {
      LogUtil.debug(logTag, "Perf_init: found debug file. debugfile path: " + debugFilePath);
      ReportConfig.setDebugMode(true);
    }
  }

  //检查fps推荐档位
  private void checkFpsStrategy() {
    if (!ReportConfig.isFpsStrategyOpen()) {
      LogUtil.debug(logTag, "perf_checkstrategy: check fps strategy is not open. ");
      return;
    }
    // Skipped when the switch is off, so fpsStrategy stays null and later FPS scoring and strategy
    // callbacks are skipped.
    fpsStrategy = new FpsStrategyChecker();
    fpsStrategy.startCheck();
  }

  //启动Handler线程
  private void startVmpHandler(Context context) {
    //sdk功能是否开启
    if (!ReportConfig.isSdkFuncOpen()) {
      LogUtil.debug(logTag, "Perf_init: startVmpHandler sdk func not open. ");
      return;
    }

    vmpHandler = VmpHandler.getInstance(context);
    // This check keeps a repeated init from submitting the handler a second time. The battery
    // receiver is registered only on the submitting path, so it is not added again while the
    // handler runs.
    if (!vmpHandler.isRunning()) {
      initExecutor.execute(vmpHandler);
      BatteryInfoReceiver batteryReceiver = new BatteryInfoReceiver();
      // BATTERY_CHANGED is a sticky broadcast, so registration delivers the current battery state
      // at once and then each change.
      IntentFilter intentFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
      context.registerReceiver(batteryReceiver, intentFilter);
    } else {
      LogUtil.debug(logTag, "Perf_init: vmp handler is running. ");
    }
  }

  /**
   * While resumed, this Runnable sends a 0.0 FPS sample to the handler every five seconds. It
   * starts paused and blocks on its own monitor until resume() notifies it.
   */
  private class MatchReportThread implements Runnable {

    /**
     * volatile, so pause() from a game thread reaches the loop without locking. resume() clears
     * the flag while holding the monitor before notifying, so a waiting loop cannot miss it.
     */
    private volatile boolean paused = true;

    /**
     * Takes effect at the next check after the sleep. A cycle that has already passed the check
     * still sends one more sample.
     */
    public void pause() {
      this.paused = true;
    }

    public synchronized void resume() {
      this.paused = false;
      this.notify();
    }

    @Override
    public void run() {
      try {
        LogUtil.debug(logTag, "MatchReportThread: startReportThread");
        // Reset to paused when run begins, so sampling starts only after a resume() made after
        // this line, which happens when MatchState is "1".
        paused = true;
        while (true) {
          LogUtil.debug(logTag, "MatchReportThread: cycle.");
          SystemClock.sleep(5000);
          // The unlocked read avoids taking the lock every cycle. The second read under the
          // monitor closes the race with resume(), which sets the flag and notifies under the same
          // lock.
          if (paused) {
            synchronized (this) {
              if (paused) {
                LogUtil.debug(logTag, "MatchReportThread: suspend success.");
                wait();
              }
            }
          }

          // After waking, the first sample goes out at once and then once per five-second cycle.
          // Example: resume at t=0 gives samples at about 0 s, 5 s and 10 s until paused.
          updateGameInfo(CommandField.FPS.getId(), new float[]{0.0f});
        }
      } catch (Throwable e) {
        LogUtil.debug(logTag, "MatchReportThread run: exception.");
        paused = false;
      }
    }
  }

  //启动上报线程
  private void startReportThread() {
    // Requires vmpHandler, so initComponents must already have run, plus the report switch and a
    // positive speed-package check.
    if (vmpHandler == null || !ReportConfig.isReportFuncOpen() ||
        !SceneCodeMapper.isSpeedPackage()) {
      LogUtil.debug(logTag, "Perf_init: do not need start report thread. ");
      return;
    }

    LogUtil.debug(logTag, "Perf_init: need start report thread. ");
    // One report thread per adjuster: a later init keeps the one that is running.
    if (reportThread != null) {
      return;
    }
    // Uses its own single-thread executor rather than initExecutor.
    ExecutorService reportExecutor = Executors.newSingleThreadExecutor();
    reportThread = new MatchReportThread();
    reportExecutor.execute(reportThread);
  }

  //启动设备检测
  private void startDeviceCheck(Context context) {
    if (!ReportConfig.isDeviceCheckOpen()) {
      LogUtil.debug(logTag, "Perf_init: device check func is not open. ");
      return;
    }
    // checkDeviceIsReal reads the stored result separately and answers 0 until a result exists.
    new DeviceChecker(context).startCheck();
  }

  //启动配置检测
  private void startOptCheck(Context context) {
    if (!ReportConfig.isOptCheckOpen()) {
      LogUtil.debug(logTag, "Perf_checkOpt: check opt func is not open. ");
      return;
    }
    // Runs asynchronously; getOptCfgStr returns whatever ReportConfig holds when it is called.
    new OptConfigChecker().checkOptConfigAsync();
  }

  //上报刘海信息
  private void reportNotchInfo(Context context) {
    LogUtil.debug(logTag, "reportNotchInfo start.");
    try {
      // Known notch info is reported under "notch". Only when none is known and the probe switch
      // is on does it probe with the context and report under "notch_probe". A null probe result
      // reports nothing, and exceptions are logged and swallowed so init's tail never throws.
      String notchInfo = NotchManager.getInstance().getNotchInfo();
      HashMap<String,String> mapData = new HashMap<>();
      if (notchInfo != null) {
        mapData.put("notch", notchInfo);
        ReportManager.reportNotchInfo(mapData);
      } else if (ReportConfig.isNotchProbeOpen()){
        NotchManager.getInstance().notchProbe(context);

        notchInfo = NotchManager.getInstance().getNotchInfo();
        if (notchInfo != null){
          mapData.put("notch_probe", notchInfo);
          ReportManager.reportNotchInfo(mapData);
        }
      }
    } catch (Exception ex) {
      LogUtil.debug(logTag, "report notch info exception.");
    }
  }

  /**
   * 获取虚拟检测结果
   */
  public String checkDeviceIsReal() {
    int result = 0;
    // -1 means no result yet. Both that case and a closed switch answer 0, the same as a stored 0.
    // Example: a stored 1 with the switch open returns {"result":1}.
    if (ReportConfig.getDeviceCheckResult() == -1) {
      LogUtil.debug(logTag, "Perf_checkDevice: you need init first.");
      result = 0;
    } else if (!ReportConfig.isDeviceCheckOpen()) {
      LogUtil.debug(logTag, "Perf_checkDevice: device check func is not open.");
      result = 0;
    } else {
      result = ReportConfig.getDeviceCheckResult();
    }

    LogUtil.debug(logTag, "Perf_checkDevice: check result: " + result);
    return "{\"result\":" + result + "}";
  }

  /**
   * 检查path匹配到的渠道
   */
  public String checkPredownloadPath(String filepath) {
    String newfilepath = null;
    // Returns "-1" when the switch is off, the lookup throws, or the store has no detail for the
    // path.
    if (ReportConfig.isPredownloadCheckOpen()) {
      try {
        newfilepath = ConfigStore.getInstance().getConfigDetail(filepath);
      } catch (Exception ex) {
        ex.printStackTrace();
        LogUtil.debug(logTag, "PerformanceAdjuster:checkPredownloadPath: exception.");
        newfilepath = null;
      }
    }

    if (newfilepath == null) {
      return "-1";
    }
    return newfilepath;
  }

  public boolean checkSdkCanWork() {
    // Returns false only when both the SDK and report switches are off; either one alone is enough
    // for true.
    if (!ReportConfig.isSdkFuncOpen() && !ReportConfig.isReportFuncOpen()) {
      LogUtil.debug(logTag, "checkSdkCanWork:false");
      return false;
    }
    LogUtil.debug(logTag, "checkSdkCanWork:true");
    return true;
  }

  public int getCurrentThreadTid() {
    int tid = -1;
    try {
      // Thread id of whichever thread calls this, so the value depends on the calling game thread;
      // -1 if the call throws.
      tid = android.os.Process.myTid();
    } catch (Exception ex) {
      ex.printStackTrace();
      tid = -1;
    }
    LogUtil.debug(logTag, "Perf_gettid: tid: " + tid);

    return tid;
  }

  /**
   * 获取tgpa提供的信息接口,包含key与value两个参数 key用于标记请求类别, value用于标记请求内容
   */
  public String getDataFromTGPA(String key, String value) {
    LogUtil.debug(logTag, "Perf_getData: key: " + key + " , value: " + value);
    // value is used only by "GetPredownPath"; other unknown keys return "-1". Switching on a null
    // String throws NullPointerException.
    switch (key) {
      case "CheckDevice":
        return checkDeviceIsReal();
      case "GetPredownPath":
        return checkPredownloadPath(value);
      case "GetOptCfg":
        return getOptCfgStr();
      case "UniqueID":
        return UniqueIdHelper.getUniqueId();
      default:
        break;
    }
    return "-1";
  }

  public String getOptCfgStr() {
    if (ReportConfig.isOptCheckOpen()) {
      return ReportConfig.getOptCfg();
    } else {
      return "-1";
    }
  }

  /**
   * 获取当前SDK渠道号
   */
  public String getSdkType() {
    return SdkProxyFactory.channel.getName();
  }

  public int getVersionCode() {
    return 35;
  }

  public String getVersionName() {
    return "1.3.5.2.275";
  }

  public String getVmpNumber() {
    return ReportManager.getVmpNumber();
  }

  /*
   * 功能:初始化高性能监控客户端SDK
   */
  public void init(final Context context) {
    // Blocks the caller for up to about five seconds of polling, plus the report and notch steps
    // that follow.
    LogUtil.info(logTag, "Perf_init: start. tgpa sdk version name: 1.3.5.2.275");
    HashMap<String, String> initReport = new HashMap<>();
    final long start = System.currentTimeMillis();
    // Setup runs on a separate thread so the caller can stop waiting after the timeout. The
    // finally block starts the config download whether setup succeeded, failed or threw.
    Thread threadInit = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          AppUtil.setContext(context);
          if (!DataReporter.initReporters()) {
            LogUtil.debug(logTag, "Perf_init: not found beacon.");
          }

          ReportManager.initReport();
          // A null context skips every component but still lets the result report and the config
          // download run.
          if (context != null) {
            initComponents(context);
            // Must follow initComponents, because startReportThread needs the vmpHandler that
            // initComponents creates.
            startReportThread();
            startOptCheck(context);
            checkFpsStrategy();
            startDeviceCheck(context);
            TransceiverManager.getInstance().init(context);
          } else {
            initResult = ResultCode.CONTEXT_IS_NULL;
          }
        } catch (Throwable tr) {
          tr.printStackTrace();
          LogUtil.debug(logTag, "Perf_init: init exception.");
          initResult = ResultCode.REALLY_INIT_EXCEPTION;
        } finally {
          ConfigDownloader.downloadConfig();
        }
      }
    }, "tgpa_init");
    threadInit.start();
    int timeValue = 0;
    // Counts only sleep time: 500 sleeps of 10 ms make 5000 ms, so real waiting can run longer.
    // interrupt() only requests a stop, so a slow worker may finish setup after
    // INIT_THREAD_TIMEOUT has already been reported. Example: a 7 s setup returns here after about
    // 5 s, and the worker carries on.
    while (threadInit.isAlive()) {
      if (timeValue >= 5000) {
        threadInit.interrupt();
        initResult = ResultCode.INIT_THREAD_TIMEOUT;
        break;
      }
      SystemClock.sleep(10);
      timeValue += 10;
    }
    try {
      // Wall time measured from before the thread was created, so after a timeout it is at least
      // the polled time.
      long run = System.currentTimeMillis() - start;
      LogUtil.info(logTag, "Perf_init: init thread run time: " + run);
      initReport.put("run_time", String.valueOf(run));
      initReport.put("result", initResult.getResultStr());
      ReportManager.reportInitResult("1.3.5.2.275", initResult.getCode(), initReport);
    } catch (Exception ex) {
      ex.printStackTrace();
      LogUtil.debug(logTag, "Perf_init: init exception at last. ");
    }
    // Runs on the calling thread after the wait, so probing adds to the time init blocks.
    reportNotchInfo(context);
  }

  /*
   * 功能:初始化高性能监控客户端SDK,支持多游戏引擎
   */
  public void init(Context appContext, String engineName) {
    // Stored before init so setup sees the engine type.
    ReportConfig.setEngineType(engineName);
    init(appContext);
  }

  /**
   * 功能:初始化高性能监控客户端SDK,接入UE4游戏引擎
   */
  public void initForUE4() {
    ReportConfig.setEngineType("UE4");
    init(GameContextUtil.getUe4Context());
  }

  /**
   * 功能:初始化高性能监控客户端SDK,接入unity游戏引擎
   */
  public void initForUnity() {
    ReportConfig.setEngineType("Unity");
    init(GameContextUtil.getUnityContext());
  }

  /**
   * 将系统信息通知到Native层。
   *
   * @param deviceInfo 系统信息
   */
  public native void nativeNotifySystemInfo(String deviceInfo);

  public void postGameMatchFPS(int matchstate, ArrayList<Float> fpsvalue) {
    LogUtil.debug(logTag, "Perf_fps: start check fps score. ");
    if (!ReportConfig.isSdkFuncOpen()) {
      return;
    }
    // Samples are reported when the report switch is on. They are scored only when the strategy
    // switch is on, the checker exists and it says FPS is enabled; the list size is passed as the
    // count.
    if (ReportConfig.isReportFuncOpen()) {
      ReportManager.reportMatchFps(fpsvalue);
    }

    // 检查fps strategy
    if (!ReportConfig.isFpsStrategyOpen() || fpsStrategy == null || !fpsStrategy.isFpsEnabled()) {
      return;
    }
    try {
      fpsStrategy.checkFpsScore(fpsvalue.size(), fpsvalue);
    } catch (Exception ex) {
      ex.printStackTrace();
      LogUtil.debug(logTag, "Perf_post: check fps score exception. ");
    }
  }

  /*
   * 功能: 注册VmpCallBack()回调方法
   */
  public void registerCallback() {
    LogUtil.debug(logTag, "Perf_register: register VmpCallback for UE4. ");
    // system info JSON goes to nativeNotifySystemInfo, which needs its native implementation bound
    // before the callback fires, or the JVM throws UnsatisfiedLinkError.
    registerCallback(new VmpCallback() {

      @Override
      public void notifySystemInfo(String json) {
        nativeNotifySystemInfo(json);
      }
    });
  }

  public void registerCallback(final VmpCallback callback) {
    LogUtil.debug(logTag, "Perf_register: VmpCallback start.");

    // One logging wrapper is shared by up to two receivers. The handler gets it when the SDK and
    // register switches are on; the transceiver gets it when the SDK, transceiver and
    // transceiver-callback switches are on. The two checks are independent.
    VmpCallback cb = new VmpCallback() {

      @Override
      public void notifySystemInfo(String json) {
        LogUtil.debug(logTag, "Callback notifySystemInfo: " + json);
        callback.notifySystemInfo(json);
      }
    };

    if (ReportConfig.isSdkFuncOpen() && ReportConfig.isRegisterOpen()) {
      HashMap<String, String> regiReport = new HashMap<>();
      if (vmpHandler != null) {
        regiReport.put("result", vmpHandler.registerCallback(cb).getResultStr());
      } else {
        LogUtil.debug(logTag, "Perf_register: vmphandler is null.");
        // "-1" in the register report marks that the handler was never created.
        regiReport.put("result", "-1");
      }
      ReportManager.reportRegisterResult(regiReport);
    } else {
      LogUtil.debug(logTag, "Perf_register: register func is not open. ");
    }

    if (ReportConfig.isSdkFuncOpen() && ReportConfig.isTransceiverOpen() && ReportConfig.isTransceiverCallbackOpen()) {
      TransceiverManager.getInstance().registerCallback(cb);
    } else {
      LogUtil.debug(logTag, "Perf_register: Transceiver callback func is not open. ");
    }
  }

  /*
   * 功能: 注册GCallBack()回调方法
   */
  public void registerCallback(GCallback callback) {
    LogUtil.debug(logTag, "Perf_register: GCallback start.");
    if (!ReportConfig.isSdkFuncOpen() || !ReportConfig.isRegisterOpen()) {
      LogUtil.debug(logTag, "Perf_register2: register func is not open. ");
      return;
    }
    HashMap<String, String> regiReport = new HashMap<>();
    if (vmpHandler != null) {
      // The strategy checker receives the callback only when the handler also exists; otherwise
      // neither gets it.
      if (fpsStrategy != null) {
        fpsStrategy.setCallback(callback);
      }
      regiReport.put("result", vmpHandler.registerCallback(callback).getResultStr());
    } else {
      LogUtil.debug(logTag, "Perf_register2: vmphandler is null.");
      regiReport.put("result", "-1");
    }
    ReportManager.reportRegisterResult(regiReport);
  }

  /*
   * 功能: 注册GCallbackStr()回调方法，将特效等级转换为字符串
   */
  public void registerCallback(final GCallbackStr callback) {
    // Maps levels to strings: 2 gives "LOW", 1 gives "MIDDLE", 0 gives "HIGH", and any other
    // value, such as 3 or -1, gives "DEFAULT".
    GCallback cb = new GCallback() {

      @Override
      public void changeSpecialEffects(int level) {
        if (level == 2) {
          callback.changeSpecialEffects("LOW");
        } else if (level == 1) {
          callback.changeSpecialEffects("MIDDLE");
        } else if (level == 0) {
          callback.changeSpecialEffects("HIGH");
        } else {
          callback.changeSpecialEffects("DEFAULT");
        }

      }
    };
    this.registerCallback(cb);
  }

  /**
   * 功能:注册VmpCallback()回调方法，接入unity游戏引擎
   */
  public void registerCallbackForUnity() {
    LogUtil.debug(logTag, "Perf_register: register VmpCallback for Unity. ");
    registerCallback(new VmpCallback() {
      @Override
      public void notifySystemInfo(String systemInfo) {
        // System info is passed on through GameContextUtil.sendToUnity.
        GameContextUtil.sendToUnity(systemInfo);
      }
    });
  }

  public void reportGameUserInfo(Context context, HashMap<String, String> dataMap) {
    LogUtil.debug(logTag, "Perf_userinfo: reportGameUserInfo start.");
    if (!ReportConfig.isUserInfoReportOpen()) {
      return;
    }

    try {
      // Gated by the user-info switch; exceptions from reporting are logged and swallowed.
      UniqueIdHelper.reportUniqueIds(context, dataMap);
    } catch (Exception ex) {
      LogUtil.debug(logTag, "Perf_userinfo: report user info exception. ");
    }
  }

  /**
   * 设置日志显示等级，设置为true时日志级别为7，设置为false时不做处理.
   */
  public void setLogAble(boolean printLog) {
    if (printLog) {
      LogUtil.setLogLevel(7);
    }
  }

  /**
   * 功能: 游戏主动通知SDK数据变化，eventkey为CommandField枚举值，eventvalue为对应的值
   */
  public void updateGameInfo(int eventkey, float eventvalue) {
    // Formatted to two decimals with rounding, and Locale.CHINA uses '.' as the decimal separator,
    // so 59.996 becomes "60.00".
    String updateString = String.format(Locale.CHINA, "%.2f", eventvalue);
    updateGameInfo(eventkey, updateString);
    // FPS goes out twice, first as the formatted string and then as a one-element float array. A
    // game-supplied FPS also pauses the report thread, so its 0.0 samples stop while real values
    // arrive.
    if (eventkey == CommandField.FPS.getId()) {
      if (reportThread != null) {
        reportThread.pause();
      }
      float[] param = new float[1];
      param[0] = eventvalue;
      updateGameInfo(CommandField.FPS.getId(), param);
    }
  }

  public void updateGameInfo(int eventkey, int eventvalue) {
    updateGameInfo(eventkey, String.valueOf(eventvalue));
  }

  public void updateGameInfo(final int type,
      final String param) {
    if (!ReportConfig.isSdkFuncOpen()) {
      LogUtil.debug(logTag, "Perf_update: 1 sdk func is not open or mVmpHandler is null. ");
      return;
    }

    if (vmpHandler == null) {
      LogUtil.debug(logTag, "Perf_update: 1 sdk func is not open or mVmpHandler is null. ");
      return;
    }
    // A main or sub version code first sends STRATEGY_CHECK with "0", so the handler receives that
    // flag before the version value.
    if (type == CommandField.MAIN_VERCODE.getId() || type == CommandField.SUB_VERCODE.getId()) {
      vmpHandler.sendKeyValue(CommandField.STRATEGY_CHECK.getId(), "0");
    }
    vmpHandler.sendKeyValue(type, param);
  }

  /*
   * 功能: 游戏主动通知fps数组数据
   */
  /*
   * eventkey key,此处定义为fps枚举:CommandField:fps eventvalue value
   */
  public void updateGameInfo(int eventkey, float[] eventvalue) {
    if (!ReportConfig.isSdkFuncOpen()) {
      LogUtil.debug(logTag, "Perf_update: 2 sdk func is not open. ");
      return;
    }
    if (vmpHandler == null) {
      LogUtil.debug(logTag, "Perf_update: 2 mVmpHandler is null. ");
      return;
    }
    // Any key is forwarded as is; the array length is not checked here.
    vmpHandler.sendFloatArray(eventkey, eventvalue);
  }

  public void updateGameInfo(final Context context, String name, String value) {
    // Only "DeviceBind" is handled. The JSON object's values are read with getString into a map
    // that is reported with the given context. Other names do nothing, and bad JSON only prints a
    // stack trace.
    switch (name) {
      case "DeviceBind":
        final HashMap<String, String> dataMap = new HashMap<String, String>();
        JSONObject jAll;
        try {
          jAll = new JSONObject(value);
          Iterator<String> it = jAll.keys();
          while (it.hasNext()) {
            String key = it.next();
            dataMap.put(key, jAll.getString(key));
          }
          reportGameUserInfo(context, dataMap);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        break;
      default:
        break;
    }
  }

  /*
   * 用于通知SDK游戏中数据变化情况，以updateGameInfo(key,value)的模式更新数据
   */
  public void updateGameInfo(String key, String value) {
    LogUtil.debug(logTag, "Perf_update: key\uff1a" + key + " ,value: " + value);
    switch (key) {
      case "MatchState":
        // "1" resumes the report thread and resets match data, and "0" pauses it. Any other value
        // is only stored.
        ReportConfig.setMatchState(String.valueOf(value));
        if (reportThread != null) {
          if (value.equals("1")) {
            reportThread.resume();
            ReportConfig.resetMatchData();
          }

          if (value.equals("0")) {
            reportThread.pause();
          }
        }
        break;
      case "FPS":
        // The string goes out first. Text that does not parse, such as "abc", skips the float
        // array. Unlike the float overload, this path does not pause the report thread.
        updateGameInfo(CommandField.FPS.getId(), String.valueOf(value));
        try {
          float[] param = new float[1];
          param[0] = Float.valueOf(value);
          updateGameInfo(CommandField.FPS.getId(), param);
        } catch (Exception ex) {
          LogUtil.debug(logTag, "Perf_update: update fps exception. value\uff1a" + value);
        }
        break;
      case "OpenID":
        ReportConfig.setOpenId(String.valueOf(value));
        break;
      case "AppID":
        ReportConfig.setAppId(String.valueOf(value));
        break;
      case "MapID":
        ReportConfig.setMapId(String.valueOf(value));
        break;
      case "ChannelID":
        ReportConfig.setChannelId(String.valueOf(value));
        break;
      case "GPU":
        ReportConfig.setGpuInfo(String.valueOf(value));
        break;
      case "apmKey":
      case "ApmKey":
        // Both spellings are accepted. The key is stored even when the handler is missing and is
        // forwarded only when the SDK switch is on and the handler exists.
        ReportConfig.setApmKey(String.valueOf(value));
        if (ReportConfig.isSdkFuncOpen()) {
          if (vmpHandler != null) {
            vmpHandler.sendApmKey(String.valueOf(value));
          }
        }
        break;

      case "FpsDirty":
        ReportConfig.setFpsDirty(String.valueOf(value));
        // Stored locally and also sent to the handler as ROLE_STATUS.
        updateGameInfo(CommandField.ROLE_STATUS.getId(), String.valueOf(value));
        break;
      case "MobileType":
        ReportConfig.setMobileType(Boolean.parseBoolean(value));
        break;
      case "framedelay":
        GdpServiceClient.getInstance().reportEvent(key, value);
        break;
      case "DynamicSetting":
        ReportConfig.setDynamicSetting(String.valueOf(value));
        ReportManager.reportDynamicSetting(value);
        break;
      case "UserCount":
        // These aliases become CommandField ids through updateGameInfo(int, String), which drops
        // them when the SDK switch is off or the handler is null.
        updateGameInfo(CommandField.USERS_COUNT.getId(), String.valueOf(value));
        break;
      case "HighFrameMode":
        updateGameInfo(CommandField.FPS_TARGET.getId(), String.valueOf(value));
        break;
      case "PicQuality":
        updateGameInfo(CommandField.MODEL_LEVEL.getId(), String.valueOf(value));
        break;
      case "Resolution":
        updateGameInfo(CommandField.HD_MODEL.getId(), String.valueOf(value));
        break;
      case "Transceiver":
        TransceiverManager.getInstance().onTransceiverEvent(key, value);
        break;
      case "MultiGameData":
        // A JSON object is flattened to string keys and values and sent as one batch through
        // sendMap.
        final HashMap<Object, String> gameData = new HashMap<Object, String>();
        JSONObject jGameData;
        try {
          jGameData = new JSONObject(value);
          Iterator<String> it = jGameData.keys();
          while (it.hasNext()) {
            String name = it.next();
            gameData.put(name, jGameData.getString(name));
          }
          updateGameInfo(gameData);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        break;
      case "PreDownload": {
        final HashMap<String, String> preDownloadData = new HashMap<String, String>();
        JSONObject jDLAll;
        try {
          jDLAll = new JSONObject(value);
          Iterator<String> it = jDLAll.keys();
          while (it.hasNext()) {
            String name = it.next();
            preDownloadData.put(name, jDLAll.getString(name));
          }
          // Routed to the map overload, which fills defaults and adds channel fields before
          // reporting.
          updateGameInfo("PreDownload", preDownloadData);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } break;
      case "DeviceBind":
        final HashMap<String, String> dataMap = new HashMap<String, String>();
        JSONObject jAll;
        try {
          jAll = new JSONObject(value);
          Iterator<String> it = jAll.keys();
          while (it.hasNext()) {
            String name = it.next();
            dataMap.put(name, jAll.getString(name));
          }
          // Unlike the Context overload, this uses the stored app context and only logs when none
          // is set.
          Context context = AppUtil.getContext();
          if (context != null) {
            reportGameUserInfo(context, dataMap);
          } else {
            LogUtil.debug(logTag, "DeviceBind: get app context failed.");
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        break;
      default:
        LogUtil.debug(logTag, "Perf_update: can not find string key: " + key);
        LogUtil.debug(logTag, "Perf_update: start to convert string to int. ");
        try {
          // Numeric keys are re-dispatched: "12" becomes updateGameInfo(12, value). Non-numeric
          // keys such as "Weather" are kept as custom info instead.
          int newKey = Integer.parseInt(key);
          updateGameInfo(newKey, String.valueOf(value));
        } catch (Exception ex) {
          LogUtil.debug(logTag, "Perf_update: can not parse string key to int. key: " + key);
          ReportConfig.putCustomInfo(key, String.valueOf(value));
        }
        break;
    }
  }

  public void updateGameInfo(final String paramName, final HashMap<String, String> param) {
    switch (paramName) {
      // Missing fields get defaults: BusinessID from config, ErrStage "99", and "1" for both file
      // counts; values from the caller take precedence. Channel fields are looked up by the
      // Patchfile path, and ChannelID is always replaced from config. The caller's map is changed
      // in place.
      case "PreDownload":
        if (!param.containsKey("BusinessID")) {
          param.put("BusinessID", ReportConfig.getBusinessId());
        }
        if (!param.containsKey("ErrStage")) {
          param.put("ErrStage", "99");
        }
        if (!param.containsKey("TotalFilecount")) {
          param.put("TotalFilecount", "1");
        }
        if (!param.containsKey("ExtractFilecount")) {
          param.put("ExtractFilecount", "1");
        }
        String filePath = param.get("Patchfile");
        param.put("UsedCloudChannel",
            ConfigStore.getInstance().getConfigValue(filePath));
        param.put("ChannelName",
            String.valueOf(ConfigStore.getInstance().getConfigName(filePath)));
        param.put("ChannelID", String.valueOf(ReportConfig.getChannelId()));
        ReportManager.reportPreDownload(param);
        break;
      default:
        break;
    }

  }

  /*
   * 功能: 游戏批量通知数据
   */
  public void updateGameInfo(final HashMap<Object, String> data) {
    if (!ReportConfig.isSdkFuncOpen()) {
      LogUtil.debug(logTag, "Perf_update: 3 sdk func is not open. ");
      return;
    }
    if (vmpHandler == null) {
      LogUtil.debug(logTag, "Perf_update: 3 mVmpHandler is null. ");
      return;
    }
    // Gated like the other handler-bound overloads; the map is passed in a single sendMap call.
    vmpHandler.sendMap(data);
  }
}
