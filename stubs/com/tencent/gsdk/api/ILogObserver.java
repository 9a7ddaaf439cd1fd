/*
 * Stand-in for gsdk's log observer (the maker's SDK, not downloaded): GSDKPlatform hands it one
 * line for each call it takes, saying what the call was given and what it answered.
 */
package com.tencent.gsdk.api;

public interface ILogObserver {
    void onLog(String info);
}
