/*
 * Stand-in for Firebase Analytics. The served com.google.firebase:firebase-analytics (17.0.0, about
 * 40 AARs with its play-services and androidx dependencies) was tried under Robolectric with this
 * project's manifest and settings: getInstance and logEvent return, but its measurement worker fails
 * ("NoClassDefFoundError: com/google/android/gms/common/R$string", then "AppMeasurement is not
 * initialized"), as it needs the AARs' merged resources and a configured FirebaseApp
 * (google_app_id), and it keeps nothing a run can read; its play-services-base would also clash
 * with the Play Games stand-ins. This stand-in keeps each logged event, dropping those whose name
 * Analytics does not take (1 to 40 letters, digits or underscores, starting with a letter).
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** The events logged: name and parameters. */
    public final List<Pair<String, Bundle>> logged = new ArrayList<Pair<String, Bundle>>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]{0,39}")) {
            Log.e("FA", "Invalid event name, dropped : " + name);
            return;
        }
        logged.add(Pair.create(name, params == null ? new Bundle() : new Bundle(params)));
    }
}
