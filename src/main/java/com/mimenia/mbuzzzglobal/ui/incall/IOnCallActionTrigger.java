/*
 * Action codes that InCallCard sends along with the call they concern; InCallActivity maps each
 * one to an ISipService request or a keypad toggle and ignores unknown codes.
 */
package com.mimenia.mbuzzzglobal.ui.incall;

import com.mimenia.mbuzzzglobal.api.SipCallSession;

/**
 * Receives the actions that InCallCard's buttons trigger.
 */
public interface IOnCallActionTrigger {

    int TERMINATE_CALL = 1;
    int TAKE_CALL = 2;
    int REJECT_CALL = 4;
    int MUTE_ON = 5;
    int MUTE_OFF = 6;
    int BLUETOOTH_ON = 7;
    int BLUETOOTH_OFF = 8;
    int SPEAKER_ON = 9;
    int SPEAKER_OFF = 10;
    int TOGGLE_DIALPAD = 19;

    void onTrigger(int whichAction, SipCallSession call);

    void onDisplayVideo(boolean show);
}
