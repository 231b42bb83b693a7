/*
 * A Robolectric test of the country picker. It waits for the country list to load from the test
 * server and checks that the picker shows every country. It then filters by dial-code digits and
 * by name, and taps a row to hand the choice back to the caller. The row helper joins one row's
 * country, code and countryid values, so a whole row is compared as one string.
 */
package com.mimenia.mbuzzzglobal.startup;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.TestSupport;
import com.mimenia.mbuzzzglobal.utils.CountryCodesList;
import com.mimenia.mbuzzzglobal.wizards.CountrylistActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountrylistActivityTest {

    private static String row(ListView list, int i) {
        // Each adapter item is a Map; a missing key prints as "null" in the joined string.
        Map<?, ?> m = (Map<?, ?>) list.getAdapter().getItem(i);
        return m.get("country") + " " + m.get("code") + " " + m.get("countryid");
    }

    @Test
    public void searchByDigitsAndNameThenTapReturnsCountry() {
        TestSupport.server();
        // The picker is built only after the list reports load state 1, allowing up to 20000 ms.
        assertTrue(TestSupport.await(() -> CountryCodesList.getInstance().getLoadStat() == 1, 20000));
        Activity activity = Robolectric.buildActivity(CountrylistActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.LVCountryList);
        SearchView search = activity.findViewById(R.id.searchView);
        assertEquals(CountryCodesList.getInstance().getCountryCount(), list.getAdapter().getCount());

        // digits match inside the dial codes, with the other columns kept in step
        search.setQuery("+97", false);
        // "+97" keeps the two codes that contain it, in list order, with each row's name and id
        // still matching its code.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Nepal +977 149", row(list, 0));
        assertEquals("United Arab Emirates +971 224", row(list, 1));

        // anything else matches inside the names, ignoring case
        search.setQuery("iNdI", false);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("India +91 99", row(list, 0));

        // Tapping the one remaining row finishes the picker with RESULT_OK and that row's three
        // values as extras.
        shadowOf(list).performItemClick(0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("+91", result.getStringExtra("code"));
        assertEquals("India", result.getStringExtra("country"));
        assertEquals("99", result.getStringExtra("countryid"));
    }
}
