/*
 * Turns each of the six fragment lifecycle callbacks into one SecLib custom event. Each annotated
 * method passes its step word to log, which builds a "fragment_lifecycle" event through the shared
 * SecLibContext. That event is sent at once while online, or held until connectivity returns.
 */
package com.ixvoza.lib.seclibng;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

import java.util.Collections;

/**
 * Logs the lifecycle steps of one fragment, with its name as the page name.
 * FragmentLifeCycle_LifecycleAdapter calls these methods.
 */
public class FragmentLifeCycle implements LifecycleObserver {

    private final String pageName;

    public FragmentLifeCycle(String pageName) {
        this.pageName = pageName;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    void FragmentOnCreate() {
        log("created");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void FragmentOnStart() {
        log("started");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void FragmentOnResume() {
        log("resumed");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void FragmentOnPause() {
        log("paused");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void FragmentOnStop() {
        log("stopped");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void FragmentOnDestroy() {
        log("destroyed");
    }

    private void log(String step) {
        // The step word becomes the eventDescription, subPage is always "NA", and the attributes
        // map is empty.
        SecLibContext.getInstance().logCustomEvent("fragment_lifecycle", step, pageName, "NA", Collections.<String, Object>emptyMap());
    }
}
