/*
 * Robolectric test that drives DownloadService through three kinds of start intent in turn. A
 * running progress intent shows a foreground notification and takes a CPU wake lock and a Wi-Fi
 * lock. A paused intent (percent -1) keeps the notification but drops both locks. A stop intent
 * takes the foreground state, both locks and the service itself down.
 */
package app.zalvario.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** The download notification and its locks, driven by start intents as PageServer sends them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * One controller is used throughout, so each startCommand reaches the same service instance
     * and the same locks.
     */
    @Test public void progressNotificationHoldsLocksWhileRunningAndStopTakesAllDown() {
        Context app = RuntimeEnvironment.getApplication();
        Intent running = new Intent(app, DownloadService.class)
                .putExtra("title", "Night Film").putExtra("percent", 40).putExtra("running", true);
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, running)
                .create().startCommand(0, 1);
        DownloadService service = controller.get();

        Notification shown = shadowOf(service).getLastForegroundNotification();
        // The notification's title is the downloads channel name, and the item title goes in its
        // text.
        assertEquals(app.getString(R.string.downloads_channel), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Night Film", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(40, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        // The service's wake lock is the newest one created, so cpu refers to that same lock for
        // every later check.
        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertTrue(cpu.isHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        // Paused: the notification stays, the locks go.
        controller.withIntent(new Intent(app, DownloadService.class).putExtra("title", "Night Film")
                .putExtra("percent", -1)).startCommand(0, 2);
        assertFalse(cpu.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertTrue(app.getSystemService(android.app.NotificationManager.class).getActiveNotifications()[0]
                .getNotification().extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

        // Sending the running intent again takes the same CPU lock again after the pause.
        controller.withIntent(running).startCommand(0, 3);
        assertTrue(cpu.isHeld());
        // A stop intent needs no title or percent.
        controller.withIntent(new Intent(app, DownloadService.class).putExtra("stop", true)).startCommand(0, 4);
        assertFalse(cpu.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        // Stopping leaves neither the foreground notification nor the service running.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
