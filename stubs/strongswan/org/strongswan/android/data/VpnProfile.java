// Stand-in for the strongSwan Android library: replaces its VpnProfile (one stored VPN
// configuration), with only the members the app calls, under the names the app calls them by.
package org.strongswan.android.data;

public class VpnProfile {

    // Package-private so that VpnProfileDataSource can store and load every field.
    long id = -1;
    String name;
    String gateway;
    String remoteId;
    VpnType vpnType;
    Integer mtu;
    Integer port;
    String excludedSubnets;
    String username;
    String password;

    /** Gets the id the profile store gave this profile (-1 until stored). */
    public long e() {
        return id;
    }

    /** Gets the user name. */
    public String t() {
        return username;
    }

    /** Gets the password. */
    public String k() {
        return password;
    }

    /** Gets the profile name. */
    public String j() {
        return name;
    }

    /** Sets the profile name. */
    public void f(String name) {
        this.name = name;
    }

    /** Sets the gateway (the VPN server's host name). */
    public void h(String gateway) {
        this.gateway = gateway;
    }

    /** Sets the remote identity the server must prove. */
    public void c(String remoteId) {
        this.remoteId = remoteId;
    }

    /** Sets the VPN type. */
    public void a(VpnType vpnType) {
        this.vpnType = vpnType;
    }

    /** Sets the MTU; null means the default. */
    public void b(Integer mtu) {
        this.mtu = mtu;
    }

    /** Sets the server port; null means the default. */
    public void f(Integer port) {
        this.port = port;
    }

    /** Sets the subnets kept out of the tunnel (space-separated CIDR ranges). */
    public void b(String excludedSubnets) {
        this.excludedSubnets = excludedSubnets;
    }
}
