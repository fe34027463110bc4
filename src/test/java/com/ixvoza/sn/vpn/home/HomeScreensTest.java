/*
 * UI tests of MainActivity's signed-in screens against the backend WithBackend starts per test.
 * home() signs a user in through ScreenRun, builds the activity on ScreenRun's route and waits for
 * HomeFragment. Tests then set network state on ConnectivityManager shadows, drive menus, toggles
 * and dialogs, and check texts, preferences and recorded starts. waitFor covers results that
 * arrive from background work, and ScreenRun.shown is used after transactions and broadcasts. The
 * nested shadow makes back presses pop the fragment back stack, which the last test's unwinding
 * relies on.
 */
package com.ixvoza.sn.vpn.home;

import static com.ixvoza.sn.vpn.TestSupport.app;
import static com.ixvoza.sn.vpn.TestSupport.prefs;
import static com.ixvoza.sn.vpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvoza.sn.vpn.MainActivity;
import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.ScreenRun;
import com.ixvoza.sn.vpn.TestSupport;
import com.ixvoza.sn.vpn.WithBackend;
import com.ixvoza.sn.vpn.about.AboutFragment;
import com.ixvoza.sn.vpn.fragments.AccountDetailsFragment;
import com.ixvoza.sn.vpn.fragments.WelcomeFragment;
import com.ixvoza.sn.vpn.fragments.dialogs.LocationPermissionDialog;
import com.ixvoza.sn.vpn.updatenotifier.StartVpnOnBootService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The Config registers the shadow for every test in the class, so each onBackPressed call here
 * goes through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreensTest.ShadowBackStackActivity.class)
public class HomeScreensTest extends WithBackend {

    /**
     * Android's Activity.onBackPressed pops the fragment back stack before it finishes the
     * activity; Robolectric's shadow only finishes it. This restores the platform's order.
     */
    @Implements(Activity.class)
    public static class ShadowBackStackActivity extends ShadowActivity {
        /**
         * Robolectric fills this with the activity the shadow belongs to, needed to reach its
         * fragment manager.
         */
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected void onBackPressed() {
            // popBackStackImmediate returns false on an empty stack; only then does the activity
            // finish, so with About and Account stacked one back press shows the previous screen.
            if (!activity.getFragmentManager().popBackStackImmediate()) {
                activity.finish();
            }
        }
    }

    @Before
    public void setUp() {
        TestSupport.setWifi(true);
    }

    /**
     * Kept so the last test can recreate the same activity; a test that starts through
     * ScreenRun.start leaves it null.
     */
    private ActivityController<MainActivity> run;

    /** A configured, signed-in start of the app up to its home screen. */
    private MainActivity home() throws Exception {
        ScreenRun.signedIn(backend, ScreenRun.USER);
        // setup() drives the activity through create, start and resume with the launch intent from
        // ScreenRun.route.
        run = Robolectric.buildActivity(MainActivity.class, ScreenRun.route()).setup();
        MainActivity main = run.get();
        ScreenRun.await(main, HomeFragment.class);
        return main;
    }

    /**
     * Matches the detailed state to the coarse one: CONNECTED gives CONNECTED, any other state
     * DISCONNECTED; subtype 0 and available true.
     */
    private static NetworkInfo network(int type, NetworkInfo.State state) {
        return ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    // Home shows the protection level of the subscriber's settings; the toggle is kept, and
    // shows on again when a private network's disabled state gives way to protection.
    @Test
    public void homeShowsProtectionLevelOfSubscriberSettings() throws Exception {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // Mobile is made the active network and Wi-Fi is reported disconnected, replacing the
        // connected Wi-Fi that setUp installed.
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
        backend.setProtection("acr-1", true, false);
        MainActivity main = home();
        String mid = app().getString(R.string.home_security_level_mid);
        // The level text appears only after the backend's answer is handled, so the test polls for
        // it.
        waitFor(() -> mid.equals(text(main, R.id.securityLevel)));
        // Both defaults are the opposite of the expected values, so a missing key fails the check.
        assertTrue(prefs().getBoolean("preferences.antivirus", false));
        assertFalse(prefs().getBoolean("preferences.blacklist", true));
        ToggleButton toggle = main.findViewById(R.id.home_wifi_auto_protect);
        app().sendOrderedBroadcast(new Intent("action.gigacube_detected"), null);
        // shown lets the broadcast's handling reach the screen before the toggle is read; while
        // the private network is detected the toggle shows off.
        ScreenRun.shown(main);
        assertFalse(toggle.isChecked());
        app().sendBroadcast(new Intent("action.updated_state"));
        ScreenRun.shown(main);
        // After the updated-state broadcast the toggle reads on again, so the stored auto-protect
        // setting survived the disabled state.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // A click on the toggle writes false; the default true makes a write that never happened
        // fail.
        assertFalse(prefs().getBoolean("preferences.wifi_auto_protect", true));
    }

    // A child's home hides auto-protect and the increase layout; the location dialog asks
    // for the coarse location through the home screen, which keeps the answer (an interrupted
    // request's empty answer changes nothing).
    @Test
    public void childHomeIsLockedAndLocationAnswerReachesHome() throws Exception {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // Only the Wi-Fi entry is changed; the active network stays the connected Wi-Fi from
        // setUp.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
        backend.setProtection("acr-2", false, false);
        ScreenRun.signedIn(backend, ScreenRun.individual("491700000002", "acr-2", true, "CHILD", "SUBSCRIBED"));
        // Started through ScreenRun.start rather than home(), so run stays unset in this test.
        MainActivity main = ScreenRun.start();
        ScreenRun.await(main, HomeFragment.class);
        String low = app().getString(R.string.home_security_level_low);
        waitFor(() -> low.equals(text(main, R.id.securityLevel)));
        assertEquals(View.GONE, main.findViewById(R.id.home_wifi_auto_protect).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.increaseProtectionLayout).getVisibility());
        // get() fails the test if no LocationPermissionDialog was added to the fragment manager.
        DialogFragment location = (DialogFragment) main.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LocationPermissionDialog).findFirst().get();
        location.getDialog().findViewById(R.id.ok).performClick();
        ShadowActivity.IntentForResult request;
        // Other starts for result can be queued ahead, so the loop skips to the permission
        // request; if none exists, request becomes null and the test fails there.
        do {
            request = shadowOf(main).getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()));
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // A cancelled request with no data leaves the key unwritten, so it still reads the default
        // -1.
        assertEquals(-1, prefs().getInt("preferences.revoked_permission", -1));
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant of the coarse location is stored as PERMISSION_GRANTED, which reads 0 and so
        // differs from the -1 default.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, answer);
        assertEquals(PackageManager.PERMISSION_GRANTED, prefs().getInt("preferences.revoked_permission", -1));
    }

    // Account shows number and role; logout resets the configuration and returns to welcome.
    @Test
    public void accountShowsNumberAndRoleAndLogoutReturnsToWelcome() throws Exception {
        MainActivity main = home();
        shadowOf(main).clickMenuItem(R.id.menu_account);
        ScreenRun.await(main, AccountDetailsFragment.class);
        assertEquals("+491701234567", text(main, R.id.msisdn));
        assertEquals(app().getString(R.string.user_role_su), text(main, R.id.user_role));
        main.findViewById(R.id.account_logout).performClick();
        // shown lets the logout dialog's fragment transaction run, so it can then be found by its
        // tag.
        ScreenRun.shown(main);
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("LogoutDialog")).getDialog()
                .findViewById(R.id.dialog_button_positive).performClick();
        ScreenRun.await(main, WelcomeFragment.class);
        // Both defaults are the opposite of the expected values, so logout must have written each
        // key.
        assertFalse(prefs().getBoolean("preferences.configuration_done", true));
        assertTrue(prefs().getBoolean("preferences.first_start", false));
        // Logout is also expected to start StartVpnOnBootService, looked for by class name among
        // all services started so far.
        assertTrue(shadowOf(app()).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(StartVpnOnBootService.class.getName())));
    }

    // About shows the version, tracks the terms link and overrides the language on the third tap.
    @Test
    public void aboutShowsVersionTracksTermsAndOverridesLanguageOnThirdTap() throws Exception {
        MainActivity main = home();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        ScreenRun.await(main, AboutFragment.class);
        assertEquals("Version 2.1.0", text(main, R.id.about_version));
        ScreenRun.tap(main.findViewById(R.id.about_tac_link));
        // The tap is tracked through the backend asynchronously, so the test polls the backend's
        // recorded events for the name.
        waitFor(() -> backend.events().toString().contains("terms_clicked"));
        View image = main.findViewById(R.id.image_view);
        image.performClick();
        image.performClick();
        // After two taps the key does not exist at all; only the third tap writes it.
        assertFalse(prefs().contains("preference.override_language"));
        image.performClick();
        assertTrue(prefs().getBoolean("preference.override_language", false));
    }

    // The menu opens the FAQ and stacks about and account; up and back unwind and refresh.
    // Recreated (as on rotation) with an empty back stack, back leaves the app.
    @Test
    public void menuOpensFaqAndStacksScreensThatUpAndBackUnwind() throws Exception {
        MainActivity main = home();
        // Clears earlier starts, so the next recorded start is the FAQ link opened from the menu.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.menu_faq);
        assertEquals(Uri.parse(app().getString(R.string.url_menu_faq)), shadowOf(main).getNextStartedActivity().getData());
        shadowOf(main).clickMenuItem(R.id.menu_about);
        // About and then Account are each added on top, leaving Home, About and Account on the
        // back stack.
        shadowOf(main).clickMenuItem(R.id.menu_account);
        ScreenRun.await(main, AccountDetailsFragment.class);
        ActionBar bar = main.getActionBar();
        assertEquals(app().getString(R.string.account_actionbar_title), bar.getTitle());
        // Up (android.R.id.home) removes one screen, back to About with its title.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(ScreenRun.shown(main) instanceof AboutFragment);
        assertEquals(app().getString(R.string.about_actionbar_title), bar.getTitle());
        main.onBackPressed();
        assertTrue(ScreenRun.shown(main) instanceof HomeFragment);
        assertEquals(app().getString(R.string.default_actionbar_title), bar.getTitle());
        // Back on Home the up arrow's display option is cleared again.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // recreate rebuilds the activity as on rotation; Home sits on an empty back stack, so back
        // has nothing to pop and finishes the activity.
        MainActivity recreated = run.recreate().get();
        recreated.onBackPressed();
        assertTrue(recreated.isFinishing());
    }
}
