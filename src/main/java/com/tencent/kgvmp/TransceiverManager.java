/*
 * Runs a background upload loop over the report queue held by the transceiver package's manager of
 * the same simple name. The loop starts when play enters the main UI scene or on a "start" scene,
 * and halts when play leaves it or on "stop". Scene events from onSceneUpdate, onTransceiverEvent
 * or updateSceneFromMap are compared with lastSceneId and post START or STOP to a handler on a
 * dedicated HandlerThread. init must run first, since until it creates that handler scheduled
 * starts and stops are dropped. START spawns a worker calling report() while running is set and
 * tasks remain.
 */
package com.tencent.kgvmp;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.CommandField;
import com.tencent.kgvmp.common.PlayState;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.kgvmp.util.TextUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * tgpa transceiver thread manager
 * */
public final class TransceiverManager {
    // transceiver handler msg
    private static final int START = 1002;
    private static final int STOP = 1001;
    private HandlerThread handlerThread = null;
    private volatile static TransceiverManager instance = null;
    private Handler handler = null;
    // 上一次的场景ID
    private String lastSceneId = PlayState.NO_SET.getValue();
    // scheduleStop 在调用线程清除，上传线程循环读取，所以用 volatile
    private volatile boolean running = false;
    private Thread transceiverThread = null;

    private TransceiverManager() {
    }

    /**
     * Double-checked locking: the volatile field makes an instance built inside the lock visible
     * to threads that skip the lock.
     */
    public static TransceiverManager getInstance() {
        if (instance == null) {
            synchronized (TransceiverManager.class) {
                if (instance == null) {
                    instance = new TransceiverManager();
                }
            }
        }
        return instance;
    }

    /**
     * Runs only on the handler thread. If a worker is still alive it re-posts START after 1000 ms
     * instead of starting a second one. If no tasks are pending it asks for the task list to be
     * rebuilt and retries after 1000 ms only when that returns true. Exceptions are swallowed, so
     * a failed start queues no retry.
     */
    private void startTransceiver() {
        if (com.tencent.kgvmp.transceiver.TransceiverManager.getInstance().isInitialized()) {
            try {
                if (transceiverThread != null && transceiverThread.isAlive()) {
                    // 上传线程仍在运行，稍后再检查
                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(START, 1000);
                    }
                } else {
                    if (com.tencent.kgvmp.transceiver.TransceiverManager.getInstance().countUnexecutedTasks() > 0) {
                        // Set before the thread starts so the loop condition sees true;
                        // scheduleStop clears it, ending the loop after the current report() call.
                        running = true;
                        transceiverThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (running && com.tencent.kgvmp.transceiver.TransceiverManager.getInstance().countUnexecutedTasks() > 0) {
                                    com.tencent.kgvmp.transceiver.TransceiverManager.getInstance().report();
                                }
                                LogUtil.info(Constants.TAG, "transceiver done");
                            }
                        }, "tgpa_transceiver");
                        transceiverThread.start();
                    } else {
                        // 创建上传task成功了，再延时通知上传
                        if (com.tencent.kgvmp.transceiver.TransceiverManager.getInstance().rebuildTaskList()) {
                            if (handler != null) {
                                handler.sendEmptyMessageDelayed(START, 1000);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Removing both pending kinds first means a start cancels a queued delayed stop and collapses
     * repeated starts into one immediate START.
     */
    private void scheduleStart() {
        if (handler != null) {
            handler.removeMessages(STOP);
            handler.removeMessages(START);
            handler.sendEmptyMessage(START);
        }
    }

    /**
     * Handles STOP; a worker that already left its loop is no longer alive and is left untouched.
     */
    private void forceStopThread() {
        try {
            if (transceiverThread != null) {
                if (transceiverThread.isAlive()) {
                    LogUtil.error(Constants.TAG, "forceStop thread!!!!!!");
                    transceiverThread.stop();
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Clears running at once so the worker exits after its current report(), then allows 3000 ms
     * before STOP stops a worker still alive; a scheduleStart inside that window removes the STOP.
     */
    private void scheduleStop() {
        running = false;
        if (handler != null) {
            handler.removeMessages(START);
            handler.sendEmptyMessageDelayed(STOP, 3000);
        }
    }

    public void onSceneUpdate(int cmdType, String sceneTagId) {
        if (ReportConfig.isTransceiverEnabled()) {
            if (cmdType == CommandField.SCENE.getCode()) {
                // lastSceneId is assigned only after this call so the comparison inside still sees
                // the previous scene.
                handleSceneChange(sceneTagId);
                lastSceneId = sceneTagId;
            }
        }
    }

    /**
     * 注册上传任务的回调
     */
    public void registerCallback(VmpCallback callback) {
		if(ReportConfig.isTransceiverEnabled()==false){
			return;
		}
		if(ReportConfig.isTransceiverCallbackEnabled()==false){
			return;
		}
        com.tencent.kgvmp.transceiver.TransceiverManager.getInstance().registerCallback(callback);
    }

    public void onTransceiverEvent(String action, String sceneTagId) {
        if (ReportConfig.isTransceiverEnabled()) {
            if (action.equals("Transceiver")) {
                // Unlike the other entry points this leaves lastSceneId unchanged, so main-UI
                // transition tracking is unaffected.
                handleSceneChange(sceneTagId);
            }
        }
    }

    public void updateSceneFromMap(HashMap<String, String> events) {
        if (ReportConfig.isTransceiverEnabled()) {
            for (Map.Entry<String, String> entry : events.entrySet()) {
                // 只处理第一个场景字段
                if (Integer.parseInt(entry.getKey()) == CommandField.SCENE.getCode()) {
                    handleSceneChange(entry.getValue());
                    lastSceneId = entry.getValue();
                    break;
                }
            }
        }
    }

    // 配置上传的账号密码，并开启上传异步任务
    public void init(Context context) {
		if(ReportConfig.isTransceiverEnabled()==false){
			return;
		}
        // With an empty account or password nothing is set up and the handler stays null.
        if (!TextUtil.isEmpty(ReportConfig.getTransceiverAccount()) && !TextUtil.isEmpty(ReportConfig.getTransceiverPassword())) {
            try {
                // The isInitialized guard keeps a repeated init from creating another
                // HandlerThread.
                if (!com.tencent.kgvmp.transceiver.TransceiverManager.getInstance().isInitialized()) {
                    com.tencent.kgvmp.transceiver.TransceiverManager.getInstance().init(context);
                    com.tencent.kgvmp.transceiver.TransceiverManager.getInstance().initAccount(ReportConfig.getTransceiverAccount(), ReportConfig.getTransceiverPassword());
                    handlerThread = new HandlerThread("tgpa_transceiverHandler");
                    handlerThread.start();
                    handler = new TransceiverHandler(handlerThread.getLooper());
                }
            } catch (Exception e) {
                LogUtil.error(Constants.TAG, "transceiver init exception!!!");
            }
        }
    }

    private void handleSceneChange(String sceneId) {
        LogUtil.info(Constants.TAG, "sceneID: " + sceneId + ", lastSceneID: " + lastSceneId);
        // 场景从非主ui进入到主ui时，直接启动上报线程
        if ((sceneId.equals(PlayState.MAIN_UI.getValue()) && !lastSceneId.equals(PlayState.MAIN_UI.getValue())) || sceneId.equals("start")) {
            scheduleStart();
        } else if ((!sceneId.equals(PlayState.MAIN_UI.getValue()) && lastSceneId.equals(PlayState.MAIN_UI.getValue())) || sceneId.equals("stop")) {
            scheduleStop();
        }
    }

    /**
     * Every message is handled on the single handler-thread looper, so startTransceiver and
     * forceStopThread never overlap.
     */
    private class TransceiverHandler extends Handler {

        public TransceiverHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case STOP:
                    TransceiverManager.this.forceStopThread();
                    break;
                case START:
                    TransceiverManager.this.startTransceiver();
                    break;
                default:
                    break;
            }
        }
    }
}
