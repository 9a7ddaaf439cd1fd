/*
 * Stand-in for the QQ SDK's com.tencent.tauth.UiError (the maker's SDK, not fetched here):
 * the error an auth request ended with.
 */
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }

    @Override
    public String toString() {
        return "errorCode : " + errorCode + ", errorMessage : " + errorMessage + ", errorDetail : " + errorDetail;
    }
}
