/*
 * Carries one analytics event: a category, an action and a mutable attribute map. SmapiClient
 * fills the map through the package-private putters, and a later put overwrites an earlier value
 * for the same key.
 */
package com.ixvoza.sn.vpn.smapi;

import java.util.HashMap;
import java.util.Map;

public class EventParams {
    private String category;
    private Map<String, Object> attributes = new HashMap<>();
    private String action;

    public EventParams(String category, String action) {
        this.category = category;
        this.action = action;
    }

    public String getCategory() {
        return category;
    }

    void putAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    void putAttributes(Map<String, String> attributes) {
        this.attributes.putAll(attributes);
    }

    public String getAction() {
        return action;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
