/*
 * Base for one-button dialogs. createView inflates the single-button layout, and buildView lets
 * the base fill title and text, then wires and labels the ok button. onCreateDialog wraps that
 * view in an AlertDialog.
 */
package com.ixvoza.sn.vpn.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixvoza.sn.vpn.R;

public abstract class SingleButtonDialog extends BaseDialogFragment {

    /**
     * Null keeps the button label defined in the layout.
     */
    private Integer buttonTextRes;
    private OnButtonClickListener listener;

    @SuppressLint("InflateParams")
    @Override
    public View createView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_single_button, null);
    }

    public void setListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View buildView() {
        View view = super.buildView();

        Button button = view.findViewById(R.id.ok);

        // The optional listener runs first and dismiss always follows, so the dialog closes even
        // with no listener set.
        button.setOnClickListener(v -> {
            if(listener != null) listener.onClick();
            dismiss();
        });

        if(buttonTextRes != null)
            button.setText(buttonTextRes);

        return view;
    }

    public void setButtonText(int textRes) {
        buttonTextRes = textRes;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // buildView runs on every dialog creation, so the setters called before showing are
        // applied to a fresh view.
        builder.setView(buildView());
        return builder.create();
    }

    @FunctionalInterface
    public interface OnButtonClickListener {
        void onClick();
    }
}
