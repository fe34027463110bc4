/*
 * Starts and stops strongSwan's CharonVpnService for the profile stored under id 1. The profile
 * data source is opened for each lookup and closed before the result is used.
 */
package com.ixvoza.sn.vpn.connector;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.CharonVpnService;

/**
 * Always uses the stored profile with id 1. The connecting flag blocks repeated starts until
 * stopVpn clears it, or a start finds no profile.
 */
public class StrongSwanVpnConnector implements VpnConnector {

  private boolean connecting = false;
  private Context context;

  public StrongSwanVpnConnector(Context context) {
    this.context = context;
  }

  /**
   * Packs the profile id, credentials, name and a requires-password flag under the keys placed on
   * the CharonVpnService start intent.
   */
  private Bundle buildExtras(VpnProfile profile) {
    Bundle extras = new Bundle();

    extras.putLong("_id", profile.getId());
    extras.putString("username", profile.getUsername());
    extras.putString("password", profile.getPassword());
    extras.putBoolean("org.strongswan.android.MainActivity.REQUIRES_PASSWORD", true);
    extras.putString("org.strongswan.android.MainActivity.PROFILE_NAME", profile.getName());

    return extras;
  }

  @Override
  public boolean hasVpnProfile() {
    VpnProfileDataSource dataSource = new VpnProfileDataSource(context);
    dataSource.open();
    VpnProfile vpnProfile = dataSource.getVpnProfile(1L);
    dataSource.close();

    return vpnProfile != null;
  }

  @Override
  public void stopVpn() {
    // Sends CharonVpnService an intent without profile extras, then clears the flag so the next
    // startVpn can proceed.
    Intent service = new Intent(context, CharonVpnService.class);
    context.startService(service);
    connecting = false;
  }

  @Override
  public void startVpn() {
    if (connecting) {
      return;
    }
    // Set before the profile lookup, so a second call during that lookup returns early. After a
    // successful start it stays true until stopVpn.
    connecting = true;

    VpnProfileDataSource dataSource = new VpnProfileDataSource(context);
    dataSource.open();
    VpnProfile vpnProfile = dataSource.getVpnProfile(1L);
    dataSource.close();
    if (vpnProfile == null) {
      connecting = false;
      return;
    }

    Bundle bundle = buildExtras(vpnProfile);

    Intent service = new Intent(context, CharonVpnService.class);
    service.putExtras(bundle);
    context.startService(service);
  }
}
