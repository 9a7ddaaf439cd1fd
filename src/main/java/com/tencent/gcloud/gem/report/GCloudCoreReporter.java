package com.tencent.gcloud.gem.report;

import com.tencent.beacon.event.UserAction;
import com.tencent.tdm.TDataMaster;

import java.util.Map;

/**
 * Sends a GCloud component's event to the report channels that the mask names: bit 1 beacon,
 * bit 2 TDM.
 */
public final class GCloudCoreReporter
{
    private static final int CHANNEL_BEACON = 1;
    private static final int CHANNEL_TDM = 2;
    /**
     * TDM keys events by number: the GCloud core's source id, and the event's id taken from its name.
     */
    private static final int TDM_SRC_ID = 10010;

    public static void reportEvent(int channelMask, String eventName, Map<String, String> params)
    {
        if ((channelMask & CHANNEL_BEACON) != 0)
            UserAction.onUserAction(eventName, true, -1, -1, params, true, true);
        if ((channelMask & CHANNEL_TDM) != 0)
            TDataMaster.getInstance().reportEvent(TDM_SRC_ID, eventName.hashCode(), params);
    }
}
