package com.ixvoza.sn.vpn.connector;

/**
 * This interface defines which methods should a VPN implements and which helpers are supported.
 * <p>
 * Consider using the {@link ConnectionService} in order to perform VPN operations such as start/stop.
 */
public interface VpnConnector {

  /**
   * This method checks that the user has configured the VPN on the device.
   *
   * @return boolean VPN exists or not
   */
  boolean hasVpnProfile();

  /**
   * This method stops the VPN.
   */
  void stopVpn();

  /**
   * This method starts the VPN.
   */
  void startVpn();

  // Marker interface implemented by ConnectionService.
  interface Callback {

  }
}
