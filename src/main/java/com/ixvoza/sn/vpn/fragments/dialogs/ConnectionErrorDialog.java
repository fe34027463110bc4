/*
 * Single-button connection-error dialog with an OK button. setCancelable(false) stops back presses
 * and outside taps from dismissing it.
 */
package com.ixvoza.sn.vpn.fragments.dialogs;

import com.ixvoza.sn.vpn.R;

public class ConnectionErrorDialog extends SingleButtonDialog {

    public ConnectionErrorDialog() {

        setTitle(R.string.error_connection_title);
        setText(R.string.error_connection_text);
        setButtonText(R.string.error_dialog_button_ok);

        setCancelable(false);
    }
}
