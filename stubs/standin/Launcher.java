/*
 * Stand-in for the Android device, not part of the app: starts MainActivity under Robolectric the way
 * a device does (create, start, resume) and keeps its main looper running, so the relay can be used
 * from curl or a browser. It plays only the device's part: it registers the AndroidKeyStore stand-in
 * and an app for org.videolan.vlc that takes ACTION_VIEW video/*, prints each activity started, runs
 * DownloadService when the app starts it and prints its notification. Not part of the test run:
 *
 *     mvn -B test -Dtest=Launcher -Dseconds=600
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.zalvario.tv.DownloadService;
import app.zalvario.tv.MainActivity;
import app.zalvario.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName vlc = new ComponentName("org.videolan.vlc", "org.videolan.vlc.StartActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vlc);
        IntentFilter video = new IntentFilter(Intent.ACTION_VIEW);
        video.addDataType("video/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(vlc, video);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        WebView web = activity.findViewById(R.id.web);
        long end = System.currentTimeMillis() + 10_000;
        while (shadowOf(web).getLastLoadedUrl() == null && shadowOf(web).getLastLoadDataWithBaseURL() == null
                && System.currentTimeMillis() < end) {
            idle();
        }
        String url = shadowOf(web).getLastLoadedUrl();
        if (url == null) {
            System.out.println("no page loaded: the relay did not start");
            return;
        }
        System.out.println("loaded " + url);
        System.out.println("cookie " + CookieManager.getInstance().getCookie(url));

        ServiceController<DownloadService> service = null;
        String shown = null;
        int startId = 0;
        end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 600);
        while (System.currentTimeMillis() < end) {
            idle();
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) System.out.println("started " + i);
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) System.out.println("started " + i);
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(DownloadService.class, i).create();
                service.withIntent(i).startCommand(0, ++startId);
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    service = null;
                    System.out.println("download service stopped");
                }
            }
            if (shadowOf(app).getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
            }
            StatusBarNotification[] now = app.getSystemService(NotificationManager.class).getActiveNotifications();
            String text = now.length == 0 ? null : describe(now[0].getNotification());
            if (text != null && !text.equals(shown)) System.out.println("notification " + text);
            shown = text;
        }
        activity.finish();
    }

    private static String describe(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT)
                + (n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? " (size unknown)"
                : " " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "%");
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
