/*
 * Exercises MainService against real files and processes. It checks that the service asks to be
 * started again once destroyed. It checks that the service broadcasts a start for a listed app
 * missing from the process list, unless a flag file exists for that app. It checks that the
 * service kills a process that stays busy while sparing another whose command line shares the
 * name. The service checks on its own schedule, so the tests poll or wait with deadlines rather
 * than idling the looper, and they destroy it in finally blocks.
 */
package com.belvalix.pmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void destroyedServiceIsStartedAgain() {
        Robolectric.buildService(MainService.class).create().destroy();
        // Runs main-thread work still queued after onDestroy before the start requests are read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(this.app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startsListedAppsThatAreNotRunning() throws Exception {
        ActivityManager am = (ActivityManager) this.app.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the phone package is reported running, so the one expected start broadcast is for
        // upgradeui.
        shadowOf(am).setProcesses(List.of(new RunningAppProcessInfo("com.belvalix.phone", 1, null)));

        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        try {
            // Waits up to 10 seconds, checking every 100 ms, for the first broadcast to appear.
            await(() -> !shadowOf(this.app).getBroadcastIntents().isEmpty(), 10);
            assertEquals(List.of("com.belvalix.upgradeui.defined.START_SERVICE"), this.broadcastActions());
        } finally {
            service.destroy();
        }
        // Clears the first phase's broadcasts so the empty-list check below sees only the second
        // run's.
        shadowOf(this.app).clearBroadcastIntents();

        File killFlag = new File("/tmp/kill_com.belvalix.upgradeui");
        // createNewFile returns false if the file is left over from an earlier run, so the test
        // fails here rather than later.
        assertTrue(killFlag.createNewFile());
        service = Robolectric.buildService(MainService.class).create();
        try {
            // Waits for the service's log line about upgradeui, so that the empty broadcast list
            // afterwards shows the flag file stopped the start.
            await(() -> ShadowLog.getLogsForTag("PMonitor").stream()
                    .anyMatch(log -> log.msg.contains("[com.belvalix.upgradeui] is existed")), 10);
            assertEquals(List.of(), this.broadcastActions());
        } finally {
            service.destroy();
            killFlag.delete();
        }
    }

    @Test
    public void killsProcessAfterCpuStreak() throws Exception {
        Path bin = Files.createDirectories(Paths.get("target/app/bin"));
        // yes writes lines in a tight loop, so the copy keeps a core busy under the watched name.
        // COPY_ATTRIBUTES keeps the copy executable.
        Path fcgi = Files.copy(Paths.get("/usr/bin/yes"), bin.resolve("fcgiserver.fcgi"),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        // A log viewer started first also matches a grep for the name, and its line comes first.
        Path log = Files.write(bin.resolveSibling("fcgiserver.fcgi.log"), new byte[0]);
        Process viewer = new ProcessBuilder("tail", "-f", log.toAbsolutePath().toString()).start();
        // Discarding the output keeps the pipe from filling, which would block yes and drop its
        // CPU use.
        Process busy = new ProcessBuilder(fcgi.toAbsolutePath().toString()).redirectOutput(Redirect.DISCARD).start();
        ServiceController<MainService> service = null;
        try {
            // Taken before create so that the elapsed time covers the whole streak.
            long start = System.nanoTime();
            service = Robolectric.buildService(MainService.class).create();

            // waitFor returns false if the process is still alive after 90 seconds.
            assertTrue("not killed", busy.waitFor(90, TimeUnit.SECONDS));
            // Killed on the sixth sample above the threshold, five intervals after the first.
            assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(20));
            // 137 is 128 plus signal 9, which shows a SIGKILL rather than a normal exit.
            assertEquals(137, busy.exitValue());
            assertTrue("viewer killed", viewer.isAlive());
        } finally {
            if (service != null) {
                service.destroy();
            }
            // The forced kills make sure neither process outlives a failed assertion, and waiting
            // lets both exit before their files are deleted.
            busy.destroyForcibly().waitFor();
            viewer.destroyForcibly().waitFor();
            Files.delete(fcgi);
            Files.delete(log);
        }
    }

    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(this.app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Polls every 100 ms; the assertion fails once the deadline passes with the condition still
     * false.
     */
    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            Thread.sleep(100);
        }
    }
}
