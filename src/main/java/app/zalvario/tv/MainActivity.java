/*
 * Shows the player page in a WebView once PageServer reports the relay port, and keeps navigation
 * inside that loopback origin. Startup runs onCreate, then startRelay, whenReady and open, which
 * hands AppUpdates to the relay, registers the message bridge, sets the page cookie and only then
 * loads index.html. Page and activity talk both ways: the page posts playback state to keep the
 * screen on, and the activity asks it to handle Back and tells it when the window is hidden or
 * shown. Fullscreen video, renderer crashes and lifecycle changes all go through leaveFullscreen
 * and the shown and recreateWhenShown flags.
 */
package app.zalvario.tv;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the player page, served by the local relay at http://127.0.0.1:port, in a WebView.
 */
public class MainActivity extends ComponentActivity {

    /** Name of the web message listener the page posts to. */
    static final String BRIDGE = "ZalvarioTvAndroid";
    /** Loopback host the relay serves on. */
    static final String HOST = "127.0.0.1";
    /** Relay port; -1 until the relay is ready. */
    private int port = -1;
    /**
     * True while a whenReady request is pending, so the startRelay call from onResume after
     * onCreate does not register a second one.
     */
    private boolean starting;

    private FrameLayout root;
    private FrameLayout fullscreen;
    /**
     * Set to null after a renderer crash or in onDestroy, so every later use checks for null
     * first.
     */
    private WebView web;
    private WindowInsetsControllerCompat systemBars;

    /** The overlay a page put up; while set, Back means "leave it", not "leave the app". */
    private View custom;
    /**
     * Callback of the shown overlay; leaveFullscreen calls it only when the page must be told.
     */
    private WebChromeClient.CustomViewCallback customDone;

    /** True between onStart and onStop. */
    private boolean shown;
    /** A render crash arrived off-screen and waits for the window; see PageClient. */
    private boolean recreateWhenShown;

    /** Asks the page to handle Back; it answers "true" when it did. */
    static final String ASK_BACK = "window.zalvarioTvBack ? String(window.zalvarioTvBack()) : 'false'";
    /** Tell the page when the window is hidden or shown. */
    static final String TELL_HIDDEN = "window.zalvarioTvHidden && window.zalvarioTvHidden()";
    /**
     * Both scripts check that the page function exists, so they do nothing on a page without them.
     */
    static final String TELL_SHOWN = "window.zalvarioTvShown && window.zalvarioTvShown()";

    @Override
    protected void onCreate(Bundle saved) {
        int page = getColor(R.color.page);
        // The page colour is used for both system bars, drawn dark-styled over an edge-to-edge
        // window.
        EdgeToEdge.enable(this, SystemBarStyle.dark(page), SystemBarStyle.dark(page));
        super.onCreate(saved);
        setContentView(R.layout.activity_main);
        root = findViewById(R.id.root);
        fullscreen = findViewById(R.id.fullscreen);
        web = findViewById(R.id.web);
        systemBars = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Start with the orientation and bars that leaveFullscreen also restores.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        systemBars.show(WindowInsetsCompat.Type.systemBars());

        // Keep the page clear of the system bars and cutouts, and make room for the
        // on-screen keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, bars) -> {
            Insets sys = bars.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = bars.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding is the larger of bar and keyboard: nav bar 48 and keyboard 300
            // gives 300; with the keyboard hidden it gives 48.
            v.setPadding(sys.left, sys.top, sys.right, Math.max(sys.bottom, ime.bottom));
            // Consumed here, so child views do not apply the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });

        setUpWebView(page);

        // Always enabled, so every Back press goes through back.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { back(); }
        });

        startRelay();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView(int background) {
        web.setBackgroundColor(background);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The page is served over HTTP; no file or content access.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        // Playback may start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // On a TV, lay the page out to the screen width.
        if (isTv()) {
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        }
        settings.setTextZoom(100);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        // Inspectable only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        web.setWebViewClient(new PageClient());
        web.setWebChromeClient(new ChromeClient());
    }

    /**
     * Returns at once while a start is pending or once a port is known. After a failure starting
     * is false and port is still -1, so the next onResume tries again.
     */
    private void startRelay() {
        if (starting || port > 0) return;
        starting = true;
        PageServer.get(this).onFirstDownload(() -> {
            // Android 13 needs a runtime grant for notifications; asked at the first download.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                // Asked only on API 33 and up, and only when the permission is not yet granted.
                requestPermissions(new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, 7345);
            }
        });
        PageServer.get(this).whenReady(new PageServer.Ready() {
            @Override public void onReady(int port) {
                starting = false;
                // The callback may arrive after the activity is gone or after a renderer crash
                // nulled web; then nothing is done.
                if (isDestroyed() || web == null) return;
                open(port);
            }
            @Override public void onFailed() {
                starting = false;
                if (isDestroyed() || web == null) return;
                showFailure();
            }
        });
    }

    private void open(int port) {
        this.port = port;
        // Let the relay answer update questions from the page.
        PageServer.get(this).updates(AppUpdates.get(this));
        // Without this feature no page messages arrive, so the screen-on flag never follows
        // playback.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Our origin only.
            WebViewCompat.addWebMessageListener(web, BRIDGE, Collections.singleton(origin()),
                    this::onPageMessage);
        }

        CookieManager.getInstance().setAcceptCookie(true);
        // Set the page cookie before loading, so the first requests carry it.
        CookieManager.getInstance().setCookie(origin(),
                PageServer.get(this).pageCookie() + "; Path=/; HttpOnly; SameSite=Strict",
                ok -> {
                    // Skips loading when the activity is gone, web was dropped, or a later open
                    // set another port before this cookie finished.
                    if (isDestroyed() || web == null || this.port != port) return;
                    web.loadUrl(origin() + (isTv() ? "/index.html?tv=1" : "/index.html"));
                });
    }

    /** True on a television. */
    private boolean isTv() {
        UiModeManager mode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return mode != null && mode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Before a port is known this gives ":-1", which is why callers check port first.
     */
    private String origin() { return "http://" + HOST + ":" + port; }

    /** True for URLs of the local relay. */
    boolean isOurs(Uri uri) {
        return port > 0 && uri != null && "http".equalsIgnoreCase(uri.getScheme())
                && HOST.equals(uri.getHost()) && uri.getPort() == port;
    }

    /** Shows the relay error as a toast and as a plain page. */
    private void showFailure() {
        // htmlEncode keeps the message as text, not markup, in the failure page.
        String message = getString(R.string.relay_failed);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        web.loadDataWithBaseURL(null, "<!doctype html><meta name=viewport content=\"width=device-width\">"
                + "<body style=\"margin:0;padding:32px 24px;background:#0A0E18;color:#E8E6E0;"
                + "font:16px/1.5 sans-serif\">" + TextUtils.htmlEncode(message), "text/html", "utf-8", null);
    }

    private void onPageMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                               boolean mainFrame, JavaScriptReplyProxy reply) {
        // Only main-frame messages from the relay origin are read; non-text data and non-JSON are
        // ignored.
        if (!mainFrame || !isOurs(sourceOrigin)) return;
        // The page reports playback; keep the screen on while it plays.
        String data;
        try {
            data = message.getData();
        } catch (RuntimeException ignored) {
            return;
        }
        if (data == null) return;
        try {
            JSONObject in = new JSONObject(data);
            // {"type":"playing","playing":true} sets the flag; a message of that type without
            // "playing" clears it.
            if ("playing".equals(in.optString("type"))) keepScreenOn(in.optBoolean("playing", false));
        } catch (JSONException ignored) {
            // Not JSON: not one of our messages.
        }
    }

    private void keepScreenOn(boolean on) {
        if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private static boolean isWeb(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private void openOutside(Uri uri) {
        try {
            // The browsable category limits the choice to apps that accept links from a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignored) {
            // No browser to open it in.
        }
    }

    // --- navigation -------------------------------------------------------------
    private final class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri to = request.getUrl();
            if (isOurs(to)) return false;

            // Other web links open in the browser, only from a tapped main-frame
            // navigation; everything else is blocked.
            if (request.isForMainFrame() && request.hasGesture() && isWeb(to)) openOutside(to);
            return true;
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Drop the dead WebView and rebuild the activity, now or once it is shown again.
            if (view == web) {
                leaveFullscreen(false);
                root.removeView(web);
                web.destroy();
                web = null;
                if (shown) recreate();
                else recreateWhenShown = true;
            }
            return true;
        }
    }

    // --- chrome client: fullscreen video and console silence -------------------
    private final class ChromeClient extends WebChromeClient {
        @Override public void onShowCustomView(View view, CustomViewCallback done) {
            enterFullscreen(view, done);
        }

        @Override public void onHideCustomView() { leaveFullscreen(false); }

        /** A blank poster instead of the default one. */
        @Override public Bitmap getDefaultVideoPoster() {
            // A 1 by 1 bitmap, so a video without a poster shows nothing instead of a placeholder
            // image.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        /** Page console output is swallowed. */
        @Override public boolean onConsoleMessage(ConsoleMessage message) { return true; }

        /** Pages may not open new windows. */
        @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message result) {
            // With multiple windows enabled in the settings, window.open calls arrive here and
            // returning false creates no window.
            return false;
        }
    }

    private void enterFullscreen(View view, WebChromeClient.CustomViewCallback done) {
        // A second request while an overlay is shown is refused by calling its callback at once.
        if (custom != null) { done.onCustomViewHidden(); return; }
        custom = view;
        customDone = done;
        fullscreen.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        fullscreen.setVisibility(View.VISIBLE);
        // Hide the bars; a swipe shows them for a moment.
        systemBars.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        systemBars.hide(WindowInsetsCompat.Type.systemBars());
        // Fullscreen video turns to landscape in either direction the user holds the device.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
    }

    /**
     * The fields are cleared before any other step, so a call to leaveFullscreen made while this
     * one tells the page finds custom null and returns.
     */
    private void leaveFullscreen(boolean tellPage) {
        if (custom == null) return;
        WebChromeClient.CustomViewCallback done = customDone;
        View view = custom;
        custom = null;
        customDone = null;

        fullscreen.removeView(view);
        fullscreen.setVisibility(View.GONE);
        systemBars.show(WindowInsetsCompat.Type.systemBars());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Only Back passes true; when the WebView itself hid the overlay through onHideCustomView
        // it already knows.
        if (tellPage && done != null) done.onCustomViewHidden();
    }

    /**
     * Back leaves fullscreen first, then goes to the page, and sends the task to the back
     * only when the page did not handle it.
     */
    private void back() {
        if (custom != null) { leaveFullscreen(true); return; }
        if (web == null || port <= 0) { moveTaskToBack(true); return; }
        // The result is JSON-encoded, so the page's "true" arrives with quotes; anything else,
        // including null or an error, sends the task to the back.
        web.evaluateJavascript(ASK_BACK, result -> {
            if (!"\"true\"".equals(result)) moveTaskToBack(true);
        });
    }

    // --- lifecycle ---------------------------------------------------------------

    @Override protected void onStart() {
        super.onStart();
        shown = true;
        // The rebuilt activity makes a new WebView, so nothing below is done for this instance.
        if (recreateWhenShown) {
            // Rebuild after a render crash that happened off-screen.
            recreateWhenShown = false;
            recreate();
            return;
        }
        if (web != null) {
            web.onResume();
            // A known port means the page was asked to load, so it can be told; the guarded script
            // is harmless if it has not finished.
            if (port > 0) web.evaluateJavascript(TELL_SHOWN, null);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // AppUpdates opens the installer only from an activity that is in front, so it is
        // forgotten here and remembered again in onResume.
        AppUpdates.get(this).leftFront(this);
    }

    @Override protected void onResume() {
        super.onResume();
        AppUpdates.get(this).inFront(this);
        // Retries the relay when an earlier start failed; it returns at once otherwise.
        startRelay();
    }

    @Override protected void onStop() {
        shown = false;
        if (web != null) {
            // The page is told before web.onPause, so the script runs while the WebView is still
            // active.
            if (port > 0) web.evaluateJavascript(TELL_HIDDEN, null);
            web.onPause();
        }
        super.onStop();
    }

    @Override protected void onDestroy() {
        if (web != null) {
            // The overlay is dropped without telling the page, which is being destroyed with the
            // WebView.
            leaveFullscreen(false);
            root.removeView(web);
            web.destroy();   // do not leak the renderer
            web = null;
        }
        super.onDestroy();
    }
}
