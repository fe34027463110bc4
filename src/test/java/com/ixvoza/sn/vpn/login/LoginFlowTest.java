/*
 * Drives sign-in under Robolectric against the backend that WithBackend provides. signIn() starts
 * the onboarded app and follows the login web view to its return URL, and the tests then wait for
 * the fragment that outcome leads to and check the stored preferences. Other tests build
 * LoginPresenterImpl by hand with the recording Screen view and a stubbed AuthController or
 * PrivateNetworkDetector, so they check the presenter's calls without any screen. outcome() builds
 * a new AuthController per call and keeps only the first notification its observer gets.
 */
package com.ixvoza.sn.vpn.login;

import static com.ixvoza.sn.vpn.ScreenRun.individual;
import static com.ixvoza.sn.vpn.TestSupport.app;
import static com.ixvoza.sn.vpn.TestSupport.prefs;
import static com.ixvoza.sn.vpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.net.UrlQuerySanitizer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvoza.sn.vpn.AuthController;
import com.ixvoza.sn.vpn.ChangeListener;
import com.ixvoza.sn.vpn.MainActivity;
import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.ScreenRun;
import com.ixvoza.sn.vpn.StateObservable;
import com.ixvoza.sn.vpn.TestSupport;
import com.ixvoza.sn.vpn.WithBackend;
import com.ixvoza.sn.vpn.connectivity.PrivateNetworkDetector;
import com.ixvoza.sn.vpn.fragments.SetupVpnFragment;
import com.ixvoza.sn.vpn.fragments.SubscriptionWebFragment;
import com.ixvoza.sn.vpn.fragments.dialogs.ConnectionErrorDialog;
import com.ixvoza.sn.vpn.fragments.dialogs.LoginCancelDialog;
import com.ixvoza.sn.vpn.fragments.dialogs.SetupVpnDialog;
import com.ixvoza.sn.vpn.fragments.dialogs.WelcomeDialog;
import com.ixvoza.sn.vpn.home.HomeFragment;
import com.ixvoza.sn.vpn.openid.OpenIdClient;
import com.ixvoza.sn.vpn.smapi.SmapiClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest extends WithBackend {

    /**
     * The return URL on the local port; tests append query strings to it to make the redirects the
     * login web view would see, and pass it to onPageFinished as the URL to match.
     */
    private static final String RETURN = "http://localhost:8089/signin/return";

    @Before
    public void setUp() {
        // Every test starts with Wi-Fi reported as connected, so flows that look at the network
        // begin from the same state.
        TestSupport.setWifi(true);
    }

    /** Starts the app onboarded and signs the individual in on the stand-in's sign-in page. */
    private MainActivity signIn(String individual) throws Exception {
        // The app is marked onboarded before start() so that the first screen shown is the
        // LoginFragment cast below. The individual is set at the backend before the web view is
        // followed, so the sign-in it completes is this individual's.
        ScreenRun.onboarded();
        backend.setIndividual(individual);
        MainActivity main = ScreenRun.start();
        // follow() takes the login web view through the sign-in page to the return URL; the caller
        // then awaits whichever fragment the outcome leads to.
        ScreenRun.follow(((LoginFragment) ScreenRun.shown(main)).getWebView());
        return main;
    }

    /**
     * Gives the VPN consent that setup asks for; home opens and stays once its session refresh
     * has stored the subscriber's settings.
     */
    private static void consentAndStayHome(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.setup_vpn_turn_on).performClick();
        // A new subscription's provisioning starts 10 s after the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The VPN consent shows up as an activity started for result; the helper waits until it is
        // queued, then answers it with RESULT_OK as if the user had agreed.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ScreenRun.await(main, HomeFragment.class);
        // Awaiting HomeFragment alone is not enough, because its session refresh could still
        // replace it; waiting for preferences.antivirus makes the final check run after that
        // refresh.
        waitFor(() -> prefs().contains("preferences.antivirus"));
        assertTrue(ScreenRun.shown(main) instanceof HomeFragment);
    }

    /** What AuthController tells its observer first after authenticating the individual. */
    private String outcome(String code) throws InterruptedException {
        // compareAndSet from null keeps the first value and drops every later one, so a ready
        // followed by an error still yields "ready".
        AtomicReference<String> first = new AtomicReference<>();
        // A new controller per call, so observers added by earlier calls are not notified again.
        AuthController controller = new AuthController(app(), new OpenIdClient(app()).getApi());
        controller.addObserver(new ChangeListener() {
            public void onReady(StateObservable o) {
                first.compareAndSet(null, "ready");
            }

            public void onError(StateObservable o, int errorCode) {
                first.compareAndSet(null, "error " + errorCode);
            }

            public void onResult(StateObservable o, Object result) {
                // A result is reduced to its class's simple name; for example, a SetupVpnFragment
                // result gives "SetupVpnFragment", which is what the individual checks compare.
                first.compareAndSet(null, result.getClass().getSimpleName());
            }

            public void onCleared(StateObservable o) {
                first.compareAndSet(null, "cleared");
            }
        });
        controller.authenticate(code, "nonce");
        // Returns as soon as any of the four callbacks has fired.
        waitFor(() -> first.get() != null);
        return first.get();
    }

    /** Records what the presenter asks of its view. */
    private static class Screen implements LoginView {
        /**
         * Calls in the order the presenter made them; loadAuthUrl is the one call not recorded
         * here.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The state given to loadAuthUrl; it stays null if the presenter never loads the sign-in
         * page, which the private network test checks.
         */
        String state;

        public void showError(int errorCode) {
            calls.add("error " + errorCode);
        }

        public void showFragment(Fragment fragment) {
            calls.add(fragment.getClass().getSimpleName());
        }

        public void loadAuthUrl(String state, String nonce) {
            // Only the state is kept, since the return URL test builds its URLs from it.
            this.state = state;
        }

        public void showRetryExitDialog() {
            calls.add("retryExit");
        }

        public void showUpdateExitDialog() {
            calls.add("updateExit");
        }

        public void showFailureExitDialog() {
            calls.add("failureExit");
        }

        public void hideProgress() {
            calls.add("hideProgress");
        }

        public void showActionBar() {
            calls.add("actionBar");
        }

        public void hideWebView() {
            calls.add("hideWebView");
        }

        public void showProgress() {
            calls.add("progress");
        }

        public void skipVfServiceRequests() {
            calls.add("skip");
        }
    }

    // The sign-in's return URL is authenticated, the individual checked and stored, setup opened.
    @Test
    public void signInAuthenticatesChecksTheIndividualAndOpensSetup() throws Exception {
        MainActivity main = signIn(ScreenRun.USER);
        SetupVpnFragment setup = ScreenRun.await(main, SetupVpnFragment.class);
        // A customer who already subscribed: new_subscription is false, unlike after the
        // subscription page.
        assertFalse(setup.getArguments().getBoolean("com.ixvoza.sn.vpn.new_subscription"));
        assertEquals("491701234567", prefs().getString("preferences.lifecycle.msisdn", null));
        assertEquals("acr-1", prefs().getString("preferences.lifecycle.acr", null));
        assertEquals("STANDARD_USER", prefs().getString("preferences.lifecycle.customer_role", null));
        // The default is empty, so a missing token fails the contains check.
        assertTrue(prefs().getString("TOKEN_DATA", "").contains("access_token"));
    }

    // An unsubscribed customer gets the subscription page; its finish URL opens setup, and
    // after the setup the new subscriber stays home.
    @Test
    public void subscriptionPageFinishOpensSetupForNewSubscription() throws Exception {
        // With the third flag false the individual is sent to the subscription page instead of
        // setup.
        MainActivity main = signIn(individual("491701234567", "acr-1", false, "STANDARD_USER", "SUBSCRIBED"));
        WebView web = ScreenRun.await(main, SubscriptionWebFragment.class).getWebView();
        assertEquals(app().getString(R.string.url_menu_secure_net_website), shadowOf(web).getLastLoadedUrl());
        String finish = app().getString(R.string.url_subscribe_return_url);
        // The client's callbacks are called directly with the finish URL, started before finished,
        // as a real page load would order them.
        shadowOf(web).getWebViewClient().onPageStarted(web, finish, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, finish);
        SetupVpnFragment setup = ScreenRun.await(main, SetupVpnFragment.class);
        // Here setup is told it is a new subscription, which is why consentAndStayHome idles 10 s
        // before the consent appears.
        assertTrue(setup.getArguments().getBoolean("com.ixvoza.sn.vpn.new_subscription"));
        consentAndStayHome(main);
    }

    // Home's session refresh sends a customer whose SECURE_FAMILY is not active to the
    // subscription page.
    @Test
    public void homeRefreshSendsAnInactiveCustomerToTheSubscriptionPage() throws Exception {
        // No sign-in here: signedIn prepares the signed-in state, so the subscription page can
        // only come from home's session refresh.
        ScreenRun.signedIn(backend, individual("491701234567", "acr-1", false, "STANDARD_USER", "SUBSCRIBED"));
        ScreenRun.await(ScreenRun.start(), SubscriptionWebFragment.class);
    }

    // Setup provisions at the facade, stores the certificate as VPN profile, asks for VPN
    // consent and opens home with its first-run dialog; home stays after its session refresh.
    @Test
    public void setupStoresTheVpnProfileAndOpensHome() throws Exception {
        // A true flag with SHOWN_INTENT leads to setup, matching the SetupVpnFragment outcome in
        // the individual checks.
        MainActivity main = signIn(individual("491701234567", "acr-1", true, "STANDARD_USER", "SHOWN_INTENT"));
        ScreenRun.await(main, SetupVpnFragment.class);
        consentAndStayHome(main);
        // The profile store is opened around the single read and closed before the assertions.
        VpnProfileDataSource store = new VpnProfileDataSource(app());
        store.open();
        VpnProfile profile = store.getVpnProfile(1L);
        store.close();
        assertEquals("Example Secure Net Wifi", profile.getName());
        // The default is empty, so a missing key fails the check.
        assertFalse(prefs().getString("x509_pkcs8_key", "").isEmpty());
        // WelcomeDialog is home's first-run dialog.
        assertTrue(main.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof WelcomeDialog));
    }

    // A facade that does not know the customer: retry dialog, error reported to SMAPI.
    @Test
    public void refusedProvisioningShowsRetryDialogAndReportsTheError() throws Exception {
        MainActivity main = signIn(ScreenRun.USER);
        ScreenRun.await(main, SetupVpnFragment.class);
        // Changing the stored ACR after setup has opened makes provisioning ask the facade for an
        // ACR it does not know, which produces the refusal.
        prefs().edit().putString("preferences.lifecycle.acr", "unknown-acr").apply();
        main.findViewById(R.id.setup_vpn_turn_on).performClick();
        // The retry dialog is looked up under the tag "SetupVpnFragment", while setup itself stays
        // shown, as the last assertion checks.
        waitFor(() -> main.getFragmentManager().findFragmentByTag("SetupVpnFragment") instanceof SetupVpnDialog);
        // The error name in the collected events shows the refusal was reported to SMAPI.
        waitFor(() -> backend.events().toString().contains("Facade HTTP errors"));
        assertTrue(ScreenRun.shown(main) instanceof SetupVpnFragment);
    }

    // The web view's error_uri, host lookup failure and ignored errors reach their dialogs.
    @Test
    public void webViewErrorsLeadToTheirDialogs() throws Exception {
        ScreenRun.onboarded();
        MainActivity main = ScreenRun.start();
        WebView web = ((LoginFragment) ScreenRun.shown(main)).getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An error_uri on the return URL is enough to hide the web view and show the cancel
        // dialog, found under the LoginFragment tag.
        client.onPageStarted(web, RETURN + "?error_uri=denied", null);
        ScreenRun.shown(main);
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(main.getFragmentManager().findFragmentByTag("LoginFragment") instanceof LoginCancelDialog);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, which leads to the connection error dialog.
        client.onReceivedError(web, -2, "lookup", RETURN);
        ScreenRun.shown(main);
        assertTrue(main.getFragmentManager().findFragmentByTag("LoginFragment") instanceof ConnectionErrorDialog);
        // -4 is WebViewClient.ERROR_AUTHENTICATION, which gets no dialog of its own; the latest
        // alert's message must end with "(102)".
        client.onReceivedError(web, -4, "auth", RETURN);
        ScreenRun.shown(main);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("(102)"));
    }

    // Back in the login web view goes back a page, but leaves the app from the sign-in page.
    @Test
    public void backInLoginWebViewGoesBackExceptOnTheSignInPage() throws Exception {
        ScreenRun.onboarded();
        MainActivity main = ScreenRun.start();
        WebView web = ((LoginFragment) ScreenRun.shown(main)).getWebView();
        // canGoBack is true from the start, yet back on the sign-in page must finish the activity,
        // so the page shown decides, not the history.
        shadowOf(web).setCanGoBack(true);
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Clears the finishing flag so the second back press is judged on its own.
        shadowOf(main).resetIsFinishing();
        // Any page other than sign-in: back now calls goBack once and the activity stays.
        web.loadUrl("http://localhost:8089/web/help");
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(main.isFinishing());
    }

    // Once configured, errors up to 0x801 go home and are reported; others are shown.
    @Test
    public void configuredLoginSendsLowErrorsHomeAndShowsTheRest() {
        Screen screen = new Screen();
        AuthController auth = new AuthController(app(), new OpenIdClient(app()).getApi());
        LoginPresenterImpl presenter = new LoginPresenterImpl(screen, SmapiClient.requireInstance(), auth,
                new PrivateNetworkDetector());
        // Before markConfigured every error is shown: 520 as it is, and the web view's -4 as error
        // 258.
        presenter.onError(auth, 520);
        presenter.onError(-4);
        // After it, codes up to 0x801 (2049) give "skip" and then HomeFragment: 520, 2049 and the
        // -4 mapped to 258 all do, while 2050, one above the limit, is still shown.
        presenter.markConfigured();
        presenter.onError(auth, 520);
        presenter.onError(auth, 2049);
        presenter.onError(auth, 2050);
        presenter.onError(-4);
        assertEquals(List.of("error 520", "error 258", "skip", "HomeFragment", "skip", "HomeFragment",
                "error 2050", "skip", "HomeFragment"), screen.calls);
    }

    // On a private network no sign-in page is loaded, only the exit dialog offered.
    @Test
    public void privateNetworkOffersOnlyTheExitDialog() {
        Screen screen = new Screen();
        LoginPresenterImpl presenter = new LoginPresenterImpl(screen, SmapiClient.requireInstance(),
                new AuthController(app(), new OpenIdClient(app()).getApi()), new PrivateNetworkDetector() {
                    @Override
                    public boolean isPrivateNetwork() {
                        return true;
                    }
                });
        presenter.startLogin();
        assertEquals(List.of("retryExit", "actionBar"), screen.calls);
        assertEquals(null, screen.state);
    }

    // Only the return URL with the state sent (any case) and no error_uri is exchanged; a
    // page under it without state is not.
    @Test
    public void onlyTheReturnUrlWithItsOwnStateIsExchanged() {
        Screen screen = new Screen();
        List<String> exchanged = new ArrayList<>();
        AuthController auth = new AuthController(app(), null) {
            // Records codes instead of exchanging them, so the null API is never touched.
            @Override
            public void authenticate(String code, String nonce) {
                exchanged.add(code);
            }
        };
        LoginPresenterImpl presenter = new LoginPresenterImpl(screen, SmapiClient.requireInstance(), auth,
                new PrivateNetworkDetector());
        // startLogin fills screen.state through loadAuthUrl; the URLs below are built with that
        // state.
        presenter.startLogin();
        // Traced: "a" has a foreign state, "b" is on another path, "c" carries error_uri, and "e"
        // lies under the return URL but has no state; only "d", with the state in upper case, is
        // exchanged.
        String[] urls = {RETURN + "?code=a&state=other", "http://localhost:8089/web/x?code=b&state=" + screen.state,
                RETURN + "?error_uri=x&code=c&state=" + screen.state, RETURN + "?code=d&state=" + screen.state.toUpperCase(),
                RETURN + "/next?code=e"};
        for (String url : urls) {
            presenter.onPageFinished(url, new UrlQuerySanitizer(url), RETURN);
        }
        assertEquals(List.of("d"), exchanged);
        // onRedirect on the accepted URL hides the web view and then shows progress, the last two
        // recorded calls.
        presenter.onRedirect(new UrlQuerySanitizer(urls[3]));
        assertEquals(List.of("hideWebView", "progress"), screen.calls.subList(screen.calls.size() - 2, screen.calls.size()));
    }

    // AuthController's checks of MSISDN, ACR, subscription, role and VPN service status.
    @Test
    public void individualChecksGiveTheirResultsAndErrorCodes() throws Exception {
        // Starting with configuration_done true and auto-protect false lets later checks see a
        // CHILD outcome turn auto-protect on and an unsubscribed one remove configuration_done.
        prefs().edit().putBoolean("preferences.configuration_done", true).putBoolean("preferences.wifi_auto_protect", false).apply();
        // A missing MSISDN, ACR or role each gives 520, and none of them leaves MSISDN or ACR
        // stored.
        assertEquals("error 520", outcome(backend.mintCode(individual(null, "acr-1", true, "STANDARD_USER", "SUBSCRIBED"))));
        assertEquals("error 520", outcome(backend.mintCode(individual("4917", null, true, "STANDARD_USER", "SUBSCRIBED"))));
        assertEquals("error 520", outcome(backend.mintCode(individual("4917", "acr-1", true, null, "SUBSCRIBED"))));
        assertFalse(prefs().contains("preferences.lifecycle.msisdn") || prefs().contains("preferences.lifecycle.acr"));
        assertEquals("SetupVpnFragment", outcome(backend.mintCode(individual("4917", "acr-1", true, "STANDARD_USER", "SHOWN_INTENT"))));
        // A CHILD role goes straight home and turns on Wi-Fi auto-protect.
        assertEquals("HomeFragment", outcome(backend.mintCode(individual("4917", "acr-1", true, "CHILD", "SUBSCRIBED"))));
        assertTrue(prefs().getBoolean("preferences.wifi_auto_protect", false));
        // A false third flag leads to the subscription page and removes configuration_done.
        assertEquals("SubscriptionWebFragment", outcome(backend.mintCode(individual("4917", "acr-1", false, "STANDARD_USER", "SUBSCRIBED"))));
        assertFalse(prefs().contains("preferences.configuration_done"));
        assertEquals("SetupVpnFragment", outcome(backend.mintCode(ScreenRun.USER)));
    }

    // A refused code is reported as 514, an unreachable lifecycle API as 513.
    @Test
    public void refusedAuthenticationIs514AndUnreachableIs513() throws Exception {
        // A code the backend never minted is refused: 514.
        assertEquals("error 514", outcome("unknown-code"));
        // With the backend stopped the lifecycle API is unreachable: 513. A new backend is then
        // started and assigned to the field so it is running again after the test.
        backend.stop();
        assertEquals("error 513", outcome("any-code"));
        backend = TestSupport.startBackend();
    }
}
