package com.ixvoza.sn.vpn.openid.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of both refresh calls, read from the stored TOKEN_DATA.
 */
public class RefreshToken {

    @SerializedName("refresh_token")
    @Expose
    private String refreshToken;
}
