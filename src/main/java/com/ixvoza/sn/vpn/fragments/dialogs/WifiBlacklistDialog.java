/*
 * Two-button yes/no wifi blacklist dialog; only yes reaches the listener's onPositiveClick, while
 * no just dismisses it.
 */
package com.ixvoza.sn.vpn.fragments.dialogs;

import com.ixvoza.sn.vpn.R;

public class WifiBlacklistDialog extends TwoButtonDialog {

    public WifiBlacklistDialog() {

        setTitle(R.string.wifi_blacklist_dialog_title);
        setText(R.string.wifi_blacklist_dialog_text);
        setPositiveText(R.string.wifi_blacklist_dialog_yes);
        setNegativeText(R.string.wifi_blacklist_dialog_no);
    }
}
