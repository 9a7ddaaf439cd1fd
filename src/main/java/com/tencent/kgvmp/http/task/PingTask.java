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

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class PingTask extends BaseTask {
    /**
     * Set once the v6 sub-task has been queued, so that a later run of execute on the same
     * instance, for example in REDO status, does not queue a second one.
     */
    private boolean pingV6Added = false;

    /**
     * params is copied into a new map, so later default-filling in checkParamValid writes into
     * this task's own map. reportParams is seeded with every key the report carries, each empty by
     * default, plus a fresh random event_id per instance. A field that is never filled, for
     * example when no ping runs, is reported as an empty string.
     */
    public PingTask(String name, long taskId, String type, HashMap<String, String> params) {
        this.name=name;
        this.taskId=taskId;
        this.type=type;
        this.params=new HashMap<>();
        this.params.putAll(params);

        reportParams = new HashMap<>();
        reportParams.put("taskid", String.valueOf(taskId));
        reportParams.put("event_id", CryptoUtil.randomUuid());
        reportParams.put("event_type", name);
        reportParams.put("event_code", "");
        reportParams.put("event_total_time", "");
        reportParams.put("client_type", "");
        reportParams.put("client_addr", "");
        reportParams.put("server_addr", "");
        reportParams.put("local_dns", "");
        reportParams.put("domain", "");
        reportParams.put("dns_resolve_time", "");
        reportParams.put("network_type", "");
        reportParams.put("ttl", "");
        reportParams.put("send_pkg", "");
        reportParams.put("rece_pkg" , "");
        reportParams.put("avg_rtt", "");
        reportParams.put("min_rtt", "");
        reportParams.put("max_rtt", "");
        reportParams.put("pkg_loss_rate", "");
    }

    /**
     * With ipv "6" the command is like "ping6 -c 4 -s 32 host", and with "" it is "ping -c 4 -s 32
     * host". SUCCESS is returned once stdout has been read to the end, whatever ping's exit
     * status. Only an exception while starting or reading gives ERROR_PROCESS_EXECUTE_READ. The
     * ping stats are parsed and copied into reportParams in both cases, and partial or empty
     * output leaves them as empty strings.
     */
    private int runPing(String target, String count, String size,String ipv) {
        int ret = ErrorCode.SUCCESS.getCode();
        String cmd = String.format("ping%s -c %s -s %s %s",ipv, count, size, target);

        StringBuilder pingOutput=new StringBuilder();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);

            InputStreamReader r = new InputStreamReader(process.getInputStream());
            LineNumberReader returnData = new LineNumberReader(r);
            String line = "";
            // End of stream comes only when ping closes its output, so this loop blocks for the
            // whole run of count probes. Only stdout is collected.
            while ((line = returnData.readLine()) != null) {
                pingOutput.append(line);
                pingOutput.append("\n");
            }
            ret=ErrorCode.SUCCESS.getCode();
        } catch (Exception e) {
            LogUtil.error(Config.logTag, "[PingTask.doPingCmd]ERROR\n" + e.toString());
            ret=ErrorCode.ERROR_PROCESS_EXECUTE_READ.getCode();
        } finally {
            // destroy also closes the process's output, error and input streams
            if (process != null) {
                process.destroy();
            }
        }

        //report
        HashMap<String,String> pingResult = parsePingOutput(pingOutput.toString());
        // parsePingOutput always returns all seven keys, so none of these puts stores null.
        reportParams.put("ttl", pingResult.get("ttl"));
        reportParams.put("send_pkg", pingResult.get("send_pkg"));
        reportParams.put("rece_pkg", pingResult.get("rece_pkg" ));
        reportParams.put("min_rtt", pingResult.get("min_rtt"));
        reportParams.put("max_rtt", pingResult.get("max_rtt"));
        reportParams.put("avg_rtt", pingResult.get("avg_rtt"));
        reportParams.put("pkg_loss_rate", pingResult.get("pkg_loss_rate"));

        return ret;
    }

    /**
     * Every field starts as an empty string and is filled from the lower-cased output where a
     * match is found. A parse exception is logged and stops further parsing, but fields already
     * put are kept, so the result can be partial.
     */
    private HashMap<String,String> parsePingOutput(String pingOutput) {
        LogUtil.verbose(tag, String.format("[PintTask.parseDetailFromPing] ping result:\n%s ", pingOutput));
        HashMap<String,String> ret = new HashMap<>();
        ret.put("pkg_loss_rate","");
        ret.put("min_rtt","");
        ret.put("avg_rtt","");
        ret.put("max_rtt","");
        ret.put("send_pkg","");
        ret.put("rece_pkg","");
        ret.put("ttl","");
        if (pingOutput != null && pingOutput.length() > 0) {
            pingOutput = pingOutput.toLowerCase();
            try {
                float errors = 0;
                float packets = 0;
                float received = 0;
                float lost = 0;

                // Takes the text after the first "ttl", then after the next "=", up to a space.
                // For example, "ttl=53 time=12.1 ms" gives 53.
                if (pingOutput.contains("ttl")) {
                    String ttlString = pingOutput.substring(pingOutput.indexOf("ttl"));
                    ttlString = ttlString.substring(ttlString.indexOf("=") + 1);
                    ttlString = ttlString.split(" ")[0];
                    int ttl= Integer.parseInt(ttlString);
                    ret.put("ttl",String.valueOf(ttl));
                }

                // For a summary such as "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms", skipping
                // "= " leaves "10.1/12.3/15.0/1.2 ms". Its first three slash-separated parts are
                // min, avg and max.
                if (pingOutput.contains("rtt")) {
                    String rtt = pingOutput.substring(pingOutput.indexOf("rtt"));
                    rtt = rtt.substring(rtt.indexOf("=") + 2);
                    String[] rttSplit = rtt.split("/");
                    float rttMin = Float.parseFloat(rttSplit[0]);
                    float rttAvg = Float.parseFloat(rttSplit[1]);
                    float rttMax = Float.parseFloat(rttSplit[2]);
                    ret.put("min_rtt",String.valueOf(rttMin));
                    ret.put("avg_rtt",String.valueOf(rttAvg));
                    ret.put("max_rtt",String.valueOf(rttMax));
                }

                // Parses the line after the one containing "statistics", e.g. "4 packets
                // transmitted, 3 received, 25% packet loss, time 3004ms". Each comma part yields
                // the number before its keyword, and parts matching no keyword, like "time
                // 3004ms", are ignored.
                if (pingOutput.contains("statistics")) {
                    String statistics = pingOutput.substring(pingOutput.indexOf("\n", pingOutput.indexOf("statistics")) + 1);
                    String[] statSplit = statistics.substring(0, statistics.indexOf("\n")).split(",");
                    for (String data : statSplit) {
                        if (data.contains("packets transmitted")) {
                            packets = Float.parseFloat(data.substring(0, data.indexOf("packets transmitted")));
                        } else if (data.contains("received")) {
                            received = Float.parseFloat(data.substring(0, data.indexOf("received")));
                        } else if (data.contains("errors")) {
                            errors = Float.parseFloat(data.substring(0, data.indexOf("errors")));
                        } else if (data.contains("packet loss")) {
                            lost = Float.parseFloat(data.substring(0, data.indexOf("%")));
                        }
                    }
                }
                // 100%丢包
                if (pingOutput.contains("100%") && !pingOutput.contains("exceed")) {
                    // The parsed loss percentage is reported as read, e.g. 100.0 with send 4.0 and
                    // receive 0.0, instead of being recomputed from the counts.
                    ret.put("pkg_loss_rate",String.valueOf(lost));
                    ret.put("send_pkg",String.valueOf(packets));
                    ret.put("rece_pkg",String.valueOf(received));
                }
               // 有发送包和接收的包
                else if (packets != 0) {
                    // Loss is the percentage of transmitted packets not received, so "4 packets
                    // transmitted, 3 received" gives loss 25.0, send 4.0 and receive 3.0.
                    ret.put("pkg_loss_rate",String.valueOf((packets - received) * 100 / packets));
                    ret.put("send_pkg",String.valueOf(packets));
                    ret.put("rece_pkg",String.valueOf(received));
                }
                // 有丢包没有发送和接收的包
                else if (lost != 0) {
                    // Reached when no transmitted count was parsed but a loss percentage was. Send
                    // and receive stay empty.
                    ret.put("pkg_loss_rate",String.valueOf(lost));
                }
             // 接收的包封包损失的包相加有结果
                else if (errors + received != 0) {
                    // Without a transmitted count, errors plus received is used as the sent count.
                    // For example, 1 error and 3 received give loss 25.0, send 4.0 and receive
                    // 3.0.
                    ret.put("pkg_loss_rate",String.valueOf(errors * 100 / (errors + received)));
                    ret.put("send_pkg",String.valueOf(errors + received));
                    ret.put("rece_pkg",String.valueOf(received));
                }
                // 其他| 0丢包率
                else {
                    // lost is 0 on this path, so the loss is reported as 0.0 and send and receive
                    // stay empty.
                    ret.put("pkg_loss_rate",String.valueOf(lost));
                }

            } catch (Exception e) {
                LogUtil.error(Config.logTag, "[PingTask.parseDetailFromPing]ERROR\n" + e.toString());
            }
        }

        return ret;
    }

    @Override
    public void execute(){
        long startTime = System.currentTimeMillis();

        if (status == TaskStatus.TODO.getValue()) {
            status = TaskStatus.DOING.getValue();
        } else if (status == TaskStatus.DOING.getValue()) {
            status = TaskStatus.REDO.getValue();
        } else if (status == TaskStatus.REDO.getValue()) {
            //doing nothing
        } else {
            LogUtil.error(tag, String.format("[PingTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", taskId, status));
            status = TaskStatus.FAILED.getValue();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getCode();
            return;
        }

        LogUtil.info(tag, String.format("[PingTask.executeTask] Taskid=%d Begin,Current status is %d ", taskId, status));
        LogUtil.info(tag, String.format("[PingTask.executeTask] Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s"
                , taskId, taskId, name, this.type, params.toString()));
        try {
            // runCount counts every attempt on this instance. Once it exceeds
            // Config.maxTaskRuns, the task is discarded.
            runCount++;
            if (runCount > Config.maxTaskRuns) {
                status = TaskStatus.DISCARD.getValue();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getCode();
                LogUtil.error(tag, String.format("[PingTask.executeTask] Taskid=%d Discard: it has run %d times", taskId, runCount));
                return;
            }

            // Validation must come before any read of params because it also fills the count, size
            // and v4v6 defaults that the code below relies on. Without it, the v4v6 comparisons
            // could meet a null value.
            if (!checkParamValid()) {
                status = TaskStatus.FAILED.getValue();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
                LogUtil.error(tag, String.format("[PingTask.executeTask] Taskid=%d Fail: checkParamValid false", taskId));
                return;
            }

            String host = params.get("host");
            reportParams.put("domain", host);
            reportParams.put("network_type", TransceiverManager.getInstance().netAccessType);
            reportParams.put("client_type", TransceiverManager.getInstance().netProtocolType);
            long dnsStartTime = System.currentTimeMillis();
            // dns_resolve_time covers only this lookup, in milliseconds.
            ArrayList<String> addrs = NetUtil.getHostAddresses(host);

            reportParams.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dnsStartTime));

            String ipv4 = null;
            String ipv6 = null;

            // Only the first address of each family, in the order the resolver returned them, is
            // kept. Each entry is an address string, and getByName parses such a literal without a
            // DNS query.
            for (int i = 0; i < addrs.size(); i++) {
                if (InetAddress.getByName(addrs.get(i)) instanceof Inet6Address) {
                    if (ipv6 == null) {
                        ipv6 = addrs.get(i);
                    }
                } else if (InetAddress.getByName(addrs.get(i)) instanceof Inet4Address) {
                    if (ipv4 == null) {
                        ipv4 = addrs.get(i);
                    }
                }
            }
            LogUtil.info(tag, String.format("[PingTask.executeTask] Taskid=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s", taskId, ipv4, ipv6, params.get("v4v6")));

            // A v4v6 value other than all, v6 or v4 matches no branch, and neither does a missing
            // address of the requested family. In those cases no ping runs, the task still ends
            // DONE, and errorCode keeps its earlier value.
            if (params.get("v4v6").compareToIgnoreCase("all") == 0) {
                if (null != ipv4) {
                    reportParams.put("client_addr", TransceiverManager.getInstance().clientIpv4);
                    reportParams.put("server_addr", ipv4);
                    reportParams.put("local_dns", TransceiverManager.getInstance().localDns);
                    errorCode = runPing(ipv4, params.get("count"), params.get("size"),"");
                }

                // With both families, only IPv4 is pinged here. The queued sub-task keeps this
                // name and taskId but has v4v6 "v6", so it takes the v6 branch and produces its
                // own report. With only an IPv6 address, that address is pinged directly here.
                if (null != ipv6 && !pingV6Added) {
                    if (null != ipv4) {
                        // the v6 address is pinged by a separate task
                        HashMap<String, String> subTaskParam = new HashMap<>();
                        subTaskParam.putAll(params);
                        subTaskParam.put("v4v6", "v6");
                        BaseTask subTask = new PingTask(name, taskId, "ping", subTaskParam);
                        TransceiverManager.getInstance().tasks.add(subTask);
                        LogUtil.info(tag, String.format("[PingTask.executeTask] Taskid=%d Host %s has v6 ip,so auto add a new task\nipv4=%s,ipv6=%s,v4v6=%s", taskId, host,ipv4,ipv6,params.get("v4v6")));
                        pingV6Added = true;
                    } else {
                        reportParams.put("client_addr", TransceiverManager.getInstance().clientIpv6);
                        reportParams.put("server_addr", ipv6);
                        reportParams.put("local_dns", TransceiverManager.getInstance().localDns);
                        errorCode = runPing(ipv6, params.get("count"), params.get("size"),"6");
                    }
                }
            }
            else if (params.get("v4v6").compareToIgnoreCase("v6") == 0) {
                if (null != ipv6) {
                    reportParams.put("client_addr", TransceiverManager.getInstance().clientIpv6);
                    reportParams.put("server_addr", ipv6);
                    reportParams.put("local_dns", TransceiverManager.getInstance().localDns);
                    errorCode = runPing(ipv6, params.get("count"), params.get("size"),"6");
                }
            }
            else if (params.get("v4v6").compareToIgnoreCase("v4") == 0) {
                if (null != ipv4) {
                    reportParams.put("client_addr", TransceiverManager.getInstance().clientIpv4);
                    reportParams.put("server_addr", ipv4);
                    reportParams.put("local_dns", TransceiverManager.getInstance().localDns);
                    errorCode = runPing(ipv4, params.get("count"), params.get("size"),"");
                }
            }

            // DONE is set even when runPing returned an error code. The error then shows only in
            // errorCode, and from there in event_code.
            status = TaskStatus.DONE.getValue();
        } catch (Exception e) {
            status = TaskStatus.FAILED.getValue();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode();
            LogUtil.error(tag, String.format("[PingTask.executeTask] Taskid=%d Fail:\n%s", taskId, e.toString()));
        }finally {
            LogUtil.info(tag, String.format("[PingTask.executeTask] Taskid=%d End! ", taskId));
            reportParams.put("event_code", String.valueOf(errorCode));
            long endTime = System.currentTimeMillis();
            reportParams.put("event_total_time", String.valueOf(endTime - startTime));
        }
    }

    /**
     * Returns false only when params is null, the "type" key is absent, or host is absent or
     * empty. An out-of-range or unparseable count or size is replaced with the Config default
     * instead of being rejected. For example, count "20" becomes defaultPingCount and size "abc"
     * becomes defaultPingSize.
     */
    public boolean checkParamValid() {
        if (null == params) {
            return false;
        }

        if (!params.containsKey("type")) {
            return false;
        }

        if (params.containsKey("host")) {
            if (params.get("host") == null || params.get("host").length() < 1) {
                return false;
            }
        } else {
            return false;
        }

        try {
            int count = Integer.valueOf(params.get("count"));
            // Counts from 1 to 10 inclusive are kept. An absent count reaches the catch because
            // valueOf rejects null.
            if (count > 10 || count < 1) {
                params.put("count", String.valueOf(Config.defaultPingCount));
            }
        } catch (Exception e) {
            params.put("count", String.valueOf(Config.defaultPingCount));
        }
        try {
            int size = Integer.valueOf(params.get("size"));
            // Sizes from 1 to 64 inclusive are kept. Anything else, including a non-numeric value,
            // falls back to the default.
            if (size > 64 || size < 1) {
                params.put("size", String.valueOf(Config.defaultPingSize));
            }
        } catch (Exception e) {
            params.put("size", String.valueOf(Config.defaultPingSize));
        }
        // A missing or null v4v6 becomes "all". Any other value is left unchanged for execute to
        // match.
        if (!params.containsKey("v4v6") || params.get("v4v6") == null) {
            params.put("v4v6", "all");
        }
        return true;
    }

    @Override
    public void report() {
        LogUtil.info(tag,"report status="+String.valueOf(status));
        if (status == TaskStatus.UPLOAD.getValue()) {
            return;
        }else if (status == TaskStatus.REDO.getValue() || status == TaskStatus.DOING.getValue() || status == TaskStatus.TODO.getValue()) {
            return;
        }

        // reportParams is sent as filled by execute. Keys that were never set keep their
        // empty-string defaults from the constructor.
        ReportBase.getInstance().report(type, reportParams);
        status = TaskStatus.UPLOAD.getValue();
    }

}
