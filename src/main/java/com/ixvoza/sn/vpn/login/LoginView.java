/*
 * Screen operations the login presenter calls: loading the auth URL, toggling progress, page and
 * action bar, exit dialogs, errors and fragment switches.
 */
package com.ixvoza.sn.vpn.login;

import android.app.Fragment;

public interface LoginView {
    void showError(int errorCode);

    void showFragment(Fragment fragment);

    void loadAuthUrl(String state, String nonce);

    void showRetryExitDialog();

    void showUpdateExitDialog();

    void showFailureExitDialog();

    void hideProgress();

    void showActionBar();

    void hideWebView();

    void showProgress();

    void skipVfServiceRequests();
}
