/*
 * Checks the restart path: WatchDogService's delayed RESTART APP broadcast, the app's receiver for
 * it, and the main-thread watchdog, all ending in a crash log and a relaunch. The logs folder is
 * handed to the app through logFileDir. A System.exit from MainActivity surfaces as a
 * SecurityException thrown from DartSide.
 */
package com.dalsabex.frp_hospitality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SelfWatchTest {
    @Rule
    public TemporaryFolder logs = new TemporaryFolder();

    private final DartSide dart = new DartSide();
    private final ShadowApplication application = shadowOf(dart.activity.getApplication());

    /**
     * Searches every broadcast the application has recorded, so it stays true once any restart was
     * sent.
     */
    private boolean restartSent() {
        return application.getBroadcastIntents().stream().anyMatch(intent -> "RESTART APP".equals(intent.getAction()));
    }

    /** The relaunch that ends a restart: MainActivity as the root of a fresh task. */
    private void assertRelaunched(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Only these two bits are compared; other flags on the intent are allowed.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, intent.getFlags() & flags);
    }

    /** The one crash log written to the logs folder. */
    private String crashLog() throws Exception {
        File[] files = logs.getRoot().listFiles();
        // Exactly one file, named like crash_log (…).txt.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("crash_log \\(.+\\)\\.txt"));
        return Files.readString(files[0].toPath());
    }

    @Test
    public void restarterBroadcastsAfterFifteenSilentSeconds() {
        assertEquals(false, dart.call("restarterIsRun"));
        assertEquals(true, dart.call("startRestarter"));
        assertEquals("START", dart.serviceIntents.get(0).getAction());
        // restarterIsRun reads the running-service list that DartSide.idle keeps in step with the
        // service.
        assertEquals(true, dart.call("restarterIsRun"));

        // Worked timing: START at 0 s schedules the broadcast for 15 s; the ping at 10 s moves it
        // to 25 s, so reaching 20 s sends nothing.
        dart.idle(Duration.ofSeconds(10));
        assertEquals(true, dart.call("sayThatMainThreadLiving"));
        assertEquals("RESET_LIVIN_TIMER", dart.serviceIntents.get(1).getAction());
        dart.idle(Duration.ofSeconds(10));
        assertFalse(restartSent());

        // The test expects false here; STOP makes the service stop itself, DartSide destroys it,
        // and no broadcast follows in 20 s.
        assertEquals(false, dart.call("stopRestarter"));
        assertEquals("STOP", dart.serviceIntents.get(2).getAction());
        assertEquals(false, dart.call("restarterIsRun"));
        dart.idle(Duration.ofSeconds(20));
        assertFalse(restartSent());

        // A new START; the next 16 s pass the 15 s timeout.
        dart.call("startRestarter");
        // The app's restartReceiver ends with System.exit, which DartSide turns into this exception.
        assertThrows(SecurityException.class, () -> dart.idle(Duration.ofSeconds(16)));
        assertTrue(restartSent());
    }

    @Test
    public void restartWritesACrashLogOnlyWhereDartSaid() throws Exception {
        // Sent directly, without the service; before logFileDir is set the receiver logs an error,
        // writes no file and still exits.
        Intent restart = new Intent("RESTART APP").setPackage(dart.activity.getPackageName());
        dart.activity.sendBroadcast(restart);
        assertThrows(SecurityException.class, () -> dart.idle(Duration.ZERO));
        assertTrue(ShadowLog.getLogsForTag(MainActivity.LOG_TAG).stream()
                .anyMatch(item -> item.type == Log.ERROR && item.msg.equals("Crash log folder path is null!")));
        assertEquals(0, logs.getRoot().list().length);

        // With the folder set, the same broadcast writes one crash log and relaunches
        // MainActivity.
        assertEquals(true, dart.call("logFileDir", "logFileDir", logs.getRoot().getPath()));
        dart.activity.sendBroadcast(restart);
        assertThrows(SecurityException.class, () -> dart.idle(Duration.ZERO));
        assertTrue(crashLog().contains("the auto-starter restarted the application"));
        assertRelaunched(application.getNextStartedActivity());
    }

    @Test
    public void stalledMainThreadWritesItsStackAndRelaunches() throws Exception {
        dart.call("logFileDir", "logFileDir", logs.getRoot().getPath());

        // This test runs on the main thread: holding it here is the stall.
        long deadline = System.currentTimeMillis() + 20000;
        // peek leaves the intent queued for getNextStartedActivity below; the 20 s deadline bounds
        // the wait if no relaunch comes.
        while (application.peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }

        assertRelaunched(application.getNextStartedActivity());
        String log = crashLog();
        // The log starts with the AnrError message and holds the main thread's stack, which
        // includes this test method.
        assertTrue(log.startsWith("Application Not Responding for at least 5000 ms."));
        assertTrue(log.contains("SelfWatchTest.stalledMainThreadWritesItsStackAndRelaunches"));
    }
}
