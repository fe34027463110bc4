/*
 * Holds the certificate and protection flags read from a provisioning response. Setters that take
 * a String turn it into a boolean with Boolean.parseBoolean, so only a case-insensitive "true"
 * sets a flag, and null or any other text clears it. Two pairs of flags are linked: setting
 * harmful websites protection also overwrites blacklist, and setting virus protection also
 * overwrites antivirus, so whichever setter of a pair runs last decides the value read back.
 */
package com.ixvoza.sn.vpn.provisioning;

public class FacadeUser {

    private String certificate;
    private boolean harmfulWebsitesProtection;
    private boolean antivirus;
    private boolean virusProtection;
    private boolean blacklist;

    public String getCertificate() {

        return this.certificate;
    }

    public void setApiKey(String apiKey) {

    }

    public void setAntivirus(boolean antivirus) {

        this.antivirus = antivirus;
    }

    public void setApiSecret(String apiSecret) {

    }

    public void setBlacklist(boolean blacklist) {

        this.blacklist = blacklist;
    }

    public void setBlockedCategory(String blockedCategory) {

    }

    public void setProtectionDefault(boolean protectionDefault) {

    }

    public boolean isAntivirus() {

        return this.antivirus;
    }

    public void setCertificate(String certificate) {

        this.certificate = certificate;
    }

    public void setDeviceType(String deviceType) {

    }

    public void setHarmfulWebsitesProtection(String harmfulWebsitesProtection) {

        // Example: "TRUE" gives true, while null (attribute absent) gives false and also resets
        // blacklist to false.
        this.harmfulWebsitesProtection = Boolean.parseBoolean(harmfulWebsitesProtection);
        this.blacklist = this.harmfulWebsitesProtection;
    }

    public void setHttpsInspection(String httpsInspection) {

    }

    public void setIdentifier(String identifier) {

    }

    public void setMaturityLevel(String maturityLevel) {

    }

    public void setPushApiKey(String pushApiKey) {

    }

    public void setQuietTimeFiltering(String quietTimeFiltering) {

        Boolean.parseBoolean(quietTimeFiltering);
    }

    public void setType(String type) {

    }

    public void setVersion(String version) {

    }

    public boolean isBlacklist() {

        return this.blacklist;
    }

    public void setVirusProtection(String virusProtection) {

        this.virusProtection = Boolean.parseBoolean(virusProtection);
        this.antivirus = this.virusProtection;
    }
}
