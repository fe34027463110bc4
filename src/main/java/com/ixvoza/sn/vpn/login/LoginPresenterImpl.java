/*
 * Drives the OpenID login flow. On a private network, startLogin stops at a retry-exit dialog;
 * otherwise it generates a random state and nonce and has the view load the auth URL. WebView page
 * events decide when to hide the page or show an exit dialog. Once the return URL is reached with
 * a matching state, they pass the code and nonce to AuthController.authenticate. Registered as a
 * ChangeListener between start and stop, it receives the controller's result or error and turns it
 * into a fragment switch or an error broadcast.
 */
package com.ixvoza.sn.vpn.login;

import android.app.Fragment;
import android.net.UrlQuerySanitizer;
import android.webkit.WebViewClient;

import com.ixvoza.sn.vpn.AuthController;
import com.ixvoza.sn.vpn.ChangeListener;
import com.ixvoza.sn.vpn.StateObservable;
import com.ixvoza.sn.vpn.connectivity.PrivateNetworkDetector;
import com.ixvoza.sn.vpn.home.HomeFragment;
import com.ixvoza.sn.vpn.smapi.SmapiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class LoginPresenterImpl implements LoginPresenter, ChangeListener {

    // WebView error codes that are reported as error 258
    private static final List<Integer> ignoredErrorCodes = new ArrayList<>();
    private LoginView view;
    private SmapiClient tracker;
    private AuthController authManager;
    private PrivateNetworkDetector privateNetworkDetector;
    /**
     * Set only by markConfigured; it decides how the observer error callback treats codes up to
     * 2049.
     */
    private boolean configured;
    /**
     * Random UUIDs from startLogin: state is compared with the returned state parameter, and nonce
     * is passed to authenticate.
     */
    private String state;
    private String nonce;

    static {
        ignoredErrorCodes.add(WebViewClient.ERROR_AUTHENTICATION);
        ignoredErrorCodes.add(WebViewClient.ERROR_BAD_URL);
        ignoredErrorCodes.add(WebViewClient.ERROR_FILE_NOT_FOUND);
        ignoredErrorCodes.add(WebViewClient.ERROR_REDIRECT_LOOP);
        ignoredErrorCodes.add(WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME);
        ignoredErrorCodes.add(WebViewClient.ERROR_UNSUPPORTED_SCHEME);
    }

    LoginPresenterImpl(LoginView view, SmapiClient tracker, AuthController authManager, PrivateNetworkDetector privateNetworkDetector) {
        this.view = view;
        this.tracker = tracker;
        this.authManager = authManager;
        this.privateNetworkDetector = privateNetworkDetector;
    }

    private boolean hasErrorUri(UrlQuerySanitizer query) {
        return query.getValue("error_uri") != null;
    }

    @Override
    public void start() {
        authManager.addObserver(this);
    }

    @Override
    public void stop() {
        authManager.removeObserver(this);
        view.hideProgress();
    }

    @Override
    public void onError(int errorCode) {
        // A listed code is forwarded to the observer-style onError with no observable and code
        // 258, so it passes through the same configured check; the host-lookup test below runs
        // independently.
        if (ignoredErrorCodes.contains(errorCode)) {
            onError(null, 258);
        }
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
            view.hideWebView();
            view.showUpdateExitDialog();
        }
    }

    @Override
    public void onRedirect(UrlQuerySanitizer query) {
        if (hasErrorUri(query)) {
            view.hideWebView();
            view.showFailureExitDialog();
        }
        // When both code and state are present, the provider has redirected back with an
        // authorization code, so the page is hidden and progress shown until onPageFinished hands
        // the code to authenticate.
        if (query.getValue("code") != null && query.getValue("state") != null) {
            view.hideWebView();
            view.showProgress();
        }
    }

    @Override
    public void onReady(StateObservable observable) {

    }

    @Override
    public void onError(StateObservable observable, int errorCode) {
        // Example: when configured, error 2049 leads to the home screen and is reported, while
        // 2050, or any error when not configured, is broadcast by the view.
        if (configured && errorCode <= 2049) {
            view.skipVfServiceRequests();
            view.showFragment(HomeFragment.newInstance());
            SmapiClient.reportErrorCode(errorCode);
        } else {
            view.showError(errorCode);
        }
    }

    @Override
    public void onResult(StateObservable observable, Object value) {
        view.hideProgress();
        // Only Fragment results change the screen, and a HomeFragment result sets the skip flag
        // first.
        if (value instanceof Fragment) {
            if (value instanceof HomeFragment) {
                view.skipVfServiceRequests();
            }
            view.showFragment((Fragment) value);
        }
    }

    @Override
    public void onCleared(StateObservable observable) {

    }

    @Override
    public void onPageFinished(String url, UrlQuerySanitizer query, String returnUrl) {
        // Success is tracked and the page hidden before the state check; the check ignores case,
        // and on a mismatch progress keeps showing with no authentication started.
        if (url.startsWith(returnUrl) && !hasErrorUri(query)) {
            tracker.trackEvent("successful", "user_login");
            view.showProgress();
            view.hideWebView();
            if (state.equalsIgnoreCase(query.getValue("state"))) {
                String code = query.getValue("code");
                authManager.authenticate(code, nonce);
            }
        }
    }

    @Override
    public void startLogin() {
        if (privateNetworkDetector.isPrivateNetwork()) {
            view.showRetryExitDialog();
            view.showActionBar();
        } else {
            tracker.trackEvent("IDM_login", "user_login");
            state = UUID.randomUUID().toString();
            nonce = UUID.randomUUID().toString();
            view.loadAuthUrl(state, nonce);
        }
    }

    @Override
    public void markConfigured() {
        configured = true;
    }
}
