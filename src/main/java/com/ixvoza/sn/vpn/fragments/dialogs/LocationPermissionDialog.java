package com.ixvoza.sn.vpn.fragments.dialogs;

import android.Manifest;

import com.ixvoza.sn.vpn.R;

/**
 * Asks for the coarse location, which the Wi-Fi name needs. The request goes through the screen in
 * the container, so its onRequestPermissionsResult gets the answer.
 */
public class LocationPermissionDialog extends SingleButtonDialog {

    public LocationPermissionDialog() {

        setTitle(R.string.location_permission_dialog_title);
        setText(R.string.location_permission_dialog_text);
        setButtonText(R.string.location_permission_dialog_button);

        setListener(() -> getFragmentManager().findFragmentById(R.id.container).requestPermissions(
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1));
    }
}
