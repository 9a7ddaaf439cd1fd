/*
 * Result codes as text: 0 for success, -1 for a general failure, 1xxx for the init, config-file,
 * strategy and permission steps, and 2xxx for the vendor channels.
 */
package com.tencent.kgvmp.report;

/**
 * Result of an SDK step. getCode, getCodeString and getResultStr all give the code as text.
 */
public enum ResultCode {
    VMP_SUCCESS("0"),
    VMP_FAILED("-1"),

    /**
     * 10xx codes are init failures, 11xx are config download and parsing, 12xx are strategy
     * availability and 13xx is the device id permission.
     */
    CONTEXT_IS_NULL("1001"),
    REALLY_INIT_EXCEPTION("1002"),
    INIT_THREAD_TIMEOUT("1003"),

    GET_LOCAL_CONFIG_EMPTY("1101"),
    READ_LOCAL_CONFIG_EXCEPTION("1102"),
    DOWNLOAD_CONFIG_EMPTY("1103"),
    DOWNLOAD_CONFIG_EXCEPTION("1104"),
    PARSE_JSON_CONFIG_EXCEPTION("1105"),
    PARSE_JSON_VALUE_EXCEPTION("1106"),
    DOWNLOAD_CODE_EXCEPTION("1107"),
    ERROR_CONFIG_JSON_SYNTAX_EXCEPTION("1108"),
    ERROR_FPS_STRATEGY_NOT_AVAILABLE("1201"),
    ERROR_OPTIMIZING_CONFIG_NOT_AVAILABL("1202"),
    GET_DEVICE_ID_PERMISSION_ERROR("1301"),

    /**
     * In these codes the hundreds digit picks the vendor channel and the last digits pick the
     * failure.
     */
    HUAWEI2_MOBILE_NOT_SUPPORT_SDK("2001"),
    OPPO_MOBILE_NOT_SUPPORT_SDK("2101"),
    VIVO_CREATE_SDK_OBJECT_NULL("2201"),
    VIVO_MOBILE_NOT_SUPPORT_SDK("2202"),
    VIVO_MOBILE_REGISTER_FAILED("2203"),
    XIAOMI_MOBILE_NOT_SUPPORT_SDK("2301"),
    XIAOMI_MOBILE_REGISTER_FAILED("2302");

    private final String code;

    ResultCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getCodeString() {
        return code;
    }

    public String getResultStr() {
        return code;
    }
}
