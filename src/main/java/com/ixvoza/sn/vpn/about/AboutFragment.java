/*
 * Builds the about screen: it inflates the layout under a fixed white theme, shows the installed
 * version name, wires the terms link to a click-tracking movement method and sets up the action
 * bar. The action bar setup runs both on view creation and on every refresh call. A hidden tap
 * gesture on the header image flips a stored language override flag and then detaches itself.
 */
package com.ixvoza.sn.vpn.about;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.sn.vpn.ClickableLinkMovementMethod;
import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.fragments.Refreshable;

public class AboutFragment extends Fragment implements Refreshable {
  /**
   * Taps still to absorb before the toggle fires. With 2, the first tap leaves 1 and the second
   * leaves 0. The third tap sees 0, flips the flag and removes the listener, then the count drops
   * to -1.
   */
  private int remainingTaps = 2;

  private void setupActionBar() {
    ActionBar actionBar = getActivity().getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(getString(R.string.about_actionbar_title));
    }
  }

  public static AboutFragment newInstance() {
    return new AboutFragment();
  }

  @Override
  public void refresh() {
    setupActionBar();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflating through a cloned inflater wrapped in WhiteAppTheme gives the layout's views that
    // theme instead of the activity's.
    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.WhiteAppTheme);
    LayoutInflater newInflater = getActivity().getLayoutInflater().cloneInContext(contextThemeWrapper);

    View view = newInflater.inflate(R.layout.fragment_about, container, false);

    // Set build version
    TextView versionTextView = view.findViewById(R.id.about_version);
    try
    {
      PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
      String version = pInfo.versionName;
      versionTextView.setText(getString(R.string.about_version, version));
    } catch (PackageManager.NameNotFoundException e1)
    {
      e1.getMessage();
      // If the package lookup fails, the label is still filled, with an empty version.
      versionTextView.setText(getString(R.string.about_version, ""));
    }

    setHasOptionsMenu(true);
    setupActionBar();

    TextView tacTextView = view.findViewById(R.id.about_tac_link);
    ClickableLinkMovementMethod clickableLinkMovementMethod = (ClickableLinkMovementMethod) ClickableLinkMovementMethod.getInstance();
    clickableLinkMovementMethod.setClickAction(tacTextView, "terms_clicked", "external_link");
    tacTextView.setMovementMethod(clickableLinkMovementMethod);

    ImageView imageView = view.findViewById(R.id.image_view);
    imageView.setClickable(true);
    imageView.setOnClickListener(imageview -> {
      if (remainingTaps == 0) {
        Toast.makeText(getActivity(), getString(R.string.about_language_change), Toast.LENGTH_SHORT).show();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Toggles rather than sets, so completing the gesture again in a new fragment instance
        // turns the override back off. A recreated view in the same fragment cannot reach it,
        // because the count is already below zero.
        preferences.edit().putBoolean("preference.override_language", !preferences.getBoolean("preference.override_language", false)).apply();
        imageview.setOnClickListener(null);
        imageview.setClickable(false);
      }
      --remainingTaps;
    });

    return view;
  }
}
