/*
 * Drives one complete first start of the app as a single Robolectric test. It starts the stub
 * backend, makes the SIM ready and Wi-Fi on, and launches whatever activity the launcher intent
 * resolves to. It then builds MainActivity from the intent that activity started, dismisses a root
 * warning if one shows, and clicks through to HomeFragment. The screen counter is the only state
 * the show methods share. The backend is stopped in finally, so a failing wait still frees it.
 */
package com.ixvoza.sn.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import backend.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start command: the app started as Android starts it, in Robolectric, against the stand-in
 * backend. A SIM of an operator from vf_opco_mappings, Wi-Fi connected, a first start: the root
 * warning, the welcome screen, then terms, sign-in, VPN setup and home. Each screen reached is printed with its visible texts and drawn to target/screens/NN-name.png.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Incremented before each file name is formatted, so the first screen drawn is 01; JUnit makes
     * a new instance per test, so it starts at zero.
     */
    private int screen;

    @Test
    public void start() throws Exception {
        StubBackend backend = TestSupport.startBackend();
        try {
            Context app = TestSupport.app();
            // The first vf_opco_mappings entry is split on "|" and its first part is used as the
            // SIM operator code.
            insertSim(app, app.getResources().getStringArray(R.array.vf_opco_mappings)[0].split("\\|")[0]);
            TestSupport.setWifi(true);

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // Takes the first activity that answers the launcher intent; get(0) throws if the
            // package declares none.
            ResolveInfo entry = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
            System.out.println("launcher: " + entry.activityInfo.name);
            Activity loading = Robolectric.buildActivity(
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
            show("loading", loading.getWindow().getDecorView(), null);
            // Advances the main looper three seconds of fake time so that delayed work of the
            // loading screen runs before the started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

            // Robolectric only records the intent the loading activity started, so MainActivity is
            // built by hand with it and keeps its action and extras.
            Intent next = shadowOf(loading).getNextStartedActivity();
            System.out.println("started: " + next.getComponent().getShortClassName() + " " + next.getAction());
            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            // The warning is optional here: a dialog that is absent or already hidden is skipped,
            // and OK is clicked only while it shows.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show("root-warning", dialog.getWindow().getDecorView(), null);
                dialog.findViewById(R.id.ok).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            show(main);

            // The customer goes on: welcome, terms, sign-in, VPN setup, home.
            backend.setIndividual("{\"msisdn\":\"491701234567\",\"acr\":\"acr-1001\",\"services\":["
                    + "{\"type\":\"SECURE_FAMILY\",\"status\":true,\"provisioningStatus\":\"SUBSCRIBED\","
                    + "\"customerRole\":\"STANDARD_USER\"},{\"type\":\"SECURE_FAMILY_VPN\",\"status\":true,"
                    + "\"provisioningStatus\":\"SUBSCRIBED\"}]}");
            // The individual is set before these clicks, so any backend answer they lead to
            // already carries it.
            click(main, R.id.welcome_next_button);
            main.findViewById(R.id.tac_checkbox).performClick();
            click(main, R.id.tac_accept_button);
            signIn(main.findViewById(R.id.login_webview));
            // Sign-in ends asynchronously, so the test polls for the setup screen's button instead
            // of idling once.
            TestSupport.waitFor(() -> main.findViewById(R.id.setup_vpn_turn_on) != null);
            show(main);
            // The customer has allowed the VPN connection: VpnService.prepare answers null.
            ShadowVpnService.setPrepareResult(null);
            main.findViewById(R.id.setup_vpn_turn_on).performClick();
            TestSupport.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.container)
                    instanceof com.ixvoza.sn.vpn.home.HomeFragment);
            show(main);
            // Events reach the collector from a background task, so the test waits for at least
            // one post before printing the first body as a sample.
            TestSupport.waitFor(() -> !backend.events().isEmpty());
            System.out.println("event collector received " + backend.events().size() + " posts, e.g. "
                    + backend.events().get(0));
        } finally {
            backend.stop();
        }
    }

    private void click(Activity main, int id) throws Exception {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        show(main);
    }

    /** The web view's page events, as the stand-in sign-in page leads them. */
    private static void signIn(WebView webView) throws Exception {
        // Requests the sign-in URL the web view last loaded with redirects turned off, so the
        // Location header is the address the page sends the browser on to.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String returned = connection.getHeaderField("Location");
        System.out.println("sign-in answered: " + connection.getResponseCode() + " -> " + returned);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Robolectric's WebView loads nothing, so the app's own WebViewClient is told that the
        // redirect target started and finished loading.
        client.onPageStarted(webView, returned, null);
        client.onPageFinished(webView, returned);
    }

    private void show(Activity main) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The container's fragment names the screen; an empty container would throw a
        // NullPointerException here.
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.container);
        show(shown.getClass().getSimpleName(), main.getWindow().getDecorView(), shown);
    }

    /** The SIM becomes ready: SimStateService, started by the app, stores the operator. */
    private static void insertSim(Context app, String operator) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator(operator);
        shadowOf(telephony).setSimCountryIso("de");
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // The SIM is ready before the service is created and the service state changes after it,
        // so the service sees the change; idling runs whatever it posted.
        Robolectric.buildService(SimStateService.class).create();
        shadowOf(telephony).setServiceState(new ServiceState());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(String name, View root, Fragment fragment) throws Exception {
        System.out.println("== screen " + name + (fragment == null ? "" : " (fragment " + fragment.getClass().getName() + ")"));
        printTexts(root);
        // A root that has not been laid out reports 0, so 720 by 1280 is used instead, which keeps
        // createBitmap away from a zero size.
        int width = root.getWidth() > 0 ? root.getWidth() : 720;
        int height = root.getHeight() > 0 ? root.getHeight() : 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Measuring and laying out at exactly the bitmap size makes the drawing fill it. For
        // example, screen 4 named HomeFragment is written to 04-HomeFragment.png, and screens past
        // 99 get three digits.
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + String.format("%02d-%s.png", ++screen, name));
        // The result of mkdirs is ignored: it is false when the directory already exists, and the
        // stream below fails if it really could not be made.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   png: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children, even visible ones.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out so that only words a customer would see are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
