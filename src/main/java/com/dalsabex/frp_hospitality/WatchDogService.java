/*
 * One Runnable on the main looper is the whole state. START and a ping cancel it and post it again
 * 15 seconds ahead, and STOP and onDestroy cancel it. When it runs, it sends the broadcast once.
 */
package com.dalsabex.frp_hospitality;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The restarter. START begins watching, RESET_LIVIN_TIMER is a liveness ping from Dart, STOP ends
 * watching and the service. 15 seconds after START or the last ping without another, it sends the
 * in-app "RESTART APP" broadcast once.
 */
public class WatchDogService extends Service {
    private static final long TIMEOUT_MILLIS = 15000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * setPackage limits the broadcast to receivers in this app.
     */
    private final Runnable restart = () -> sendBroadcast(new Intent("RESTART APP").setPackage(getPackageName()));

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // A ping re-arms only while a restart is pending, so a ping before START, after STOP or
        // after the broadcast fired does nothing; START at 0 s and a ping at 10 s move the
        // broadcast to 25 s.
        if ("START".equals(action) || ("RESET_LIVIN_TIMER".equals(action) && handler.hasCallbacks(restart))) {
            handler.removeCallbacks(restart);
            handler.postDelayed(restart, TIMEOUT_MILLIS);
        } else if ("STOP".equals(action)) {
            handler.removeCallbacks(restart);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(restart);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
