package com.mimenia.mbuzzzglobal.utils;

import android.content.Context;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.api.SipCallSession;

public class CallsUtils {
    public static final String getStringCallState(SipCallSession session,Context context){
        int callState=session.getCallState();
        String strCallState="";
        switch (callState){
            case 0:
                strCallState=context.getString(R.string.call_state_null);
                break;
            case 1:
                strCallState=context.getString(R.string.call_state_calling);
                break;

            case 2:
                strCallState=context.getString(R.string.call_state_incoming);
                break;

            case 3:
                strCallState=context.getString(R.string.call_state_early);
                break;

            case 4:
                strCallState=context.getString(R.string.call_state_connecting);
                break;

            case 5:
                strCallState=context.getString(R.string.call_state_confirmed);
                break;
            case 6:
                strCallState=context.getString(R.string.call_state_disconnected);
                break;
        }
        return strCallState;
    }
}
