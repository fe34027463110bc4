// Stand-in for the strongSwan Android library: replaces its VpnProfile (one stored VPN
// configuration), with only the members the app calls.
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
    public long getId() {
        return id;
    }

    /** Gets the user name. */
    public String getUsername() {
        return username;
    }

    /** Gets the password. */
    public String getPassword() {
        return password;
    }

    /** Gets the profile name. */
    public String getName() {
        return name;
    }

    /** Sets the profile name. */
    public void setName(String name) {
        this.name = name;
    }

    /** Sets the gateway (the VPN server's host name). */
    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    /** Sets the remote identity the server must prove. */
    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    /** Sets the VPN type. */
    public void setVpnType(VpnType vpnType) {
        this.vpnType = vpnType;
    }

    /** Sets the MTU; null means the default. */
    public void setMTU(Integer mtu) {
        this.mtu = mtu;
    }

    /** Sets the server port; null means the default. */
    public void setPort(Integer port) {
        this.port = port;
    }

    /** Sets the subnets kept out of the tunnel (space-separated CIDR ranges). */
    public void setExcludedSubnets(String excludedSubnets) {
        this.excludedSubnets = excludedSubnets;
    }
}
