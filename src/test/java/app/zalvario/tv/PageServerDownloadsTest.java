/*
 * Checks that a download added through the relay that MainActivity starts is fetched, stored in a
 * form that does not hold the film's plain bytes, reported to DownloadService, and played back
 * after a restart. A local HttpServer serves 300,000 random bytes, and the relay's origin is cut
 * from the URL the WebView last loaded. The add request is posted with the page cookie. The main
 * looper is then idled while every started service intent is collected, until the latest one
 * carries the stop extra. The relay is then restarted so the same key.bin is reused, and finally
 * key.bin is broken so that KeystoreKeys must refuse it.
 */
package app.zalvario.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreProvider;

/** A download through the relay that PageServer started: its key, its service, its permission. */
@RunWith(RobolectricTestRunner.class)
public class PageServerDownloadsTest {

    /**
     * The film server for the current test; it stays null if the test fails before creating it,
     * which is why stop() checks it.
     */
    private HttpServer upstream;

    /**
     * Registers AndroidKeyStoreProvider once for the class, before any test starts the activity or
     * calls KeystoreKeys.
     */
    @BeforeClass public static void keyStore() {
        AndroidKeyStoreProvider.install();
    }

    /**
     * Stops the film server at once, then forgets the PageServer, so that the next started
     * activity brings up a new relay instead of this test's one.
     */
    @After public void stop() throws Exception {
        if (upstream != null) upstream.stop(0);
        new MainActivityTest().forgetPageServer();
    }

    /**
     * Sends the x-ktv header and the page cookie. With a json body the request becomes a POST,
     * because setDoOutput makes HttpURLConnection post; with null it is a plain GET. Any status
     * other than 200 fails with the URL as the message, otherwise the whole body is returned.
     */
    private static byte[] call(String url, String cookie, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("x-ktv", "1");
        c.setRequestProperty("Cookie", cookie);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
        }
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
    }

    @Test public void downloadIsKeptUnderTheWrappedKeyAndDrivesTheService() throws Exception {
        // Seed 7 gives the same film on every run.
        byte[] film = new byte[300_000];
        new Random(7).nextBytes(film);
        // Port 0 lets the system pick a free port, which is read back from getAddress() when
        // building the add URL.
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/film.mp4", ex -> {
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            ex.sendResponseHeaders(200, film.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(film); }
        });
        upstream.start();

        MainActivity activity = MainActivityTest.started();
        String page = shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl();
        String origin = page.substring(0, page.indexOf("/index.html"));
        String cookie = PageServer.get(activity).pageCookie();
        String added = new String(call(origin + "/api/downloads", cookie, "{\"action\":\"add\",\"url\":\"http://127.0.0.1:"
                + upstream.getAddress().getPort() + "/film.mp4\",\"title\":\"Night Film\"}"), StandardCharsets.UTF_8);
        // The returned id names both the stored file id.data and the playback path /dl/id.
        String id = new JSONObject(added).getString("id");

        // Polls for up to 20 s. Idling the main looper runs posted work, and every started service
        // intent is drained on each pass. The loop ends once the newest intent has the stop extra
        // set.
        List<Intent> told = new ArrayList<>();
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end
                && (told.isEmpty() || !told.get(told.size() - 1).getBooleanExtra("stop", false))) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) told.add(i);
            Thread.sleep(10);
        }
        // The first intent names the title and carries a percent, and the last one asks the
        // service to stop.
        assertEquals("Night Film", told.get(0).getStringExtra(DownloadService.TITLE));
        assertTrue(told.get(0).hasExtra(DownloadService.PERCENT));
        assertTrue("stopped when done", told.get(told.size() - 1).getBooleanExtra(DownloadService.STOP, false));
        // The activity must have asked for the notification permission.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));

        File dir = new File(activity.getFilesDir(), "downloads");
        // key.bin is 60 bytes and is kept so it can be compared after the restart.
        byte[] wrapped = Files.readAllBytes(new File(dir, "key.bin").toPath());
        assertEquals(60, wrapped.length);
        File data = new File(dir, id + ".data");
        // ISO_8859_1 maps each byte to one char, so contains() works as a byte search; the film's
        // first 64 bytes must not appear anywhere in the stored file.
        assertFalse(new String(Files.readAllBytes(data.toPath()), StandardCharsets.ISO_8859_1)
                .contains(new String(film, 0, 64, StandardCharsets.ISO_8859_1)));

        // A relay started again unwraps the same key from key.bin and reads the film back.
        new MainActivityTest().forgetPageServer();
        // A restarted relay may listen on another port, so the origin is read again.
        activity = MainActivityTest.started();
        page = shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl();
        origin = page.substring(0, page.indexOf("/index.html"));
        assertArrayEquals(film, call(origin + "/dl/" + id, PageServer.get(activity).pageCookie(), null));
        // key.bin is unchanged after the restart, so the key was unwrapped, not made anew.
        assertArrayEquals(wrapped, Files.readAllBytes(new File(dir, "key.bin").toPath()));

        // An unreadable key.bin beside .data files is refused, not replaced.
        byte[] broken = new byte[60];
        // Overwrites key.bin with 60 zero bytes while id.data still exists.
        Files.write(new File(dir, "key.bin").toPath(), broken);
        try {
            // master(dir) must throw IllegalStateException here; the catch then checks that
            // key.bin was left exactly as written.
            new PageServer.KeystoreKeys().master(dir);
            fail("replaced a key that .data files need");
        } catch (IllegalStateException expected) {
            assertArrayEquals(broken, Files.readAllBytes(new File(dir, "key.bin").toPath()));
        }
    }
}
