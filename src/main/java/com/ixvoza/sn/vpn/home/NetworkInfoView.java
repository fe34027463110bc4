/*
 * Shows the current connection as either a Wi-Fi network name or a mobile network generation, each
 * with its own icon. An inner receiver does the update: it reads the stored Wi-Fi flag, then asks
 * WifiManager for the SSID or the generation resolver for the mobile type. The view runs the
 * receiver once at construction. After that it runs on each action.updated_state broadcast
 * received while the view is attached to a window.
 */
package com.ixvoza.sn.vpn.home;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.fragments.NetworkGenerationResolver;

public class NetworkInfoView extends RelativeLayout {

  private static final String TAG = NetworkInfoView.class.getSimpleName();
  /**
   * Created in a field initializer before the fields it reads are assigned. This works because it
   * touches them only when onReceive runs, and the first call happens at the end of init after all
   * of them are set.
   */
  private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
    private void showMobileNetworkType(String networkType) {
      connectionNameText
          .setText(NetworkInfoView.this.context.getString(R.string.vodafone_network_type, networkType));
      connectionTypeImage.setImageResource(R.drawable.connection_cell_icon);
    }

    private void showWifiNetwork(String ssid) {
      connectionNameText.setText(ssid);
      connectionTypeImage.setImageResource(R.drawable.connection_wifi_icon);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // The Wi-Fi flag comes from shared preferences, not the live connection, so the shown
      // network follows whatever last wrote that flag.
      boolean wifiState = preferences.getBoolean("preferences.wifi_state", false);

      if (wifiState) {
        showWifiNetwork(getSsid(wifiManager.getConnectionInfo()));
      } else {
        showMobileNetworkType(networkTypeProvider.getNetworkGeneration());
      }
    }
  };
  private SharedPreferences preferences;
  private Context context;
  private NetworkGenerationResolver networkTypeProvider;
  private WifiManager wifiManager;
  private TextView connectionNameText;
  private ImageView connectionTypeImage;

  public NetworkInfoView(Context context) {
    super(context);
    init(context);
  }

  public NetworkInfoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public NetworkInfoView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public NetworkInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context);
  }

  private void registerNetworkReceiver() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("action.updated_state");
    // SYSTEM_LOW_PRIORITY is the lowest normal priority, so for an ordered broadcast this receiver
    // runs after the others.
    intentFilter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
    this.context.registerReceiver(this.networkStateReceiver, intentFilter);
  }

  private void init(Context context) {
    this.context = context;
    this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    this.networkTypeProvider = new NetworkGenerationResolver(this.context);
    this.wifiManager =
        (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    LayoutInflater.from(context).inflate(R.layout.network_info, this, true);
    this.connectionNameText = findViewById(R.id.connectionName);
    this.connectionTypeImage = findViewById(R.id.connectionTypeImage);

    // Show the current connection right away
    this.networkStateReceiver.onReceive(this.context, null);
  }

  /**
   * Strips quotes and the unknown-SSID placeholder in either case, so a quoted Home becomes Home
   * and an unavailable name becomes empty. A null WifiInfo or SSID ends in the catch and also
   * yields an empty string.
   */
  private static String getSsid(WifiInfo connectionInfo) {
    try {
      return connectionInfo
          .getSSID()
          .replace("\"", "")
          .replace("<unknown ssid>", "")
          .replace("<UNKNOWN SSID>", "");

    } catch (NullPointerException e) {
      e.getMessage();

      return "";
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Registration is tied to attachment so that each attach pairs with one unregister in
    // onDetachedFromWindow; unregistering a receiver that was never registered throws.
    registerNetworkReceiver();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    this.context.unregisterReceiver(this.networkStateReceiver);
  }
}
