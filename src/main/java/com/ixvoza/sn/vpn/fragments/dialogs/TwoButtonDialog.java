/*
 * Base for two-button dialogs, built the same way as the single-button one. createView inflates
 * the two-button layout, and buildView fills title and text through the base, then wires and
 * labels both buttons. onCreateDialog hands the view to an AlertDialog.Builder.
 */
package com.ixvoza.sn.vpn.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixvoza.sn.vpn.R;

public abstract class TwoButtonDialog extends BaseDialogFragment {

    /**
     * Only the positive choice is reported; the interface has no method for the negative button.
     */
    private OnButtonClickListener listener;

    /**
     * Both labels stay null unless set, and in that case the layout's own labels remain.
     */
    private Integer positiveTextRes;
    private Integer negativeTextRes;

    @SuppressLint("InflateParams")
    @Override
    public View createView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_two_button, null);
    }

    public void setListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View buildView() {
        View view = super.buildView();

        Button positiveButton = view.findViewById(R.id.dialog_button_positive);
        positiveButton.setOnClickListener(v -> {
            // The listener is optional; dismiss follows either way.
            if (listener != null) listener.onPositiveClick();
            dismiss();
        });

        Button negativeButton = view.findViewById(R.id.dialog_button_negative);
        // The listener hears nothing from a negative click, which just closes the dialog.
        negativeButton.setOnClickListener(v -> {
            dismiss();
        });

        if(positiveTextRes != null)
            positiveButton.setText(positiveTextRes);

        if(negativeTextRes != null)
            negativeButton.setText(negativeTextRes);

        return view;
    }

    public void setNegativeText(int textRes) {
        negativeTextRes = textRes;
    }

    public void setPositiveText(int textRes) {
        positiveTextRes = textRes;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each creation calls buildView again, so labels and listener set beforehand are applied
        // to a new view.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(buildView());
        return builder.create();
    }

    @FunctionalInterface
    public interface OnButtonClickListener {
        void onPositiveClick();
    }
}
