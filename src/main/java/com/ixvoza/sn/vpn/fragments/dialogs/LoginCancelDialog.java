/*
 * Single-button login-cancel dialog that cannot be dismissed by back or outside taps; a listener
 * set through setListener runs on its button.
 */
package com.ixvoza.sn.vpn.fragments.dialogs;

import com.ixvoza.sn.vpn.R;

public class LoginCancelDialog extends SingleButtonDialog {

    public LoginCancelDialog() {

        setTitle(R.string.login_cancel_dialog_title);
        setText(R.string.login_cancel_dialog_text);
        setButtonText(R.string.login_cancel_dialog_button);

        setCancelable(false);
    }
}
