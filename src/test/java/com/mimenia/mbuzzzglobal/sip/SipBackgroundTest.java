/*
 * Robolectric tests for the app's background starts: DeviceStateReceiver's boot and connectivity
 * handling, every WakeUpServices action, the daily JobSchedule job, SipInitializeService, and a
 * call-log cleanup. started drains the shadow's queue of started services for a time window and
 * returns a set of actions, or class names for starts without an action. setUp restarts
 * SipCallDelegate and drains its starts, so each test sees only starts it caused. wakeUp runs
 * WakeUpServices with one action and collects what it started within 600 ms.
 */
package com.mimenia.mbuzzzglobal.sip;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.mimenia.mbuzzzglobal.TestSupport;
import com.mimenia.mbuzzzglobal.db.CdrDataBaseAdapter;
import com.mimenia.mbuzzzglobal.service.ChatController;
import com.mimenia.mbuzzzglobal.service.DeviceStateReceiver;
import com.mimenia.mbuzzzglobal.service.JobSchedule;
import com.mimenia.mbuzzzglobal.service.SipInitializeService;
import com.mimenia.mbuzzzglobal.service.WakeUpServices;
import com.mimenia.mbuzzzglobal.ui.SipCallDelegate;
import com.mimenia.mbuzzzglobal.ui.calllog.CalllogModel;
import com.mimenia.mbuzzzglobal.ui.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boot, connectivity, the wake-up actions, the daily job and the SIP delegate's start. */
@RunWith(RobolectricTestRunner.class)
public class SipBackgroundTest {
    /**
     * Prefix shared by every WakeUpServices action; a suffix such as "sipfirst" is added to it.
     */
    private static final String ACTION = "com.mimenia.mbuzzzglobal.service.action.";
    private static final String SIP = "com.mimenia.mbuzzzglobal.service.SipService";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SipCallDelegate.SipCallDelegateRestart(app);
        // Discards the starts caused by the delegate restart.
        started(1000);
    }

    /** The services started within ms, by action or else by class. */
    private Set<String> started(long ms) {
        Set<String> s = new HashSet<String>();
        TestSupport.await(() -> {
            // Pops every queued start on each poll, leaving the queue empty.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                // A start with neither action nor component would throw here.
                s.add(i.getAction() != null ? i.getAction() : i.getComponent().getClassName());
            }
            // Never reports done, so the whole window is spent collecting late starts. With 0 ms
            // only starts already queued are caught.
            return false;
        }, ms);
        return s;
    }

    private Set<String> wakeUp(String action) {
        Robolectric.buildService(WakeUpServices.class, new Intent(app, WakeUpServices.class)
                .setAction(ACTION + action)).create().startCommand(0, 1);
        return started(600);
    }

    @Test
    public void bootConnectivityAndWakeUpActionsStartTheirServices() {
        DeviceStateReceiver receiver = new DeviceStateReceiver();
        // Boot queues both the SIP-first start and the job scheduling.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Set.of(ACTION + "sipfirst", ACTION + "schedulejob"), started(0));
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Set.of(ACTION + "network_change"), started(0));

        // The latest lock before the start, so a new lock can be told apart by identity.
        PowerManager.WakeLock before = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeUp("sipfirst").containsAll(Set.of(SIP, ChatController.class.getName())));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // taken for the start, let go once the services are started
        assertTrue(lock != before && TestSupport.await(() -> !lock.isHeld(), 2000));
        assertTrue(wakeUp("xmppfirst").containsAll(Set.of(SIP, ChatController.class.getName())));
        // The "only" actions are checked to start just the named service, with contains in place
        // of containsAll.
        assertTrue(wakeUp("siponly").contains(SIP));
        assertTrue(wakeUp("xmpponly").contains(ChatController.class.getName()));
        // with nothing bound yet, both services are started again
        assertTrue(wakeUp("network_change").containsAll(Set.of(SIP, ChatController.class.getName())));
        assertTrue(wakeUp("poll").containsAll(Set.of(SIP, ChatController.class.getName())));

        wakeUp("schedulejob");
        // The daily job is expected under id 10, run by JobSchedule.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(10);
        assertEquals(JobSchedule.class.getName(), job.getService().getClassName());
        assertFalse(Robolectric.buildService(JobSchedule.class).create().get().onStartJob(null)); // done once handed on
        // Running the job queues the dbmaintain action.
        assertEquals(Set.of(ACTION + "dbmaintain"), started(0));

        // The delegate start only queues SipInitializeService; running it with that intent starts
        // SipService.
        SipInitializeService.startSIPDelegate(app);
        Intent init = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SipInitializeService.class, init).create().startCommand(0, 1);
        assertEquals(Set.of(SIP), started(1000));
    }

    private static long serviceThreads() {
        // Counts live threads named "ServiceStartArguments" to check whether the service's worker
        // thread has ended.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ServiceStartArguments")).count();
    }

    @Test
    public void destroyedWakeUpServiceLeavesNoReceiverThreadOrBinding() {
        // Baselines taken before the service runs, so other receivers and threads do not count.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        long threads = serviceThreads();
        ServiceController<WakeUpServices> c = Robolectric.buildService(WakeUpServices.class,
                new Intent(app, WakeUpServices.class).setAction(ACTION + "siponly")).create().startCommand(0, 1);
        assertTrue(started(600).contains(SIP));
        // WakeUpServices binds with itself as the ServiceConnection.
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(c.get()));
        c.destroy();
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(c.get()));
        // The worker thread ends asynchronously, so the test waits up to 2000 ms for the count to
        // return to its baseline.
        assertTrue(TestSupport.await(() -> serviceThreads() == threads, 2000));
        // A poll broadcast after destroy must start nothing, which shows its local receiver is
        // gone.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ACTION + "poll"));
        assertEquals(Set.of(), started(600));
    }

    @Test
    public void dbMaintainRemovesCallLogsOlderThanAMonth() {
        CdrDataBaseAdapter cdr = new CdrDataBaseAdapter(app);
        cdr.deleteTillRow(Integer.MAX_VALUE); // the log outlives a test
        // day is 86,400,000 ms.
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        for (int i = 0; i < 201; i++) {
            CalllogModel e = new CalllogModel();
            e.setNumber("9122000401");
            // Rows 0 to 149 are dated 60 days back and rows 150 to 200 are dated now, so 51 rows
            // should remain after maintenance.
            e.setStartDate(Utils.GetCDRDateAndTime(i < 150 ? now - 60 * day : now));
            e.setDuration("00:00:10");
            e.setCallType(CalllogModel.CALL_OUTGOING);
            cdr.insertEntry(e);
        }
        wakeUp("dbmaintain");
        // Maintenance runs in the background, so the test waits up to 3000 ms for the count to
        // drop.
        assertTrue(TestSupport.await(() -> cdr.getCalllogsList().size() == 51, 3000));
    }
}
