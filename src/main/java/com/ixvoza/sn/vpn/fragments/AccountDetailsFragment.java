/*
 * Shows the account's phone number and role under a themed action bar, along with a logout button.
 * onCreateView reads the stored customer role from default shared preferences before it calls
 * bindViews, because the switch in bindViews depends on that role. Both child roles hide the
 * logout button. A logout tap opens a LogoutDialog that reports its buttons to the host activity.
 * refresh only re-applies the action bar's up button and title.
 */
package com.ixvoza.sn.vpn.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.fragments.dialogs.LogoutDialog;
import com.ixvoza.sn.vpn.fragments.dialogs.TwoButtonDialog;
import com.ixvoza.sn.vpn.openid.entity.CustomerRole;

public class AccountDetailsFragment extends Fragment implements Refreshable, View.OnClickListener {

    /**
     * Parsed from preferences in onCreateView and read by bindViews, so it must be set before
     * bindViews runs.
     */
    private CustomerRole role;

    private void bindViews(Context context, View v) {
        TextView accountMsisdn = v.findViewById(R.id.msisdn);
        TextView accountUserRole = v.findViewById(R.id.user_role);
        TextView hyphen = v.findViewById(R.id.hyphen);

        // Falls back to a placeholder string resource when no number is stored. The number always
        // gets a leading plus sign, so a stored 123 shows as +123.
        String msisdn = PreferenceManager.getDefaultSharedPreferences(context).
                getString("preferences.lifecycle.msisdn", context.getString(R.string.placeholder_msisdn));
        accountMsisdn.setText("+" + msisdn);
        String role = "";
        // Standard users and any role not listed below show no hyphen next to their role text.
        // CHILD and STANDALONE_CHILD share one label.
        switch (this.role) {
            case STANDARD_USER:
                role = context.getString(R.string.user_role_su);
                hyphen.setVisibility(View.GONE);
                break;
            case CTO:
                role = context.getString(R.string.user_role_cto);
                break;
            case ADMIN:
                role = context.getString(R.string.user_role_admin);
                break;
            case CHILD:
            case STANDALONE_CHILD:
                role = context.getString(R.string.user_role_child);
                break;
            default:
                role = context.getString(R.string.placeholder_user_role);
                hyphen.setVisibility(View.GONE);
                break;
        }
        accountUserRole.setText(role);
    }

    private void setupActionBar() {
        ActionBar actionBar = getActivity().getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString((R.string.account_actionbar_title)));
        }
    }

    public static AccountDetailsFragment newInstance() {
        return new AccountDetailsFragment();
    }

    @Override
    public void refresh() {
        setupActionBar();
    }

    @Override
    public void onClick(View v) {
        if (R.id.account_logout == v.getId()) {
            LogoutDialog dialog = new LogoutDialog();
            // The host activity must implement TwoButtonDialog.OnButtonClickListener, or this cast
            // throws ClassCastException.
            dialog.setListener((TwoButtonDialog.OnButtonClickListener) getActivity());
            dialog.show(getFragmentManager(), "LogoutDialog");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The inflater passed in is not used. Instead the activity's inflater is cloned with
        // WhiteAppTheme, so this layout gets that theme whatever the host's theme is.
        ContextThemeWrapper contextThemeWrapper =
                new ContextThemeWrapper(getActivity(), R.style.WhiteAppTheme);
        View v = getActivity().getLayoutInflater().cloneInContext(contextThemeWrapper)
                .inflate(R.layout.fragment_account_details, container, false);
        Button logoutButton = v.findViewById(R.id.account_logout);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setupActionBar();
        logoutButton.setOnClickListener(this);

        // valueOf needs the stored text to match a CustomerRole constant name exactly. When
        // nothing is stored, the name UNKNOWN is looked up.
        role = CustomerRole.valueOf(
                prefs.getString(
                        "preferences.lifecycle.customer_role",
                        "UNKNOWN"
                )
        );

        // Child accounts get no logout button on this screen, and GONE also removes its space from
        // the layout.
        if (role == CustomerRole.CHILD || role == CustomerRole.STANDALONE_CHILD) {
            logoutButton.setVisibility(View.GONE);
        }

        bindViews(getActivity(), v);
        return v;
    }

}
