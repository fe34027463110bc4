/*
 * Holds process-wide static settings for sending events: an endpoint URL, a user id and a set of
 * key strings. Setters replace each value; getters return what is stored, except that the user id
 * falls back to "Unknown".
 */
package com.ixvoza.lib.seclibng.comms;

import java.util.HashSet;
import java.util.Set;

public final class EventFlushHelper {

    /**
     * Starts empty, so getShaKeys returns an empty set, not null, before any setShaKeys call.
     */
    private static Set <String> shaKeys =  new HashSet<>();
    private static String endPointUrl;
    private static String userId;

    private EventFlushHelper() {
        //no instantiation of this class allowed
    }

    public static void setEndPointUrl(String endPointUrl) {
        EventFlushHelper.endPointUrl = endPointUrl;
    }

    public static void setShaKeys(Set<String> tempKeyList){
        // Keeps the caller's set itself, so the caller's later changes to it show through
        // getShaKeys.
        EventFlushHelper.shaKeys = tempKeyList;
    }

    public static String getEndPointUrl(){
        return EventFlushHelper.endPointUrl;
    }

    public static void setUserId(String tempUserId){
        EventFlushHelper.userId = tempUserId;
    }

    public static Set<String> getShaKeys(){
        return EventFlushHelper.shaKeys;
    }

    public static String getUserId(){
        // Both null and "" give "Unknown".
        if(EventFlushHelper.userId != null && EventFlushHelper.userId.length() > 0){
            return EventFlushHelper.userId;
        }
        return "Unknown";
    }
}
