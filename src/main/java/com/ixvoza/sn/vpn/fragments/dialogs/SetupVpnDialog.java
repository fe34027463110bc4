/*
 * Non-cancellable single-button dialog with the setup-VPN title and text, whose button label
 * reuses the subscribe dialog's string.
 */
package com.ixvoza.sn.vpn.fragments.dialogs;

import com.ixvoza.sn.vpn.R;

public class SetupVpnDialog extends SingleButtonDialog {

    public SetupVpnDialog() {
        setTitle(R.string.setup_vpn_dialog_title);
        setText(R.string.setup_vpn_dialog_text);
        setButtonText(R.string.subscribe_dialog_button);

        setCancelable(false);
    }
}
