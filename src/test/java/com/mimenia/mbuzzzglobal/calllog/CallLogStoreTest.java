/*
 * Robolectric test of CdrDataBaseAdapter on an emptied store. It inserts calls through
 * HistSupport.call, then checks the flat list, the per-number and per-day grouping, lookup by
 * number, updating and deleting by row ids, and the pruning that applies above 200 rows.
 */
package com.mimenia.mbuzzzglobal.calllog;

import android.app.Application;

import com.mimenia.mbuzzzglobal.db.CdrDataBaseAdapter;
import com.mimenia.mbuzzzglobal.ui.calllog.CalllogModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import static com.mimenia.mbuzzzglobal.calllog.HistSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CallLogStoreTest {

    @Test
    public void storeListsGroupsFindsDeletesAndPrunes() {
        Application app = RuntimeEnvironment.getApplication();
        HistSupport.setUp(app);
        CdrDataBaseAdapter db = new CdrDataBaseAdapter(app);
        // A store with no rows yields null here rather than throwing.
        assertNull(db.getLastEntry());
        call(db, "9144500001", "2020-01-05 9:30", 1);
        call(db, "9144500001", "2020-01-05 9:40", 2);   // same number, same day: one group of mixed types
        call(db, "9144500001", "2020-01-06 8:00", 1);   // next day: its own entry
        call(db, "9144500002", "2020-01-06 8:05", 0);

        assertEquals(4, db.getCalllogsList().size());
        ArrayList<CalllogModel> groups = db.getCalllogListWithGrouping();
        // The four rows form three groups: the two 2020-01-05 calls merge, and the other two stay
        // separate.
        assertEquals(3, groups.size());
        CalllogModel first = groups.get(0);
        assertEquals("2", first.getName());
        // The group's name is "2", its two rows' ids are joined as "1,2", and its date is its
        // later call, 9:40. Types 1 and 2 together report CALL_GROUP_BOTH.
        assertEquals("1,2", first.mrowIds);
        assertEquals(CalllogModel.CALL_GROUP_BOTH, first.getCallType());
        assertEquals("2020-01-05 9:40", first.getStartDate());
        // The count covers both days, so lookup by number ignores the grouping.
        assertEquals(3, db.getCalllogByNumber("9144500001").size());

        // The row is matched by start date and number. It is also the last inserted, so
        // getLastEntry returns it with the new duration.
        db.updateEntry("2020-01-06 8:05", "9144500002", "Ann", "00:02:00");
        assertEquals("00:02:00", db.getLastEntry().getDuration());
        db.deleteByRowIds(first.mrowIds);
        // Deleting the group's ids "1,2" removes two rows, so 4 - 2 = 2 remain.
        assertEquals(2, db.getCalllogsList().size());

        // Above 200 rows, the rows before the first one within the last month go
        for (int i = 0; i < 200; i++) call(db, "9144500003", "2019-02-01 10:00", 1);
        // The current time in the store's own date format gives one row that lies within the last
        // month.
        call(db, "9144500004", new SimpleDateFormat("yyyy-MM-dd H:mm").format(new Date()), 1);
        db.removeOldCalllogsFromDate();
        ArrayList<CalllogModel> left = db.getCalllogsList();
        // With 2 + 200 + 1 = 203 rows, every row older than a month goes, including both 2020
        // rows, leaving only today's call.
        assertEquals(1, left.size());
        assertEquals("9144500004", left.get(0).getNumber());
    }
}
