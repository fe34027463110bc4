/*
 * Shows the first-start welcome screen with a grey, tappable FAQ line and a next button. Pressing
 * next clears the first-start flag in the default shared preferences. It then asks the host
 * listener to show the login screen if the terms were already accepted, and the
 * terms-and-conditions screen otherwise.
 */
package com.ixvoza.sn.vpn.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixvoza.sn.vpn.ClickableLinkMovementMethod;
import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.login.LoginFragment;

public class WelcomeFragment extends BaseFragment {

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        // Wrapping the string in a font tag makes Html.fromHtml render it in the colour #999.
        String faq = "<font color=\"#999\">" + getString(R.string.welcome_faq) + "</font>";

        TextView faqView = view.findViewById(R.id.welcome_faq);
        faqView.setClickable(true);

        // The cast relies on getInstance returning a ClickableLinkMovementMethod. The click action
        // is registered for this view before the method is attached and the text is set.
        ClickableLinkMovementMethod movementMethod = (ClickableLinkMovementMethod) ClickableLinkMovementMethod.getInstance();
        movementMethod.setClickAction(faqView, "faq_clicked", "external_link");
        faqView.setMovementMethod(movementMethod);
        faqView.setText(Html.fromHtml(faq));

        Button button = view.findViewById(R.id.welcome_next_button);

        button.setOnClickListener(v -> {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            preferences.edit().putBoolean("preferences.first_start", false).apply();

            // Example: a returning user who accepted the terms goes straight to LoginFragment. A
            // missing tac_accepted key counts as false and leads to the terms screen.
            listener.showFragment(preferences.getBoolean("preferences.tac_accepted", false) ?
                    LoginFragment.newInstance() : TermsAndConditionsFragment.newInstance());
        });

        return view;
    }
}
