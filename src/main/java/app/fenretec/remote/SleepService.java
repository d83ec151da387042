/*
 * set() packs a Tv's fields into intent extras. onStartCommand rebuilds the Tv, records the end
 * time and id in the statics, shows a foreground notification counting down to that end, and
 * schedules fire() on the main handler. fire() builds a controller for the TV type, connects on a
 * new thread and sends POWER once ready. Every outcome ends by closing the controller and stopping
 * the service. onDestroy clears both the pending fire() and at.
 */
package app.fenretec.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** Sleep timer: a foreground service that sends the TV's power-off once the timer
 *  runs out. The countdown is drawn in the notification by the system itself
 *  (setUsesChronometer), so nothing has to redraw every second. One timer at a time;
 *  starting another replaces it, 0 cancels. */
public final class SleepService extends Service {

    /** Single source of truth for the UI: wall-clock end (0 = no timer) + which TV. */
    static volatile long at;
    /**
     * Holds id() of the last targeted TV, or "" before any timer. Only at is reset when a timer
     * ends, so at is what tells whether a timer is running.
     */
    static volatile String tvId = "";

    static void set(Context c, Tv tv, int minutes) {
        Intent i = new Intent(c, SleepService.class);
        // Stopping the service runs onDestroy, which removes the pending fire() and sets at to 0.
        if (minutes <= 0) { c.stopService(i); return; }
        i.putExtra("type", tv.type).putExtra("host", tv.host)
         .putExtra("name", tv.name).putExtra("key", tv.key).putExtra("min", minutes);
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
        else c.startService(i);
    }

    private final Handler h = new Handler(Looper.getMainLooper());
    private final Runnable fire = this::fire;
    private Tv target;

    @Override
    public int onStartCommand(Intent in, int flags, int startId) {
        // With no intent there is no target to rebuild, so the service just stops.
        if (in == null) { stopSelf(); return START_NOT_STICKY; }
        target = new Tv(in.getStringExtra("type"), in.getStringExtra("host"),
                in.getStringExtra("name"));
        target.key = in.getStringExtra("key");
        // The long literal keeps the product in long arithmetic. For example, 30 minutes gives
        // 1800000 ms.
        long ms = in.getIntExtra("min", 0) * 60000L;
        // Wall-clock time, so setWhen(at) with a counting-down chronometer shows the time
        // remaining.
        at = System.currentTimeMillis() + ms;
        tvId = target.id();

        NotificationManager nm = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(new NotificationChannel("sleep",
                    getString(R.string.sleep_title), NotificationManager.IMPORTANCE_LOW));
        Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(this, "sleep") : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_power)
         .setContentTitle(getString(R.string.sleep_title))
         .setContentText(target.name)
         .setOngoing(true).setShowWhen(true).setWhen(at)
         .setUsesChronometer(true);
        b.setChronometerCountDown(true);
        // The notification id is always 2, so starting a new timer updates the same notification.
        if (Build.VERSION.SDK_INT >= 29) startForeground(2, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else startForeground(2, b.build());

        // Removing the earlier callback first means a new start replaces the old countdown instead
        // of adding a second power-off.
        h.removeCallbacks(fire);
        h.postDelayed(fire, ms);
        return START_NOT_STICKY;
    }

    private void fire() {
        // Cleared before connecting, so the UI stops showing a timer while the power-off is in
        // progress.
        at = 0;
        Tv tv = target;
        final Controller c;
        switch (tv.type) {
            case Tv.LG:      c = new LgController(this, tv); break;
            case Tv.SAMSUNG: c = new SamsungController(this, tv); break;
            default:         c = new AndroidTvController(tv);
        }
        // Posted to the main handler, so cleanup runs on the main thread whichever thread reports
        // the result.
        Runnable end = () -> { try { c.close(); } catch (Exception ignored) { } stopSelf(); };
        new Thread(() -> c.connect(new Controller.Listener() {
            @Override public void onReady() {
                c.press(Key.POWER);
                // Close only after a short delay following the power command.
                h.postDelayed(end, 1500);
            }
            // Any outcome other than onReady ends the service without sending POWER.
            @Override public void onCodeNeeded() { h.post(end); }
            @Override public void onConfirmOnTv() { h.post(end); }
            @Override public void onError(String r) { h.post(end); }
        })).start();
    }

    @Override public void onDestroy() {
        h.removeCallbacks(fire); at = 0; super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
