/*
 * Gson model for a user record returned by getIndividual. It holds a services list plus the
 * msisdn, acr and emailAddress strings, each mapped by its @SerializedName. Keys missing from the
 * JSON leave the field null, so callers may get a null services list rather than an empty one.
 */
package com.ixvoza.sn.vpn.openid.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Individual {

    @SerializedName("services")
    @Expose
    private List<ServicesItem> services;

    @SerializedName("msisdn")
    @Expose
    private String msisdn;

    @SerializedName("acr")
    @Expose
    private String acr;

    @SerializedName("emailAddress")
    @Expose
    private String emailAddress;

    public List<ServicesItem> getServices() {
        return services;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getAcr() {
        return acr;
    }

    public String getEmailAddress() {
        return emailAddress;
    }


    public void setAcr(String acr) {
        this.acr = acr;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setServices(List<ServicesItem> services) {
        this.services = services;
    }
}
