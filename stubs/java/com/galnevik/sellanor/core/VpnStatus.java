/*
 * Stand-in for the OpenVPN engine (no tunnel, no native code): the state hub that the stand-in
 * OpenVPNService and the UI report to and listen on.
 */
package com.galnevik.sellanor.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        UNKNOWN_LEVEL
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    private static String mLastState = "NOPROCESS";
    private static String mLastMessage = "";
    private static int mLastResId = 0;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    /** The listener gets the current state at once. */
    public static synchronized void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
            listener.updateState(mLastState, mLastMessage, mLastResId, mLastLevel);
        }
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    // With no tunnel nothing ever reports byte counts, so no listener is kept.
    public static void addByteCountListener(ByteCountListener listener) {
    }

    public static void removeByteCountListener(ByteCountListener listener) {
    }

    /** Stores the state and tells every listener, on the calling thread. */
    public static synchronized void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        mLastState = state;
        mLastMessage = msg;
        mLastResId = resId;
        mLastLevel = level;
        for (StateListener listener : stateListeners)
            listener.updateState(state, msg, resId, level);
    }
}
