/*
 * Robolectric tests that run MainActivity the way Android would and check how it works with the
 * relay and the page. They cover the start, which loads index.html from a local port with the page
 * cookie set; the failure page shown when every port is taken; back; fullscreen video;
 * keep-screen-on messages; outside links; renderer crashes; and the hand-off to VLC. started()
 * runs the main looper until the WebView has a URL or some data loaded, and get() fetches from the
 * running relay over plain HTTP. PageServer sits in a static field, so forgetPageServer stops its
 * relay and clears it after every test, letting the next test bind ports afresh.
 */
package app.zalvario.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.webkit.WebMessageCompat;

import app.zalvario.tv.relay.Relay;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start, and the page ↔ activity jobs, through the activity as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Drops the process's PageServer and its relay, so each test starts as a new process would. */
    @After public void forgetPageServer() throws Exception {
        // The static field is private, so reflection is the only way to reach it and reset it.
        Field one = PageServer.class.getDeclaredField("one");
        one.setAccessible(true);
        PageServer server = (PageServer) one.get(null);
        if (server != null) {
            Field relay = PageServer.class.getDeclaredField("relay");
            relay.setAccessible(true);
            Relay running = (Relay) relay.get(server);
            // The relay is stopped before the server is forgotten, so its port is freed for the
            // next test.
            if (running != null) running.stop();
        }
        one.set(null, null);
    }

    /** Starts the activity and runs the main looper until the WebView was given a page. */
    static MainActivity started() throws InterruptedException {
        // setup() runs create, start and resume, but the page is loaded through the looper, so the
        // WebView may still be empty here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.web);
        // Waits at most ten seconds, idling the main looper every 10 ms, and returns even if no
        // page came in time.
        long end = System.currentTimeMillis() + 10_000;
        while (shadowOf(web).getLastLoadedUrl() == null && shadowOf(web).getLastLoadDataWithBaseURL() == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    /**
     * Extra headers come as name, value pairs, so get(url, "x-ktv", "1") sets one header.
     */
    static String get(String url, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        // Codes of 400 or more have no input stream, so their body is read from the error stream
        // instead.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            // The answer reads as "code content-type body", for example "200 application/json
            // {...}", which the tests match by prefix.
            return c.getResponseCode() + " " + c.getContentType() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test public void startLoadsThePageFromTheRelayWithTheCookie() throws Exception {
        MainActivity activity = started();
        String url = shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl();
        // The page must come from the loopback host on one of the ports 7345 to 7349.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:734[5-9]/index\\.html"));
        String origin = url.substring(0, url.length() - "/index.html".length());
        // The relay's page cookie has to be set for the page's origin before the page loads.
        assertTrue(CookieManager.getInstance().getCookie(origin).contains(PageServer.get(activity).pageCookie()));

        // The x-ktv header is sent with the ping; the relay must answer with JSON containing
        // "ok":true.
        String ping = get(origin + "/api/ping", "x-ktv", "1");
        assertTrue(ping, ping.startsWith("200 application/json") && ping.contains("\"ok\":true"));
        // The page comes from the APK's assets.
        String page = get(url);
        assertTrue(page, page.startsWith("200 text/html") && page.contains("zalvarioTvBack"));
    }

    @Test public void allPortsTakenShowsTheFailurePageAndBackLeaves() throws Exception {
        List<ServerSocket> taken = new ArrayList<>();
        try {
            // Every port the server could use is bound on the same host; ports that are already in
            // use are skipped, because they are taken either way.
            for (int port : PageServer.PORTS) {
                try {
                    taken.add(new ServerSocket(port, 1, InetAddress.getByName(MainActivity.HOST)));
                } catch (IOException inUse) {
                    // taken already
                }
            }
            MainActivity activity = started();
            String message = activity.getString(R.string.relay_failed);
            WebView web = activity.findViewById(R.id.web);
            // With no free port, the activity loads the failure page as data instead of a URL.
            assertNotNull(shadowOf(web).getLastLoadDataWithBaseURL());
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(message));
            assertEquals(message, ShadowToast.getTextOfLatestToast());

            // With no page able to answer, back moves the task to the background at once.
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(shadowOf(activity).isTaskMovedToBack());
        } finally {
            for (ServerSocket s : taken) s.close();
        }
    }

    @Test public void backAsksThePageFirst() throws Exception {
        MainActivity activity = started();
        WebView web = activity.findViewById(R.id.web);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back first runs the ASK_BACK script in the page rather than leaving.
        assertEquals(MainActivity.ASK_BACK, shadowOf(web).getLastEvaluatedJavascript());
        // The callback gets the script's result as a JSON-encoded string; "true" means the page
        // handled back, so the task stays.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // "false" means the page had nothing to go back to, so the activity moves its task to the
        // background.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"false\"");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void playingKeepsTheScreenOnFromOurOriginOnly() throws Exception {
        MainActivity activity = started();
        WebView web = activity.findViewById(R.id.web);
        // The origin of the loaded page: same scheme, host and port, with an empty path.
        Uri ours = Uri.parse(shadowOf(web).getLastLoadedUrl()).buildUpon().path("").build();
        // Robolectric's WebView has no web message listener, so the message is handed in directly.
        Method onPageMessage = MainActivity.class.getDeclaredMethod("onPageMessage", WebView.class,
                WebMessageCompat.class, Uri.class, boolean.class, androidx.webkit.JavaScriptReplyProxy.class);
        onPageMessage.setAccessible(true);
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        // A message from any other origin, here port 1, is ignored, so the screen flag stays off.
        onPageMessage.invoke(activity, web, new WebMessageCompat("{\"type\":\"playing\",\"playing\":true}"), Uri.parse("http://127.0.0.1:1"), true, null);
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
        onPageMessage.invoke(activity, web, new WebMessageCompat("{\"type\":\"playing\",\"playing\":true}"), ours, true, null);
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
        // Text that is not JSON changes nothing, and the flag set by the previous message stays
        // on.
        onPageMessage.invoke(activity, web, new WebMessageCompat("not json"), ours, true, null);
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
        onPageMessage.invoke(activity, web, new WebMessageCompat("{\"type\":\"playing\",\"playing\":false}"), ours, true, null);
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
    }

    @Test public void fullscreenVideoShowsAndLeaves() throws Exception {
        MainActivity activity = started();
        WebChromeClient chrome = shadowOf((WebView) activity.findViewById(R.id.web)).getWebChromeClient();
        FrameLayout fullscreen = activity.findViewById(R.id.fullscreen);
        int[] hidden = new int[1];
        // Counts the calls to onCustomViewHidden, so the test can tell when the activity reports
        // back to the page.
        WebChromeClient.CustomViewCallback done = () -> hidden[0]++;

        View video = new View(activity);
        chrome.onShowCustomView(video, done);
        assertEquals(View.VISIBLE, fullscreen.getVisibility());
        assertSame(video, fullscreen.getChildAt(0));
        // Fullscreen video switches the screen to landscape, following the user's choice of
        // landscape side.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        // A second overlay is refused at once.
        chrome.onShowCustomView(new View(activity), done);
        // The refused view's callback is run at once, which raises the count to 1 while the first
        // video stays.
        assertEquals(1, hidden[0]);

        // Back leaves fullscreen and tells the page.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, fullscreen.getVisibility());
        assertEquals(0, fullscreen.getChildCount());
        // Leaving by back calls the first video's callback, so the count reaches 2.
        assertEquals(2, hidden[0]);
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // The WebView's own hide needs no call back.
        chrome.onShowCustomView(video, done);
        chrome.onHideCustomView();
        assertEquals(View.GONE, fullscreen.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // The count stays at 2, because the WebView already knows the view is gone.
        assertEquals(2, hidden[0]);
    }

    /**
     * A main-frame GET request whose only variable parts are its URL and whether a user gesture
     * started it.
     */
    private static WebResourceRequest tapped(String url, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void outsideLinksGoToTheBrowserOnlyWhenTapped() throws Exception {
        MainActivity activity = started();
        WebView web = activity.findViewById(R.id.web);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // The page's own URL stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, tapped(shadowOf(web).getLastLoadedUrl(), true)));

        // An outside link without a gesture is blocked: it is overridden, but no activity is
        // started.
        assertTrue(client.shouldOverrideUrlLoading(web, tapped("https://example.com/help", false)));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, tapped("https://example.com/help", true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.com/help", browser.getDataString());
    }

    @Test public void rendererCrashDropsTheWebView() throws Exception {
        MainActivity activity = started();
        WebView web = activity.findViewById(R.id.web);
        FrameLayout root = activity.findViewById(R.id.root);
        // Returning true tells the WebView the crash was handled; the activity then removes the
        // dead WebView from the root layout.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
        assertEquals(-1, root.indexOfChild(web));
    }

    @Test public void vlcIsFoundAndHandedOnlyWebLinks() {
        Context app = RuntimeEnvironment.getApplication();
        PageServer.Vlc vlc = new PageServer.Vlc(app, new Handler(Looper.getMainLooper()));
        // Robolectric's package manager starts empty, so VLC is not found until its activity is
        // added.
        assertFalse(vlc.vlcInstalled());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(PageServer.VLC, PageServer.VLC + ".Start"));
        assertTrue(vlc.vlcInstalled());

        // Only http or https links are handed on; a file URL is refused and starts nothing.
        assertFalse(vlc.openVlc("file:///sdcard/film.mp4", "Film", null));
        assertTrue(vlc.openVlc("http://127.0.0.1:8088/film.mp4", "Film", null));
        // The intent goes to the VLC package with a video type and the link itself as its data.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PageServer.VLC, sent.getPackage());
        assertEquals("video/*", sent.getType());
        assertEquals("http://127.0.0.1:8088/film.mp4", sent.getDataString());
    }
}
