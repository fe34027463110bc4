/*
 * Shows an external page in the inherited web view, starting at a URL passed through the fragment
 * arguments, with a DialogWebViewClient that uses a LoadingDialog. On attach and on every resume
 * it turns off fitsSystemWindows on the activity's container, and on detach it turns it back on.
 * Each resume also asks MainActivity to clear its top margin. On destroy it lets the HomeFragment
 * found by tag re-register its layout listener.
 */
package com.ixvoza.sn.vpn.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.sn.vpn.DialogWebViewClient;
import com.ixvoza.sn.vpn.LoadingDialog;
import com.ixvoza.sn.vpn.MainActivity;
import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.home.HomeFragment;

public class ExternalWebFragment extends WebViewFragment {

    private static final String TAG = ExternalWebFragment.class.getSimpleName();
    private String startUrl;


    public static ExternalWebFragment newInstance(String startUrl) {
        ExternalWebFragment fragment = new ExternalWebFragment();
        Bundle args = new Bundle();
        args.putString("com.ixvoza.sn.vpn.startUrl", startUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing when the activity has no view with the container id. Otherwise that view must
     * be a CoordinatorLayout.
     */
    private void setContainerFitsSystemWindows(boolean enabled) {
        if (getActivity().findViewById(R.id.container) != null)
            ((CoordinatorLayout)getActivity().findViewById(R.id.container)).setFitsSystemWindows(enabled);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setContainerFitsSystemWindows(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the key that newInstance writes, so instances should be created through
        // newInstance.
        startUrl = getArguments().getString("com.ixvoza.sn.vpn.startUrl");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        this.controller = new DialogWebViewClient(new LoadingDialog(getActivity()));
        this.webView.setWebViewClient(controller);

        this.webView.loadUrl(startUrl);
        return v;
    }

    @Override
    public void onDestroy() {
        // Any exception while looking up or notifying the home fragment is caught, so
        // super.onDestroy still runs.
        try {
            // Let the home fragment re-register its layout listener.
            HomeFragment fragment = (HomeFragment) getFragmentManager().findFragmentByTag(HomeFragment.class.getSimpleName());
            if (fragment != null) {
                fragment.addLayoutListener();
            }
        } catch (Exception e) {
            e.getMessage();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        setContainerFitsSystemWindows(true);
        super.onDetach();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeated on each return to this screen, not only after attach. If the host is not a
        // MainActivity, the cast fails and the exception is caught.
        setContainerFitsSystemWindows(false);
        try {
            ((MainActivity) getActivity()).clearTopMargin();
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
