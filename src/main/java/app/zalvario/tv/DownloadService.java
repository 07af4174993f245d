/*
 * Runs a foreground service that is driven only by start intents: each start may carry a title, a
 * percent and a running flag, and a start with the stop extra takes everything down. The first
 * start enters the foreground with an ongoing notification, and later starts replace that
 * notification in place under the same ID. The running flag takes or releases a CPU wake lock and
 * a Wi-Fi lock through hold, and onDestroy releases both when the service ends.
 */
package app.zalvario.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Foreground service that shows download progress and holds a partial wake lock and a
 * Wi-Fi lock while a download runs.
 */
public final class DownloadService extends Service {

    /**
     * Channel ID; notification creates the channel the first time it finds none.
     */
    private static final String CHANNEL = "downloads";
    /**
     * Shared by startForeground and notify, so each progress update replaces the same
     * notification.
     */
    private static final int ID = 7345;
    /** Upper bound for one hold of the wake lock. */
    private static final long HOLD_MS = 6L * 60L * 60L * 1000L;

    /**
     * Intent extra keys read by onStartCommand: PERCENT 0 to 100, or missing or negative for an
     * indeterminate bar; STOP to end; RUNNING to hold the locks; TITLE for the text line.
     */
    static final String PERCENT = "percent";
    static final String STOP = "stop";
    static final String RUNNING = "running";
    static final String TITLE = "title";

    /**
     * True once startForeground succeeded; chooses between startForeground and notify, and whether
     * stopForeground is needed on stop.
     */
    private boolean shown;
    // Held only while a download is running.
    private PowerManager.WakeLock cpu;
    /**
     * Stays null when no WifiManager is available; hold then works with the CPU lock alone.
     */
    private WifiManager.WifiLock wifi;

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound.
        return null;
    }

    /**
     * A null intent counts as no title, an indeterminate bar and not running, so it shows the
     * notification with the locks released.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra(STOP, false)) {
            // Asked to stop: release the locks and leave the foreground.
            hold(false);
            if (shown) stopForeground(true);
            shown = false;
            stopSelf();
            return START_NOT_STICKY;
        }

        Notification notification = notification(
                intent == null ? null : intent.getStringExtra(TITLE),
                intent == null ? -1 : intent.getIntExtra(PERCENT, -1));
        if (shown) {
            // Already in the foreground: update the notification in place.
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(ID, notification);
        } else {
            // First start: enter the foreground; if the system refuses, give up.
            try {
                // From API 29 the foreground type is passed, here data sync.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(ID, notification);
                }
                shown = true;
            } catch (RuntimeException e) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // Every start that is not a stop sets the locks from RUNNING, so an update without RUNNING
        // true releases them while the notification stays.
        hold(intent != null && intent.getBooleanExtra(RUNNING, false));
        // Not sticky: no restart after the process dies.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        hold(false);
        super.onDestroy();
    }

    /** Takes or releases the CPU and Wi-Fi locks; the CPU lock times out after HOLD_MS. */
    private void hold(boolean on) {
        if (on) {
            // Created once and not reference counted, so repeated acquire calls do not stack and a
            // single release frees the lock.
            if (cpu == null) {
                cpu = ((PowerManager) getSystemService(POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalvario-tv:download");
                cpu.setReferenceCounted(false);
            }
            // Acquired only when not held, so progress updates do not extend the timeout; once the
            // six hours run out, the next running start takes the lock again.
            if (!cpu.isHeld()) cpu.acquire(HOLD_MS);

            if (wifi == null) {
                // Taken from the application context, as WifiManager should be.
                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (manager != null) {
                    wifi = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zalvario-tv:download");
                    wifi.setReferenceCounted(false);
                }
            }
            if (wifi != null && !wifi.isHeld()) wifi.acquire();
        } else {
            if (cpu != null && cpu.isHeld()) cpu.release();
            if (wifi != null && wifi.isHeld()) wifi.release();
        }
    }

    /**
     * A percent of 40 shows a bar at 40 of 100; -1 shows an indeterminate bar.
     */
    private Notification notification(String title, int percent) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager.getNotificationChannel(CHANNEL) == null) {
            // Low importance: no sound.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.downloads_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }

        Intent open = new Intent(this, MainActivity.class);
        // The tap opens MainActivity; FLAG_IMMUTABLE keeps the intent from being changed by the
        // sender's holder and is required on newer Android versions.
        PendingIntent tap = PendingIntent.getActivity(
                this, 0, open, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.downloads_channel))
                .setContentIntent(tap)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (title != null) builder.setContentText(title);
        if (percent >= 0) builder.setProgress(100, percent, false);
        else builder.setProgress(0, 0, true);
        return builder.build();
    }
}
