/*
 * Runs VPN connect and disconnect requests as a foreground service. The static startVpn and
 * stopVpn helpers start the service with an action string. onStartCommand then reads preferences,
 * picks up the shared strongSwan connector and dispatches on that action. A connect request passes
 * several gates, then either opens the main screen for VPN permission or hands over to
 * VpnDetector. onVpnDown starts the connector on a background thread.
 */
package com.ixvoza.sn.vpn.connector;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.ixvoza.sn.vpn.MainActivity;
import com.ixvoza.sn.vpn.VpnDetector;
import com.ixvoza.sn.vpn.connectivity.PrivateNetworkDetector;
import com.ixvoza.sn.vpn.updatenotifier.NotificationFactory;

public class ConnectionService extends Service implements VpnDetector.VpnStateListener,
    VpnConnector.Callback {

  private static final String TAG = ConnectionService.class.getSimpleName();
  /**
   * One connector for the whole process, created with the first service context. Its connecting
   * flag therefore persists between requests and service instances.
   */
  private static StrongSwanVpnConnector instance;
  private String action;
  private SharedPreferences preferences;
  private VpnConnector connector;

  private static StrongSwanVpnConnector getInstance(Context context) {
    if (instance == null) {
      instance = new StrongSwanVpnConnector(context);
    }
    return instance;
  }

  private static void startServiceWithAction(Context context, String action) {
    Intent intent = new Intent(context, ConnectionService.class);
    intent.setAction(action);

    // From Android O, startForegroundService requires the service to call startForeground shortly
    // after starting, and onCreate does that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  public static void startVpn(Context context) {
    startServiceWithAction(context, "action.connect_vpn");
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Notification notification = new NotificationFactory(this).buildNotification();
    startForeground(10001, notification);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is ignored, which leaves the fields from the previous command in place.
    if (intent != null) {
      action = intent.getAction();
      preferences =
          PreferenceManager.getDefaultSharedPreferences(this);
      connector = getInstance(this);
      handleAction();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void handleAction() {
    if ("action.disconnect_vpn".equalsIgnoreCase(action)) {
      connector.stopVpn();
      stopSelf();
    }
    if ("action.connect_vpn".equalsIgnoreCase(action)) {
      connectVpn();
    }
  }

  public static void stopVpn(Context context) {
    startServiceWithAction(context, "action.disconnect_vpn");
  }

  /**
   * The gates run in order: setup and auto-protect done, Wi-Fi flagged as connected, a stored
   * profile present. Each failure stops the service. A private network instead sends an ordered
   * broadcast and leaves the service running.
   */
  private void connectVpn() {
    if (!isConfigured()) {
      stopSelf();
      return;
    }

    if (!isWifiConnected()) {
      stopSelf();
      return;
    }

    boolean hasProfile = connector.hasVpnProfile();
    if (!hasProfile) {
      stopSelf();
      return;
    }

    if (new PrivateNetworkDetector().isPrivateNetwork()) {
      sendOrderedBroadcast(new Intent("action.gigacube_detected"), null /* receiverPermission */);
      return;
    }

    // prepare returns an intent while VPN permission is still needed, and in that case the main
    // activity is opened instead of connecting.
    Intent intent = VpnService.prepare(this);
    if (intent != null) {
      openMainActivity();
    } else {
      VpnDetector.dispatchVpnState(this);
    }
  }

  private boolean isConfigured() {
    boolean configurationDone = preferences.getBoolean(
        "preferences.configuration_done", false);
    boolean autoProtect = preferences.getBoolean("preferences.wifi_auto_protect", false);

    return configurationDone && autoProtect;
  }

  /**
   * Reads the last stored Wi-Fi flag rather than querying the system.
   */
  private boolean isWifiConnected() {
    return preferences.getBoolean("preferences.wifi_state", false);
  }

  private void openMainActivity() {
    Intent intent = new Intent(this, MainActivity.class);
    intent.setAction("action.start.home");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
  }

  @Override
  public void onVpnDown() {
    // The connector's startVpn runs on its own thread, and the service stops at once while that
    // thread continues.
    Thread connectThread = new Thread(connector::startVpn);
    connectThread.start();
    stopSelf();
  }

  @Override
  public void onVpnUp() {
  }
}
