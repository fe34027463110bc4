/*
 * Base for the app's dialogs. Subclasses supply the layout through createView, and buildView fills
 * its dialog_title and dialog_text views from string resources stored by setTitle and setText.
 */
package com.ixvoza.sn.vpn.fragments.dialogs;

import android.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.ixvoza.sn.vpn.R;

public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Boxed Integer, so null means "not set", and buildView then leaves the layout's own text in
     * place.
     */
    private Integer titleRes;
    private Integer textRes;

    abstract View createView();

    public void setTitle(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setText(int textRes) {
        this.textRes = textRes;
    }

    /**
     * Reads the fields only while building, so setTitle and setText must be called before the
     * dialog is created.
     */
    public View buildView() {
        View view = createView();

        if(titleRes != null) {
            TextView title = view.findViewById(R.id.dialog_title);
            title.setText(titleRes);
        }

        if(textRes != null) {
            TextView text = view.findViewById(R.id.dialog_text);
            text.setText(textRes);
        }

        return view;
    }
}
