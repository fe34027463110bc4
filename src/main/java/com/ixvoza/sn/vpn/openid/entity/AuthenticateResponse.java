package com.ixvoza.sn.vpn.openid.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of authenticate. It is stored as TOKEN_DATA and read back as {@link RefreshToken} and
 * {@link TokenData}, so the token fields carry the same JSON names as theirs.
 */
public class AuthenticateResponse {

    @SerializedName("access_token")
    @Expose
    private String accessToken;

    @SerializedName("refresh_token")
    @Expose
    private String refreshToken;

    @SerializedName("individual")
    @Expose
    private Individual individual;

    public Individual getIndividual() {
        return individual;
    }
}
