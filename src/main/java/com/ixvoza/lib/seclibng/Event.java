package com.ixvoza.lib.seclibng;

import com.ixvoza.lib.seclibng.comms.EventFlushHelper;

import java.util.Map;

/**
 * One event as EventSender posts it: Gson writes these fields as they are named here.
 */
public class Event {

    private final String eventType;
    private final String eventElement;
    private final String eventDescription;
    private final String pageName;
    private final String subPage;
    private final Map<String, Object> attributes;
    // The user id and the time (epoch ms) are taken when the event is built.
    private final String userId = EventFlushHelper.getUserId();
    private final long timestamp = System.currentTimeMillis();

    Event(String eventType, String eventElement, String eventDescription, String pageName, String subPage, Map<String, Object> attributes) {
        this.eventType = eventType;
        this.eventElement = eventElement;
        this.eventDescription = eventDescription;
        this.pageName = pageName;
        this.subPage = subPage;
        this.attributes = attributes;
    }
}
