package com.ixvoza.sn.vpn.openid.entity;

/**
 * Enum that contains possible role values of an OpenId user.
 */
public enum CustomerRole {
    /**
     * Gson matches these by name; an unrecognised role deserialises to null, not UNKNOWN.
     */
    STANDARD_USER,
    ADMIN,
    CTO,
    CHILD,
    STANDALONE_CHILD,
    UNKNOWN
}
