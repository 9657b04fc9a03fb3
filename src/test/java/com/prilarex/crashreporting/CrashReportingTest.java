/*
 * Robolectric tests for CrashReporting. Each test starts Firebase through its init provider and
 * clears the Firebase instances afterwards. Results are read back from the files Crashlytics
 * writes under the app's files directory. The written helper polls those files until an expected
 * fragment shows up or a deadline passes. The tests cover logcat-style log lines, error events
 * with parsed or captured stack frames, and crash detection across a simulated restart of
 * Firebase.
 */
package com.prilarex.crashreporting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {
    @Before
    public void startApp() {
        // Stands in for Android's own handler, which ends the process behind Crashlytics' handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        startFirebase();
    }

    private static void startFirebase() {
        // The authority is the package name plus ".firebaseinitprovider".
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.prilarex.core.firebaseinitprovider");
    }

    @After
    public void clearFirebase() {
        // Clearing lets the next startFirebase build a fresh FirebaseApp instead of reusing this
        // test's instance.
        FirebaseApp.clearInstancesForTest();
    }

    /** What Crashlytics wrote in files named name*, once it holds expected or 10 s have passed. */
    private static String written(final String name, final String expected) throws Exception {
        final Path dir = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve(".crashlytics.v3");
        // The deadline is 10 000 ms from the first call; each loop pass sleeps 50 ms before
        // reading.
        final long deadline = System.currentTimeMillis() + 10000;
        String text = "";
        // If expected never appears, the loop ends at the deadline and returns the last text it
        // read, so the failing assertion can print it. A missing directory makes Files.walk throw
        // before that.
        while (!text.contains(expected) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            try (Stream<Path> files = Files.walk(dir)) {
                // Each pass rereads and joins every matching file with "\n", so the text grows as
                // Crashlytics flushes more.
                text = files.filter(file -> file.getFileName().toString().startsWith(name))
                        .map(file -> {
                            try {
                                return new String(Files.readAllBytes(file));
                            } catch (IOException e) {
                                // The lambda in map cannot throw the checked IOException, so it is
                                // wrapped in the unchecked form.
                                throw new UncheckedIOException(e);
                            }
                        }).collect(Collectors.joining("\n"));
            }
        }
        return text;
    }

    @Test
    public void logsLinesWithTheirPriorityInLogcatStyle() throws Exception {
        CrashReporting.log("plain line");
        CrashReporting.log(Log.ERROR, "Net", "timeout");
        CrashReporting.log(Log.ASSERT, "T", "a");
        CrashReporting.log(Log.DEBUG, "T", "d");
        CrashReporting.log(Log.INFO, "T", "i");
        CrashReporting.log(Log.VERBOSE, "T", "v");
        CrashReporting.log(Log.WARN, "T", "w");
        // Priority 42 matches no Log constant, so the expected line has no letter prefix: "T:
        // unknown" rather than "X/T: unknown".
        CrashReporting.log(42, "T", "unknown");

        // Waiting for the last line logged means the earlier ones are expected to be in the file
        // already.
        final String log = written("userlog", "T: unknown");
        // Each expected line starts with a space and ends with "\n", so only the part after
        // whatever precedes it on the line is matched.
        for (String line : new String[]{" plain line\n", " E/Net: timeout\n", " A/T: a\n", " D/T: d\n",
                " I/T: i\n", " V/T: v\n", " W/T: w\n", " T: unknown\n"}) {
            assertTrue(line, log.contains(line));
        }
    }

    @Test
    public void recordsAnErrorWithTheGivenStackTraceOrTheCallersOwn() throws Exception {
        // Each trace line is "function:file:line". The frame symbol gets a leading dot. A
        // non-numeric line such as "x" gives offset 0, as the second assertion shows.
        CrashReporting.logErrorWithStacktrace("boom", "main:game.cpp:12\nrun:loop.cpp:x");
        // With an empty trace, the expected first frame is logErrorWithStacktrace itself, so the
        // caller's own stack is captured.
        CrashReporting.logErrorWithStacktrace("plain", "");

        // The wait is for the second event, which is logged after the first.
        final String events = written("event", "\"reason\":\"plain\"");
        assertTrue(events, events.contains("\"reason\":\"boom\",\"frames\":[{\"pc\":0,\"symbol\":\".main\",\"file\":\"game.cpp\",\"offset\":12,"));
        assertTrue(events, events.contains("{\"pc\":0,\"symbol\":\".run\",\"file\":\"loop.cpp\",\"offset\":0,"));
        assertTrue(events, events.contains("\"reason\":\"plain\",\"frames\":[{\"pc\":0,\"symbol\":\"com.prilarex.crashreporting.CrashReporting.logErrorWithStacktrace\""));
    }

    @Test
    public void tellsWhetherThePreviousRunCrashed() throws Exception {
        // With fresh app storage, no earlier run has left a crash.
        assertFalse(CrashReporting.didCrashOnPreviousExecution());
        // The uncaught exception passes through Crashlytics' handler and then through the empty
        // default handler set in startApp, so the test process survives.
        final Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        crashing.join();

        FirebaseApp.clearInstancesForTest();
        // Restarting Firebase acts as the next launch, which must now see the crash recorded
        // above.
        startFirebase();
        assertTrue(CrashReporting.didCrashOnPreviousExecution());
    }
}
