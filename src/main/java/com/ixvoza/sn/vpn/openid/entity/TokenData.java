package com.ixvoza.sn.vpn.openid.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of refresh. It replaces TOKEN_DATA, so it keeps the refresh token for the next
 * {@link RefreshToken}.
 */
public class TokenData {

    @SerializedName("access_token")
    @Expose
    private String accessToken;

    @SerializedName("refresh_token")
    @Expose
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }
}
