package com.ixvoza.sn.vpn.openid.entity;

/**
 * Enum that contains possible provisioning status values of an OpenId user.
 */
public enum ProvisioningStatus {
    /**
     * Gson matches these by name; an unrecognised status deserialises to null, not UNKNOWN.
     */
    SHOWN_INTENT,
    SUBSCRIBING,
    SUBSCRIPTION_FAILED,
    SUBSCRIBED,
    UNSUBSCRIBING,
    UNSUBSCRIPTION_FAILED,
    UNSUBSCRIBED,
    UNKNOWN
}
