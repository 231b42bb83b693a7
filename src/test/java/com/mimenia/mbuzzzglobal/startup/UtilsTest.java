/*
 * Robolectric tests of the time helpers in Utils. timeFormatter turns a 24-hour "H:mm" string into
 * 12-hour text, and getTime must return the current time when the default zone puts the local
 * clock in the afternoon.
 */
package com.mimenia.mbuzzzglobal.startup;

import com.mimenia.mbuzzzglobal.ui.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void twelveHourClockHasNoHourZero() {
        // The instance is discarded; the static timeFormatter is called afterwards.
        new Utils(RuntimeEnvironment.getApplication()); // a device on 12-hour time
        assertEquals("12:15 am", Utils.timeFormatter("0:15"));
        assertEquals("2:05 pm", Utils.timeFormatter("14:05"));
    }

    @Test
    public void getTimeIsNowInTheAfternoonToo() throws Exception {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset moves local time to 15 o'clock: at 09 UTC it is +6 hours (21600000 ms), and
        // at 20 UTC it is -5 hours.
        TimeZone was = TimeZone.getDefault(), pm = new SimpleTimeZone((15 - utcHour) * 3600000, "pm"); // 3 pm there
        // A DateFormat keeps the zone it was created with, so the private static field is reached
        // by reflection and given the same zone as the default.
        Field f = Utils.class.getDeclaredField("time");
        f.setAccessible(true);
        DateFormat time = (DateFormat) f.get(null);
        TimeZone.setDefault(pm);
        time.setTimeZone(pm);
        try {
            // Allows 60000 ms of difference to cover run time and the minute boundary.
            assertEquals(System.currentTimeMillis(), Utils.getTime(), 60000);
        } finally {
            // Both the default zone and the formatter's zone are restored in finally, so other
            // tests keep the original zone.
            TimeZone.setDefault(was);
            time.setTimeZone(was);
        }
    }
}
