package com.mimenia.mbuzzzglobal.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The field for the OTP code sent by SMS.
 */
public class PinEntryEditText extends EditText {

    public PinEntryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
