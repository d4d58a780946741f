/*
 * Turns boot and explicit start broadcasts into a start request for MainService. If the service is
 * already running, a repeated request reaches that instance instead of creating a second one.
 */
package com.belvalix.pmonitor.receiver;

import android.content.Context;
import android.content.Intent;

import com.belvalix.pmonitor.defined.MonitorDefined;
import com.belvalix.pmonitor.service.MainService;

/**
 * Starts MainService at boot and whenever START_SERVICE asks for it; ignores every other action.
 */
public class MainReceiver extends BaseReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action matches none of the constants, so the service is not started.
        if (MonitorDefined.ACTION_BOOTCOMPLETED.equals(action)
                || MonitorDefined.ACTION_BOOTCOMPLETED2.equals(action)
                || MonitorDefined.ACTION_STARTSERVICE.equals(action)) {
            context.startService(new Intent(context, MainService.class));
        }
    }

}
