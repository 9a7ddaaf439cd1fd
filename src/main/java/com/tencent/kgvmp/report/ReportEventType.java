package com.tencent.kgvmp.report;

/**
 * Event type id that TdmReporter hands to TDataMaster.
 */
public enum ReportEventType {
    SDK(1),
    PERFORMANCE(2),
    DEVICE(3);

    private final int id;

    ReportEventType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
