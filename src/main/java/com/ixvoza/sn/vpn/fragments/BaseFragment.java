/*
 * Base fragment that holds its host activity as a FragmentNavigator from attach to detach, so
 * every host must implement that interface.
 */
package com.ixvoza.sn.vpn.fragments;

import android.app.Activity;
import android.app.Fragment;

public abstract class BaseFragment extends Fragment {

    protected FragmentNavigator listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (FragmentNavigator) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
