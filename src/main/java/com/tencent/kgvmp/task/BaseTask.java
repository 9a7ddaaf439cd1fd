package com.tencent.kgvmp.task;

import com.tencent.kgvmp.config3.Config;
import com.tencent.kgvmp.config3.ErrorCode;
import com.tencent.kgvmp.config3.TaskStatus;

import java.util.HashMap;

public abstract class BaseTask {
    // 日志标签
    public String tag = Config.logTag;
    // 任务状态
    public int status = TaskStatus.TODO.getValue();
    // 任务ID
    public long taskId = 0;
    // 任务名称
    public String name = "";
    // 任务类型
    public String type = "";
    // 任务参数
    public HashMap<String, String> params = null;
    // 上报参数
    public HashMap<String, String> reportParams = null;
    // 任务运行次数
    public int runCount = 0;
    // 错误码
    public int errorCode = ErrorCode.SUCCESS.getCode();

    // 执行某个任务，需要各子类自己去实现
    public abstract void execute();

    // 上报任务执行结果
    public abstract void report();

}
