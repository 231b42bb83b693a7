/*
 * Turns taps on the dial keys into key codes and DTMF tones for one listener. A static table maps
 * each key's view id to a {keyCode, tone} pair. After inflation, the view tree is walked and every
 * child whose id is in the table gets this view as its click listener; onClick then looks the pair
 * up again by the clicked view's id. Setting a listener also attaches a long-press handler to the
 * 0 key.
 */
package com.mimenia.mbuzzzglobal.widgets;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mimenia.mbuzzzglobal.R;

/**
 * The dial keys: child views with ids button0..button9, buttonstar and buttonpound. A tap reports
 * the key's KeyEvent code and DTMF tone to the listener; a long press on 0 goes to the listener
 * when it is also a View.OnLongClickListener.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener {

    public interface OnDialKeyListener {
        void onTrigger(int keyCode, int dialTone);
    }

    /** View id to {keyCode, dialTone}. */
    private static final SparseArray<int[]> KEYS = new SparseArray<int[]>();
    static {
        // ids and tones are parallel arrays in digit order. Index i gives KEYCODE_0 + i, which
        // works because KEYCODE_0 to KEYCODE_9 are consecutive; for example, i = 7 gives KEYCODE_7
        // with TONE_DTMF_7.
        int[] ids = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };
        int[] tones = { ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
                ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
                ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
                ToneGenerator.TONE_DTMF_9 };
        for (int i = 0; i < ids.length; i++) {
            KEYS.put(ids[i], new int[] { KeyEvent.KEYCODE_0 + i, tones[i] });
        }
        KEYS.put(R.id.buttonstar, new int[] { KeyEvent.KEYCODE_STAR, ToneGenerator.TONE_DTMF_S });
        KEYS.put(R.id.buttonpound, new int[] { KeyEvent.KEYCODE_POUND, ToneGenerator.TONE_DTMF_P });
    }

    private OnDialKeyListener onDialKeyListener;

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation is done, so keys are bound here rather than in the
        // constructor.
        bindKeys(this);
    }

    /**
     * Recurses so that keys nested inside row layouts are found at any depth. A view found in the
     * table is bound and not descended into.
     */
    private void bindKeys(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (KEYS.get(child.getId()) != null) {
                child.setOnClickListener(this);
            } else if (child instanceof ViewGroup) {
                bindKeys((ViewGroup) child);
            }
        }
    }

    /**
     * Call this after inflation: before that, findViewById finds no 0 key and the long press is
     * not attached. Calling it again with a plain listener leaves any earlier long-click listener
     * on the 0 key in place.
     */
    public void setOnDialKeyListener(OnDialKeyListener listener) {
        onDialKeyListener = listener;
        View zero = findViewById(R.id.button0);
        if (zero != null && listener instanceof View.OnLongClickListener) {
            zero.setOnLongClickListener((View.OnLongClickListener) listener);
        }
    }

    @Override
    public void onClick(View v) {
        int[] key = KEYS.get(v.getId());
        // Clicks are ignored until a listener is set, and also for views missing from the table.
        if (onDialKeyListener != null && key != null) {
            onDialKeyListener.onTrigger(key[0], key[1]);
        }
    }
}
