/*
 * Robolectric tests for GrantAccessActivity: the prompt it shows depends on the integer
 * "permission" extra and on which runtime permissions the application shadow has granted, and its
 * two buttons either open this app's system settings or just close. open builds the launching
 * intent and runs the activity through setup. text reads the TVContext label.
 */
package com.mimenia.mbuzzzglobal.push;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.ui.util.GrantAccessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GrantAccessTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity open(Integer permission) {
        Intent i = new Intent(app, GrantAccessActivity.class);
        // A null argument leaves the extra out entirely, so the test can check that a missing
        // extra reads the same as 0.
        if (permission != null) i.putExtra("permission", permission);
        return Robolectric.buildActivity(GrantAccessActivity.class, i).setup().get();
    }

    private static String text(Activity a) {
        return ((TextView) a.findViewById(R.id.TVContext)).getText().toString();
    }

    @Test
    public void textFollowsThePermissionAsked() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        // With contacts and phone granted, the fill text replaces $MISSING$ with the remaining
        // groups joined by ", ".
        String missing = app.getString(R.string.grant_access_fill).replace("$MISSING$", "Location, Audio, Storage");
        assertEquals(missing, text(open(0)));
        assertEquals(missing, text(open(null)));
        // Grants add up on the application shadow across open calls, so only Storage drops out of
        // the next list.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(app.getString(R.string.grant_access_fill).replace("$MISSING$", "Location, Audio"), text(open(0)));
        // Values 1 and 2 pick fixed texts that take no list of missing groups.
        assertEquals(app.getString(R.string.grant_access_startup), text(open(1)));
        assertEquals(app.getString(R.string.grant_access_sms), text(open(2)));
    }

    @Test
    public void settingsOpensThisAppsDetailsAndExitLeaves() {
        Activity a = open(2);
        a.findViewById(R.id.BTNSettings).performClick();
        // getNextStartedActivity removes the intent it returns, so the later null check sees only
        // what Exit started.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
        assertTrue(a.isFinishing());

        Activity b = open(0);
        b.findViewById(R.id.BTNExit).performClick();
        assertTrue(b.isFinishing());
        // Exit finishes the screen and starts nothing, not even the settings page.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
