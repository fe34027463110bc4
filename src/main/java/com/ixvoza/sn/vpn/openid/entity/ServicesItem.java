/*
 * Gson model for one entry in Individual's services list. The two enums are parsed by constant
 * name; a JSON value that names no constant becomes null, not UNKNOWN.
 */
package com.ixvoza.sn.vpn.openid.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServicesItem {

    @SerializedName("provisioningStatus")
    @Expose
    private ProvisioningStatus provisioningStatus;

    @SerializedName("customerRole")
    @Expose
    private CustomerRole customerRole;

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("status")
    @Expose
    private boolean status = false;

    public ProvisioningStatus getProvisioningStatus() {
        return provisioningStatus;
    }

    public CustomerRole getCustomerRole() {
        return customerRole;
    }

    public String getType() {
        return type;
    }

    public boolean isStatus() {
        return status;
    }


    public void setCustomerRole(CustomerRole customerRole) {
        this.customerRole = customerRole;
    }

    public void setProvisioningStatus(ProvisioningStatus provisioningStatus) {
        this.provisioningStatus = provisioningStatus;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }
}
