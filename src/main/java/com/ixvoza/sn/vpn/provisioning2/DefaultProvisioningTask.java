/*
 * Concrete ProvisioningTask with no added behaviour. SetupVpnFragment subclasses it.
 */
package com.ixvoza.sn.vpn.provisioning2;

import android.content.Context;

public class DefaultProvisioningTask extends ProvisioningTask {


    public DefaultProvisioningTask(Context context) {
        super(context);
    }
}
