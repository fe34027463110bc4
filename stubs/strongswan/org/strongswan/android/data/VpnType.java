// Stand-in for the strongSwan Android library: replaces its VpnType (the tunnel's authentication
// type), with only the value the app uses.
package org.strongswan.android.data;

public enum VpnType {
    IKEV2_CERT
}
