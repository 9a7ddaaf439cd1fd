/*
 * Keeps account, network and upload settings plus a list of BaseTask objects in one process-wide
 * instance. init stores the Context once. initAccount fills the account fields and queues the
 * first AutoInitTask. report() runs at most one pending task per call. rebuildTaskList queues
 * another AutoInitTask only when nothing is pending and the size and time limits allow it.
 */
package com.tencent.kgvmp.transceiver;

import android.content.Context;

import com.tencent.kgvmp.VmpCallback;
import com.tencent.kgvmp.config3.Config;
import com.tencent.kgvmp.config3.TaskStatus;
import com.tencent.kgvmp.net.NetUtil;
import com.tencent.kgvmp.report2.ReportBase;
import com.tencent.kgvmp.task.BaseTask;
import com.tencent.kgvmp.f.task.AutoInitTask;
import com.tencent.kgvmp.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lazily created singleton through the holder class, reached with getInstance().
 */
public class TransceiverManager {

    /**
     * Empty until initAccount assigns openId, gameId and gameKey.
     */
    public String openId = "";
    /**
     * sdkName, transferSignKey and transferUrl take their starting values from Config when the
     * singleton is created.
     */
    public String sdkName = Config.sdkVersion;
    public String gameId = "";
    public String gameKey = "";
    public String extraF = "";
    public String extraG = "";
    public String netProtocolType = "";
    public String netAccessType = "";
    // upload form fields: the account is the game's OpenID, the client is this Android SDK
    public String accountType = "openid";
    public String clientType = "android";
    public String transferSignKey = Config.transferSignKey;
    public String transferUrl = Config.transferUrl;
    // resolver address that the autodns server saw (AutoDnsTask)
    public String localDns = null;
    public String extraB = "";
    // client IPv4 as the task server sees it (AutoInitTask), local IPv6 (NetUtil, AutoDnsTask)
    public String clientIpv4 = "";
    public String clientIpv6 = "";
    public String autoDnsDomain = null;

    private Context context = null;
    private String TAG = Config.logTag;

    public ArrayList<BaseTask> tasks = new ArrayList<>();
    public String lastTaskInfo = "";
    /**
     * Read by the interval gate in rebuildTaskList. The starting value 0 lets the first rebuild
     * pass that gate.
     */
    public long lastQueryTime = 0;
    public VmpCallback callback = null;
    private boolean initialized = false;

    private TransceiverManager() {
    }

    public static TransceiverManager getInstance() {
        return TransceiverManager.SingletonHolder.INSTANCE;
    }

    /**
     * Only the first Context is kept; any later call logs and returns.
     */
    public void init(Context context) {
        if (this.context != null) {
            LogUtil.info(TAG, "[TransceiverManager.init] repeat init,so quit ");
            return;
        }
        this.context = context;
    }

    /**
     * Keeps the first non-null callback. A null callback or any later registration is refused with
     * only a log line.
     */
    public void registerCallback(VmpCallback callbackIn) {
        LogUtil.debug(TAG,String.format("[TransceiverManager.registerCallback] start"));
        if (callbackIn == null) {
            LogUtil.debug(TAG,String.format("[TransceiverManager.registerCallback] failed,callback is null"));
            return;
        } else if (this.callback != null) {
            LogUtil.debug(TAG,String.format("[TransceiverManager.registerCallback] failed,repeat registe"));
            return;
        }
        this.callback = callbackIn;
        LogUtil.debug(TAG,String.format("[TransceiverManager.registerCallback] success"));
    }

    /**
     * Both ids must be non-null, though empty strings are accepted. gameKey gets the same value as
     * gameId. The context comes from init, so if init has not run, NetUtil and the task receive
     * null.
     */
    public void initAccount(String openId,String gameId) {
        if (openId == null||gameId==null) {
            LogUtil.error(TAG,"[TransceiverManager.init] invalid params");
            return ;
        }
        this.openId = openId;
        this.gameId = gameId;
        this.gameKey = gameId;

        long timestamp = System.currentTimeMillis();

        this.netProtocolType = NetUtil.getNetworkProtocol();
        this.netAccessType = NetUtil.getNetworkType(context);

        ReportBase.getInstance().init(this.openId,this.gameId);

        HashMap<String, String> extra = new HashMap<>();
        // Each call appends another AutoInitTask, so calling initAccount twice leaves two pending
        // tasks.
        BaseTask task = new AutoInitTask(context, "sdk", 0L, "sdk", extra);
        this.tasks.add(task);

        LogUtil.info(TAG,String.format("[TransceiverManager.init] openid=%s,gameid=%s,netprottype=%s,netaccesstype=%s", openId,gameId, netProtocolType,netAccessType));
        LogUtil.info(TAG,String.format("[TransceiverManager.init] init over"));
        // Becomes true only if every step above completed without throwing.
        this.initialized = true;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void report() {

        for (BaseTask baseTask : tasks) {
            if (baseTask.status == TaskStatus.TODO.getValue() || baseTask.status == TaskStatus.DOING.getValue() || baseTask.status == TaskStatus.REDO.getValue()) {
                baseTask.execute();
                baseTask.report();
                break;
            }
        }

    }

    public int countUnexecutedTasks() {
        int ret = 0;
        for (BaseTask baseTask : tasks) {
            if (baseTask.status == TaskStatus.TODO.getValue() || baseTask.status == TaskStatus.DOING.getValue() || baseTask.status == TaskStatus.REDO.getValue()) {
                ++ret;
            }
        }
        return ret;
    }

    /**
     * Three gates apply: no pending task, list size not above queueLimit, and at least
     * queryIntervalMillis since lastQueryTime. Finished tasks are never removed, so once the size
     * passes the limit every later rebuild fails.
     */
    public boolean rebuildTaskList() {
        //如果task list不为空，直接退出
        int unexecuteTaskNum = countUnexecutedTasks();
        if (countUnexecutedTasks() > 0) {
            LogUtil.debug(TAG,String.format("[TransceiverManager.rebuildTaskList] failed, unexecuteTaskNum(%d) is not 0", unexecuteTaskNum));
            return false;
        }

        // The limit is compared with the total list size, finished tasks included.
        if (tasks.size() > Config.queueLimit) {
            LogUtil.debug(TAG,String.format("[TransceiverManager.rebuildTaskList] failed, tasklist size(%d) is too long", tasks.size()));
            return false;
        }

        long currentTime = System.currentTimeMillis();
        // lastQueryTime is not updated here. With lastQueryTime 1000 and a 60000 ms interval,
        // rebuilding is refused until 61000.
        if (TransceiverManager.getInstance().lastQueryTime + Config.queryIntervalMillis > currentTime) {
            LogUtil.debug(TAG,String.format("[TransceiverManager.rebuildTaskList] failed, query too frequently; last query time is %d, current time is %d, min interval is %d",
                    getInstance().lastQueryTime, currentTime, Config.queryIntervalMillis));
            return false;
        }
        HashMap<String, String> extra = new HashMap<>();
        BaseTask task = new AutoInitTask(this.context, "sdk", 0L, "sdk", extra);
        // The new task is pending, so calling this again straight away fails the first gate.
        tasks.add(task);
        LogUtil.info(TAG,"[TransceiverManager.rebuildTaskList] success");
        return true;
    }

    private static class SingletonHolder {
        private static final TransceiverManager INSTANCE = new TransceiverManager();
    }

}
