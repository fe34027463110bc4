/*
 * Non-cancellable dialog with a checkbox and an OK button. Pressing OK notifies the hosting
 * activity through OnRootCheckListener. If the box is ticked, it also stores false under
 * "preferences.show_root_check_dialog" in the default shared preferences, and then dismisses. The
 * hosting activity must implement the listener, because onAttach casts the context to it.
 */
package com.ixvoza.sn.vpn.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.ixvoza.sn.vpn.R;

public class RootCheckDialog extends DialogFragment {

    private OnRootCheckListener listener;

    @SuppressLint("InflateParams")
    private View createView() {
        // Inflated with a null parent because AlertDialog supplies the container once setView is
        // called, which is why the InflateParams warning is suppressed.
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_root_check, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnRootCheckListener throws a ClassCastException here.
        listener = (OnRootCheckListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = createView();

        // With cancelable false, back presses and outside taps are ignored, so the OK button is
        // the way to close the dialog.
        setCancelable(false);

        Button button = view.findViewById(R.id.ok);
        CheckBox checkBox = view.findViewById(R.id.checkbox);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener is called before anything is saved and before dismiss, so it runs
                // whether or not the box is ticked.
                listener.onConfirm();

                // Nothing is written when the box is unticked, so an earlier stored false is never
                // reset to true here.
                if(checkBox.isChecked()) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putBoolean("preferences.show_root_check_dialog", false);
                    editor.apply();
                }

                dismiss();
            }
        });

        builder.setView(view);

        return builder.create();
    }

    @FunctionalInterface
    public interface OnRootCheckListener {
        void onConfirm();
    }
}
