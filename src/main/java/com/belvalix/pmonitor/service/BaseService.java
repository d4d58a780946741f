/*
 * Shared base for services that are only ever started; a bindService call to one of them gets no
 * binder.
 */
package com.belvalix.pmonitor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Its services are started, never bound, so onBind returns null.
 */
public abstract class BaseService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
