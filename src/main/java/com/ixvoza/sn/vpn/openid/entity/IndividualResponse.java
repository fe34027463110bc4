/*
 * Gson fills the field from the JSON member "individual"; with @Expose it is still read when only
 * exposed fields count.
 */
package com.ixvoza.sn.vpn.openid.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the services call.
 */
public class IndividualResponse {

    @SerializedName("individual")
    @Expose
    private Individual individual;

    public Individual getIndividual() {
        return individual;
    }
}
