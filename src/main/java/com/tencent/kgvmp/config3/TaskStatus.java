package com.tencent.kgvmp.config3;

/**
 * State of a transceiver task. TODO, DOING and REDO still run; DONE, FAILED and DISCARD are
 * reported once and then become UPLOAD.
 */
public enum TaskStatus {
    TODO(0),
    DOING(1),
    REDO(2),
    DONE(3),
    FAILED(4),
    DISCARD(5),
    UPLOAD(6);

    private final int value;

    TaskStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
