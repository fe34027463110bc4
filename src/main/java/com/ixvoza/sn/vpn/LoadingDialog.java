/*
 * A non-cancelable progress dialog with a custom layout that shows itself as soon as it is
 * constructed. On KitKat and older, show and dismiss do nothing, so the dialog never appears
 * there.
 */
package com.ixvoza.sn.vpn;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;

/**
 * A loading dialog
 */
public class LoadingDialog extends ProgressDialog {

    /**
     * Construct the loading dialog
     *
     * @param context the Activity's context
     */
    public LoadingDialog(final Context context) {
        super(context);
        setMessage("");

        show();

        // The layout is set after show so that the dialog's own layout, built on first show, does
        // not replace it.
        setContentView(R.layout.progress_dialog);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    public void dismiss() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
            super.dismiss();
    }

    @Override
    public void show() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
            super.show();
    }
}
