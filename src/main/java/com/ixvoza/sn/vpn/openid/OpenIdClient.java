/*
 * Builds the OpenIdApi once, in the constructor, from string resources and the stored
 * "preferences.opco" value. All requests pass through an OkHttp client with certificate pinning
 * and an interceptor that adds the opco header. These values are read only at construction, so a
 * later change of the preference takes effect only in a new client.
 */
package com.ixvoza.sn.vpn.openid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixvoza.sn.vpn.R;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class OpenIdClient {

    private OpenIdApi api;
    private String baseUrl;
    private String certPublicKey;
    private String[] certificates;
    private String opcoName;
    private String selectedOpco;

    public OpenIdClient(Context context) {
        baseUrl = context.getString(R.string.openid_api_base_url);
        certPublicKey = context.getString(R.string.openid_api_domain_cert_pub_key);
        certificates = context.getResources().getStringArray(R.array.openid_api_certificates);
        opcoName = context.getString(R.string.openid_opco);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to "de" when the preference is unset.
        selectedOpco = prefs.getString("preferences.opco", "de");
        // This must run last, because createHttpClient reads every field assigned above.
        api = createApi();
    }

    private OpenIdApi createApi() {
        final OkHttpClient httpClient = createHttpClient();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient)
                .build();
        return retrofit.create(OpenIdApi.class);
    }

    public OkHttpClient createHttpClient() {
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        CertificatePinner.Builder certificatePinnerBuilder = new CertificatePinner.Builder();
        for (String cert : certificates) {
            // certPublicKey is passed as the host pattern and each array entry becomes one pin for
            // it; a chain matching any one of the pins is accepted.
            certificatePinnerBuilder.add(certPublicKey, cert);
        }
        httpClientBuilder.certificatePinner(certificatePinnerBuilder.build());

        // Adds the opco header to every request
        httpClientBuilder.interceptors().add(chain -> {
            Request.Builder builder = chain.request().newBuilder();
            // The header name comes from the openid_opco resource. addHeader appends to the
            // request rather than replacing an existing header.
            builder.addHeader(opcoName, selectedOpco);
            Request request = builder.build();
            return chain.proceed(request);
        });
        // Added after the opco interceptor, so it would see that header; at level NONE it logs
        // nothing.
        httpClientBuilder.interceptors().add(loggingInterceptor);
        return httpClientBuilder.build();
    }

    public OpenIdApi getApi() {
        return api;
    }
}
