package com.mimenia.mbuzzzglobal.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The SIP service's binder interface. SipService runs in the app's own process, so the binder is
 * handed over as it is; no proxy is made.
 */
public interface ISipService extends IInterface {

    /** options: "opt_call_extra_headers" holds a Bundle of SIP header names to String values. */
    void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException;

    SipCallSession[] getCalls() throws RemoteException;

    SipCallSession getCallInfo(int callId) throws RemoteException;

    void reinvite(int callId, boolean unhold) throws RemoteException;

    void hangup(int callId, int status) throws RemoteException;

    void answer(int callId, int status) throws RemoteException;

    void setMicrophoneMute(boolean on) throws RemoteException;

    void setSpeakerphoneOn(boolean on) throws RemoteException;

    void setBluetoothOn(boolean on) throws RemoteException;

    /** keyCode: android.view.KeyEvent.KEYCODE_0..9, KEYCODE_STAR or KEYCODE_POUND. */
    void sendDtmf(int callId, int keyCode) throws RemoteException;

    abstract class Stub extends Binder implements ISipService {

        public static ISipService asInterface(IBinder binder) {
            return binder instanceof ISipService ? (ISipService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
