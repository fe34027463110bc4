package com.ixvoza.lib.seclibng;

import android.app.Application;
import android.content.Context;

import com.ixvoza.lib.seclibng.auto.AutoLogManager;
import com.ixvoza.lib.seclibng.comms.CommsStringUtils;
import com.ixvoza.lib.seclibng.comms.EventFlushHelper;
import com.ixvoza.lib.seclibng.comms.EventSender;
import com.ixvoza.lib.seclibng.comms.Logger;
import com.ixvoza.lib.seclibng.internal.AsyncPushEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton behind SecLib. Events are sent at once while the device is online and are
 * held in memory otherwise, until ConnectivityReceiver calls sendHeldEvents.
 */
public class SecLibContext extends SecLibBase {

    private static final String TAG = "SecLibContext";
    private static SecLibContext instance;

    private Context context;
    private Application loggedApplication;
    private boolean verbose;
    private final List<Event> heldEvents = new ArrayList<>();

    protected SecLibContext() {
    }

    public static synchronized SecLibContext getInstance() {
        if (instance == null) {
            instance = new SecLibContext();
        }
        return instance;
    }

    /**
     * The application context is kept, so an activity passed here is not held.
     */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Starts the automatic activity logging, once per application.
     */
    public void initialize() {
        Application application = (Application) context.getApplicationContext();
        if (loggedApplication != application) {
            loggedApplication = application;
            new AutoLogManager(application).registerActivityLifecycleCallbacks();
        }
    }

    /**
     * The environment is the name of a string resource of the host app that holds the collector
     * URL; an unknown name throws Resources.NotFoundException.
     */
    public void setEnvironment(String environment) {
        int id = context.getResources().getIdentifier(environment, "string", context.getPackageName());
        EventFlushHelper.setEndPointUrl(context.getString(id));
    }

    public void setUserId(String userId) {
        EventFlushHelper.setUserId(userId);
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isLoggingEnabled() {
        return verbose;
    }

    public Event logCustomEvent(String eventElement, String eventDescription, String pageName, String subPage, Map<String, Object> attributes) {
        return send(new Event("custom", eventElement, eventDescription, pageName, subPage, attributes));
    }

    /**
     * The stack trace and the flag travel as the attributes "stackTrace" and "fatal".
     */
    public void logException(String type, String message, String className, String stackTrace, boolean fatal) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("stackTrace", stackTrace);
        attributes.put("fatal", fatal);
        send(new Event("exception", type, message, className, "NA", attributes));
    }

    /**
     * Sends every held event in one request; nothing happens when none are held.
     */
    public synchronized void sendHeldEvents() {
        if (heldEvents.isEmpty()) {
            return;
        }
        Event[] events = heldEvents.toArray(new Event[0]);
        heldEvents.clear();
        Logger.info(TAG, "Sending " + events.length + " held events");
        new AsyncPushEvents(context, new EventSender()).execute(events);
    }

    private synchronized Event send(Event event) {
        if (CommsStringUtils.isDeviceOnline(context)) {
            new AsyncPushEvents(context, new EventSender()).execute(event);
        } else {
            Logger.info(TAG, "Device is offline, event held");
            heldEvents.add(event);
        }
        return event;
    }
}
