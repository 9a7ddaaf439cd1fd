/* Stand-in for Google Play services' Status (see GoogleApiClient): the outcome of a call. */
package com.google.android.gms.common.api;

public final class Status {
    public static final int SUCCESS = 0;
    public static final int DEVELOPER_ERROR = 10;
    public static final int CANCELED = 16;

    private final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Only 0 succeeds here; Play services' Status also counts negative codes.
     */
    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public boolean isCanceled() {
        return code == CANCELED;
    }

    public int getStatusCode() {
        return code;
    }

    public String getStatusMessage() {
        return message;
    }
}
