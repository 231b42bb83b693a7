package com.mimenia.mbuzzzglobal.widgets.contactbadge;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The badge view that a ContactBadgeContract implementation draws into.
 */
public class QuickContactBadge extends FrameLayout {

    public QuickContactBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
