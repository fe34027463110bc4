/*
 * Drives the start-up path through LoadingScreenActivity and MainActivity against the backend from
 * WithBackend. The ScreenRun helpers set the SIM, run the loading screen to the intent it routes
 * to, and read the fragment in the container. The tests cover the routing rules in order, the
 * upgrade migrations run by the application's onCreate, and the first screens: no SIM, foreign
 * operator, welcome, terms and the root warning. They also check which dialogs MainActivity opens
 * for error codes. Preferences decide every route, so each test sets the flags it needs before
 * starting the screens.
 */
package com.ixvoza.sn.vpn;

import static com.ixvoza.sn.vpn.TestSupport.app;
import static com.ixvoza.sn.vpn.TestSupport.prefs;
import static com.ixvoza.sn.vpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.ixvoza.sn.vpn.fragments.NoSimCardFragment;
import com.ixvoza.sn.vpn.fragments.NonVfCustomerFragment;
import com.ixvoza.sn.vpn.fragments.TermsAndConditionsFragment;
import com.ixvoza.sn.vpn.fragments.WelcomeFragment;
import com.ixvoza.sn.vpn.fragments.dialogs.RootCheckDialog;
import com.ixvoza.sn.vpn.home.HomeFragment;
import com.ixvoza.sn.vpn.login.LoginFragment;

import java.lang.ref.WeakReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

@RunWith(RobolectricTestRunner.class)
public class StartUpScreensTest extends WithBackend {

    @Before
    public void setUp() {
        TestSupport.setWifi(true);
    }

    private void noRootWarning() {
        prefs().edit().putBoolean("preferences.show_root_check_dialog", false).apply();
    }

    private void awaitEvent(String name) throws InterruptedException {
        // Matches the name anywhere in the string form of all events received so far.
        waitFor(() -> backend.events().toString().contains(name));
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null while no alert dialog has been shown, so waitFor can poll on it.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    // A configured start refreshes the stored session and goes home.
    @Test
    public void configuredStartRefreshesTheSessionAndOpensHome() throws Exception {
        ScreenRun.signedIn(backend, ScreenRun.USER);
        String token = prefs().getString("TOKEN_DATA", null);
        Intent next = ScreenRun.route();
        assertEquals("action.start.home", next.getAction());
        // Routing a configured start refreshes the session, so the stored token data differs from
        // the value saved at sign-in.
        assertNotEquals(token, prefs().getString("TOKEN_DATA", null));
        // The start also registers a receiver for the VPN status broadcast.
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction("org.strongswan.android.VPN_STATUS")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(ScreenRun.shown(main) instanceof HomeFragment);
    }

    // LoadingScreenActivity's rules in their order: SIM, operator, first start, terms, session.
    @Test
    public void routingChecksSimOperatorFirstStartTermsThenSession() throws Exception {
        // Every later check is already passed, so each following step changes one input and sees
        // one rule decide; with no SIM set, the route is no_sim_card.
        prefs().edit().putBoolean("preferences.network_operator", true).putBoolean("preferences.first_start", false)
                .putBoolean("preferences.tac_accepted", true).putBoolean("preferences.configuration_done", true).apply();
        assertEquals("action.start.no_sim_card", ScreenRun.route().getAction());
        ScreenRun.sim("26202");
        // Airplane mode on turns even a ready SIM into the no-SIM route.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals("action.start.no_sim_card", ScreenRun.route().getAction());
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        ScreenRun.sim("99999");
        assertEquals("action.start.non_vf_customer", ScreenRun.route().getAction());
        ScreenRun.sim("26202");
        prefs().edit().putBoolean("preferences.first_start", true).putBoolean("preferences.wifi_auto_protect", false).apply();
        assertEquals("action.start.welcome", ScreenRun.route().getAction());
        assertTrue(prefs().getBoolean("preferences.wifi_auto_protect", false));
        prefs().edit().putBoolean("preferences.first_start", false).putBoolean("preferences.tac_accepted", false).apply();
        assertEquals("action.start.tac", ScreenRun.route().getAction());
        prefs().edit().putBoolean("preferences.tac_accepted", true).apply();
        assertEquals("action.start.login", ScreenRun.route().getAction()); // configured, no token
        // A refresh token the backend refuses leaves the route at login.
        prefs().edit().putString("TOKEN_DATA", "{\"refresh_token\":\"stale\"}").apply();
        assertEquals("action.start.login", ScreenRun.route().getAction()); // refresh refused
        // An unconfigured device also goes to login, whatever token is stored.
        prefs().edit().putBoolean("preferences.configuration_done", false).apply();
        assertEquals("action.start.login", ScreenRun.route().getAction());
    }

    // A process start after an update from version 590 runs the three upgrade migrations.
    @Test
    public void startAfterUpdateMigratesProfileTermsAndNotification() {
        VpnProfileDataSource store = new VpnProfileDataSource(app());
        store.open();
        VpnProfile profile = new VpnProfile();
        profile.setExcludedSubnets("192.168.0.0/16");
        store.insertProfile(profile);
        store.close();
        // Version 590 is stored as the previous install, with the app configured and the update
        // notice flag false.
        prefs().edit().putInt("preferences.app_version_number", 590).putBoolean("preferences.configuration_done", true)
                .putBoolean("preferences.update_2_0_6.show_notification", false).apply();
        // Calling onCreate again reruns the application's start-up against these stored values.
        app().onCreate();
        try (SQLiteDatabase db = app().openOrCreateDatabase("strongswan.db", 0, null);
             Cursor row = db.rawQuery("SELECT excluded_subnets FROM vpnprofile WHERE _id = ?", new String[]{"1"})) {
            assertTrue(row.moveToFirst());
            // The profile's excluded subnets are replaced by the value from the excluded_subnets
            // resource.
            assertEquals(app().getString(R.string.excluded_subnets), row.getString(0));
        }
        assertTrue(prefs().getBoolean("preferences.tac_accepted", false));
        assertTrue(prefs().getBoolean("preferences.update_2_0_6.show_notification", false));
        // After migrating, the stored version number becomes 700.
        assertEquals(700, prefs().getInt("preferences.app_version_number", 0));
    }

    // No SIM: info box, retry goes back through the loading screen.
    @Test
    public void noSimScreenRetriesThroughTheLoadingScreen() throws Exception {
        // The root warning is off so the first screen shows in the container at once.
        noRootWarning();
        MainActivity main = ScreenRun.start();
        assertTrue(ScreenRun.shown(main) instanceof NoSimCardFragment);
        // The expected text is the resource rendered by Html.fromHtml, which is what the info box
        // displays.
        assertEquals(Html.fromHtml(app().getString(R.string.no_sim_card_info_box)).toString(),
                ((TextView) main.findViewById(R.id.info_box_text)).getText().toString());
        main.findViewById(R.id.no_sim_card_retry_button).performClick();
        Intent retry = shadowOf(main).getNextStartedActivity();
        assertEquals(LoadingScreenActivity.class.getName(), retry.getComponent().getClassName());
        assertEquals("action.check_sim", retry.getAction());
        // Retry finishes MainActivity and starts the loading screen again with the action
        // action.check_sim.
        assertTrue(main.isFinishing());
    }

    // A foreign operator gets the non-customer screen, its website button and its events.
    @Test
    public void foreignOperatorGetsNonCustomerScreenAndWebsite() throws Exception {
        noRootWarning();
        ScreenRun.sim("99999");
        MainActivity main = ScreenRun.start();
        assertTrue(ScreenRun.shown(main) instanceof NonVfCustomerFragment);
        main.findViewById(R.id.non_vf_customer_vodafone_website).performClick();
        assertEquals(Uri.parse(app().getString(R.string.url_non_vf_customer_website)),
                shadowOf(main).getNextStartedActivity().getData());
        // Events reach the backend asynchronously, so both are awaited.
        awaitEvent("show_screen_no_vf");
        awaitEvent("example_website_clicked");
    }

    // Welcome on first start: FAQ link on the tracking movement method, which lets go of
    // views nothing else holds; next leads to the terms.
    @Test
    public void welcomeLinksFaqAndLeadsToTerms() throws Exception {
        noRootWarning();
        ScreenRun.sim("26202");
        MainActivity main = ScreenRun.start();
        assertTrue(ScreenRun.shown(main) instanceof WelcomeFragment);
        TextView faq = main.findViewById(R.id.welcome_faq);
        assertTrue(faq.getMovementMethod() instanceof ClickableLinkMovementMethod);
        assertEquals(app().getString(R.string.url_menu_faq),
                ((Spanned) faq.getText()).getSpans(0, faq.length(), URLSpan.class)[0].getURL());
        // The TextView is held only by the weak reference and is passed in without a local
        // variable, so a null after up to 10 garbage collections shows the movement method does
        // not keep it alive.
        WeakReference<TextView> closed = new WeakReference<>(new TextView(main));
        ((ClickableLinkMovementMethod) faq.getMovementMethod()).setClickAction(closed.get(), "welcome", "faq");
        for (int i = 0; i < 10 && closed.get() != null; i++) {
            System.gc();
        }
        assertNull(closed.get());
        main.findViewById(R.id.welcome_next_button).performClick();
        assertTrue(ScreenRun.shown(main) instanceof TermsAndConditionsFragment);
        // Leaving the welcome screen clears the first_start flag.
        assertFalse(prefs().getBoolean("preferences.first_start", true));
    }

    // The checkbox enables accept; accept stores it and, on a configured device without a
    // session, leads home and from there to login.
    @Test
    public void termsCheckboxEnablesAcceptWhichLeadsToLogin() throws Exception {
        noRootWarning();
        ScreenRun.sim("26202");
        // Onboarding is done, the device is configured, the terms are not accepted and there is no
        // session, so the start routes to the terms screen.
        prefs().edit().putBoolean("preferences.first_start", false).putBoolean("preferences.configuration_done", true).apply();
        MainActivity main = ScreenRun.start();
        assertTrue(ScreenRun.shown(main) instanceof TermsAndConditionsFragment);
        assertFalse(main.findViewById(R.id.tac_accept_button).isEnabled());
        main.findViewById(R.id.tac_checkbox).performClick();
        assertTrue(main.findViewById(R.id.tac_accept_button).isEnabled());
        main.findViewById(R.id.tac_accept_button).performClick();
        assertTrue(prefs().getBoolean("preferences.tac_accepted", false));
        assertTrue(ScreenRun.shown(main) instanceof LoginFragment);
    }

    // On a rooted device the warning comes first; "do not show again" is kept. The screen
    // is recreated (as on rotation) while the warning shows, and confirming still opens login.
    @Test
    public void rootWarningComesFirstAndCanBeSwitchedOff() throws Exception {
        ScreenRun.onboarded();
        prefs().edit().putBoolean("preferences.show_root_check_dialog", true).apply();
        // The activity is recreated while the warning shows; no fragment is in the container until
        // the warning is confirmed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, ScreenRun.route()).setup().recreate().get();
        assertNull(ScreenRun.shown(main));
        // After recreation the warning is found again as a dialog fragment tagged with
        // RootCheckDialog's class name.
        Dialog dialog = ((DialogFragment) main.getFragmentManager()
                .findFragmentByTag(RootCheckDialog.class.getName())).getDialog();
        dialog.findViewById(R.id.checkbox).performClick();
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(prefs().getBoolean("preferences.show_root_check_dialog", true));
        assertTrue(ScreenRun.shown(main) instanceof LoginFragment);
    }

    // A failed login's error broadcast opens MainActivity's error dialog.
    @Test
    public void loginErrorBroadcastOpensErrorDialog() throws Exception {
        ScreenRun.onboarded();
        // Signing in returns an individual whose msisdn is null, and login is expected to fail on
        // it.
        backend.setIndividual(ScreenRun.individual(null, "acr-1", true, "STANDARD_USER", "SUBSCRIBED"));
        MainActivity main = ScreenRun.start();
        // Following the sign-in page's redirect hands the result to the login web view's client,
        // which starts the failing login.
        ScreenRun.follow(((LoginFragment) ScreenRun.shown(main)).getWebView());
        String title = app().getString(R.string.error_temp_unavailable_title);
        waitFor(() -> title.equals(dialogTitle()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("(208)"));
    }

    // MainActivity's error codes fall into connection, unavailable, VPN and fatal dialogs.
    @Test
    public void errorCodesPickTheirDialogCategory() throws Exception {
        noRootWarning();
        MainActivity main = ScreenRun.start();
        // Eight codes, two per category, in the same order as the titles; each dialog message ends
        // with the code in lower-case hex without leading zeros, for example 0x0201 ends in
        // "(201)".
        int[] codes = {0x0201, 0x2001, 0x0102, 0x0408, 0x1002, 0x2004, 0x4002, 0x1337};
        int[] titles = {R.string.error_connection_title, R.string.error_connection_title,
                R.string.error_temp_unavailable_title, R.string.error_temp_unavailable_title,
                R.string.error_vpn_unavailable_title, R.string.error_vpn_unavailable_title,
                R.string.error_fatal_title, R.string.error_fatal_title};
        for (int i = 0; i < codes.length; i++) {
            AppUtils.broadcastError(main, codes[i]);
            // Idling the main looper delivers the error broadcast so the dialog is showing before
            // its title is read.
            ScreenRun.shown(main);
            assertEquals(app().getString(titles[i]), dialogTitle());
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                    .endsWith("(" + Integer.toHexString(codes[i]) + ")"));
        }
    }
}
