package com.tencent.midas.oversea.comm;

import android.os.SystemClock;

import java.util.HashMap;

/** Named timers: duration is 0 for a timer never started, the time so far for one not stopped. */
public class MTimer {
    private static final HashMap<String, long[]> timers = new HashMap<>();

    public static synchronized void start(String name) {
        timers.put(name, new long[]{SystemClock.elapsedRealtime(), -1});
    }

    public static synchronized void stop(String name) {
        long[] t = timers.get(name);
        if (t != null) {
            t[1] = SystemClock.elapsedRealtime();
        }
    }

    public static synchronized long duration(String name) {
        long[] t = timers.get(name);
        if (t == null) {
            return 0;
        }
        return (t[1] < 0 ? SystemClock.elapsedRealtime() : t[1]) - t[0];
    }
}
