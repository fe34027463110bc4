package com.ixvoza.sn.vpn;

import static com.ixvoza.sn.vpn.TestSupport.app;
import static com.ixvoza.sn.vpn.TestSupport.prefs;
import static com.ixvoza.sn.vpn.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import backend.StubBackend;

import com.ixvoza.sn.vpn.openid.OpenIdClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.robolectric.Robolectric;

/**
 * Test set-up for the screen tests: the SIM, the launcher as Android starts it, the
 * fragment on show and the stand-in sign-in page's redirect.
 */
public final class ScreenRun {

    /** An individual whose SECURE_FAMILY has the status and role, SECURE_FAMILY_VPN the provisioning status. */
    public static String individual(String msisdn, String acr, boolean status, String role, String vpn) {
        return "{\"msisdn\":" + quote(msisdn) + ",\"acr\":" + quote(acr) + ",\"services\":["
                + "{\"type\":\"SECURE_FAMILY\",\"status\":" + status
                + ",\"provisioningStatus\":\"SUBSCRIBED\",\"customerRole\":" + quote(role) + "},"
                + "{\"type\":\"SECURE_FAMILY_VPN\",\"provisioningStatus\":" + quote(vpn) + "}]}";
    }

    public static final String USER = individual("491701234567", "acr-1", true, "STANDARD_USER", "SUBSCRIBED");

    private ScreenRun() {
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value + "\"";
    }

    /** A ready SIM of the operator, stored the way SimStateService has the app store it. */
    public static void sim(String operator) {
        TelephonyManager tm = app().getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator(operator);
        ((VpnApplication) app()).storeOperatorIfSimReady();
    }

    /** A German SIM, welcome and terms behind, no root warning. */
    public static void onboarded() {
        sim("26202");
        prefs().edit().putBoolean("preferences.first_start", false).putBoolean("preferences.tac_accepted", true)
                .putBoolean("preferences.show_root_check_dialog", false).apply();
    }

    /** Starts the launcher and returns the intent it routes to once its 2 s are over. */
    public static Intent route() throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity loading = Robolectric.buildActivity(LoadingScreenActivity.class, launcher).setup().get();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return shadowOf(loading).peekNextStartedActivity() != null;
        });
        // Robolectric also lists the start among activities started for a result: dropped, so that
        // later waits for a result request see only the screens' own.
        shadowOf(loading).getNextStartedActivityForResult();
        return shadowOf(loading).getNextStartedActivity();
    }

    /** The launcher, then MainActivity from the intent it starts. */
    public static MainActivity start() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, route()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static Fragment shown(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits until the container shows a fragment of the type. */
    public static <T extends Fragment> T await(Activity activity, Class<T> type) throws InterruptedException {
        waitFor(() -> type.isInstance(shown(activity)));
        return type.cast(shown(activity));
    }

    /**
     * Opens the page the web view was told to load on the stand-in server, as the web view would,
     * and hands the redirect it answers to the web view's client (page started, then finished).
     */
    public static void follow(WebView webView) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, location, null);
        client.onPageFinished(webView, location);
    }

    /** A configured device with the session the app keeps after signing the individual in. */
    public static void signedIn(StubBackend backend, String individual) throws InterruptedException {
        onboarded();
        new AuthController(app(), new OpenIdClient(app()).getApi()).authenticate(backend.mintCode(individual), "nonce");
        waitFor(() -> prefs().contains("TOKEN_DATA"));
        prefs().edit().putBoolean("preferences.configuration_done", true).apply();
    }

    /**
     * A finger put down and lifted at the start of the view's text, as Android hands the touch to
     * it (Robolectric's text measure places no touch inside a line, only at its ends).
     */
    public static void tap(TextView view) {
        long now = SystemClock.uptimeMillis();
        float y = view.getTotalPaddingTop() + 1;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, y, 0));
    }
}
