/*
 * Retrofit interface for the OpenID backend, built by OpenIdClient; the paths are relative to its
 * base URL. Every call sends a transactionId header. Refresh exists both as an Rx Observable and
 * as a plain Call, and request and response bodies go through Gson.
 */
package com.ixvoza.sn.vpn.openid;

import com.ixvoza.sn.vpn.openid.entity.AuthenticateRequest;
import com.ixvoza.sn.vpn.openid.entity.AuthenticateResponse;
import com.ixvoza.sn.vpn.openid.entity.IndividualResponse;
import com.ixvoza.sn.vpn.openid.entity.RefreshToken;
import com.ixvoza.sn.vpn.openid.entity.TokenData;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface OpenIdApi {

    @POST("refresh")
    Observable<TokenData> rxRefresh(@Body RefreshToken refreshToken,@Header("transactionId") String transactionId );

    @POST("refresh")
    Call<TokenData> refresh(@Body RefreshToken refreshToken,@Header("transactionId") String transactionId);

    @GET("services")
    Call<IndividualResponse> getIndividual(@Header("accessToken") String accessToken,@Header("transactionId") String transactionId);

    @POST("authenticate")
    Call<AuthenticateResponse> authenticate(@Body AuthenticateRequest authenticateRequest, @Header("transactionId") String transactionId);
}
