package com.mimenia.mbuzzzglobal.startup;

import com.mimenia.mbuzzzglobal.ui.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void twelveHourClockHasNoHourZero() {
        new Utils(RuntimeEnvironment.getApplication()); // a device on 12-hour time
        assertEquals("12:15 am", Utils.timeFormatter("0:15"));
        assertEquals("2:05 pm", Utils.timeFormatter("14:05"));
    }
}
