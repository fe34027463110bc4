/*
 * Lets fragments ask their host activity to show another fragment.
 */
package com.ixvoza.sn.vpn.fragments;

import android.app.Fragment;

public interface FragmentNavigator {

    void showFragment(Fragment fragment);

    void showFragment(Fragment fragment, boolean replace);
}
