/*
 * Runs on the JVM under Robolectric and asserts nothing, so it passes unless something throws
 * while the service starts, runs or stops.
 */
package com.belvalix.pmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belvalix.pmonitor.defined.MonitorDefined;
import com.belvalix.pmonitor.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start in its host, Robolectric, not a test: BOOT_COMPLETED sent to the application
 * reaches the manifest's receiver, and the MainService that it asks for is created from that
 * request, as Android would, and runs for one check interval. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Boot {

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(MonitorDefined.ACTION_BOOTCOMPLETED));
        // Broadcasts wait on the main looper, and idling it is what delivers this one to
        // MainReceiver.
        shadowOf(Looper.getMainLooper()).idle();

        // Takes the oldest start request that the shadow application recorded.
        Intent request = shadowOf(app).getNextStartedService();
        ServiceController<MainService> service = Robolectric.buildService(MainService.class, request).create();
        // The service keeps working on its own while this thread sleeps, so the sleep sets how
        // long the app runs.
        Thread.sleep(MonitorDefined.MONITOR_CHECK_INTERVAL);
        // destroy runs onDestroy, which ends the run.
        service.destroy();
    }
}
