// Stand-in for the strongSwan Android library: replaces CharonVpnService, the service that runs
// the IKEv2 tunnel. It opens no tunnel; it only broadcasts the states a tunnel start or stop goes
// through, as "org.strongswan.android.VPN_STATUS" with the State in the "state" extra.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CharonVpnService extends Service {

    private static final String VPN_STATUS = "org.strongswan.android.VPN_STATUS";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start carries the profile's extras; a stop carries none.
        if (intent != null && intent.hasExtra("_id")) {
            broadcastState(VpnStateService.State.CONNECTING);
            broadcastState(VpnStateService.State.CONNECTED);
        } else {
            broadcastState(VpnStateService.State.DISABLED);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void broadcastState(VpnStateService.State state) {
        sendBroadcast(new Intent(VPN_STATUS).putExtra("state", state));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
