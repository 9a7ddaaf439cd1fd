package com.tencent.kgvmp.vendor;

/**
 * The vendor channel that the SDK talks through. getName gives the channel name that the cloud's
 * channel lists use; getValue gives a number for the logs.
 */
public enum ProtocolType {
    UNKOWN("unknown", 0),
    VIVO("vivo", 1),
    VIVO2("vivo2", 2),
    OPPO("oppo", 3),
    HUAWEI("huawei", 4),
    KOGHUAWEI("koghuawei", 5),
    SOCKET("socket", 6),
    KOGSOCKET("kogsocket", 7),
    XIAOMI("xiaomi", 8),
    SAMSUNG2("samsung2", 9),
    TGPABINDER("tgpabinder", 10);

    private final String name;
    private final int value;

    ProtocolType(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
