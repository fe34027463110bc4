/*
 * Home screen fragment that shows the current protection level and drives the Wi-Fi auto-protect
 * toggle, keeping its state in default SharedPreferences keys. On resume it handles a failed-auth
 * redirect, a first-run dialog, VPN consent through VpnService.prepare with request code 70, token
 * refresh through an AuthController it observes, and the location permission check. It then
 * broadcasts action.updated_state, whose receiver redraws the state views. A ProtectionController,
 * given this fragment as its view, registers a priority-1 receiver on start and switches the
 * toggle between protected, disabled and blacklist modes. The toggle listener acts only while the
 * toggle is activated.
 */
package com.ixvoza.sn.vpn.home;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvoza.sn.vpn.AppUtils;
import com.ixvoza.sn.vpn.AuthController;
import com.ixvoza.sn.vpn.ChangeListener;
import com.ixvoza.sn.vpn.MainActivity;
import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.StateObservable;
import com.ixvoza.sn.vpn.connector.ConnectionService;
import com.ixvoza.sn.vpn.connectivity.ConnectivityCheckThread;
import com.ixvoza.sn.vpn.connectivity.PrivateNetworkDetector;
import com.ixvoza.sn.vpn.connectivity.WifiBlacklist;
import com.ixvoza.sn.vpn.login.LoginFragment;
import com.ixvoza.sn.vpn.openid.OpenIdClient;
import com.ixvoza.sn.vpn.openid.entity.CustomerRole;
import com.ixvoza.sn.vpn.smapi.SmapiClient;
import com.ixvoza.sn.vpn.fragments.BaseFragment;
import com.ixvoza.sn.vpn.fragments.ExternalWebFragment;
import com.ixvoza.sn.vpn.fragments.Refreshable;
import com.ixvoza.sn.vpn.fragments.dialogs.GigacubeDialog;
import com.ixvoza.sn.vpn.fragments.dialogs.LocationPermissionDialog;
import com.ixvoza.sn.vpn.fragments.dialogs.WelcomeDialog;
import com.ixvoza.sn.vpn.fragments.dialogs.WifiBlacklistDialog;

public class HomeFragment extends BaseFragment implements
        ProtectionController.ProtectionView,
        ChangeListener,
        Refreshable {

    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Holds this fragment as its view, so controller calls land in showProtectedState,
     * showDisabledState, showBlacklistState and the receiver register and unregister methods
     * below.
     */
    private ProtectionController protectionController = new ProtectionController(this, new PrivateNetworkDetector());
    private ProtectionStateView stateView;
    private ProtectionProgressBar progressBar;
    private ToggleButton autoProtectToggle;
    private View rootView;
    private SharedPreferences prefs;
    /**
     * Set when the VPN consent screen is cancelled; the onResume that follows skips the prompt
     * while it is true and then clears it, so the consent screen does not reopen right after a
     * cancel.
     */
    private boolean vpnPermissionDenied = false;
    /**
     * Created on each onResume unless skip_vf_service_requests is set, so it can be null; every
     * use checks for null first.
     */
    private AuthController authController;
    /**
     * Read from preferences in onCreateView and again when a HomeFragment result arrives;
     * applyStateViews maps this flag and antivirusEnabled to the high, middle or low display.
     */
    private boolean blacklistEnabled;
    private boolean antivirusEnabled;
    /**
     * Cleared on the first global layout pass and never set again, so only that first pass is
     * ignored, even after the listener is removed and added back.
     */
    private boolean firstLayout = true;
    private Button settingsButton;
    private TextView autoProtectText;
    /**
     * Flipped on every check from API 23 on, so the dialog logic in checkLocationPermission runs
     * only on every other call.
     */
    private boolean locationPermissionChecked = false;
    /**
     * Set once the location dialog is shown; onResume skips the location check while it is
     * non-null, and nothing in this class resets it.
     */
    private LocationPermissionDialog locationDialog = null;
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.updated_state".equals(intent.getAction())) {
                refreshState();

                // On a network that is not blacklisted, the toggle goes back to protected mode,
                // undoing a blacklist mode that an earlier refreshState may have set.
                final WifiBlacklist blacklist = new WifiBlacklist(getActivity());
                if (!blacklist.isBlacklisted()) {
                    protectionController.showProtected();
                }
            }
        }
    };
    private CompoundButton.OnCheckedChangeListener wifiToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Activated means protected mode. The disabled and blacklist modes deactivate the
            // toggle, and any check is then forced back off; that revert fires this listener again
            // with false, which changes nothing.
            if (autoProtectToggle.isActivated()) {
                SmapiClient.trackConfigChange();

                // The VPN is started or stopped only while Wi-Fi is reported connected, but the
                // auto-protect choice is saved either way. vpn_connecting is stored before the
                // permission request so that refreshState shows the connecting state.
                boolean wifiConnected = prefs.getBoolean("preferences.wifi_state", false);
                if (wifiConnected) {
                    if (isChecked) {
                        prefs.edit().putBoolean("preferences.vpn_connecting", true).apply();
                        requestVpnPermission();
                    } else {
                        ConnectionService.stopVpn(getActivity());
                    }
                }

                prefs.edit().putBoolean("preferences.wifi_auto_protect", isChecked).apply();
                refreshState();
            } else {
                autoProtectToggle.setChecked(false);
            }
        }
    };
    private ProtectionStateView.ProtectionActionListener stateViewListener = new ProtectionStateView.ProtectionActionListener() {
        @Override
        public void onEnableClicked() {
            // If auto-protect is off, checking the toggle lets its listener make the permission
            // request; otherwise the request is made here, and only while on Wi-Fi.
            if (!autoProtectToggle.isChecked()) {
                autoProtectToggle.setChecked(true);
            } else {
                boolean wifiConnected = prefs.getBoolean("preferences.wifi_state", false);
                if (wifiConnected) {
                    prefs.edit().putBoolean("preferences.vpn_connecting", true).apply();
                } else {
                    return;
                }

                requestVpnPermission();
            }
        }

        @Override
        public void onIncreaseClicked() {
            openAccountPage();
        }
    };
    private GigacubeDialog confirmDialog;
    private BroadcastReceiver gigacubeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stop lower-priority receivers from handling this broadcast
            abortBroadcast();

            // While in protected mode, a detection switches to the disabled mode and opens the
            // confirm dialog.
            if (autoProtectToggle.isActivated()) {
                protectionController.reset();
            }
        }
    };
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // After the first pass, if the root view's visible area starts at y 0, the activity
            // applies its top margin. The activity check skips passes that arrive after detach.
            if (firstLayout) {
                firstLayout = false;
            } else if (getActivity() != null) {
                Rect rect = new Rect();
                rootView.getGlobalVisibleRect(rect);
                if (rect.top == 0) {
                    ((MainActivity) getActivity()).applyTopMargin();
                }
            }
        }
    };

    private void showConfigurationDialog() {
        new WelcomeDialog().show(getFragmentManager(), TAG);
    }

    /**
     * VpnService.prepare returns null when consent is already given; that path passes RESULT_OK
     * with code 70 to onActivityResult, so both paths go on the same way. If no activity can
     * handle the consent intent, error 4919 is broadcast instead.
     */
    private void requestVpnPermission() {
        final Intent vpnPrepare = VpnService.prepare(getActivity());
        if (vpnPrepare != null) {
            try {
                startActivityForResult(vpnPrepare, 70);
            } catch (ActivityNotFoundException e) {
                e.getMessage();
                AppUtils.broadcastError(getActivity(), 4919);
            }
        } else {
            onActivityResult(70, Activity.RESULT_OK, null);
        }
    }

    private void checkLocationPermission() {
        // Runs only on API 23 and later, where runtime permissions and checkSelfPermission exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean showPermissionDialog = prefs.getBoolean("preferences.show_location_permission", true);
            if (!locationPermissionChecked) {
                int previousPermission = prefs.getInt("preferences.revoked_permission", -1);
                int newPermission = getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

                // Show the dialog while the permission is not granted and it has either changed
                // since the last stored result or the rationale flag still asks for it. The
                // default of -1 equals PERMISSION_DENIED, so a first denied check is no change and
                // the flag, true by default, decides.
                if ((previousPermission != newPermission && newPermission != PackageManager.PERMISSION_GRANTED)
                        || (showPermissionDialog && newPermission != PackageManager.PERMISSION_GRANTED)) {
                    showLocationPermissionDialog();
                }
            }

            locationPermissionChecked = !locationPermissionChecked;
        }
    }

    /**
     * Example: blacklist on and antivirus off gives the middle state; both on give the default
     * high state; both off give low.
     */
    private void applyStateViews() {
        if (blacklistEnabled && antivirusEnabled) {
            stateView.setDefaultState();
            progressBar.showHigh();
        } else if (!blacklistEnabled && !antivirusEnabled) {
            stateView.setLowProtectionState();
            progressBar.showLow();
        } else {
            stateView.setMiddleProtectionState();
            progressBar.showMid();
        }
    }

    /**
     * A stored role that matches no CustomerRole constant makes valueOf throw
     * IllegalArgumentException; the role falls back to UNKNOWN, which is written back so the bad
     * value is not parsed again.
     */
    private void applyCustomerRole() {
        CustomerRole customerRole;

        try {
            customerRole = CustomerRole.valueOf(prefs.getString("preferences.lifecycle.customer_role",
                    CustomerRole.UNKNOWN.name()));
        } catch (IllegalArgumentException ex) {
            customerRole = CustomerRole.UNKNOWN;
            prefs.edit().putString("preferences.lifecycle.customer_role", CustomerRole.UNKNOWN.name()).apply();
        }

        // Only the two child roles change the layout: the auto-protect controls are hidden, and
        // the account button and state view switch to their child versions. Other roles keep the
        // defaults set in onCreateView.
        switch (customerRole) {
            case STANDALONE_CHILD:
            case CHILD:
                autoProtectToggle.setVisibility(View.GONE);
                autoProtectText.setVisibility(View.GONE);
                settingsButton.setText(R.string.home_securenet_account_button_child);
                stateView.setChildState();
                break;
        }
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Runs when the blacklist dialog is confirmed. It clears the stored BSSID through resetBssid,
     * returns to protected mode, then replays the saved auto-protect value, which defaults to
     * true.
     */
    private void enableAutoProtect() {
        boolean autoProtect = prefs.getBoolean("preferences.wifi_auto_protect", true);
        new WifiBlacklist(getActivity()).resetBssid();
        protectionController.showProtectedState();

        // Called directly because showProtectedState sets the toggle without notifying the
        // listener.
        wifiToggleListener.onCheckedChanged(autoProtectToggle, autoProtect);
    }

    /**
     * Removes the layout listener before the account web page is shown in place of this screen;
     * addLayoutListener adds it back.
     */
    private void openAccountPage() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        SmapiClient.trackExternalLink();
        listener.showFragment(ExternalWebFragment.newInstance(getString(R.string.url_home_securenet_account_button)), false);
    }

    /**
     * Reaches updateReceiver in this fragment, which calls refreshState, and any other receiver
     * registered for the same action.
     */
    private void broadcastStateUpdate() {
        Intent intent = new Intent();
        intent.setAction("action.updated_state");
        getActivity().sendBroadcast(intent);
    }

    /**
     * Starts from the display set by the feature flags and overrides it only when Wi-Fi is
     * connected and the VPN is not. Later checks win. Example: toggle off with vpn_revoked true
     * gives no protection. Toggle on with a blacklisted network first shows connecting, then ends
     * in low protection and blacklist mode.
     */
    private void refreshState() {
        boolean wifiConnected = prefs.getBoolean("preferences.wifi_state", false);
        boolean vpnConnected = prefs.getBoolean("preferences.vpn_connected", false);
        boolean vpnConnecting = prefs.getBoolean("preferences.vpn_connecting", false);
        boolean vpnRevoked = prefs.getBoolean("preferences.vpn_revoked", false);

        applyStateViews();

        if (wifiConnected && !vpnConnected) {
            if (!autoProtectToggle.isChecked()) {
                stateView.setNoProtectionState();
                progressBar.showLow();
            }
            if (vpnConnecting || autoProtectToggle.isChecked()) {
                stateView.setUndefinedState();
                progressBar.showConnecting();
            }
            if (vpnRevoked) {
                stateView.setNoProtectionState();
                progressBar.showLow();
            }
            if (new WifiBlacklist(getActivity()).isBlacklisted()) {
                stateView.setLowProtectionState();
                progressBar.showLow();
                protectionController.showBlacklistState();
            }
        }
    }

    private void showBlacklist() {
        WifiBlacklistDialog dialog = new WifiBlacklistDialog();
        dialog.setListener(this::enableAutoProtect);
        dialog.show(getFragmentManager(), TAG);
    }

    private void showLocationPermissionDialog() {
        locationDialog = new LocationPermissionDialog();
        locationDialog.show(getFragmentManager(), TAG);
    }

    /**
     * Re-requests the token; a later onReady from the controller then calls fetchIndividual.
     */
    @Override
    public void refresh() {
        if (authController != null) {
            authController.refreshToken();
        }
    }

    @Override
    public void onReady(StateObservable observable) {
        if (authController != null) {
            authController.fetchIndividual();
        }
    }

    @Override
    public void onError(StateObservable observable, int error) {
        SmapiClient.reportErrorCode(error);
        // Every error is reported, but only codes of 2049 or more are also broadcast; for example,
        // 2048 is only reported.
        if (error >= 2049) {
            AppUtils.broadcastError(getActivity(), error);
        }
    }

    @Override
    public void onResult(StateObservable observable, Object result) {
        // A HomeFragment result reloads both feature flags and, if the fragment is still attached,
        // redraws the state. Any other Fragment result is shown in place of this screen.
        if (result instanceof Fragment) {
            if (result instanceof HomeFragment) {
                blacklistEnabled = prefs.getBoolean("preferences.blacklist", false);
                antivirusEnabled = prefs.getBoolean("preferences.antivirus", false);


                if (isAdded()) {
                    refreshState();
                }
            } else {

                Fragment fragment = (Fragment) result;
                listener.showFragment(fragment, true);
            }
        }
    }

    @Override
    public void showRequestDialog() {
        if (confirmDialog == null) {
            confirmDialog = new GigacubeDialog();
            confirmDialog.setListener(() -> confirmDialog = null);
            confirmDialog.show(getFragmentManager(), TAG);
        }
    }

    @Override
    public void onCleared(StateObservable observable) {
        // Cleared auth state sends the user back to the login screen.
        listener.showFragment(LoginFragment.newInstance(), true);
    }

    @Override
    public void registerGigacubeReceiver() {
        IntentFilter filter = new IntentFilter("action.gigacube_detected");
        // Priority 1 runs this receiver before priority-0 receivers of the same ordered broadcast,
        // and its abortBroadcast stops them from getting it.
        filter.setPriority(1);
        getActivity().registerReceiver(gigacubeReceiver, filter);
    }

    @Override
    public void unregisterGigacubeReceiver() {
        // Called by ProtectionController.stop from onPause.
        getActivity().unregisterReceiver(gigacubeReceiver);
    }

    @Override
    public void showProtectedState() {
        boolean autoProtect = prefs.getBoolean("preferences.wifi_auto_protect", true);
        // Set without the listener, which would undo a check while the toggle is not activated yet.
        autoProtectToggle.setOnCheckedChangeListener(null);
        autoProtectToggle.setChecked(autoProtect);
        autoProtectToggle.setOnCheckedChangeListener(wifiToggleListener);
        // Activating lets the toggle listener act again. Removing the click handler drops the
        // dialog opener set by the disabled or blacklist mode.
        autoProtectToggle.setActivated(true);
        autoProtectToggle.setOnClickListener(null);
        autoProtectText.setText(R.string.home_text2);
        settingsButton.setEnabled(true);
        settingsButton.setAlpha(1f);
    }

    @Override
    public void showDisabledState() {
        // Deactivated before unchecking, so the listener treats the change as a no-op and starts
        // or stops no VPN. Clicking the toggle now opens the confirm dialog.
        autoProtectToggle.setActivated(false);
        autoProtectToggle.setChecked(false);
        settingsButton.setEnabled(false);
        settingsButton.setAlpha(0.5f);
        autoProtectToggle.setOnClickListener((v) -> showRequestDialog());
    }

    @Override
    public void showBlacklistState() {
        // As in the disabled mode, the uncheck reaches no VPN logic. Clicking the toggle opens the
        // blacklist dialog, whose confirmation calls enableAutoProtect.
        autoProtectToggle.setActivated(false);
        autoProtectToggle.setChecked(false);
        autoProtectText.setText(R.string.home_wifi_blacklist);
        autoProtectToggle.setOnClickListener((v) -> showBlacklist());
    }

    /**
     * Adds back the layout listener that openAccountPage removes.
     */
    public void addLayoutListener() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 70 is the VPN consent request made by requestVpnPermission and onResume. On
        // consent, notification 8 is cancelled and a connectivity check is scheduled. On cancel,
        // the flag stops the next onResume from prompting.
        if (requestCode == 70) {
            if (resultCode == Activity.RESULT_OK) {
                SmapiClient.trackVpnEnabled();
                AppUtils.cancelNotification(getActivity(), 8);

                ConnectivityCheckThread.scheduleConnectivityCheck(getActivity());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                SmapiClient.trackVpnDisabled();
                vpnPermissionDenied = true;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registered in onAttach and unregistered in onDetach, so state broadcasts keep updating
        // this fragment across pause and resume.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.updated_state");
        filter.setPriority(0);
        getActivity().registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SmapiClient.trackShowMain();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // prefs must be set before applyCustomerRole and refreshState, both of which read it and
        // the views found below.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setHasOptionsMenu(true);

        autoProtectToggle = rootView.findViewById(R.id.home_wifi_auto_protect);
        autoProtectText = rootView.findViewById(R.id.auto_protect_text);
        settingsButton = rootView.findViewById(R.id.home_settings_button);
        progressBar = rootView.findViewById(R.id.protectionProgressBar);
        stateView = rootView.findViewById(R.id.stateView);

        stateView.setListener(stateViewListener);

        // The saved value, which defaults to on, is restored before the listener is attached, so
        // restoring it starts or stops no VPN.
        autoProtectToggle.setChecked(prefs.getBoolean("preferences.wifi_auto_protect", true));
        autoProtectToggle.setActivated(true);
        autoProtectToggle.setOnCheckedChangeListener(wifiToggleListener);
        settingsButton.setOnClickListener((v) -> openAccountPage());

        applyCustomerRole();

        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.default_actionbar_title));
        }

        blacklistEnabled = prefs.getBoolean("preferences.blacklist", false);
        antivirusEnabled = prefs.getBoolean("preferences.antivirus", false);

        refreshState();

        // The listener skips the first layout pass
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the priority receiver and detaches from the auth controller; onResume creates a
        // new controller.
        protectionController.stop();

        if (authController != null) {
            authController.cancelTask();
            authController.removeObserver(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The rationale answer becomes the next show_location_permission value, and the first
            // grant result becomes the stored permission that checkLocationPermission compares
            // against.
            prefs.edit()
                    .putBoolean("preferences.show_location_permission",
                            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)).apply();

            // An interrupted request delivers no results and leaves the stored value.
            if (grantResults.length > 0) {
                prefs.edit().putInt("preferences.revoked_permission", grantResults[0]).apply();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // auth_failed is used once: it is cleared and the user is sent to login, with none of the
        // other resume steps run.
        if (prefs.getBoolean("auth_failed", false)) {
            prefs.edit().putBoolean("auth_failed", false).apply();
            listener.showFragment(LoginFragment.newInstance(), true);
        } else {
            // The welcome dialog appears only once, because it is marked done before it is shown.
            if (!prefs.getBoolean("preferences.configuration_done", false)) {
                prefs.edit().putBoolean("preferences.configuration_done", true).apply();
                showConfigurationDialog();
            }

            if (!vpnPermissionDenied) {
                final Intent vpnPrepare = VpnService.prepare(getActivity());
                if (vpnPrepare != null) {
                    startActivityForResult(vpnPrepare, 70);
                }
            }
            vpnPermissionDenied = false;

            // skip_vf_service_requests skips one token refresh and is then cleared, so the next
            // resume refreshes again.
            if (!prefs.getBoolean("skip_vf_service_requests", false)) {
                authController = new AuthController(getActivity(),
                        new OpenIdClient(getActivity()).getApi());
                authController.addObserver(this);
                authController.refreshToken();
            } else {
                prefs.edit().putBoolean("skip_vf_service_requests", false).apply();
            }

            // The location check runs on API 26 and later, and only while no location dialog has
            // been created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && locationDialog == null) {
                checkLocationPermission();
            }

            // The state broadcast goes out before the controller starts, and start may then switch
            // to the disabled mode on a private network.
            broadcastStateUpdate();

            protectionController.start();
        }
    }
}
