// Stand-in for the Facebook SDK's AppEventsLogger (facebook-core): app events go to the log.
package com.facebook.appevents;

import android.app.Application;

import timber.log.Timber;

public class AppEventsLogger {
    public static void activateApp(Application application) {
        Timber.i("Facebook app event: activateApp %s", application.getPackageName());
    }
}
