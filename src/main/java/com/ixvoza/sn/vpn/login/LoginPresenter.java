/*
 * Callbacks the login fragment invokes on its presenter: lifecycle hooks, the startLogin trigger
 * and WebView page events.
 */
package com.ixvoza.sn.vpn.login;

import android.net.UrlQuerySanitizer;

public interface LoginPresenter {
    void start();

    void stop();

    void onError(int errorCode);

    void onRedirect(UrlQuerySanitizer query);

    void onPageFinished(String url, UrlQuerySanitizer query, String returnUrl);

    void startLogin();

    void markConfigured();
}
