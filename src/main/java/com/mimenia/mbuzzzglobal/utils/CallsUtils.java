/*
 * Turns the call state of a SIP session into a localized label, with one string resource for each
 * InvState constant handled. A state outside these seven cases yields an empty string.
 */
package com.mimenia.mbuzzzglobal.utils;

import android.content.Context;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.api.SipCallSession;

public class CallsUtils {
    public static final String getStringCallState(SipCallSession session,Context context){
        int callState=session.getCallState();
        // Returned as is for any state the switch does not list.
        String strCallState="";
        switch (callState){
            case SipCallSession.InvState.NULL:
                strCallState=context.getString(R.string.call_state_null);
                break;
            case SipCallSession.InvState.CALLING:
                strCallState=context.getString(R.string.call_state_calling);
                break;

            case SipCallSession.InvState.INCOMING:
                strCallState=context.getString(R.string.call_state_incoming);
                break;

            case SipCallSession.InvState.EARLY:
                strCallState=context.getString(R.string.call_state_early);
                break;

            case SipCallSession.InvState.CONNECTING:
                strCallState=context.getString(R.string.call_state_connecting);
                break;

            case SipCallSession.InvState.CONFIRMED:
                strCallState=context.getString(R.string.call_state_confirmed);
                break;
            case SipCallSession.InvState.DISCONNECTED:
                strCallState=context.getString(R.string.call_state_disconnected);
                break;
        }
        return strCallState;
    }
}
