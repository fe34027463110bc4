/*
 * Runs at launch to record whether Wi-Fi is connected and to pick the first screen.
 * decideNextScreen reads flags from the default shared preferences and sets an action string on an
 * intent for MainActivity, which maps that action to a fragment. When configuration is done, the
 * choice waits on an asynchronous token refresh whose callbacks set the action and call proceed
 * themselves, so each path calls proceed once. proceed holds the splash until at least two seconds
 * have passed since onCreate, then launches the intent and finishes. The timer is kept in a field
 * so onDestroy can cancel it.
 */
package com.ixvoza.sn.vpn;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.gson.Gson;
import com.ixvoza.sn.vpn.openid.OpenIdApi;
import com.ixvoza.sn.vpn.openid.OpenIdClient;
import com.ixvoza.sn.vpn.openid.entity.RefreshToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.UUID;

/**
 * Splash screen that stores the Wi-Fi state and then decides whether the user should be shown
 * the welcome screen, the terms and conditions, the login screen, the home screen,
 * the non-customer screen or the no-SIM screen.
 */

public class LoadingScreenActivity extends Activity {
    private SharedPreferences prefs;
    /**
     * Created in decideNextScreen; its action may be set later from the refresh callback, and the
     * timer's onFinish starts it.
     */
    private Intent nextIntent;
    /**
     * Taken in onCreate before any preference or network work, so the token refresh time counts
     * toward the two-second display.
     */
    private long startTime;
    private CountDownTimer timer;

    /**
     * Turns off the flag VpnApplication sets on upgrades from version code 591 or older, and
     * cancels notification id 11.
     */
    private void clearUpdateNotification() {
        prefs.edit().putBoolean("preferences.update_2_0_6.show_notification", false).apply();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(11);
        }
    }

    private void waitAndStart(long startTime) {
        long     displayTime = 2000L;
        long     stopTime    = System.currentTimeMillis();
        // Remaining display time: 600 ms after onCreate gives 2000 - 600 = 1400 ms; after 2500 ms
        // the result is -500, which is clamped to 0.
        long     delay       = displayTime - (stopTime - startTime);
        if (delay <= 0L) {
            delay = 0L;
        }
        // The interval equals the total, so onTick does nothing useful and only onFinish matters.
        timer = new CountDownTimer(delay, delay) {
            @Override
            public void onTick(long remaining) {
                // Do nothing.
            }

            @Override
            public void onFinish() {
                startActivity(nextIntent);
                // Finishing removes the splash so back from MainActivity does not return to it.
                finish();
            }
        };
        timer.start();
    }

    private boolean isAirplaneModeOn() {
        // A missing setting reads as 0, meaning airplane mode is off.
        return Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private void proceed() {
        waitAndStart(startTime);
        clearUpdateNotification();
    }

    private void storeWifiState() {
        ConnectivityManager cm        = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo         wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        prefs.edit().putBoolean("preferences.wifi_state", wifiState.isConnected()).apply();
    }

    private void decideNextScreen() {
        nextIntent = new Intent(this, MainActivity.class);

        // These defaults decide a fresh install: no stored SIM state counts as no SIM. The checks
        // run in priority order, so on first start a SIM with an accepted operator goes to welcome
        // even if configuration_done is true.
        boolean noSimCard      = prefs.getBoolean("preferences.no_sim_present", true);
        boolean correctOpco    = prefs.getBoolean("preferences.network_operator", false);
        boolean configDone     = prefs.getBoolean("preferences.configuration_done", false);
        boolean firstStart     = prefs.getBoolean("preferences.first_start", true);
        boolean tacAccepted    = prefs.getBoolean("preferences.tac_accepted", false);

        if (noSimCard || isAirplaneModeOn()) {
            nextIntent.setAction("action.start.no_sim_card");
        } else if (!correctOpco) {
            nextIntent.setAction("action.start.non_vf_customer");
        } else if (firstStart) {
            // Auto-protect is switched on only on the welcome path.
            prefs.edit().putBoolean("preferences.wifi_auto_protect", true).apply();
            nextIntent.setAction("action.start.welcome");
        } else if (!tacAccepted) {
            nextIntent.setAction("action.start.tac");
        } else if (configDone) {
            refreshSession();
            return; // proceed() is called once the token refresh has finished
        } else {
            nextIntent.setAction("action.start.login");
        }

        proceed();
    }

    private void refreshSession() {
        OpenIdApi api          = new OpenIdClient(this).getApi();

        Gson           gson        = new Gson();
        // A missing entry gives null, and Gson returns null for null input, which sends the user
        // to login.
        String          json        = prefs.getString("TOKEN_DATA", null);
        RefreshToken refreshToken = gson.fromJson(json, RefreshToken.class);

        if (refreshToken == null) {
            nextIntent.setAction("action.start.login");
            proceed();
            return;
        }

        // Each refresh gets a new random UUID string. The call runs on the IO scheduler and its
        // callbacks run on the main thread, where prefs and the timer are used.
        api.rxRefresh(refreshToken, UUID.randomUUID().toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                success -> {
                    // The refreshed token replaces the stored one for the next launch.
                    prefs.edit().putString("TOKEN_DATA", gson.toJson(success)).apply();
                    nextIntent.setAction("action.start.home");
                    proceed();
                },
                error -> {
                    // Can't use this stored data.
                    nextIntent.setAction("action.start.login");
                    proceed();
                }
            );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_screen);

        startTime = System.currentTimeMillis();
        prefs     = PreferenceManager.getDefaultSharedPreferences(this);

        // prefs must be assigned first, since both calls read or write it.
        storeWifiState();
        decideNextScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left during the wait opens no next screen.
        if (timer != null) {
            timer.cancel();
        }
    }
}
