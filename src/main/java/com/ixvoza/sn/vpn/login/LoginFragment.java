/*
 * Hosts the OpenID login page in a WebView and serves as the LoginView for a LoginPresenterImpl
 * built in onCreateView. onCreateView sets up preferences, a loading dialog, the action bar and an
 * AuthController, then asks the presenter to start login, which calls back loadAuthUrl with a
 * fresh state and nonce. Page start, finish and error events from the WebView pass through
 * LoginWebViewClient into the presenter. The presenter answers by calling the view methods here to
 * hide the page, show progress, switch fragments or open an exit dialog. onResume and onPause
 * register and unregister the presenter as an AuthController observer, so results are delivered
 * only while the fragment is resumed.
 */
package com.ixvoza.sn.vpn.login;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvoza.sn.vpn.AppUtils;
import com.ixvoza.sn.vpn.AuthController;
import com.ixvoza.sn.vpn.LoadingDialog;
import com.ixvoza.sn.vpn.MainActivity;
import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.SilentWebChromeClient;
import com.ixvoza.sn.vpn.connectivity.PrivateNetworkDetector;
import com.ixvoza.sn.vpn.openid.OpenIdClient;
import com.ixvoza.sn.vpn.smapi.SmapiClient;
import com.ixvoza.sn.vpn.fragments.BaseFragment;
import com.ixvoza.sn.vpn.fragments.dialogs.ConnectionErrorDialog;
import com.ixvoza.sn.vpn.fragments.dialogs.GigacubeDialog;
import com.ixvoza.sn.vpn.fragments.dialogs.LoginCancelDialog;

public class LoginFragment extends BaseFragment implements LoginView {

    private WebView webView;

    private SharedPreferences preferences;
    private AuthController authManager;
    /**
     * Set by loadAuthUrl and handed to the presenter on every finished page; it stays null until
     * loadAuthUrl runs, for example when startLogin takes the private-network branch.
     */
    private String openIdReturnUrl;
    /**
     * Created in onCreateView; before that, showProgress and hideProgress do nothing.
     */
    private ProgressDialog progressDialog;
    private ActionBar actionBar;
    private LoginPresenter presenter;

    /**
     * Sets whether the activity's container fits the system windows.
     */
    private void setContainerFitsSystemWindows(boolean fits) {
        // When the activity layout has no container view the call does nothing; otherwise the view
        // is looked up again for the cast.
        if (getActivity().findViewById(R.id.container) != null) {
            ((CoordinatorLayout) getActivity().findViewById(R.id.container)).setFitsSystemWindows(fits);
        }
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * JavaScript is enabled because the login page runs inside the WebView, and the client
     * installed here is how page events reach the presenter.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView.setWebChromeClient(new SilentWebChromeClient());
        LoginWebViewClient client = new LoginWebViewClient();
        webView.setWebViewClient(client);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void showError(int errorCode) {
        AppUtils.broadcastError(getActivity(), errorCode);
    }

    @Override
    public void showFragment(Fragment fragment) {
        listener.showFragment(fragment);
    }

    @Override
    public void loadAuthUrl(String state, String nonce) {
        // The return URL is kept in a field so that onPageFinished can recognise the redirect back
        // from the provider.
        openIdReturnUrl = getString(R.string.url_openid_return_url);
        // url_openid_base is a format string whose placeholders are filled in this order: return
        // URL, client id, scope, return type, state, nonce, acr values, login hint and prompt, so
        // the resource and this argument list must change together.
        String url = getString(
                R.string.url_openid_base, openIdReturnUrl,
                getString(R.string.openid_client_id), getString(R.string.openid_scope),
                getString(R.string.openid_return_type), state, nonce,
                getString(R.string.openid_acr_values), getString(R.string.openid_login_hint),
                getString(R.string.openid_prompt));
        webView.loadUrl(url);
    }

    @Override
    public void showRetryExitDialog() {
        GigacubeDialog gigacubeDialog = new GigacubeDialog();
        // Each exit dialog ends the whole process through System.exit(0) when its listener fires,
        // not just the activity.
        gigacubeDialog.setListener(() -> {
            System.exit(0);
        });
        gigacubeDialog.show(getFragmentManager(), "LoginFragment");
    }

    @Override
    public void showUpdateExitDialog() {
        ConnectionErrorDialog connectionErrorDialog = new ConnectionErrorDialog();
        connectionErrorDialog.setListener(() -> {
            System.exit(0);
        });
        connectionErrorDialog.show(getFragmentManager(), "LoginFragment");
    }

    @Override
    public void showFailureExitDialog() {
        LoginCancelDialog loginCancelDialog = new LoginCancelDialog();
        loginCancelDialog.setListener(() -> {
            System.exit(0);
        });
        loginCancelDialog.show(getFragmentManager(), "LoginFragment");
    }

    @Override
    public void showActionBar() {
        if (actionBar != null) {
            actionBar.show();
        }
    }

    @Override
    public void hideWebView() {
        webView.setVisibility(View.GONE);
    }

    @Override
    public void skipVfServiceRequests() {
        // Persisted flag that the presenter sets before moving on to the home screen.
        preferences.edit().putBoolean("skip_vf_service_requests", true).apply();
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showProgress() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The container stops fitting system windows while login is shown; onDetach restores it.
        setContainerFitsSystemWindows(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Activity activity = getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        progressDialog = new LoadingDialog(activity);
        // The LoadingDialog is dismissed at once so that it starts hidden until showProgress
        // reopens it.
        progressDialog.dismiss();
        // The action bar stays hidden during login and comes back through showActionBar, which
        // onDestroy also calls.
        actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        webView = view.findViewById(R.id.login_webview);
        setupWebView();
        AppUtils.cancelNotification(activity, 3);
        authManager = new AuthController(activity, new OpenIdClient(activity).getApi());
        // The presenter is built only after preferences, the dialog, the web view and authManager
        // exist, because startLogin below may immediately call loadAuthUrl or showActionBar.
        presenter = new LoginPresenterImpl(this, SmapiClient.getInstance(activity), authManager, new PrivateNetworkDetector());
        // A device that finished configuration earlier is marked configured, so auth errors up to
        // 2049 lead to the home screen instead of the error broadcast.
        if (preferences.getBoolean("preferences.configuration_done", false)) {
            presenter.markConfigured();
        }
        presenter.startLogin();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        showActionBar();
        // Cancels the controller's task and clears the reference when the fragment is destroyed.
        if (authManager != null) {
            authManager.cancelTask();
            authManager = null;
        }
    }

    @Override
    public void onDetach() {
        // Restore the container's system window fitting
        setContainerFitsSystemWindows(true);
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the presenter as an observer and hides the progress dialog, mirroring
        // onResume.
        presenter.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter observes the AuthController only between onResume and onPause.
        presenter.start();
        setContainerFitsSystemWindows(false);
        // clearTopMargin requires the host to be a MainActivity; any exception from the cast or
        // the call is caught and discarded so resuming continues.
        try {
            ((MainActivity)getActivity()).clearTopMargin();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * WebViewClient that forwards the page events of the login web view to the presenter.
     */
    private class LoginWebViewClient extends WebViewClient {
        /**
         * Time of the last tracked failure in milliseconds; it starts at zero, so the first
         * failure is always tracked.
         */
        private long lastFailureTime = 0;

        /**
         * Helper method checks whether the login failed and tracks the failure event with smapi,
         * at most once every five seconds.
         *
         * @param url the webclient url
         */
        private void trackFailure(String url) {
            if (url.contains("failure")) {
                long now = System.currentTimeMillis();
                // Example: with lastFailureTime 10000, a failure URL at 14000 is not tracked,
                // while one at 15001 is tracked and moves the window to 15001; exactly 15000 is
                // not tracked because the test is strictly greater.
                if (now - lastFailureTime > 5000) {
                    lastFailureTime = now;
                    SmapiClient.requireInstance().trackEvent("unsuccessful", "user_login");
                }
            }
        }

        /**
         * Callback method that gets called after an url is done loading up.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The presenter compares the URL with the return URL first, and failure tracking then
            // runs for every finished page.
            presenter.onPageFinished(url, new UrlQuerySanitizer(url), openIdReturnUrl);
            trackFailure(url);
        }

        /**
         * Callback method that gets called when an url starts loading.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every page start, including the redirect to the return URL, is parsed so the
            // presenter can react to error_uri or code and state parameters before the page
            // finishes.
            presenter.onRedirect(new UrlQuerySanitizer(url));
        }

        /**
         * Callback function that gets called when an error occurs loading an url.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only the numeric code reaches the presenter; the description and failing URL are
            // dropped.
            presenter.onError(errorCode);
        }
    }
}
