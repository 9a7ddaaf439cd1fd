package com.tencent.kgvmp.config3;

import com.tencent.kgvmp.common.Constants;

/**
 * Settings of the transceiver (network probe tasks); the comment on each says how the tasks read
 * it.
 *
 * The server addresses are built when this class is first loaded, from the system property
 * "kgvmp.server" (default "http://127.0.0.1"), the same setting that common.Constants reads.
 */
public class Config {
    public static final String logTag = Constants.TAG;
    // sent as sdkName in the task request
    public static final String sdkVersion = "1.3.5.2.275";
    // "type" field of the upload request
    public static final String transferVersion = "1";
    // default "bucket" of a log task
    public static final String moduleName = "tgpa";
    // HMAC-SHA256 key of the upload "sig"
    public static final String transferSignKey = "tgpa-transfer-sign-key";

    private static String server() {
        return System.getProperty("kgvmp.server", "http://127.0.0.1") + "/kgvmp/";
    }

    // task list (POST), autodns query (GET ?domain=base64), client IPv6 (GET), log upload (multipart)
    public static final String probeServerUrl = server() + "transceiver/task";
    public static final String autoDnsUrl = server() + "transceiver/autodns";
    public static final String clientIpUrl = server() + "transceiver/ip";
    public static final String transferUrl = server() + "transceiver/upload";
    // addresses that NetUtil connects a UDP socket to (no packet is sent) to learn the IP stack
    public static final String transferIp = java.net.URI.create(server()).getHost();
    public static final String transferIpv6 = "::1";
    public static final int transferBackupPort = 80;

    // runs allowed per task; one more run discards it
    public static final int maxTaskRuns = 3;
    // tasks taken from one task-list reply
    public static final int maxTasksPerQuery = 10;
    // task list size that still allows a new task-list query
    public static final int queueLimit = 50;
    // minimum gap between task-list queries, ms
    public static final long queryIntervalMillis = 5 * 60 * 1000L;
    // HTTP connect and read timeout, ms
    public static final int httpTimeoutMillis = 5000;
    // HTTP connect timeout of the range task (and read timeout of its POST), ms
    public static final int rangeTimeoutMillis = 3000;
    // wait before the autodns query, ms
    public static final long autoDnsDelayMillis = 1000L;
    // socket timeout of the UDP/TCP probes, ms
    public static final int socketTimeoutMillis = 2000;
    // most bytes a range task asks for
    public static final int maxRangeBytes = 1024;
    // default ping/probe count (1-10)
    public static final int defaultPingCount = 4;
    // default ping packet size (1-64)
    public static final int defaultPingSize = 32;
    // most log files in one upload
    public static final int maxUploadFiles = 5;
    // most log bytes in one upload
    public static final int maxUploadBytes = 5 * 1024 * 1024;
}
