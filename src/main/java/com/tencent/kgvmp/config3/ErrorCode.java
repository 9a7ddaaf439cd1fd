/*
 * Pairs each task result with a numeric code and a short text, and the codes group by thousands: 0
 * for success, 1xxx for request and task checks, 2xxx for HTTP and parsing, 3xxx for permissions,
 * 4xxx for files and 5xxx for process and callback failures.
 */
package com.tencent.kgvmp.config3;

/**
 * Result codes of the transceiver tasks, reported as event_code.
 */
public enum ErrorCode {
    SUCCESS(0, "success"),
    ERROR_PARAM_REQ_INVALID(1001, "request param invalid"),
    ERROR_PARAM_TASK_INVALID(1002, "task param invalid"),
    ERROR_STATUS_UNSUPPORT(1003, "task status unsupported"),
    ERROR_TASK_OVER_MAXIMUM(1004, "task run too many times"),
    ERROR_TASK_FAIL_UNKNOWN(1005, "task failed"),
    ERROR_HTTP_RESP_NULL(2001, "http response null"),
    ERROR_DATA_INIT_PARSE(2002, "task list parse failed"),
    ERROR_DATA_UPLOAD_PARSE(2003, "upload response parse failed"),
    ERROR_AUTH_COS(3001, "upload auth failed"),
    ERROR_AUTH_EXTERNAL_STORAGE(3002, "no storage permission"),
    ERROR_SYSTEM_NO_FILE(4001, "file not found"),
    ERROR_SYSTEM_IO(4002, "io error"),
    ERROR_SYSTEM_FILELIST_EMPTY(4003, "file list empty"),
    ERROR_SYSTEM_FILE_SIZE(4004, "file size out of limit"),
    ERROR_SYSTEM_COMPRESS(4005, "compress failed"),
    ERROR_PROCESS_EXECUTE_READ(5001, "process execute failed"),
    ERROR_PROCESS_NO_CMD(5002, "game callback not registered");

    /**
     * Distinct across all constants, so a code maps back to exactly one constant.
     */
    private final int code;
    /**
     * Short readable text that goes with the code.
     */
    private final String codeString;

    ErrorCode(int code, String codeString) {
        this.code = code;
        this.codeString = codeString;
    }

    public int getCode() {
        return code;
    }

    public String getCodeString() {
        return codeString;
    }
}
