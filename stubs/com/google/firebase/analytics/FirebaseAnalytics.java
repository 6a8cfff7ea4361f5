// Stand-in for Firebase's FirebaseAnalytics (firebase-analytics): events, user id and properties go to the log.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import timber.log.Timber;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {}

    /**
     * Ignores the context.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Only logs through Timber; the real class sends events to Firebase.
     */
    public void logEvent(String name, Bundle params) {
        Timber.i("Analytics event %s %s", name, params == null ? "" : params);
    }

    public void setUserProperty(String name, String value) {
        Timber.i("Analytics user property %s=%s", name, value);
    }

    public void setUserId(String id) {
        Timber.i("Analytics user id %s", id);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Timber.i("Analytics screen %s (%s)", screenName, screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName());
    }
}
