/*
 * Screen for users the app does not serve: an error info box and a button that opens an external
 * website in another app. Both the screen view and the click are sent as tracking events. Any
 * pause of this fragment ends the whole process.
 */
package com.ixvoza.sn.vpn.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.sn.vpn.AppUtils;
import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.smapi.SmapiClient;

public class NonVfCustomerFragment extends Fragment {

    public static NonVfCustomerFragment newInstance() {
        return new NonVfCustomerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SmapiClient.requireInstance().trackEvent("show_screen_no_vf", "setup");
        View v = inflater.inflate(R.layout.fragment_non_vf_customer, container, false);
        v.findViewById(R.id.non_vf_customer_vodafone_website).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmapiClient.requireInstance().trackEvent("example_website_clicked", "external_link");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.url_non_vf_customer_website)));
                startActivity(intent);
            }
        });
        AppUtils.fillInfoBox(v, R.drawable.ic_notification_error, R.drawable.red_border_box, R.string.non_vf_customer_infobox);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Opening the website starts another activity, which pauses this fragment, so the process
        // exits as soon as the link is followed. Leaving the app the usual way ends the process
        // too.
        System.exit(0);
    }

}
