/*
 * Shows an error info box about a missing SIM card, plus a retry button. Retry starts
 * LoadingScreenActivity with the check_sim action and finishes the current activity, so the SIM
 * check runs again from a fresh loading screen.
 */
package com.ixvoza.sn.vpn.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.sn.vpn.AppUtils;
import com.ixvoza.sn.vpn.LoadingScreenActivity;
import com.ixvoza.sn.vpn.R;

public class NoSimCardFragment extends Fragment {

    public static NoSimCardFragment newInstance() {
        return new NoSimCardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_no_sim_card, container, false);
        // Fills the layout's info box with the error icon, the red border and the no-SIM message.
        AppUtils.fillInfoBox(
                v, R.drawable.ic_notification_error, R.drawable.red_border_box, R.string.no_sim_card_info_box
        );
        v.findViewById(R.id.no_sim_card_retry_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent actionIntent = new Intent(getActivity(), LoadingScreenActivity.class);
                        actionIntent.setAction("action.check_sim");
                        getActivity().startActivity(actionIntent);
                        // Finishing removes the current activity, so pressing back does not return
                        // to this screen.
                        getActivity().finish();
                    }
                }
        );
        return v;
    }


}
