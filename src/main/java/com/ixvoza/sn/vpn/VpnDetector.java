package com.ixvoza.sn.vpn;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class VpnDetector {

    /**
     * Implemented by classes that are interested in tun0 state changes
     */
    public interface VpnStateListener {

        void onVpnDown();

        void onVpnUp();
    }

    /**
     * The tunnel counts as up only for an interface named tun0 (in any case) that is up and has at
     * least one address.
     */
    private static boolean isTunnelUp() {
        try {
            for (NetworkInterface netInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (netInterface.isUp() && !netInterface.getInterfaceAddresses().isEmpty() &&
                        netInterface.getName().equalsIgnoreCase("tun0")) {
                    return true;
                }
            }
        } catch (SocketException ex) {
            // If the interfaces cannot be listed, the tunnel is reported as down.
            ex.getMessage();
        }
        return false;
    }

    /**
     * Check for a tun0 device.
     *
     * @param listener receives the detected tunnel state
     */
    public static void dispatchVpnState(final VpnStateListener listener) {
        // The listener is called synchronously on the caller's thread.
        if (isTunnelUp()) {
            listener.onVpnUp();
        } else {
            listener.onVpnDown();
        }
    }
}
