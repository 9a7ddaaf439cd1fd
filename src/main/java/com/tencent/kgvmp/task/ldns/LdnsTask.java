/*
 * Resolves a host name to IPv4 addresses and records the result for reporting. execute moves the
 * task through its status values and validates params with checkParams. It then uses the system
 * resolver when dnsIp is "local", or has resolve hand-build a DNS A query and send it over UDP to
 * the given server. The addresses end up as a comma-separated ip_list in reportParams, with the
 * error code and elapsed time. report must follow execute: it sends reportParams only once a final
 * status is reached, then marks the task UPLOAD so it is not sent again.
 */
package com.tencent.kgvmp.task.ldns;

import com.tencent.kgvmp.config3.Config;
import com.tencent.kgvmp.config3.ErrorCode;
import com.tencent.kgvmp.config3.TaskStatus;
import com.tencent.kgvmp.net.CryptoUtil;
import com.tencent.kgvmp.task.BaseTask;
import com.tencent.kgvmp.report2.ReportBase;
import com.tencent.kgvmp.util.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

public class LdnsTask extends BaseTask {
    // fixed DNS request ID, also checked in the response
    private final static byte[] REQUEST_ID = {0x02, 0x06};

    /**
     * inParams is copied into a fresh map, so checkParams can add dnsIp without touching the
     * caller's map. reportParams is seeded so that a failed task still reports an empty domain and
     * ip_list. event_id is set once here, so every run of this instance reports the same value.
     */
    public LdnsTask(String inName, long inId,  String inType, HashMap<String, String> inParams) {
        this.name = inName;
        this.taskId = inId;
        this.type = inType;
        this.params = new HashMap<>();
        this.params.putAll(inParams);
        reportParams = new HashMap<>();
        reportParams.put("taskid", String.valueOf(inId));
        reportParams.put("event_id", CryptoUtil.randomUuid());
        reportParams.put("event_type", inName);
        reportParams.put("domain", "");
        reportParams.put("ip_list", "");
    }

    /**
     * Sends one A query for host to port 53 of dnsServer and parses the reply by hand. Returns the
     * IPv4 addresses of the A answers in order. The list is empty when answers exist but none is
     * type A. Returns null on timeout, I/O error, a reply that does not match, or a truncated
     * answer.
     */
    private ArrayList<String> resolve(String host, InetAddress dnsServer) {
        // buffer for the DNS query: 12 header bytes, encoded host name, terminator, type and class
        byte[] requestBytes = new byte[Math.max(100, host.length() + 18)];

        // setup the request header
        int offset = 0;
        // request ID
        requestBytes[offset++] = REQUEST_ID[0];
        requestBytes[offset++] = REQUEST_ID[1];

        // headers
        requestBytes[offset++] = 0x01;
        requestBytes[offset++] = 0x00;
        requestBytes[offset++] = 0x00;
        requestBytes[offset++] = 0x01;
        requestBytes[offset++] = 0x00;
        requestBytes[offset++] = 0x00;
        requestBytes[offset++] = 0x00;
        requestBytes[offset++] = 0x00;
        requestBytes[offset++] = 0x00;
        requestBytes[offset++] = 0x00;

        // add query host
        String[] parts = host.split("\\.");

        for(String part : parts) {
            if(part != null && part.length() > 0) {
                int length = part.length();
                requestBytes[offset++] = (byte) length;
                char[] chars = part.toCharArray();
                for(int i = 0; i < length; i++)
                    requestBytes[offset++] = (byte) chars[i];
            }
        }

        // A zero-length label ends the name.
        requestBytes[offset++] = 0x00;

        // query type (A type)
        requestBytes[offset++] = 0x00;
        requestBytes[offset++] = 0x01;
        // class IN
        requestBytes[offset++] = 0x00;
        requestBytes[offset++] = 0x01;

        // now, try to send the request
        DatagramSocket socket = null;

        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(3000); // set timeout of 3 sec
            // Only the first offset bytes are sent, not the whole buffer.
            DatagramPacket dnsReq = new DatagramPacket(requestBytes, offset, dnsServer, 53);
            socket.send(dnsReq);

            // now receive the packet
            DatagramPacket dnsResp = new DatagramPacket(new byte[1024], 1024);
            // A receive that waits past the timeout throws SocketTimeoutException, which is caught
            // as an IOException below, so resolve returns null. Replies longer than 1024 bytes are
            // cut to the buffer.
            socket.receive(dnsResp);

            // get the data
            int resplen = dnsResp.getLength();
            byte[] respBytes = new byte[resplen];
            for(int i = 0;i < resplen; i++)
                respBytes[i] = dnsResp.getData()[i];

            // OK, check the response
            if(resplen >= 12 && respBytes[0] == REQUEST_ID[0] && respBytes[1] == REQUEST_ID[1] && (respBytes[2] & 0x80) == 0x80) {
                // Getting here needs a header of at least 12 bytes, the same ID as sent and the
                // response bit 0x80 set in byte 2. Counts are big-endian 16-bit fields at offsets
                // 4 and 6, and masking with 0xFF stops sign extension, so bytes 0x00 0x01 give 1.
                int numQueries = ((respBytes[4] & 0xFF) << 8) | (respBytes[5] & 0xFF);
                if(numQueries == 0) {
                    return null;
                }

                int numAnswers = ((respBytes[6] & 0xFF) << 8) | (respBytes[7] & 0xFF);
                if(numAnswers == 0) {
                    return null;
                }

                // Questions start after the 12-byte header. Each name is skipped label by label
                // (length byte plus 1), and the added 5 covers the terminating zero plus 2 type
                // and 2 class bytes.
                int pos = 12;
                for(int i = 0; i < numQueries; i++) {
                    while(pos < resplen && respBytes[pos] != 0x00)
                        pos += (respBytes[pos] & 0xFF) + 0x01;
                    pos += 5; // jump to next query
                }

                // we should now be at the answers
                ArrayList<String> addrs = new ArrayList<>();
                for(int i = 0; i < numAnswers; i++) {
                    if(pos >= resplen) {
                        return null;
                    }
                    // Only a leading 0xC0 byte is treated as a compressed name, which takes 2
                    // bytes.
                    if(respBytes[pos] == (byte) 0xC0) {
                        // pointer to domain name entry, use it directly
                        pos += 2; // skip the domain name reference...
                    } else {
                        // not a pointer, so iterate over it
                        while(pos < resplen && respBytes[pos] != 0x00)
                            pos += (respBytes[pos] & 0xFF) + 0x01;
                        pos += 1;
                    }

                    // type, class, TTL and data length must be present
                    if(pos + 10 > resplen) {
                        return null;
                    }
                    // The 10 bytes checked above are type 2, class 2, TTL 4 and data length 2;
                    // only type is read, and class and TTL are skipped.
                    int rrType = ((respBytes[pos] & 0xFF) << 8) | (respBytes[pos + 1] & 0xFF);
                    pos += 8; // skip type, class and TTL
                    // find the data length
                    int addrLen = ((respBytes[pos] & 0xFF) << 8) | (respBytes[pos + 1] & 0xFF);
                    pos += 2;
                    // Only type 1 (A) records yield an address; other types, such as CNAME, are
                    // passed over by their data length at the bottom of the loop.
                    if(rrType == 0x01) {
                        if(pos + 4 > resplen) {
                            return null;
                        }
                        // we found a valid response. Retrieve the address.
                        int[] addrInts = new int[4];
                        // Java bytes are signed, so octets above 127 come back negative; adding
                        // 256 restores them, e.g. byte -64 becomes 192.
                        for(int x = 0; x < 4; x++) {
                            addrInts[x] = respBytes[pos + x];
                            if(addrInts[x] < 0) {
                                addrInts[x] += 256;
                            }
                        }
                        addrs.add(addrInts[0] + "." + addrInts[1] + "." + addrInts[2] + "." + addrInts[3]);
                    }
                    // Advancing by the declared data length moves to the next record whatever its
                    // type.
                    pos += addrLen;
                }
                return addrs;
            }
        } catch(UnknownHostException e) {
        } catch(SocketException e) {
            e.printStackTrace();
            return null;
        } catch(IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // The socket is closed on every exit, including the early null returns inside the
            // parse loop.
            if(socket != null)
                socket.close();
        }

        // Reached when the reply fails the header checks or an UnknownHostException was caught;
        // both give null.
        return null;
    }

    /**
     * Runs one attempt of the lookup and leaves its outcome in status, errorCode and reportParams.
     * Exceptions raised during the lookup are caught and turned into FAILED.
     */
    @Override
    public void execute() {
        long startTime = System.currentTimeMillis();
        if (status == TaskStatus.TODO.getValue()) {
            status = TaskStatus.DOING.getValue();
        } else if (status == TaskStatus.DOING.getValue()) {
            status = TaskStatus.REDO.getValue();
        } else if (status != TaskStatus.REDO.getValue()) {
            LogUtil.error(tag, String.format("[LdnsTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", taskId, status));
            status = TaskStatus.FAILED.getValue();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getCode();
            return;
        }
        LogUtil.info(tag, String.format("[LdnsTask.executeTask] Taskid=%d Begin,Current status is %d ", taskId, status));

        LogUtil.info(tag, String.format("[LdnsTask.executeTask] Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s", taskId, taskId, name, type, params.toString()));

        try {
            // runCount rises before the limit check, so with Config.maxTaskRuns of 3 the fourth
            // call ends in DISCARD. The finally block still writes the report fields for this
            // return and every later one inside the try.
            runCount++;
            if (runCount > Config.maxTaskRuns) {
                LogUtil.error(tag, String.format("[LdnsTask.executeTask] Taskid=%d Discard: it has run %d times", taskId, runCount));
                status = TaskStatus.DISCARD.getValue();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getCode();
                return;
            }
            // 1. 参数校验
            if (!checkParams()) {
                LogUtil.error(tag, String.format("[LdnsTask.executeTask] Taskid=%d Failed: checkParamValid false", taskId));
                status = TaskStatus.FAILED.getValue();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
                return;
            }
            // 2. 执行任务
            StringBuilder ipList = new StringBuilder();
            // "local", in any letter case, uses the platform resolver, which may return IPv6 as
            // well as IPv4 addresses. Any other value is itself resolved to an address and used as
            // the server for resolve.
            if (params.get("dnsIp").compareToIgnoreCase("local") == 0) {
                InetAddress[] addrs = InetAddress.getAllByName(params.get("host"));
                for (InetAddress a : addrs) {
                    ipList.append(a.getHostAddress());
                    ipList.append(",");
                }
            } else {
                ArrayList<String> addrs = resolve(params.get("host"), InetAddress.getByName(params.get("dnsIp")));
                // A null from resolve (timeout, I/O error or no usable answer) fails the task, as
                // an unknown host does in the local lookup.
                if (addrs != null) {
                    // An empty list (answers present but no A records) still counts as success,
                    // with an empty ip_list.
                    for (String a : addrs) {
                        ipList.append(a);
                        ipList.append(",");
                    }
                } else {
                    LogUtil.error(tag, String.format("[LdnsTask.executeTask] Taskid=%d Failed: no answer from %s", taskId, params.get("dnsIp")));
                    status = TaskStatus.FAILED.getValue();
                    errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode();
                    return;
                }
            }
            // domain and ip_list are filled only on success; failures keep the values stored
            // before, initially empty.
            reportParams.put("domain", params.get("host"));
            reportParams.put("ip_list", ipList.toString());
            errorCode = ErrorCode.SUCCESS.getCode();
            status = TaskStatus.DONE.getValue();
        } catch (Exception e) {
            // An UnknownHostException from either lookup lands here and fails the task.
            LogUtil.error(tag, String.format("[LdnsTask.executeTask] Fail:%s", e.toString()));
            status = TaskStatus.FAILED.getValue();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode();
        } finally {
            LogUtil.info(tag, String.format("[LdnsTask.executeTask] Taskid=%d End!", taskId));
            long endTime = System.currentTimeMillis();
            // Written on every path through the try, so a report after FAILED or DISCARD still
            // carries the code and the elapsed milliseconds.
            reportParams.put("event_code", String.valueOf(errorCode));
            reportParams.put("event_total_time", String.valueOf(endTime - startTime));
        }
    }
    /**
     * Needs a host key; a missing dnsIp is filled in as "local" inside params, so the lookup and
     * later runs see it. Only the presence of the keys is checked, not their values.
     */
    public boolean checkParams() {
        if (params == null) {
            return false;
        }
        if (!params.containsKey("host")) {
            return false;
        }
        if (!params.containsKey("dnsIp")) {
            params.put("dnsIp", "local");
        }
        return true;
    }

    /**
     * Sends reportParams under type only after a status outside the skipped four, such as DONE,
     * FAILED or DISCARD, then sets UPLOAD. Repeated calls therefore send nothing more, and a later
     * execute is refused.
     */
    @Override
    public void report() {
        LogUtil.info(tag, "report status="+String.valueOf(status));
        // 某些状态不需要上报
        if (status == TaskStatus.UPLOAD.getValue() ||
                status == TaskStatus.REDO.getValue() ||
                status == TaskStatus.DOING.getValue() ||
                status == TaskStatus.TODO.getValue()) {
            return;
        }
        ReportBase.getInstance().report(type, reportParams);
        status = TaskStatus.UPLOAD.getValue();
    }

}
