/*
 * Single-button dialog with the gigacube title, text and button strings, which back presses and
 * outside taps cannot dismiss.
 */
package com.ixvoza.sn.vpn.fragments.dialogs;

import com.ixvoza.sn.vpn.R;

public class GigacubeDialog extends SingleButtonDialog {

    public GigacubeDialog() {

        setTitle(R.string.gigacube_dialog_title);
        setText(R.string.gigacube_dialog_text);
        setButtonText(R.string.gigacube_dialog_button);

        setCancelable(false);
    }
}
