/*
 * Stand-in for the TDM data SDK's TDataMaster (the maker's own SDK, not downloaded): keeps each
 * event it is given, in order, so that a run can read what was reported.
 */
package com.tencent.tdm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TDataMaster {

    /** One reported event. */
    public static class Event {
        public final int srcId;
        public final int eventId;
        public final Map<String, String> values;

        Event(int srcId, int eventId, Map<String, String> values) {
            this.srcId = srcId;
            this.eventId = eventId;
            this.values = values;
        }
    }

    private static final TDataMaster INSTANCE = new TDataMaster();
    private final String uid = UUID.randomUUID().toString();
    public final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    public static TDataMaster getInstance() {
        return INSTANCE;
    }

    public String getTDMUID() {
        return uid;
    }

    public void reportEvent(int srcId, int eventId, Map<String, String> values) {
        events.add(new Event(srcId, eventId,
                values == null ? new HashMap<String, String>() : new HashMap<String, String>(values)));
    }
}
