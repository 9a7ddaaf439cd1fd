package com.tencent.kgvmp.http.task;

import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.kgvmp.config3.Config;
import com.tencent.kgvmp.config3.ErrorCode;
import com.tencent.kgvmp.config3.TaskStatus;
import com.tencent.kgvmp.net.CryptoUtil;
import com.tencent.kgvmp.net.NetUtil;
import com.tencent.kgvmp.report2.ReportBase;
import com.tencent.kgvmp.task.BaseTask;
import com.tencent.kgvmp.util.LogUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Probes one host over UDP or TCP on IPv4 and/or IPv6 and fills reportParams with the results. The
 * params map is copied on construction, so later edits by checkParamValid never touch the caller's
 * map.
 */
public class NetworkProbeTask extends BaseTask {

    /**
     * taskParams must not be null, because putAll on a null map throws before any report key is
     * set.
     */
    public NetworkProbeTask(String name, long taskId, String type, HashMap<String, String> taskParams) {
        super();
        this.name = name;
        this.taskId = taskId;
        this.type = type;

        params = new HashMap<String, String>();
        params.putAll(taskParams);

        //report params
        reportParams = new HashMap<String, String>();
        // Every report key is set to an empty string here, so a report sent after an early return,
        // such as a failed validation or a discard, still carries the full key set. execute
        // overwrites only the keys it reaches.
        reportParams.put("taskid", String.valueOf(this.taskId));
        reportParams.put("event_id", CryptoUtil.randomUuid());
        reportParams.put("event_type", name);
        reportParams.put("client_type", "");
        reportParams.put("client_addr", "");
        reportParams.put("server_addr", "");
        reportParams.put("local_dns", "");
        reportParams.put("domain", "");
        reportParams.put("protocol", "");
        reportParams.put("port", "");
        reportParams.put("network_type", "");
        reportParams.put("send_pkg", "");
        reportParams.put("rece_pkg", "");
        reportParams.put("send_pkg_total_time", "");
        reportParams.put("rece_pkg_total_time", "");
        reportParams.put("send_pkg_avg_time", "");
        reportParams.put("rece_pkg_avg_time", "");
        reportParams.put("dns_resolve_time", "");
        reportParams.put("connect_time", "");
        reportParams.put("event_code", "");
        reportParams.put("event_total_time", "");
    }

    // Set once an extra v6-only task has been queued for this host
    private boolean v6Spawned = false;

    @Override
    public void execute() {
        // begin is read only in the finally block. The unsupported-status return below sits
        // outside the try, so on that path event_code and event_total_time stay empty.
        long begin = System.currentTimeMillis();

        // 任务状态检查
        if (this.status == TaskStatus.TODO.getValue()) {
            this.status = TaskStatus.DOING.getValue();
        } else if (this.status == TaskStatus.DOING.getValue()) {
            this.status = TaskStatus.REDO.getValue();
        } else if (this.status != TaskStatus.REDO.getValue()) {
            LogUtil.debug(tag, String.format("[BoceTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", this.taskId, this.status));
            // 任务状态不支持，设置任务为失败状态
            this.status = TaskStatus.FAILED.getValue();
            this.errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getCode();
            return;
        }

        LogUtil.info(tag, String.format("[BoceTask.executeTask] Taskid=%d Begin,Current status is %d ", this.taskId, this.status));
        LogUtil.info(tag, String.format("[BoceTask.executeTask] Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s", this.taskId, this.taskId,
                this.name, this.type, this.params.toString()));

        // pingResults starts empty so the emptiness check further down fails the task when no
        // branch ran a probe. That happens with no address of the wanted family, a method other
        // than UDP or TCP, or a v4v6 value other than all, v6 or v4.
        ArrayList<String> pingResults = new ArrayList<String>();
        // Any exception from DNS, InetAddress.getByName, Integer.valueOf or parsing the ping
        // results is caught below and marks the task FAILED. The finally block writes event_code
        // and event_total_time on every return inside this try, including discard and failed
        // validation.
        try {
            // 基本条件检查
            runCount += 1;

            // Each call counts toward runCount, even a call that then fails validation. Once the
            // count passes Config.maxTaskRuns, the task is dropped.
            if (runCount > Config.maxTaskRuns) {
                // For example, with Config.maxTaskRuns set to 3, the fourth call is the first one
                // discarded.
                LogUtil.debug(tag, String.format("[BoceTask.executeTask] Taskid=%d Discard: it has run %d times", this.taskId, runCount));
                // 任务丢弃
                this.status = TaskStatus.DISCARD.getValue();
                this.errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getCode();// 返回任务丢弃
                return;
            }

            // checkParamValid also normalises params. It fills in count, content and v4v6, so it
            // must run before any of them are read below.
            if (false == this.checkParamValid()) {
                LogUtil.debug(tag, String.format("[BoceTask.executeTask] Taskid=%d Failed: checkParamValid false", this.taskId));
                // 任务参数不对，设置任务为失败状态
                this.status = TaskStatus.FAILED.getValue();
                this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
                return;
            }

            // 初始化上报参数
            reportParams.put("domain", this.params.get("host"));
            // method is only checked to be three characters long, so a value such as "ABC" is
            // reported as the protocol but runs no ping.
            reportParams.put("protocol", this.params.get("method"));
            reportParams.put("port", this.params.get("port"));
            // network_type and client_type are read from the TransceiverManager singleton at the
            // moment execute runs.
            reportParams.put("network_type", TransceiverManager.getInstance().netAccessType);
            reportParams.put("client_type", TransceiverManager.getInstance().netProtocolType);

            // 域名解析
            long dnsBegin = System.currentTimeMillis();
            ArrayList<String> host_list = NetUtil.getHostAddresses(this.params.get("host"));
            // dns_resolve_time covers only the getHostAddresses call and is in milliseconds.
            reportParams.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dnsBegin));
            String ipv4msg = null;
            String ipv6msg = null;

            for (int i = 0; i < host_list.size(); i++) {
                if (InetAddress.getByName(host_list.get(i)) instanceof Inet6Address) {
                    if (ipv6msg == null) {
                        ipv6msg = host_list.get(i);
                    }
                } else if (InetAddress.getByName(host_list.get(i)) instanceof Inet4Address) {
                    if (ipv4msg == null) {
                        ipv4msg = host_list.get(i);
                    }
                }
            }

            // v4v6 is never null here, because checkParamValid defaults it to "all". Values other
            // than all, v6 or v4 run no probe, so the task fails below.
            if (this.params.get("v4v6").compareToIgnoreCase("all") == 0) {

                // In "all" mode an available IPv4 address is always probed here. The v6 block
                // below then queues a copy instead of probing, so one task never runs both
                // families.
                if (ipv4msg != null) // 执行v4的
                {
                    // 取ip v4 地址
                    reportParams.put("client_addr", TransceiverManager.getInstance().clientIpv4);
                    reportParams.put("server_addr", ipv4msg);
                    reportParams.put("local_dns", TransceiverManager.getInstance().localDns);
                    // 执行测试
                    if (this.params.get("method").compareToIgnoreCase("UDP") == 0) {
                        pingResults = NetUtil.pingUdp(ipv4msg, this.params.get("port"), Integer.valueOf(this.params.get("count")), this.params.get("content"));
                    } else if (this.params.get("method").compareToIgnoreCase("TCP") == 0) {
                        pingResults = NetUtil.pingTcp(ipv4msg, this.params.get("port"), Integer.valueOf(this.params.get("count")), this.params.get("content"));
                    }
                }

                // The v6Spawned guard stops this same object from queueing a second copy when it
                // runs again as REDO. The copy itself has v4v6 "v6", so it takes the v6 branch and
                // never queues a copy of its own.
                if (ipv6msg != null && this.v6Spawned == false) // 执行 v6
                {
                    // If the host has only IPv6 in "all" mode, this task probes v6 directly and
                    // queues nothing.
                    if (ipv4msg == null) {
                        // 取ip v6 地址
                        reportParams.put("client_addr", TransceiverManager.getInstance().clientIpv6);
                        reportParams.put("server_addr", ipv6msg);
                        reportParams.put("local_dns", TransceiverManager.getInstance().localDns);
                        // 执行测试
                        if (this.params.get("method").compareToIgnoreCase("UDP") == 0) {

                            pingResults = NetUtil.pingUdp(ipv6msg, this.params.get("port"), Integer.valueOf(this.params.get("count")),
                                    this.params.get("content"));
                        } else if (this.params.get("method").compareToIgnoreCase("TCP") == 0) {
                            pingResults = NetUtil.pingTcp(ipv6msg, this.params.get("port"), Integer.valueOf(this.params.get("count")),
                                    this.params.get("content"));
                        }
                    } else {
                        // 在第一次执行时，v4v6 是 ipv4/v6,测试都存在时，拷贝对于的信息，执行一次
                        HashMap<String, String> copiedParams = new HashMap<String, String>();
                        // 拷贝tag,构造params参数，下次执行ipv6
                        copiedParams.putAll(this.params);
                        copiedParams.put("v4v6", "v6");
                        // 构造task，添加到队列中
                        NetworkProbeTask boceTaskNew = new NetworkProbeTask(this.name, this.taskId, "boce", copiedParams);
                        TransceiverManager.getInstance().tasks.add(boceTaskNew);

                        LogUtil.info(tag, String.format("[BoceTask.executeTask] Taskid=%d Host %s has v6 ip,so auto add a new task\nipv4=%s,ipv6=%s,v4v6=%s",
                                this.taskId, this.params.get("host"), ipv4msg, ipv6msg, this.params.get("v4v6")));

                        // 标记自动拷贝一次v6的任务
                        this.v6Spawned = true;
                    }
                }
            } else if (this.params.get("v4v6").compareToIgnoreCase("v6") == 0) {
                // In v6 mode a host with no IPv6 address runs nothing, and the empty result fails
                // the task.
                if (ipv6msg != null) // 执行 v6
                {
                    // 取ip v6 地址
                    reportParams.put("client_addr", TransceiverManager.getInstance().clientIpv6);
                    reportParams.put("server_addr", ipv6msg);
                    reportParams.put("local_dns", TransceiverManager.getInstance().localDns);
                    // 执行
                    if (this.params.get("method").compareToIgnoreCase("UDP") == 0) {
                        pingResults = NetUtil.pingUdp(ipv6msg, this.params.get("port"), Integer.valueOf(this.params.get("count")), this.params.get("content"));
                    } else if (this.params.get("method").compareToIgnoreCase("TCP") == 0) {
                        pingResults = NetUtil.pingTcp(ipv6msg, this.params.get("port"), Integer.valueOf(this.params.get("count")), this.params.get("content"));
                    }
                }
            } else if (this.params.get("v4v6").compareToIgnoreCase("v4") == 0) {
                if (ipv4msg != null) // 执行v4的
                {
                    // 取ip v4 地址
                    reportParams.put("client_addr", TransceiverManager.getInstance().clientIpv4);
                    reportParams.put("server_addr", ipv4msg);
                    reportParams.put("local_dns", TransceiverManager.getInstance().localDns);
                    // 执行测试
                    if (this.params.get("method").compareToIgnoreCase("UDP") == 0) {

                        pingResults = NetUtil.pingUdp(ipv4msg, this.params.get("port"), Integer.valueOf(this.params.get("count")), this.params.get("content"));
                    } else if (this.params.get("method").compareToIgnoreCase("TCP") == 0) {
                        pingResults = NetUtil.pingTcp(ipv4msg, this.params.get("port"), Integer.valueOf(this.params.get("count")), this.params.get("content"));
                    }
                }
            }

            // 设置返回结果
            if (pingResults.size() >= 1) // 结果有效设置
            {
                // Element 0 of pingResults is the connect time, and each later element is a
                // "send;receive" time pair. For example, ["12","3;5","4;7"] gives connect_time 12,
                // send_pkg and rece_pkg 2, totals 7.0 and 12.0, and averages 3.5 and 6.0.
                reportParams.put("connect_time", String.valueOf(pingResults.get(0)));
                // With exactly one element only connect_time is set, and the packet fields keep
                // their empty strings.
                if (pingResults.size() > 1) {
                    float send_pkg_total_time = 0;
                    float rece_pkg_total_time = 0;
                    for (int i = 1; i < pingResults.size(); i++) {
                        // An element without ";" or with a non-numeric part throws here. The catch
                        // then marks the task FAILED, while the connect_time already written stays
                        // in reportParams.
                        send_pkg_total_time += Float.valueOf(pingResults.get(i).split(";")[0]);
                        rece_pkg_total_time += Float.valueOf(pingResults.get(i).split(";")[1]);
                    }
                    // send_pkg and rece_pkg both come from the number of elements after the first,
                    // so they are always equal.
                    reportParams.put("send_pkg", String.valueOf(pingResults.size() - 1));
                    reportParams.put("rece_pkg", String.valueOf(pingResults.size() - 1));
                    reportParams.put("send_pkg_total_time", String.valueOf(send_pkg_total_time));
                    reportParams.put("rece_pkg_total_time", String.valueOf(rece_pkg_total_time));
                    reportParams.put("send_pkg_avg_time", String.valueOf(send_pkg_total_time / (pingResults.size() - 1)));
                    reportParams.put("rece_pkg_avg_time", String.valueOf(rece_pkg_total_time / (pingResults.size() - 1)));
                }
            }

            // 没有任何测量结果（无地址、连接失败）则任务失败
            if (pingResults.isEmpty()) {
                this.status = TaskStatus.FAILED.getValue();
                this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode();
                return;
            }

            // 任务状态设置为完成结束
            this.status = TaskStatus.DONE.getValue();
            this.errorCode = ErrorCode.SUCCESS.getCode();
            return;

        } catch (Exception e) {
            // 任务状态设置为失败结束
            this.status = TaskStatus.FAILED.getValue();

            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode();
            LogUtil.debug(tag, String.format("[BoceTask.executeTask] Taskid=%d Fail:\n%s", this.taskId, e.toString()));
            return;
        } finally {
            LogUtil.info(tag, String.format("[BoceTask.executeTask] Taskid=%d End! ", this.taskId));
            // The finally block runs after each return in the try or catch, so event_code holds
            // the errorCode that path set last.
            reportParams.put("event_code", String.valueOf(this.errorCode));
            long end = System.currentTimeMillis();
            // event_total_time spans validation, DNS and all pings, in milliseconds.
            reportParams.put("event_total_time", String.valueOf(end - begin));
        }
    }

    /**
     * Rejects a missing type, a method that is not exactly three characters, an empty host, or a
     * port outside 1024 to 65535. It repairs count, content and v4v6 in this.params instead of
     * rejecting them, so a second call sees and accepts the repaired values.
     */
    public boolean checkParamValid() {
        if (this.params == null) {
            return false;
        }

        if (false == this.params.containsKey("type")) {
            return false;
        }

        if ((false == this.params.containsKey("method")) || (this.params.get("method") == null) || (this.params.get("method").length() != 3)) {
            return false;
        }

        if ((false == this.params.containsKey("host")) || this.params.get("host") == null || this.params.get("host").length() < 1) {
            return false;
        }

        // 校验参数
        try {
            // A missing or non-numeric port makes Integer.valueOf throw and returns false. For
            // example, "80" and "65536" are both rejected by the range check.
            int port = Integer.valueOf(this.params.get("port"));
            if (port > 65535 || port < 1024) {
                return false;
            }
        } catch (Exception E) {
            E.printStackTrace();
            return false;
        }

        try {
            // For example, "0", "11" or "x" all become Config.defaultPingCount, while "5" is kept.
            int count = Integer.valueOf(this.params.get("count"));
            // A count outside 1 to 10, or a count that will not parse, is replaced with
            // Config.defaultPingCount rather than failing.
            if (count > 10 || count < 1) {
                this.params.put("count", String.valueOf(Config.defaultPingCount));
            }
        } catch (Exception e) {
            this.params.put("count", String.valueOf(Config.defaultPingCount));
        }

        // content is kept only when it is 1 to 32 characters long, and otherwise becomes "boce".
        if (false == this.params.containsKey("content") || this.params.get("content") == null || this.params.get("content").length() > 32
                || this.params.get("content").length() < 1) {
            this.params.put("content", "boce");
        }

        // Only a missing or null v4v6 gets the default. Any other string passes, is matched
        // case-insensitively in execute, and runs nothing if it is not all, v6 or v4.
        if (false == this.params.containsKey("v4v6") || this.params.get("v4v6") == null) {
            this.params.put("v4v6", "all");
        }
        return true;
    }

    @Override
    public void report() {
        LogUtil.info(tag, "report status=" + String.valueOf(status));
        // Status must have left every in-progress state and not already be UPLOAD, so a task is
        // sent at most once however often report is called.
        if (status != TaskStatus.UPLOAD.getValue() && status != TaskStatus.REDO.getValue() && status != TaskStatus.DOING.getValue()
                && status != TaskStatus.TODO.getValue()) {
            // 上报并更新状态
            ReportBase.getInstance().report(type, reportParams);
            // Once status is UPLOAD, a later execute call falls into the unsupported-status branch
            // and ends as FAILED.
            status = TaskStatus.UPLOAD.getValue();
        }
    }
}
