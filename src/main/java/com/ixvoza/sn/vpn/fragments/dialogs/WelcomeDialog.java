/*
 * Single-button welcome dialog; because it skips setCancelable(false), back presses and outside
 * taps can also close it.
 */
package com.ixvoza.sn.vpn.fragments.dialogs;

import com.ixvoza.sn.vpn.R;

public class WelcomeDialog extends SingleButtonDialog {

    public WelcomeDialog() {
        setTitle(R.string.welcome_dialog_title);
        setText(R.string.welcome_dialog_text);
        setButtonText(R.string.welcome_dialog_button);
    }
}
