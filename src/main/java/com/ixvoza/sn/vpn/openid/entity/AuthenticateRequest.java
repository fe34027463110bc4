/*
 * Gson body for the authenticate POST, carrying nonce and code under those JSON names.
 */
package com.ixvoza.sn.vpn.openid.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthenticateRequest {
	
	@SerializedName("nonce")
	@Expose
	private String nonce;

	@SerializedName("code")
	@Expose
	private String code;

	public String getCode(){
		return code;
	}

	public String getNonce(){
		return nonce;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}
}
