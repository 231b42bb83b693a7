/*
 * Abstract base for a contact badge: subclasses bind a contact Uri and expose the ImageView that
 * displays it; the constructor ignores its arguments.
 */
package com.mimenia.mbuzzzglobal.widgets.contactbadge;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public abstract class ContactBadgeContract {

	public ContactBadgeContract(Context context, AttributeSet attrs,
			int defStyle, QuickContactBadge topBadge) {

	}

	public abstract void assignContactUri(Uri uri);

	public abstract ImageView getImageView();

}
