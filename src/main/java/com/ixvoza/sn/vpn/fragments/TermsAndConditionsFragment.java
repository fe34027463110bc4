/*
 * Shows the terms-and-conditions screen. The checkbox's label is rendered from HTML with tappable
 * links, and ticking or unticking it enables or disables the accept button. Accepting saves the
 * acceptance in the default shared preferences. It then asks the host listener to show the home
 * screen if setup was already completed, and the login screen otherwise.
 */
package com.ixvoza.sn.vpn.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.home.HomeFragment;
import com.ixvoza.sn.vpn.login.LoginFragment;

public class TermsAndConditionsFragment extends BaseFragment {

    public static TermsAndConditionsFragment newInstance() {
        return new TermsAndConditionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_terms_and_conditons, container, false);

        Button button = view.findViewById(R.id.tac_accept_button);

        button.setOnClickListener(v -> {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The flag is written before navigating, so WelcomeFragment, which reads
            // "preferences.tac_accepted", can skip this screen later. apply() updates the
            // in-memory preferences at once and writes to disk in the background.
            preferences.edit().putBoolean("preferences.tac_accepted", true).apply();
            // Example: if configuration_done is true, the user goes to HomeFragment. If the key is
            // missing or false, the user goes to LoginFragment.
            listener.showFragment(preferences.getBoolean("preferences.configuration_done", false) ?
                    HomeFragment.newInstance() : LoginFragment.newInstance());
        });

        CheckBox checkbox = view.findViewById(R.id.tac_checkbox);
        checkbox.setText(Html.fromHtml(getString(R.string.tac_checkbox_text)));
        // Without a movement method, the links inside the HTML label would not respond to taps.
        checkbox.setMovementMethod(LinkMovementMethod.getInstance());
        // The button's enabled state always follows the checkbox, so unticking disables acceptance
        // again.
        checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> button.setEnabled(isChecked));

        checkbox.setLinkTextColor(getResources().getColor(R.color.vf_black));

        return view;
    }
}
