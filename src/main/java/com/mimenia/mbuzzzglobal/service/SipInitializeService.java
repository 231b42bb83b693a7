package com.mimenia.mbuzzzglobal.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.mimenia.mbuzzzglobal.ui.SipCallDelegate;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SipInitializeService extends IntentService {

    private static final String ACTION_SIPDELEGATE_INIT = "com.mimenia.mbuzzzglobal.service.action.SIPDELEGATEINIT";


    /**
     * Starts this service to initialize the SIP delegate. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startSIPDelegate(Context context) {
        Intent intent = new Intent(context, SipInitializeService.class);
        intent.setAction(ACTION_SIPDELEGATE_INIT);
        context.startService(intent);
    }

    public SipInitializeService() {
        super("SipInitializeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action, or a null intent after a process restart, are
            // ignored.
            if (ACTION_SIPDELEGATE_INIT.equals(action)) {
                handleActionSipDelegateInit();
            }
        }
    }

    /**
     * Restarts the SIP delegate in the background thread if it is not registered.
     */
    private void handleActionSipDelegateInit() {
        // Checks the delegate's registration state first so an already registered SIP stack is
        // left running; only an unregistered one is restarted.
        if(!SipCallDelegate.getInstance(getApplicationContext()).getRegistrationState()) {
            SipCallDelegate.SipCallDelegateRestart(getApplicationContext());
        }

    }

}
