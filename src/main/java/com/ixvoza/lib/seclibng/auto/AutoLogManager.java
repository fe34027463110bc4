/*
 * Builds one AutoLifecycleLogger from the Application and forwards each register or unregister
 * call to it.
 */
package com.ixvoza.lib.seclibng.auto;

import android.app.Application;

public class AutoLogManager {

    private AutoLifecycleLogger logger;

    /**
     * Creates the logger once, so both methods act on the same instance.
     */
    public AutoLogManager(Application application) {
        this.logger = new AutoLifecycleLogger(application);
    }

    public void registerActivityLifecycleCallbacks() {
        logger.registerCallbacks();
    }

    public void unregisterActivityLifecycleCallbacks() {
        logger.unregisterCallbacks();
    }
}
