/*
 * Does for activities what FragmentLifeCycle does for fragments. One callbacks object, made with
 * the logger, turns every activity step into a "activity_lifecycle" custom event through
 * SecLibContext, and that includes saving instance state. registerCallbacks and
 * unregisterCallbacks hand that same object to the application, so logging runs only between the
 * two calls.
 */
package com.ixvoza.lib.seclibng.auto;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixvoza.lib.seclibng.SecLibContext;

import java.util.Collections;

/**
 * Logs each lifecycle step of every activity of the application while registered, with the
 * activity's simple class name as the page name.
 */
public class AutoLifecycleLogger {

    private final Application application;

    /**
     * Kept in a field so that unregister gets the very instance that was registered; a new
     * anonymous object would not match it.
     */
    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            log(activity, "created");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            log(activity, "started");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            log(activity, "resumed");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            log(activity, "paused");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            log(activity, "stopped");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // This step has no counterpart in FragmentLifeCycle, so activities log seven kinds of
            // step against six for fragments.
            log(activity, "saveInstanceState");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            log(activity, "destroyed");
        }
    };

    public AutoLifecycleLogger(Application application) {
        this.application = application;
    }

    public void registerCallbacks() {
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    public void unregisterCallbacks() {
        application.unregisterActivityLifecycleCallbacks(callbacks);
    }

    /**
     * Static, since it needs only the activity. Its simple class name, for example "MainActivity",
     * becomes the pageName, so activities with the same simple name in different packages log
     * under one page.
     */
    private static void log(Activity activity, String step) {
        SecLibContext.getInstance().logCustomEvent("activity_lifecycle", step, activity.getClass().getSimpleName(), "NA", Collections.<String, Object>emptyMap());
    }
}
