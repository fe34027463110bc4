/*
 * Runs the VPN setup screen. A tap on the turn-on button shows a loading dialog, waits startDelay,
 * then runs a provisioning request. If the result is an error, a SetupVpnDialog appears and the
 * error code is reported. On success, VPN consent is checked with VpnService.prepare, and setup
 * finishes either at once or when the consent screen returns with request code 70. finishSetup
 * stores state, shows HomeFragment through the navigator and schedules a connectivity check. A
 * global layout listener, added on resume and removed on pause, applies MainActivity's top margin
 * once the title reaches the top edge.
 */
package com.ixvoza.sn.vpn.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.VpnService;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.ixvoza.sn.vpn.AppUtils;
import com.ixvoza.sn.vpn.LoadingDialog;
import com.ixvoza.sn.vpn.MainActivity;
import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.connectivity.ConnectivityCheckThread;
import com.ixvoza.sn.vpn.fragments.dialogs.SetupVpnDialog;
import com.ixvoza.sn.vpn.home.HomeFragment;
import com.ixvoza.sn.vpn.provisioning.ErrorResult;
import com.ixvoza.sn.vpn.provisioning2.DefaultProvisioningTask;
import com.ixvoza.sn.vpn.smapi.SmapiClient;

public class SetupVpnFragment extends BaseFragment implements View.OnClickListener {

    private ProgressDialog progressDialog;
    private SharedPreferences preferences;
    private LinearLayout configureLayout;
    /**
     * Milliseconds to wait before provisioning: 10000 for a new subscription and 0 otherwise, set
     * in onCreate from the arguments.
     */
    private long startDelay;
    /**
     * Starts true and is never set back, so only the first layout pass a listener sees in this
     * fragment's life is ignored. Later resumes do not skip a pass.
     */
    private boolean skipNextLayout = true;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Both factories write the same argument key with different values, and onCreate turns that
     * value into startDelay.
     */
    public static SetupVpnFragment newExistingSubscription() {
        SetupVpnFragment fragment = new SetupVpnFragment();
        Bundle args = new Bundle();
        boolean isNewSubscription = false;
        args.putBoolean("com.ixvoza.sn.vpn.new_subscription", isNewSubscription);
        fragment.setArguments(args);
        return fragment;
    }

    public static SetupVpnFragment newSubscription() {
        SetupVpnFragment fragment = new SetupVpnFragment();
        Bundle args = new Bundle();
        boolean isNewSubscription = true;
        args.putBoolean("com.ixvoza.sn.vpn.new_subscription", isNewSubscription);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reached from onActivityResult or from onPostExecute. The fragment must still be attached,
     * because getActivity and listener are used.
     */
    private void finishSetup() {
        preferences.edit().putBoolean("preferences.silent_update_failed", false).apply();

        AppUtils.cancelNotification(getActivity(), 10);

        getActivity().runOnUiThread(() -> {
            configureLayout.setVisibility(View.GONE);
            SmapiClient.requireInstance().trackEvent("finish_clicked", "setup");
            listener.showFragment(HomeFragment.newInstance());
        });
        // The start time and the connectivity check are set right away, while the switch to
        // HomeFragment is queued through runOnUiThread.
        preferences.edit().putLong("preferences.smapi.start_time", System.currentTimeMillis()).apply();
        ConnectivityCheckThread.scheduleConnectivityCheck(getActivity());
    }

    private void startProvisioning() {
        SetupProvisioningTask provisioningTask = new SetupProvisioningTask(getActivity());
        // The operation name and the XML body built from the stored ACR are passed as the task's
        // two parameters.
        provisioningTask.execute("provisionUser", provisioningTask.getAcrRequest());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 70 matches the consent screen started in onPostExecute. A cancelled consent
        // leaves this screen as it is, with the loading dialog already dismissed.
        if (requestCode == 70 && resultCode == Activity.RESULT_OK) {
            finishSetup();
        }
    }


    @Override
    public void onClick(View view) {
        if (R.id.setup_vpn_turn_on == view.getId()) {
            progressDialog.show();
            // The interval equals the total, so onTick has no work and onFinish fires once after
            // startDelay. With a delay of 0, start calls onFinish at once.
            new CountDownTimer(startDelay, startDelay) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    startProvisioning();
                }
            }.start();

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Example: newSubscription stores true, so startDelay is 10000 ms and provisioning begins
        // about ten seconds after the tap.
        startDelay = getArguments().getBoolean("com.ixvoza.sn.vpn.new_subscription") ? 10000 : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setup_vpn, container, false);
        // Created with each view and dismissed right away so it starts hidden. onClick shows it
        // and onPostExecute hides it.
        progressDialog = new LoadingDialog(getActivity());
        progressDialog.dismiss();
        v.findViewById(R.id.setup_vpn_turn_on).setOnClickListener(this);
        configureLayout = v.findViewById(R.id.setup_vpn_configure_layout);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is looked up through the activity, so this fragment's view must already be in
        // the activity's hierarchy when it resumes.
        final View titleView = getActivity().findViewById(R.id.setup_vpn_title);

        // A new listener is built on each resume and kept in the field so that onPause removes
        // that same instance.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (skipNextLayout) {
                    skipNextLayout = false;
                    return;
                }
                if (getActivity() != null) {
                    Rect r = new Rect();
                    titleView.getGlobalVisibleRect(r);
                    // Once the title sits at the top edge, the activity applies its top margin and
                    // the listener removes itself. Until then it runs on every layout pass while
                    // the fragment is resumed.
                    if (r.top == 0) {
                        ((MainActivity) getActivity()).applyTopMargin();
                        titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                }
            }
        };
        titleView.getViewTreeObserver().addOnGlobalLayoutListener(
                layoutListener
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        // Also runs when the listener has already removed itself at the top edge. Removing a
        // listener that is not registered has no effect.
        getActivity().findViewById(R.id.setup_vpn_title).getViewTreeObserver()
                .removeOnGlobalLayoutListener(layoutListener);
    }


    /**
     * Inner class so that its result handling can use the fragment's progress dialog, fragment
     * manager and finishSetup.
     */
    private class SetupProvisioningTask extends DefaultProvisioningTask {

        SetupProvisioningTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(Object result) {
            // ProvisioningTask returns an ErrorResult only after all its attempts fail. Any other
            // result means provisioning succeeded.
            if (result instanceof ErrorResult) {
                new SetupVpnDialog().show(getFragmentManager(), "SetupVpnFragment");
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                SmapiClient.reportErrorCode(((ErrorResult) result).getErrorCode());
            } else {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // prepare returns null when the app already holds VPN consent, so setup finishes
                // without asking. Otherwise the returned intent opens the system consent screen.
                Intent intent = VpnService.prepare(getActivity());
                SmapiClient.requireInstance().trackEvent("config_initiated", "setup");
                if (intent != null) {
                    startActivityForResult(intent, 70);
                } else {
                    finishSetup();
                }
            }
        }
    }

}
