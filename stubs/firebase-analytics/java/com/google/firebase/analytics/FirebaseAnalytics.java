// Stand-in for Firebase Analytics, an analytics service that no registry serves here; not the real library.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sends nothing anywhere: every logged event is kept, in order, in {@link #events} as its name
 * and a copy of its parameters.
 */
public final class FirebaseAnalytics {

    /** Names of the events the app logs. */
    public static final class Event {
        public static final String APP_OPEN = "app_open";
        public static final String SIGN_UP = "sign_up";
        public static final String PURCHASE = "purchase";
    }

    private static FirebaseAnalytics instance;

    public final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<Pair<String, Bundle>>());

    private FirebaseAnalytics() {
    }

    /** One instance serves the whole process. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Unlike the real Firebase Analytics, which sends logged events to the Firebase service, this
     * stub only appends the name and a copy of the Bundle to events, so nothing leaves the
     * process.
     */
    public void logEvent(String name, Bundle params) {
        events.add(new Pair<>(name, new Bundle(params)));
    }
}
