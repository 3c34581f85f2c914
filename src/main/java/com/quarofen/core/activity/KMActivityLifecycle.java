/*
 * Callbacks for each KMActivity lifecycle step, each taking the activity. KMActivity forwards
 * create, start, resume, pause, stop, destroy, save-state and configuration-change events to
 * methods of these names on KMApplication.
 */
package com.quarofen.core.activity;

import android.content.res.Configuration;
import android.os.Bundle;

public interface KMActivityLifecycle {

    void onKMActivityCreated(KMActivity kmActivity, Bundle savedInstanceState);
    void onKMActivityDestroyed(KMActivity kmActivity);
    void onKMActivityPaused(KMActivity kmActivity);
    void onKMActivityResumed(KMActivity kmActivity);
    void onKMActivitySaveInstanceState(KMActivity kmActivity, Bundle outState);
    void onKMActivityStarted(KMActivity kmActivity);
    void onKMActivityStopped(KMActivity kmActivity);
    void onKMActivityOrientationChanged(KMActivity kmActivity, Configuration newConfig);
}
