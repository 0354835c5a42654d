/*
 * Keeps the app's process, and the plug-in's BLE manager with it, running in the background while
 * Prefs' ENABLED flag is set; stops itself when the flag is not set.
 */
package com.ralbebex.ble;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class StarterService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (new Prefs(this).getBool(Prefs.KEYS.ENABLED.toString())) {
            return START_STICKY;
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
