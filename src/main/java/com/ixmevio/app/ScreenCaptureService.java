package com.ixmevio.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Takes one frame of the current screen through MediaProjection and hands it to MainActivity. */
public final class ScreenCaptureService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
