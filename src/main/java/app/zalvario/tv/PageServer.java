package app.zalvario.tv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import app.zalvario.tv.relay.Relay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * The cast page's origin, adapted to Android.
 *
 * A single Relay serves the page from the APK's assets on 127.0.0.1, on the
 * first of {@link #PORTS} it can bind, and is guarded by a per-process cookie.
 */
final class PageServer {

  static final String RELAY_TAG = "ZalvarioTvRelay";
  static final String TAG = "ZalvarioTv";
  static final String PAGE_DIR = "page";
  static final String VLC = "org.videolan.vlc";
  static final int[] PORTS = {7345, 7346, 7347, 7348, 7349};

  private static PageServer one;

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread means concurrent whenReady calls queue up rather than start two relays.
   */
  private final ExecutorService starter = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "ZalvarioTv-start");
    t.setDaemon(true);
    return t;
  });
  private final Context app;
  private final String secret = newSecret();

  private volatile Relay relay;
  private int port;
  /** Whether the DownloadService has been started and not yet told to stop. */
  private boolean serviceOn;
  /** Called once, the first time a download is reported as busy. */
  private volatile FirstDownload firstDownload;

  static synchronized PageServer get(Context context) {
    // The application context is kept so that the singleton does not hold an Activity.
    if (one == null) one = new PageServer(context.getApplicationContext());
    return one;
  }

  private PageServer(Context app) {
    this.app = app;
  }

  /** The cookie the page must send to the Relay. */
  String pageCookie() {
    return Relay.PAGE_COOKIE + "=" + secret;
  }

  /** Hands the update source to the Relay, if it is running. */
  void updates(Relay.Updates u) {
    Relay r = relay;
    if (r != null) r.setUpdates(u);
  }

  /** Starts the Relay if needed, then tells {@code go} on the main thread the port or the failure. */
  void whenReady(Ready go) {
    starter.execute(() -> {
      int start = startOnce();
      main.post(start > 0 ? () -> go.onReady(start) : go::onFailed);
    });
  }

  private int startOnce() {
    // Only the single starter thread calls this, so port needs no volatile. The result is the
    // bound port, or -1 on failure.
    if (relay != null) return port;
    Relay fresh = new Relay(
        versionName(),
        new AssetFiles(app.getAssets()),
        new Vlc(app, main),
        new PlatformTls(),
        new Logcat());
    fresh.setDownloads(new File(app.getFilesDir(), "downloads"),
        new KeystoreKeys(), this::downloadsChanged);
    fresh.setPageSecret(secret);
    try {
      int start = fresh.start(PORTS);
      // The relay is published only after start succeeds, so updates() never reaches a relay that
      // is not listening.
      relay = fresh;
      port = start;
      Log.i(TAG, "relay listening on 127.0.0.1:" + start);
      return start;
    } catch (IOException | RuntimeException e) {
      Log.w(TAG, "relay could not start (" + e.getClass().getSimpleName() + ")");
      try {
        // Stopping releases whatever the failed start may have opened; errors from stop are
        // ignored so that -1 is still returned.
        fresh.stop();
      } catch (RuntimeException ignored) {
      }
      return -1;
    }
  }

  private String versionName() {
    try {
      PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
      // A missing versionName is reported as "0".
      return info.versionName != null ? info.versionName : "0";
    } catch (PackageManager.NameNotFoundException never) {
      return "0";
    }
  }

  /** Registers the callback run when the first download is reported. */
  void onFirstDownload(FirstDownload asked) {
    firstDownload = asked;
  }

  /**
   * A download's state, from whichever thread had it, brought to the
   * DownloadService on the main thread.
   */
  private void downloadsChanged(boolean busy, boolean running, String name, int percent) {
    main.post(() -> {
      Intent intent = new Intent(app, DownloadService.class);
      // serviceOn is read and written only inside main-thread posts.
      if (!busy) {
        // Nothing is downloading: ask a started service to stop, or stop it outright.
        if (serviceOn) {
          try {
            // When the platform refuses a start right now, the service is stopped outright
            // instead.
            app.startService(intent.putExtra(DownloadService.STOP, true));
          } catch (IllegalStateException | SecurityException e) {
            app.stopService(intent);
          }
        }
        serviceOn = false;
        return;
      }
      FirstDownload asked = firstDownload;
      if (asked != null) {
        // The callback is cleared before it runs, so it fires at most once.
        firstDownload = null;
        asked.asked();
      }
      intent.putExtra(DownloadService.TITLE, name)
          .putExtra(DownloadService.PERCENT, percent)
          .putExtra(DownloadService.RUNNING, running);
      try {
        if (serviceOn) {
          app.startService(intent);
        } else {
          app.startForegroundService(intent);
          serviceOn = true;
        }
      } catch (IllegalStateException | SecurityException e) {
        // serviceOn stays false here, so the next busy report tries the foreground start again.
        Log.w(TAG, "no foreground service now (" + e.getClass().getSimpleName() + ")");
      }
    });
  }

  /** Told when the first download is reported. */
  interface FirstDownload {
    void asked();
  }

  /** The page's files, read from the APK's assets. */
  static final class AssetFiles implements Relay.Files {
    private final AssetManager assets;

    AssetFiles(AssetManager assets) {
      this.assets = assets;
    }

    @Override
    public Relay.Asset open(String path) throws IOException {
      if (!inside(path)) return null;                     // paths leaving the page directory are refused
      InputStream in;
      try {
        in = assets.open(PAGE_DIR + "/" + path, AssetManager.ACCESS_STREAMING);
      } catch (FileNotFoundException absent) {
        return null;
      }
      try {
        // The whole asset is read into memory so that its length is known before serving.
        byte[] all = readAll(in);
        return new Relay.Asset(new ByteArrayInputStream(all), all.length);
      } finally {
        in.close();
      }
    }
  }

  /** Checks for VLC and hands it a stream. */
  static final class Vlc implements Relay.Externals {

    private final Context app;
    private final Handler main;

    Vlc(Context app, Handler main) {
      this.app = app;
      this.main = main;
    }

    @Override
    public boolean vlcInstalled() {
      try {
        // An installed but disabled VLC counts as absent.
        return app.getPackageManager().getApplicationInfo(VLC, 0).enabled;
      } catch (PackageManager.NameNotFoundException absent) {
        return false;
      }
    }

    /**
     * Opens an http(s) link in VLC.
     *
     * The activity is started on the main thread; the calling thread waits
     * up to five seconds for the outcome and answers false if it does not come.
     */
    @Override
    public boolean openVlc(String link, String ua, String referer) {

      if (link == null) return false;
      Uri parsed = Uri.parse(link);
      String scheme = parsed.getScheme();
      // Only http and https links reach VLC; any other scheme, or none, answers false.
      if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
        return false;

      Intent intent = new Intent(Intent.ACTION_VIEW)
              .setPackage(VLC)
              .setDataAndTypeAndNormalize(parsed, "video/*")
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      AtomicBoolean launched = new AtomicBoolean(false);
      CountDownLatch asked = new CountDownLatch(1);
      Runnable leave = () -> {
        try {
          app.startActivity(intent);
          launched.set(true);
        } catch (ActivityNotFoundException | SecurityException nope) {
          launched.set(false);
        } finally {
          asked.countDown();
        }
      };
      // Running the launch inline on the main thread is required: posting it and then awaiting
      // the latch there would block the very looper that has to run it, so every call would
      // time out.
      if (Looper.myLooper() == Looper.getMainLooper()) leave.run();  // already on the main thread
      else if (!main.post(leave)) return false;                      // main looper is gone

      boolean answered;
      try {
        answered = asked.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
      // After a timeout the launch may still happen later, but the answer is already false.
      if (!answered) return false;
      return launched.get();
    }
  }

  /** Hostname checks with the platform's default verifier. */
  static final class PlatformTls implements Relay.Tls {

    private final HostnameVerifier names = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public void verify(String expectedHost, SSLSession session) throws IOException {
      // A null host or session fails the check rather than passing it.
      if (expectedHost == null || session == null || !names.verify(expectedHost, session))
        throw new SSLPeerUnverifiedException("the certificate does not name the server");
    }
  }

  /** The Relay's own lines, to logcat, with addresses, logins and deep paths scrubbed. */
  static final class Logcat implements Relay.Log {

    private static final Pattern ADDRESS = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*://\\S*");
    private static final Pattern PX = Pattern.compile("/px/\\S*");
    private static final Pattern LOGIN = Pattern.compile("(?i)\\b(username|password)=\\S*");
    private static final Pattern DEEP = Pattern.compile("(/[^\\s/?#]+)(?:/[^\\s/?#]+){2,}\\S*");

    @Override
    public void line(String line) {
      if (line == null) return;
      Log.i(RELAY_TAG, scrub(line));
    }

    static String scrub(String line) {
      // Whole URLs go first, so their paths and query logins are hidden before the narrower passes
      // run.
      String out = ADDRESS.matcher(line).replaceAll("<address>");
      out = PX.matcher(out).replaceAll("/px");
      // \S* runs to the next space, so "username=bob&password=x" becomes "username=<hidden>".
      out = LOGIN.matcher(out).replaceAll("$1=<hidden>");
      // This needs at least three segments and keeps only the first, e.g. "/movies/a/b.mkv?t=1"
      // becomes "/movies/..."; "/movies/a" is left as it is.
      out = DEEP.matcher(out).replaceAll("$1/...");
      // Truncation comes after scrubbing, so a cut never splits a value before it has been masked.
      return out.length() > 300 ? out.substring(0, 300) : out;
    }
  }

  /**
   * The downloads' master key, kept in key.bin as IV followed by ciphertext,
   * wrapped by an AES-GCM key held in AndroidKeyStore.
   */
  static final class KeystoreKeys implements Relay.DownloadKeys {

    private static final String ALIAS = "zalvario-downloads";
    /**
     * With a 32-byte master key and the 128-bit tag, key.bin is 12 + 32 + 16 = 60 bytes.
     */
    private static final int IV = 12;

    @Override
    public byte[] master(File directory) {
      File wrapped = new File(directory, "key.bin");
      try {
        SecretKey wrapper = wrapper();
        if (wrapped.isFile()) {
          try {
            byte[] blob = Files.readAllBytes(wrapped.toPath());
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The first IV bytes of key.bin are the GCM nonce and the rest is ciphertext plus tag.
            // A file shorter than IV bytes, or a failed tag check, lands in the catch below.
            c.init(Cipher.DECRYPT_MODE, wrapper, new GCMParameterSpec(128, blob, 0, IV));
            return c.doFinal(blob, IV, blob.length - IV);
          } catch (Exception e) {
            // An unreadable key is replaced only when no encrypted files can be checked for or found.
            Log.w(TAG, "downloads' key not readable (" + e.getClass().getSimpleName() + ")");
            String[] files = directory.list((d, n) -> n.endsWith(".data"));
            // A null listing means the directory could not be read, so existing files cannot be
            // ruled out. Writing a fresh random key over a readable-but-failed one would leave any
            // existing .data files tied to a key that is gone.
            if (files == null || files.length > 0) throw new IllegalStateException("downloads' key");
          }
        }
        byte[] fresh = new byte[32];
        new SecureRandom().nextBytes(fresh);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider picks one; it is read back with getIV() and stored in
        // front of the ciphertext.
        c.init(Cipher.ENCRYPT_MODE, wrapper);
        byte[] body = c.doFinal(fresh);
        byte[] iv = c.getIV();
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        // If this write fails, the exception surfaces as IllegalStateException and the fresh key
        // is not returned, so no data is ever written under a key that was not saved.
        Files.write(wrapped.toPath(), out);
        return fresh;
      } catch (Exception e) {
        throw new IllegalStateException("downloads' key", e);
      }
    }

    private static SecretKey wrapper() throws Exception {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      KeyStore.Entry entry = store.getEntry(ALIAS, null);
      if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
      KeyGenerator maker = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      maker.init(new KeyGenParameterSpec.Builder(ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setKeySize(256)
          .build());
      return maker.generateKey();
    }
  }

  interface Ready {
    void onReady(int port);

    void onFailed();
  }

  /** 32 random bytes, base64url, for the life of the process. */
  private static String newSecret() {
    byte[] raw = new byte[32];
    new SecureRandom().nextBytes(raw);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
  }

  /** Whether this is a relative path that stays below its directory. */
  static boolean inside(String path) {
    if (path == null || path.isEmpty() || path.length() > 512)
      return false;

    if (path.startsWith("/")) return false;
    if (path.indexOf('\\') >= 0) return false;
    if (path.indexOf(0) >= 0) return false;
    // The -1 limit keeps trailing empty parts, so "a/" and "a//b" are refused along with "." and
    // "..".
    for (String part : path.split("/", -1))
      if (part.isEmpty() || part.equals(".") || part.equals(".."))
        return false;

    return true;
  }

  /** Reads the stream to its end. */
  static byte[] readAll(InputStream in) throws IOException {
    // available() is only a sizing hint, with 8192 as the floor.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(in.available(), 8192));
    byte[] buffer = new byte[16384];
    int n;
    while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    return out.toByteArray();
  }
}
