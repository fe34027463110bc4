/*
 * Decides which protection mode the home view shows by calling back into a ProtectionView. start
 * registers the view's detection receiver and, when PrivateNetworkDetector reports a private
 * network, opens the request dialog and disables the toggle. stop unregisters that receiver, and
 * the other methods forward to single view calls.
 */
package com.ixvoza.sn.vpn.home;

import com.ixvoza.sn.vpn.connectivity.PrivateNetworkDetector;

public class ProtectionController {

    public interface ProtectionView {
        void showRequestDialog();

        void registerGigacubeReceiver();

        void unregisterGigacubeReceiver();

        void showProtectedState();

        void showDisabledState();

        void showBlacklistState();
    }

    private ProtectionView view;
    private PrivateNetworkDetector privateNetworkDetector;

    public ProtectionController(ProtectionView view, PrivateNetworkDetector privateNetworkDetector) {
        this.view = view;
        this.privateNetworkDetector = privateNetworkDetector;
    }

    private void resetView() {
        view.showRequestDialog();
        view.showDisabledState();
    }

    /**
     * Public form of resetView, called when a detection broadcast arrives.
     */
    public void reset() {
        view.showRequestDialog();
        view.showDisabledState();
    }

    public void stop() {
        view.unregisterGigacubeReceiver();
    }

    public void start() {
        view.registerGigacubeReceiver();
        if (privateNetworkDetector.isPrivateNetwork()) {
            resetView();
        }
    }

    public void showProtected() {
        view.showProtectedState();
    }

    public void showBlacklistState() {
        view.showBlacklistState();
    }

    public void showProtectedState() {
        view.showProtectedState();
    }
}
