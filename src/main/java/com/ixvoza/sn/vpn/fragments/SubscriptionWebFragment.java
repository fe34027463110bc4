/*
 * Hosts the subscription sign-up page in the inherited web view, starting at one URL and watching
 * for another. When a finished page load matches the finish URL, ignoring case, it asks the
 * navigator to replace this screen with the new-subscription setup screen. Tracking events mark
 * the start at view creation and the end on destroy. On resume, MainActivity's top margin is
 * cleared.
 */
package com.ixvoza.sn.vpn.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixvoza.sn.vpn.DialogWebViewClient;
import com.ixvoza.sn.vpn.LoadingDialog;
import com.ixvoza.sn.vpn.MainActivity;
import com.ixvoza.sn.vpn.smapi.SmapiClient;

public class SubscriptionWebFragment extends WebViewFragment {

    private String startUrl, finishUrl;
    /**
     * Its own navigator reference, set on attach and cleared on detach, so page callbacks that
     * arrive after detach do not navigate.
     */
    private FragmentNavigator listener;

    public static WebViewFragment newInstance(String startUrl, String finishUrl) {
        SubscriptionWebFragment fragment = new SubscriptionWebFragment();
        Bundle arguments = new Bundle();
        arguments.putString("com.ixvoza.sn.vpn.startUrl", startUrl);
        arguments.putString("com.ixvoza.sn.vpn.finish_url", finishUrl);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (FragmentNavigator) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startUrl = getArguments().getString("com.ixvoza.sn.vpn.startUrl");
        finishUrl = getArguments().getString("com.ixvoza.sn.vpn.finish_url");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        SmapiClient.requireInstance().trackEvent("webview_subscribe_start", "setup");

        this.controller = new DialogWebViewClient(new LoadingDialog(getActivity())) {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // The whole URL is compared, so a loaded URL with extra query text or a trailing
                // slash does not match. On a match, newSubscription gives the setup screen its
                // 10-second start delay.
                if (url.equalsIgnoreCase(finishUrl)) {
                    if (listener != null) {
                        listener.showFragment(SetupVpnFragment.newSubscription(), true);

                    }
                }
            }
        };
        this.webView.setWebViewClient(controller);

        this.webView.loadUrl(startUrl);

        return v;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        SmapiClient.requireInstance().trackEvent("webview_subscribe_end", "setup");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).clearTopMargin();
        }

    }
}
