/*
 * Drives the screen for a single call id. onCreate wires the card and keypad, subscribes to local
 * call-change broadcasts and binds SipService. Once the service is bound, and on every broadcast
 * for this call id, showCall pulls the current session, passes it to the card and finishes when
 * the call is gone or over. Card actions and keypad presses become ISipService requests, which are
 * dropped while the service is unbound.
 */
package com.mimenia.mbuzzzglobal.ui.incall;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.api.ISipService;
import com.mimenia.mbuzzzglobal.api.SipCallSession;
import com.mimenia.mbuzzzglobal.api.SipManager;
import com.mimenia.mbuzzzglobal.service.SipService;
import com.mimenia.mbuzzzglobal.utils.Log;
import com.mimenia.mbuzzzglobal.widgets.Dialpad;

/**
 * The in-call screen: shows the call that SipService started it for (extra SipManager.EXTRA_CALL_ID)
 * in an InCallCard, turns the card's actions and the keypad into ISipService calls, and closes
 * when the call is disconnected.
 */
public class InCallActivity extends AppCompatActivity implements InCallCard.OnDisconnectListener,
        IOnCallActionTrigger {

    private static final String THIS_FILE = "InCallActivity";

    private InCallCard mCard;
    private Dialpad mDialpad;
    private ISipService mService;
    /**
     * -1 when the starting intent lacks the extra; broadcasts without a call id also read -1 and
     * so match it.
     */
    private int mCallId;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ISipService.Stub.asInterface(binder);
            // Shows the state at once, because changes broadcast before binding completed were
            // skipped while mService was null.
            showCall();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private final BroadcastReceiver mCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about other calls are ignored.
            if (intent.getIntExtra(SipManager.EXTRA_CALL_ID, -1) == mCallId) {
                showCall();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_call);
        mCallId = getIntent().getIntExtra(SipManager.EXTRA_CALL_ID, -1);
        mCard = (InCallCard) findViewById(R.id.inCallCard);
        mCard.setOnTriggerListener(this);
        mDialpad = (Dialpad) findViewById(R.id.inCallDialpad);
        mDialpad.setOnDialKeyListener(new Dialpad.OnDialKeyListener() {
            @Override
            public void onTrigger(int keyCode, int dialTone) {
                try {
                    if (mService != null) {
                        // Only the key code is sent and the dial tone argument is unused; a key
                        // pressed before the service is bound is dropped.
                        mService.sendDtmf(mCallId, keyCode);
                    }
                } catch (RemoteException e) {
                    Log.e(THIS_FILE, "DTMF not sent", e);
                }
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(mCallReceiver,
                new IntentFilter(SipManager.ACTION_SIP_CALL_CHANGED));
        // BIND_AUTO_CREATE creates the service if needed and keeps it while the binding lasts.
        bindService(new Intent(this, SipService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding made in onCreate; without this, the receiver and
        // connection would outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCallReceiver);
        unbindService(mConnection);
        super.onDestroy();
    }

    /** Shows the call's current state; closes the screen once the call has ended. */
    private void showCall() {
        // isFinishing stops a broadcast that arrives after finish was called from touching the
        // card again.
        if (mService == null || isFinishing()) {
            return;
        }
        try {
            SipCallSession call = mService.getCallInfo(mCallId);
            // The card is updated even with a null session, just before the screen closes.
            mCard.setCallState(call);
            if (call == null || call.isAfterEnded()) {
                finish();
            }
        } catch (RemoteException e) {
            Log.e(THIS_FILE, "No call info", e);
        }
    }

    @Override
    public void onDisconnect(String disconnectResponse) {
        // The hang-up itself comes as trigger TERMINATE_CALL or REJECT_CALL.
    }

    @Override
    public void onTrigger(int whichAction, SipCallSession call) {
        // Every action, the keypad toggle included, needs a bound service and a non-null call.
        if (mService == null || call == null) {
            return;
        }
        try {
            switch (whichAction) {
                case TERMINATE_CALL:
                    mService.hangup(call.getCallId(), 0);
                    break;
                case REJECT_CALL:
                    // Passes 603 for a reject and 0 for a normal hang-up, so the service receives
                    // different codes for the two.
                    mService.hangup(call.getCallId(), 603);
                    break;
                case TAKE_CALL:
                    mService.answer(call.getCallId(), 200);
                    break;
                case MUTE_ON:
                case MUTE_OFF:
                    // Each on/off pair shares one request, with the boolean taken from whichever
                    // code arrived.
                    mService.setMicrophoneMute(whichAction == MUTE_ON);
                    break;
                case BLUETOOTH_ON:
                case BLUETOOTH_OFF:
                    mService.setBluetoothOn(whichAction == BLUETOOTH_ON);
                    break;
                case SPEAKER_ON:
                case SPEAKER_OFF:
                    mService.setSpeakerphoneOn(whichAction == SPEAKER_ON);
                    break;
                case TOGGLE_DIALPAD:
                    // Switches between VISIBLE and GONE; a pad that is INVISIBLE counts as hidden
                    // and becomes VISIBLE.
                    mDialpad.setVisibility(mDialpad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    break;
                default:
                    break;
            }
        } catch (RemoteException e) {
            Log.e(THIS_FILE, "Action " + whichAction + " failed", e);
        }
    }

    @Override
    public void onDisplayVideo(boolean show) {
        // No video in this build.
    }
}
