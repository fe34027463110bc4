/*
 * Single-method callback for screens that can re-apply their state on request.
 */
package com.ixvoza.sn.vpn.fragments;

@FunctionalInterface
public interface Refreshable {

    void refresh();
}
