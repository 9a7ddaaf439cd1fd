/*
 * Stand-in for gsdk's event observer (the maker's SDK, not downloaded): GSDKPlatform hands it one
 * Event for each call it takes.
 */
package com.tencent.gsdk.api;

public interface IEventObserver {
    void onEvent(Event event);
}
