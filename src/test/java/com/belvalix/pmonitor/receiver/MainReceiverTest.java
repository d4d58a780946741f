/*
 * Checks both sides of MainReceiver's filter. A boot broadcast routed through the manifest yields
 * a start request for MainService, and an unrelated action yields none.
 */
package com.belvalix.pmonitor.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belvalix.pmonitor.defined.MonitorDefined;
import com.belvalix.pmonitor.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootCompletedStartsMainService() {
        this.app.sendBroadcast(new Intent(MonitorDefined.ACTION_BOOTCOMPLETED));
        // Delivery waits on the main looper; without idling, no start request would be recorded
        // yet.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(this.app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void otherActionStartsNothing() {
        // Calling onReceive directly skips manifest routing, so the result depends only on the
        // action check.
        new MainReceiver().onReceive(this.app, new Intent(MonitorDefined.ACTION_INSTALLED));

        // Null means the shadow recorded no start request at all.
        assertNull(shadowOf(this.app).getNextStartedService());
    }
}
