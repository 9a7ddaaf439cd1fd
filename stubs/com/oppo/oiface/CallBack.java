/*
 * Stand-in for the OPPO oiface SDK's callback type (a phone maker's system SDK, served by no
 * registry): the phone's status arrives as JSON.
 */
package com.oppo.oiface;

public abstract class CallBack {
    public abstract void systemCallBack(String json);
}
