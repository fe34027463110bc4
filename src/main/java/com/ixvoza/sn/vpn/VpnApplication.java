/*
 * Sets up process-wide state when the app starts. It records a start time, stores SIM operator
 * details or starts SimStateService to wait for a ready SIM, and runs one-time migrations keyed on
 * the previously stored version code. It then saves the current version code and registers the
 * app-wide receivers. Its VPN up and down callbacks mirror the state into preferences. The flags
 * written here, such as no_sim_present, network_operator and tac_accepted, are the ones
 * LoadingScreenActivity reads to pick the first screen.
 */
package com.ixvoza.sn.vpn;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.ixvoza.sn.vpn.connectivity.ConnectivityCheckThread;
import com.ixvoza.sn.vpn.smapi.SmapiClient;

import java.util.Locale;
import java.util.Map;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

public class VpnApplication extends Application implements VpnDetector.VpnStateListener {
    private SharedPreferences prefs;
    private TelephonyManager telephonyManager;

    @Override
    public void onVpnDown() {
        prefs.edit().putBoolean("preferences.vpn_connected", false).apply();
        // A dropped VPN triggers a fresh connectivity check.
        ConnectivityCheckThread.scheduleConnectivityCheck(getApplicationContext()); // Schedule a connectivity check
    }

    @Override
    public void onVpnUp() {
        prefs.edit().putBoolean("preferences.vpn_connected", true).apply();
    }

    private void migrateVpnProfile() {
        VpnProfileDataSource profileStore = new VpnProfileDataSource(this);
        profileStore.open();
        // Only the profile with id 1 is updated; if it doesn't exist, nothing changes.
        VpnProfile profile = profileStore.getVpnProfile(1L);
        if (profile != null) {
            profile.setExcludedSubnets(getString(R.string.excluded_subnets));
            profileStore.updateVpnProfile(profile);
        }
        profileStore.close();
    }

    private void recordStartTime() {
        long currentTime = System.currentTimeMillis();
        prefs.edit().putLong("preferences.smapi.start_time", currentTime).apply();
    }
    
    private void storeAppVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            prefs.edit().putInt("preferences.app_version_number", info.versionCode).apply();
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    private void startSimStateIfNeeded() {
        // When the SIM isn't ready yet, the service waits for it and calls storeOperatorIfSimReady
        // again.
        if (storeOperatorIfSimReady() == false) {
            Intent intent = new Intent(this, SimStateService.class);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void runUpgradeMigrations() {
        // The version code stored on the previous run, or 0 if there is none. Example: from 594
        // the notification flag is skipped, the VPN profile is migrated and, if configuration was
        // done, the terms are marked accepted.
        int oldVersion = prefs.getInt("preferences.app_version_number", 0);

        if (oldVersion <= 591) {
            prefs.edit().putBoolean("preferences.update_2_0_6.show_notification", true).apply();
        }

        if (oldVersion <= 596) {
            migrateVpnProfile();
        }

        // When upgrading from version code 652 or older with a finished configuration, mark T&Cs as already accepted
        if (oldVersion <= 652 && prefs.getBoolean("preferences.configuration_done", false)) {
            prefs.edit().putBoolean("preferences.tac_accepted", true).apply();
        }
    }

    // Store the operator code from the SIM card if the SIM is ready.
    public boolean storeOperatorIfSimReady() {
        // A SIM that isn't ready, or one with no operator code, marks the device as having no SIM
        // and returns false.
        boolean simNotReady = TelephonyManager.SIM_STATE_READY != telephonyManager.getSimState();
        String operator = telephonyManager.getSimOperator();

        if (simNotReady || operator == null || operator.isEmpty()) {
            prefs.edit().putBoolean("preferences.no_sim_present", true).apply();
            return false;
        }

        SharedPreferences.Editor editor = prefs.edit();
        Map<String, String> opcoMap = AppUtils.loadKeyValues(this, R.array.vf_opco_mappings);
        // The operator counts as accepted only if its code is a key in the mapping array.
        editor.putBoolean("preferences.network_operator", opcoMap.containsKey(operator));
        editor.putBoolean("preferences.no_sim_present", false);
        editor.putBoolean("preferences.vpn_connecting", false);
        editor.apply();

        // Pushes the current VPN state into the callbacks now, since the VPN may already be up.
        VpnDetector.dispatchVpnState(this); // VPN might be connected already

        updateLocale();

        return true;
    }

    public void updateLocale() {
        Locale locale;
        SharedPreferences.Editor editor = prefs.edit();

        // The override forces US English; otherwise the SIM's country code is used.
        if (prefs.getBoolean("preference.override_language", false) == true) {
            locale = Locale.US;
        } else {
            String countryIso = telephonyManager.getSimCountryIso();
            if (countryIso.isEmpty()) {
                return;
            }

            // The country code is passed as the language, so a code such as "de" gives the locale
            // "de", which is stored as preferences.opco.
            locale = new Locale(countryIso);
        }

        if (locale.toString().isEmpty()) {
            return;
        }

        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        editor.putString("preferences.opco", locale.toString());
        // Updates the base context's resources so later string lookups use the new locale.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        editor.apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SmapiClient.init(this);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // prefs must be set before the calls below, which all use it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        recordStartTime();
        startSimStateIfNeeded();
        // Migrations read the old version code, so they run before storeAppVersion overwrites it.
        runUpgradeMigrations();
        storeAppVersion();

        ReceiverRegistrar registrar = new ReceiverRegistrar(this);
        registrar.registerAll(); // Register the app-wide broadcast receivers.
    }
}
