/*
 * Hosts a WebView with JavaScript enabled and a default WebChromeClient. The activity's action bar
 * is hidden while the fragment exists and shown again in onDestroy. Subclasses may set the
 * protected controller, whose dialog is dismissed each time the fragment pauses. getWebView gives
 * callers the view to load content into.
 */
package com.ixvoza.sn.vpn.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixvoza.sn.vpn.DialogWebViewClient;
import com.ixvoza.sn.vpn.R;

public class WebViewFragment extends Fragment {

    /**
     * Stays null unless a subclass assigns it, and onPause checks for that.
     */
    protected DialogWebViewClient controller;
    protected ActionBar actionBar;
    protected WebView webView;

    public WebView getWebView() {
        return webView;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_simple_web_view, container, false);

        // Kept in a field so onDestroy restores the same bar. getActionBar may return null, hence
        // both null checks.
        actionBar = getActivity().getActionBar();

        if (actionBar != null)
            actionBar.hide();

        webView = view.findViewById(R.id.simple_webview);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionBar != null) actionBar.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(controller != null) controller.dismissDialog();
    }
}
