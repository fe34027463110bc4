/*
 * Turns a provisioning response into stored VPN settings. handle decodes the certificate field as
 * base64 JSON and saves the certificate, key, server CA and expiry strings to default shared
 * preferences. It then creates or updates VPN profile 1, pointing it at the vpn_ap gateway. It
 * returns null on success, and an ErrorResult with code 4104 when the field is empty, a key is
 * missing or the JSON cannot be parsed.
 */
package com.ixvoza.sn.vpn.provisioning2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.provisioning.ErrorResult;
import com.ixvoza.sn.vpn.provisioning.FacadeUser;

import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.data.VpnProfileDataSource;

/**
 * A handler of provisioning task, the callback is responsible for
 * parsing the vpn configuration response and storing it as the VPN profile.
 */
public class ConfigJsonHandler implements ResponseHandler{

    private Context context;

    ConfigJsonHandler(Context context) {
        this.context = context;
    }

    @Override
    public Object handle(FacadeUser result) {
        String encoded = result.getCertificate();
        ErrorResult errors = null;
        try {
            // An empty field is turned into a JSONException so that it ends in the same 4104 error
            // as malformed JSON.
            if (encoded.isEmpty())
                throw new JSONException("The certificate string is empty and can not be parsed into json");
            // The certificate field carries base64-encoded JSON.
            String jsonString = new String(Base64.decode(encoded, Base64.DEFAULT));
            JSONObject jsonObj = new JSONObject(jsonString);
            // Read before the editor is created, so a missing gateway stores nothing.
            String vpnAp = jsonObj.getString("vpn_ap");

            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // The values are applied together once all are read. If a later key is missing,
            // nothing is stored and an error is returned.
            String x509Cert = jsonObj.getString("x509_cert");
            edit.putString("x509_cert", x509Cert);
            String x509Pkcs8Key = jsonObj.getString("x509_pkcs8_key");
            edit.putString("x509_pkcs8_key", x509Pkcs8Key);
            String x509ServerCa = jsonObj.getString("x509_server_ca");
            edit.putString("x509_server_ca", x509ServerCa);
            String x509Expires = jsonObj.getString("expires");
            edit.putString("x509_expires", x509Expires).apply();

            VpnProfileDataSource source = new VpnProfileDataSource(context);
            source.open();
            // Profile id 1 is the only profile this handler touches. A new VpnProfile is built
            // when none is stored yet.
            VpnProfile vpnProfileAp = source.getVpnProfile(1L);
            if (vpnProfileAp == null)
                vpnProfileAp = new VpnProfile();

            vpnProfileAp.setGateway(vpnAp);
            vpnProfileAp.setName("Example Secure Net Wifi");
            vpnProfileAp.setRemoteId(vpnAp);
            vpnProfileAp.setVpnType(VpnType.IKEV2_CERT);
            vpnProfileAp.setMTU(null);
            vpnProfileAp.setPort(null);
            vpnProfileAp.setExcludedSubnets(this.context.getString(R.string.excluded_subnets));

            // The profile is looked up again to choose between insert and update, because
            // vpnProfileAp may be a new object.
            if (source.getVpnProfile(1L) == null) {
                source.insertProfile(vpnProfileAp);
            } else {
                source.updateVpnProfile(vpnProfileAp);
            }
            source.close();
        } catch (JSONException e) {
            e.getMessage();
            errors = new ErrorResult(4104);
        }
        return errors;
    }
}
