/*
 * Stand-in for the OpenVPN engine (no tunnel, no native code). There is no tun device and no
 * OpenVPN process here: started with a profile, the service only reports the connecting levels and
 * then LEVEL_CONNECTED naming the profile's remote through VpnStatus; no tunnel is built and no
 * traffic is routed.
 */
package com.galnevik.sellanor.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.galnevik.sellanor.core.VpnStatus.ConnectionStatus;

public class OpenVPNService extends VpnService {
    private static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    private static final String STOP_VPN = "com.galnevik.sellanor.core.stopvpn";

    private final IBinder mBinder = new LocalBinder();
    // Every state is reported through this handler, so reports keep their order.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Non-null while a profile is started.
    private volatile Management mManagement;

    private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopProfile();
        }
    };

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public final class Management {
        /** Reports LEVEL_NOTCONNECTED and stops the service; false if already stopped. */
        public boolean stopVPN(boolean replaceConnection) {
            if (mManagement != this)
                return false;
            mManagement = null;
            mHandler.removeCallbacksAndMessages(null);
            report("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    }

    /** Stops the started profile, if there is one. */
    private void stopProfile() {
        Management management = mManagement;
        if (management != null)
            management.stopVPN(false);
    }

    /** Null until a profile is started and after it is stopped. */
    public Management getManagement() {
        return mManagement;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(STOP_VPN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mStopReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mStopReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mStopReceiver);
        stopProfile();
        super.onDestroy();
    }

    /**
     * The system's VpnService binding keeps its own binder; the app's binds (START_SERVICE,
     * DISCONNECT_VPN or no action) get the LocalBinder. DISCONNECT_VPN also stops a started profile.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if (SERVICE_INTERFACE.equals(action))
            return super.onBind(intent);
        if (DISCONNECT_VPN.equals(action))
            stopProfile();
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null
                : ProfileManager.get(this, intent.getStringExtra(VpnProfile.EXTRA_PROFILE_UUID));
        if (profile == null) {
            if (mManagement == null)
                stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A new start replaces the current one.
        mHandler.removeCallbacksAndMessages(null);
        mManagement = new Management();
        String remote = profile.mServerName + ":" + profile.mServerPort + (profile.mUseUdp ? " (udp)" : " (tcp)");
        report("WAIT", "Connecting to " + remote, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        report("AUTH", "", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        report("CONNECTED", "Connected to " + remote, ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    private void report(final String state, final String message, final ConnectionStatus level) {
        mHandler.post(() -> VpnStatus.updateStateString(state, message, 0, level));
    }
}
