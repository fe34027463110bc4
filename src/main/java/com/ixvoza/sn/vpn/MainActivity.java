/*
 * Hosts the app's screens as fragments in one container. onCreate maps the launch intent's action,
 * set by LoadingScreenActivity, to a first fragment. onPostCreate shows it, or first shows a root
 * warning dialog whose onConfirm shows it afterward. showFragment either clears the back stack and
 * replaces the container or adds a fragment on the back stack, and onBackPressed uses the stack
 * depth to refresh the revealed fragment or to step back inside a login or subscription web view.
 * While resumed, error broadcasts become a dialog whose button exits the process, and fragments
 * requested while paused are held until onResume.
 */
package com.ixvoza.sn.vpn;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.scottyab.rootbeer.RootBeer;
import com.ixvoza.sn.vpn.about.AboutFragment;
import com.ixvoza.sn.vpn.connector.ConnectionService;
import com.ixvoza.sn.vpn.home.HomeFragment;
import com.ixvoza.sn.vpn.login.LoginFragment;
import com.ixvoza.sn.vpn.fragments.AccountDetailsFragment;
import com.ixvoza.sn.vpn.fragments.FragmentNavigator;
import com.ixvoza.sn.vpn.fragments.NoSimCardFragment;
import com.ixvoza.sn.vpn.fragments.NonVfCustomerFragment;
import com.ixvoza.sn.vpn.fragments.Refreshable;
import com.ixvoza.sn.vpn.fragments.SubscriptionWebFragment;
import com.ixvoza.sn.vpn.fragments.TermsAndConditionsFragment;
import com.ixvoza.sn.vpn.fragments.WelcomeFragment;
import com.ixvoza.sn.vpn.fragments.dialogs.RootCheckDialog;
import com.ixvoza.sn.vpn.fragments.dialogs.TwoButtonDialog;
import com.ixvoza.sn.vpn.updatenotifier.StartVpnOnBootService;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements FragmentNavigator, TwoButtonDialog.OnButtonClickListener, RootCheckDialog.OnRootCheckListener {
    /**
     * The three groups share no code, so at most one of the checks in ErrorReceiver matches; a
     * code in none of them keeps the fatal title and text.
     */
    private static final List<Integer> connectionErrorCodes = new ArrayList<>();
    private static final List<Integer> tempUnavailableCodes = new ArrayList<>();
    private static final List<Integer> vpnUnavailableCodes = new ArrayList<>();

    private RootBeer rootBeer = null;
    private SharedPreferences prefs = null;
    /**
     * The most recent fragment passed to showFragment, or the one found in the container after
     * recreation.
     */
    private Fragment currentFragment = null;
    /**
     * Only the last fragment requested while paused is kept; earlier ones are dropped.
     */
    private Fragment pendingFragment;
    private boolean paused;

    static {
        // Network connection error codes
        connectionErrorCodes.add(0x0201);
        connectionErrorCodes.add(0x0401);
        connectionErrorCodes.add(0x0801);
        connectionErrorCodes.add(0x0802);
        connectionErrorCodes.add(0x0804);
        connectionErrorCodes.add(0x0808);
        connectionErrorCodes.add(0x1001);
        connectionErrorCodes.add(0x2001);

        tempUnavailableCodes.add(0x0102);
        tempUnavailableCodes.add(0x0202);
        tempUnavailableCodes.add(0x0204);
        tempUnavailableCodes.add(0x0208);
        tempUnavailableCodes.add(0x0402);
        tempUnavailableCodes.add(0x0404);
        tempUnavailableCodes.add(0x0408);

        vpnUnavailableCodes.add(0x1002);
        vpnUnavailableCodes.add(0x1004);
        vpnUnavailableCodes.add(0x1008);
        vpnUnavailableCodes.add(0x2002);
        vpnUnavailableCodes.add(0x2004);
    }

    /**
     * Registered in onResume and unregistered in onPause, so error dialogs appear only while the
     * activity is in front.
     */
    private ErrorReceiver errorReceiver = new ErrorReceiver();

    // Receiver for error broadcasts
    private class ErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter in onResume already limits the action; this check repeats it.
            if (!intent.getAction().equals("action.error_event")) {
                return; // Ignore broadcast that aren't for us
            }

            int errorCode = intent.getExtras().getInt("extra.error_code");
            String title = context.getString(R.string.error_fatal_title);
            String text = context.getString(R.string.error_fatal_text);

            // Example: code 0x0802 is in the connection group, so the connection title and text
            // replace the fatal defaults.
            if (connectionErrorCodes.contains(errorCode)) {
                title = context.getString(R.string.error_connection_title);
                text = context.getString(R.string.error_connection_text);
            }

            if (tempUnavailableCodes.contains(errorCode)) {
                title = context.getString(R.string.error_temp_unavailable_title);
                text = context.getString(R.string.error_temp_unavailable_text);
            }

            if (vpnUnavailableCodes.contains(errorCode)) {
                title = context.getString(R.string.error_vpn_unavailable_title);
                text = context.getString(R.string.error_vpn_unavailable_text);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
            builder.setTitle(title);
            // toHexString drops leading zeros and any prefix, so 0x0802 is shown as (802).
            builder.setMessage(text + " (" + Integer.toHexString(errorCode) + ")");
            // Pressing OK ends the whole process, not just this screen.
            builder.setPositiveButton(context.getString(R.string.error_dialog_button_ok), (dialog, id) -> System.exit(0));
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Compares the web view's current address with the OpenID base address after cutting each at
     * its first '?', ignoring case, so query parameters don't affect the match.
     */
    private boolean isOpenIdPage(WebView view) {
        String openIdUrl = getString(R.string.url_openid_base);
        if (openIdUrl.contains("?")) {
            openIdUrl = openIdUrl.substring(0, openIdUrl.indexOf('?'));
        }

        String pageUrl = view.getUrl();
        if (pageUrl.contains("?")) {
            pageUrl = pageUrl.substring(0, pageUrl.indexOf('?'));
        }

        return pageUrl.equalsIgnoreCase(openIdUrl);
    }

    private void resetActionBar() {
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setTitle(getResources().getString(R.string.default_actionbar_title));
        }
    }

    /**
     * With N entries on the stack, entry N-2 is the one shown after the top is popped. Its name is
     * also its tag because showFragment uses the class simple name for both. It is refreshed
     * before the pop.
     */
    private void popBackStackToPrevious() {
        FragmentManager.BackStackEntry entry = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 2);
        Fragment fragment = getFragmentManager().findFragmentByTag(entry.getName());
        if (fragment instanceof Refreshable) {
            ((Refreshable)fragment).refresh();
        }
        super.onBackPressed();
    }

    /**
     * super.onBackPressed pops the last entry first, so the container lookup finds the fragment
     * underneath, which is then refreshed. The title is restored because only the replace path of
     * showFragment resets the action bar.
     */
    private void handleLastFragmentBack() {
        super.onBackPressed();
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof Refreshable) {
            ((Refreshable)fragment).refresh();
        }
        resetActionBar();
    }

    private void startVpnService() {
        Intent vpnServiceIntent = new Intent(this, StartVpnOnBootService.class);
        // From Android O, a service started from the background must use startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(vpnServiceIntent);
        } else {
            startService(vpnServiceIntent);
        }
    }

    private void setActionBarTypeface() {
        // Finds the platform's action bar title view by resource name; if it doesn't exist, the
        // typeface is left unchanged.
        int actionBarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView abTextView = findViewById(actionBarTitleId);
        if (abTextView != null) {
            abTextView.setTypeface(Typeface.createFromAsset(getAssets(), "VodafoneLt.ttf"));
        }
    }

    private void showRootWarning(){
        RootCheckDialog dialog = new RootCheckDialog();
        dialog.show(getFragmentManager(), RootCheckDialog.class.getName());
    }

    private void handleWebViewBack() {
        if (currentFragment == null) {
            return;
        }

        WebView webView = null;
        // This is an exact class name match, so subclasses of these fragments don't count; any
        // other fragment falls through to default back handling.
        if (currentFragment.getClass().getCanonicalName().equals(LoginFragment.class.getCanonicalName())) {
            webView = ((LoginFragment)currentFragment).getWebView();
        } else if (currentFragment.getClass().getCanonicalName().equals(SubscriptionWebFragment.class.getCanonicalName())) {
            webView = ((SubscriptionWebFragment)currentFragment).getWebView();
        }

        // Back navigates inside the web view only if it has history and isn't on the OpenID base
        // page; otherwise the activity's default back runs.
        if (webView != null && webView.canGoBack() && !isOpenIdPage(webView)) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Resets setup state. With the token emptied and first_start set again, LoadingScreenActivity
     * routes the next launch to welcome once the SIM and operator checks pass. The VPN is then
     * stopped, the boot service started, and welcome shown with the stack cleared.
     */
    @Override
    public void onPositiveClick() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preferences.ssotoken", "");
        editor.putBoolean("preferences.configuration_done", false);
        editor.putBoolean("preferences.first_start", true);
        editor.putBoolean("preferences.wifi_auto_protect", true);
        editor.apply();
        ConnectionService.stopVpn(this);

        startVpnService();
        showFragment(WelcomeFragment.newInstance(), true);
    }

    @Override
    public void showFragment(Fragment fragment) {
        // Fragment transactions are deferred while paused; onResume replays the held fragment
        // through this method.
        if (paused) {
            pendingFragment = fragment;
            return;
        }

        // Cleared so onResume won't show it again.
        pendingFragment = null;
        showFragment(fragment, true);
    }

    @Override
    public void showFragment(Fragment fragment, boolean replace) {
        // The simple class name serves as both the fragment tag and the back stack name, which
        // popBackStackToPrevious relies on.
        String fragmentName = fragment.getClass().getSimpleName();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (replace) {
            // Pops every back stack entry, so a replace always leaves an empty stack.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            resetActionBar();
            transaction.replace(R.id.container, fragment, fragmentName);
        } else {
            transaction.add(R.id.container, fragment, fragmentName);
            transaction.addToBackStack(fragmentName);
        }

        // Set in both modes, so after adding About or account details it names that added
        // fragment.
        currentFragment = fragment;
        transaction.commit();
    }

    @Override
    public void onConfirm() {
        // Called when the root warning is acknowledged; it shows the fragment chosen in onCreate
        // with the stack cleared.
        showFragment(currentFragment, true);
    }

    /**
     * The top margin is the top of the visible display frame plus the navigation bar height
     * resource when it exists: for example, 72 px plus 144 px gives 216 px.
     */
    public void applyTopMargin() {
        Rect rectangle= new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        int topMargin = rectangle.top;
        int navigationBarId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");

        if (navigationBarId > 0) {
            topMargin = topMargin + getResources().getDimensionPixelSize(navigationBarId);
        }

        CoordinatorLayout container = findViewById(R.id.container);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        layoutParams.setMargins(0, topMargin, 0, 0);
        container.setLayoutParams(layoutParams);
    }

    public void clearTopMargin() {
        CoordinatorLayout container = findViewById(R.id.container);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        container.setLayoutParams(layoutParams);
        // Redraws the container after its margin is removed.
        container.invalidate();
    }

    @Override
    public void onBackPressed() {
        // A depth above one steps back to the previous stacked fragment, exactly one returns to
        // the base fragment, and zero hands back to the current web view if there is one.
        int backStackCount = getFragmentManager().getBackStackEntryCount();

        if (backStackCount > 1) {
            popBackStackToPrevious();
        } else if (1 == backStackCount) {
            handleLastFragmentBack();
        } else if (0 == backStackCount) {
            handleWebViewBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_activity);

        setActionBarTypeface();

        // After recreation the fragment manager restores the shown fragment, so it is reused
        // instead of building a new one from the intent.
        if (savedInstanceState != null) {
            currentFragment = getFragmentManager().findFragmentById(R.id.container);
        }
        if (currentFragment == null) {
            String action = getIntent().getAction();
            switch (action) {
                case "action.start.no_sim_card":
                    currentFragment = NoSimCardFragment.newInstance();
                    break;
                case "action.start.home":
                    currentFragment = HomeFragment.newInstance();
                    break;
                case "action.start.non_vf_customer":
                    currentFragment = NonVfCustomerFragment.newInstance();
                    break;
                case "action.start.welcome":
                    currentFragment = WelcomeFragment.newInstance();
                    break;
                case "action.start.tac":
                    currentFragment = TermsAndConditionsFragment.newInstance();
                    break;
                case "action.start.login":
                // Any action not listed falls back to the login screen.
                default:
                    currentFragment = LoginFragment.newInstance();
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.menu_faq:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.url_menu_faq)));
                startActivity(intent);
                return true;
            case R.id.menu_about:
                // Added on the back stack rather than replacing, so back returns to the screen
                // below.
                showFragment(AboutFragment.newInstance(), false);
                return true;
            case R.id.menu_account:
                showFragment(AccountDetailsFragment.newInstance(), false);
                return true;
            // The action bar up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set before unregistering, so showFragment defers from here on.
        paused = true;

        // Unregister receivers
        unregisterReceiver(errorReceiver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs only on a fresh start; after recreation the restored fragment is already in the
        // container.
        if (savedInstanceState == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Defaults to true, so the root check runs unless the preference was turned off.
            boolean showRootCheckDialog = prefs.getBoolean("preferences.show_root_check_dialog", true);

            if (rootBeer == null) {
                rootBeer = new RootBeer(this);
            }

            // On a rooted device the dialog is shown first, and the start fragment waits for
            // onConfirm.
            if (showRootCheckDialog && rootBeer.isRooted()) {
                showRootWarning();
            } else {
                showFragment(currentFragment, true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;

        // Register receivers to receive error events
        IntentFilter eventFilter = new IntentFilter("action.error_event");
        // Registered here and unregistered in onPause, pairing each resume with one pause.
        registerReceiver(errorReceiver, eventFilter);

        // paused is already false, so the held fragment is shown now rather than held again.
        if (pendingFragment != null) {
            showFragment(pendingFragment);
        }

        // onPostCreate skips assigning prefs after recreation, so it is set here; onPositiveClick
        // needs it.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
    }
}
