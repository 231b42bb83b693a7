package com.mimenia.mbuzzzglobal.api;

import android.os.SystemClock;

/**
 * State of one call, kept up to date by SipService.
 */
public class SipCallSession {

    /** Call states, as the in-call card and CallsUtils read them. */
    public static final class InvState {
        public static final int NULL = 0;
        public static final int CALLING = 1;
        public static final int INCOMING = 2;
        public static final int EARLY = 3;
        public static final int CONNECTING = 4;
        public static final int CONFIRMED = 5;
        public static final int DISCONNECTED = 6;
    }

    public static final int TRANSPORT_SECURE_TO_SERVER = 1;
    public static final int TRANSPORT_SECURE_FULL = 2;

    private final int callId;
    private final long accId;
    private final String remoteContact;
    private final boolean incoming;
    private final long callStart = System.currentTimeMillis();
    private int callState = InvState.NULL;
    private long connectStart = SystemClock.elapsedRealtime();
    private boolean connected;
    private int lastStatusCode;

    public SipCallSession(int callId, long accId, String remoteContact, boolean incoming) {
        this.callId = callId;
        this.accId = accId;
        this.remoteContact = remoteContact;
        this.incoming = incoming;
    }

    /**
     * The connect time (elapsedRealtime clock) is taken when the call is confirmed; a call that
     * ends without being confirmed gets its end time, so its duration reads 00:00.
     */
    public void setCallState(int state, int statusCode) {
        callState = state;
        lastStatusCode = statusCode;
        if (state == InvState.CONFIRMED && !connected) {
            connected = true;
            connectStart = SystemClock.elapsedRealtime();
        } else if (state == InvState.DISCONNECTED && !connected) {
            connectStart = SystemClock.elapsedRealtime();
        }
    }

    public int getCallId() {
        return callId;
    }

    public long getAccId() {
        return accId;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public int getCallState() {
        return callState;
    }

    public long getCallStart() {
        return callStart;
    }

    public long getConnectStart() {
        return connectStart;
    }

    public boolean isActive() {
        return callState != InvState.NULL && callState != InvState.DISCONNECTED;
    }

    public boolean isBeforeConfirmed() {
        return callState >= InvState.CALLING && callState <= InvState.CONNECTING;
    }

    public boolean isAfterEnded() {
        return callState == InvState.DISCONNECTED;
    }

    /** 1 = media active, as the card tests it; no media before the call is confirmed. */
    public int getMediaStatus() {
        return callState == InvState.CONFIRMED ? 1 : 0;
    }

    /** For a call that failed with a SIP error status, a message naming it; null otherwise. */
    public String getErrMessageForUser() {
        if (callState == InvState.DISCONNECTED && lastStatusCode >= 300) {
            return "Call failed (" + lastStatusCode + ")";
        }
        return null;
    }

    public boolean isLocalHeld() {
        return false;
    }

    public boolean isRemoteHeld() {
        return false;
    }

    public boolean canRecord() {
        return false;
    }

    public boolean isRecording() {
        return false;
    }

    public boolean mediaHasVideo() {
        return false;
    }

    public boolean getHasZrtp() {
        return false;
    }

    public boolean isZrtpSASVerified() {
        return false;
    }

    public int getTransportSecureLevel() {
        return 0;
    }

    public boolean isMediaSecure() {
        return false;
    }

    public String getMediaSecureInfo() {
        return "";
    }
}
