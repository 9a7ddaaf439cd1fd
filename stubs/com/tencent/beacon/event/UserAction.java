/*
 * Stand-in for the beacon analytics SDK's UserAction (the maker's own SDK, not downloaded): keeps
 * each event it is given, in order, so that a run can read what was reported. A run whose app has no
 * beacon sets the system property beacon.absent=true: getQIMEI then fails as the missing class would.
 */
package com.tencent.beacon.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserAction {

    /** One reported event. */
    public static class Event {
        public final String name;
        public final Map<String, String> params;
        public final boolean realTime;

        Event(String name, Map<String, String> params, boolean realTime) {
            this.name = name;
            this.params = params;
            this.realTime = realTime;
        }
    }

    public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<Event>());
    private static final String QIMEI = UUID.randomUUID().toString();

    /** The device id that beacon gives this install. */
    public static String getQIMEI() {
        if (Boolean.getBoolean("beacon.absent")) {
            throw new NoClassDefFoundError("com/tencent/beacon/event/UserAction");
        }
        return QIMEI;
    }

    public static boolean onUserAction(String eventName, boolean isSucceed, long elapse, long size,
            Map<String, String> params, boolean isRealTime, boolean isImmediatelyUpload) {
        EVENTS.add(new Event(eventName,
                params == null ? new HashMap<String, String>() : new HashMap<String, String>(params), isRealTime));
        return true;
    }
}
