/*
 * Supplies the certificate-request variant of the user XML. The namespace and its prefix come from
 * string resources. Three extra elements ask for one account of the SECURE_FAMILY_VPN service,
 * with a certificate type taken from resources.
 */
package com.ixvoza.sn.vpn.provisioning2;

import android.content.Context;

import com.ixvoza.sn.vpn.R;

import java.io.IOException;

public class CertificateRequestBuilder extends XmlRequestBuilder {

    CertificateRequestBuilder(Context context) {
        super(context);
    }

    @Override
    String getNamespace() {
        return getContext().getString(R.string.namespace_cocus);
    }

    @Override
    String getNamespacePrefix() {
        return getContext().getString(R.string.namespace_cocus_prefix);
    }

    @Override
    void writeExtraElements() throws IOException {
        // Written with no namespace, inside the user element that buildXml still has open.
        getSerializer().startTag(null, "certificateType");
        getSerializer().text(getContext().getString(R.string.facade_devicetype));
        getSerializer().endTag(null, "certificateType");

        getSerializer().startTag(null, "maxAccounts");
        getSerializer().text("1");
        getSerializer().endTag(null, "maxAccounts");

        getSerializer().startTag(null, "serviceName");
        getSerializer().text("SECURE_FAMILY_VPN");
        getSerializer().endTag(null, "serviceName");
    }
}
