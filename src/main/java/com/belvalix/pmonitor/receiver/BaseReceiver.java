/*
 * Declares an abstract broadcast receiver base whose onReceive does nothing.
 */
package com.belvalix.pmonitor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }

}
