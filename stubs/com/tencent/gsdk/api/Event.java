/*
 * Stand-in for gsdk's Event (the maker's SDK, not downloaded): what one GSDKPlatform call was
 * given and what it answered.
 */
package com.tencent.gsdk.api;

public class Event {
    public String methodName;
    public String methodParams;
    public boolean succeed;
    public String resultData;
    /** Init, start and end are the core calls; the others are not. */
    public boolean isCore;

    public Event(String methodName, String methodParams, boolean succeed, String resultData, boolean isCore) {
        this.methodName = methodName;
        this.methodParams = methodParams;
        this.succeed = succeed;
        this.resultData = resultData;
        this.isCore = isCore;
    }
}
