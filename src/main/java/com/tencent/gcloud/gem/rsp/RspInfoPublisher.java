package com.tencent.gcloud.gem.rsp;

import android.util.Log;

import com.tencent.gsdk.api.ILogObserver;

/**
 * gsdk's log observer: publishes each line of what gsdk did and answered to the app's log, tag GEM.
 */
public class RspInfoPublisher implements ILogObserver
{
    @Override
    public void onLog(String info)
    {
        Log.i("GEM", info);
    }
}
