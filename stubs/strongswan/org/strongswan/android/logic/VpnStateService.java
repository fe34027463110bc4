// Stand-in for the strongSwan Android library: replaces its VpnStateService, of which the app uses
// only the State and ErrorState values carried in "org.strongswan.android.VPN_STATUS" broadcasts.
package org.strongswan.android.logic;

public class VpnStateService {

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        UNREACHABLE
    }
}
