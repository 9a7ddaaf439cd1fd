package com.tencent.midas.oversea.business.payhub.gwallet;

/** Outcome of a billing operation: a v3 response code (0 = OK) or one of IabHelper's own negative codes. */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /** For the data report: code and message in one value. */
    public String reportStr() {
        return mResponse + "_" + mMessage;
    }

    @Override
    public String toString() {
        return "IabResult: " + reportStr();
    }
}
