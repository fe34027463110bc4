/*
 * Extends FacadeUserTask with up to three attempts, each of which passes a successful response to
 * ConfigJsonHandler. It builds its request body from the stored ACR with
 * CertificateRequestBuilder.
 */
package com.ixvoza.sn.vpn.provisioning2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixvoza.sn.vpn.provisioning.ErrorResult;
import com.ixvoza.sn.vpn.provisioning.FacadeUser;
import com.ixvoza.sn.vpn.provisioning.FacadeUserTask;

public class ProvisioningTask extends FacadeUserTask {

    private SharedPreferences preferences;
    private ResponseHandler handler;
    private XmlRequestBuilder xmlBuilder;

    public ProvisioningTask(Context context) {
        super(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        handler = new ConfigJsonHandler(context);
        xmlBuilder = new CertificateRequestBuilder(context);
    }

    @Override
    protected Object doInBackground(String... params) {
        Object result = null;
        // Example: attempt 1 returns an ErrorResult, and attempt 2 returns a user that the handler
        // rejects with 4104. Attempt 3 then succeeds with the handler returning null, so the
        // FacadeUser is returned. If all three attempts fail, the last error is returned.
        for (int i = 0; i < 3; i++) {
            result = super.doInBackground(params);
            if (!(result instanceof ErrorResult)) {
                FacadeUser facadeUser = (FacadeUser) result;
                Object handled = handler.handle(facadeUser);
                if (handled == null) {
                    return result;
                }
                result = handled;
            }

        }
        return result;
    }

    public String getAcrRequest() {
        String acr = preferences.getString("preferences.lifecycle.acr", "");
        return xmlBuilder.buildXml(acr);
    }

}
