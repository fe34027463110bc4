/*
 * Two-button logout confirmation: the logout button notifies the listener and then dismisses,
 * while cancel only dismisses.
 */
package com.ixvoza.sn.vpn.fragments.dialogs;

import com.ixvoza.sn.vpn.R;

public class LogoutDialog extends TwoButtonDialog {

    public LogoutDialog(){

        setTitle(R.string.logout_title);
        setText(R.string.logout_text);

        setPositiveText(R.string.logout_button_logout);
        setNegativeText(R.string.logout_button_cancel);
    }
}
