/*
 * Base of a chain of vendor proxies, where every operation is a no-op or reports failure and
 * detect only hands over to the successor. Subclasses override detect to try their own vendor
 * channel and call checkSuccessor when it fails. A chain linked with setSuccessor is therefore
 * walked until one proxy succeeds or the successor is null.
 */
package com.tencent.kgvmp.vendor;

import android.content.Context;

import com.tencent.kgvmp.VmpCallback;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.vmp.GCallback;

import java.util.HashMap;

public class BaseVendorProxy implements VendorProxy {

    private static final String logTag = Constants.LOG_TAG;

    public VendorProxy getSuccessor() {
        return successor;
    }

    /**
     * Null ends the chain; it must be set before detect runs for detection to move on.
     */
    private VendorProxy successor;

    public ResultCode registerVmpCallback(Context context, VmpCallback callback) {
        // These failure results and empty methods stand for "no vendor channel" when a subclass
        // does not override them.
        return ResultCode.VMP_FAILED;
    }

    public ResultCode registerGCallback(Context context, GCallback callback) {
        return ResultCode.VMP_FAILED;
    }

    public void notifyCallbackInfo(int scene, String json) {
    }

    public void setSuccessor(VendorProxy successor) {
        this.successor = successor;
    }

    public void updateGameInfo(String json) {
    }

    public void updateGameInfoMap(HashMap<String, String> report) {
    }

    // Hands detection over to the next proxy in the chain.
    public void checkSuccessor() {
        if (null != successor) {
            LogUtil.debug(logTag, "start to check successor, class: " + successor.getClass().getSimpleName());
            successor.detect();
        }
    }

    public void notifyCallbackInfoAlt(int scene, String json) {

    }

    public void notifyCallbackMap(HashMap<String, String> report) {

    }

    public ProtocolType getType() {
        return ProtocolType.UNKOWN;
    }

    /**
     * As head of a chain it never claims a channel itself.
     */
    @Override
    public void detect() {
        LogUtil.debug(logTag, "first proxy is base, type is unkown, check next.");
        checkSuccessor();
    }

    public ResultCode registerSdk() {
        return ResultCode.VMP_FAILED;
    }

    public boolean isSupported() {
        return false;
    }

    public String getInfo() {
        return "ERROR";
    }
}
