// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (not served by any registry).
// The app only fetches the instance and records nothing through it.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored, while Firebase's getInstance initialises analytics with it.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }
}
