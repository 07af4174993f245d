package app.zalvario.tv.relay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Reads and verifies signed update notices, and fetches the installers they
 * name. Nothing here depends on Android.
 */
public final class UpdateCore {
    public static final String APP = "zalvario-tv";

    /** The public key update notices are signed with. */
    public static final String RELEASE_MODULUS =
        "tAymjmnD82lWzCoPcKJMYduUxTMTB0Nzfs4lv1FHtXjp+BJ+aMmRhh47cSvjsjnUhTJV6svFenn+C1LYDZtZ/X8GhvGxWmzEJUSnmDMaG1e5yQ5E1FJaxNqRaCqSlUB0S7RuvpUepyJ4BE52PjOjA4GVFD9gL+ZixEQBTievnUfHle+IZT4TwmYquYgA5Rqorie/H"
      + "m4oe52Iyx3PQ/QZ2ymEUJLcGSxgScJjfaLOiePnTqh3eApybqA4xkr7puEsqoaIva9YH+FX/wgnMVgGsNz8Z8/vY0y5RRudaYubCizYHXj4KjarK+YP9k0MS3pGQzr3zBXQbP5pv6MoBoOrXuQgFP3OAlhz3y8asUxKLTr43IoT6mzesftVF2"
      + "ZjerY9Lu2jOxGS+UBgzu9MlgVgnUO5DDYRxPqv+CyQH+B4EZsCV9i0fKpnS2ywJDYVAdyoN32Xi02B4tjXudw+15aLB1JHGGY3jpogYPCGYMn"
      + "YIFLJzlD5g4QvF7nJ7WlLfkcd";
    public static final String RELEASE_EXPONENT = "AQAB";

    /** Where the notice is fetched from. */
    public static final String RELEASE_URL =
        "https://raw.githubusercontent.com/example-dev/ZALVARIO-Apps/main/tv/latest.txt";

    public static final String PUBLIC_PAGE = "https://github.com/example-dev/ZALVARIO-Apps";

    /** A notice larger than this is refused. */
    public static final int MAX_MANIFEST = 16 * 1024;

    /** The largest size one file line may claim. */
    public static final long MAX_FILE = 200L * 1024 * 1024;

    // Budgets: the whole check, the whole download, and each single wait of
    // the download.
    static final int CHECK_MS = 15_000;
    static final int DOWNLOAD_MS = 300_000;
    static final int DOWNLOAD_STEP_MS = 30_000;

    private final boolean loopbackHttp;
    private final int checkMs;
    private final int downloadMs;
    private final int downloadStepMs;

    public UpdateCore() {
        this(false);
    }

    /** {@code allowLoopbackHttp} lets {@code http://127.0.0.1} be fetched,
     *  for tests; otherwise only https is fetched. */
    UpdateCore(boolean allowLoopbackHttp) {
        // Production budgets: 15 s for a check and 300 s for a download, with each single wait of
        // a download capped at 30 s.
        this(allowLoopbackHttp, CHECK_MS, DOWNLOAD_MS);
    }

    /** The same, with smaller budgets, so tests can let the clock run out. */
    UpdateCore(boolean allowLoopbackHttp, int checkMillis, int downloadMillis) {
        this(allowLoopbackHttp, checkMillis, downloadMillis, DOWNLOAD_STEP_MS);
    }

    /** The same, with the per-read wait of the download shrunk too. */
    UpdateCore(boolean allowLoopbackHttp, int checkMillis, int downloadMillis,
               int downloadStepMillis) {
        this.loopbackHttp = allowLoopbackHttp;
        this.checkMs = checkMillis;
        this.downloadMs = downloadMillis;
        this.downloadStepMs = downloadStepMillis;
    }

    // ---------------------------------------------------------------------
    // The key
    // ---------------------------------------------------------------------

    /** Builds an RSA key from base64 modulus and exponent. */
    public static PublicKey key(String modulusBase64, String exponentBase64)
            throws GeneralSecurityException {
        try {
            // Signum 1 reads the bytes as unsigned, so a leading byte with its high bit set does
            // not make the value negative.
            BigInteger modulus = new BigInteger(1,
                Base64.getDecoder().decode(modulusBase64));
            BigInteger exponent = new BigInteger(1,
                Base64.getDecoder().decode(exponentBase64));
            return KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(modulus, exponent));
        } catch (IllegalArgumentException bad) {
            // Raised when the text is not base64. A spec the key factory rejects throws its own
            // GeneralSecurityException, which is passed on.
            throw new GeneralSecurityException("not a key");
        }
    }

    public static PublicKey releaseKey() {
        try {
            return key(RELEASE_MODULUS, RELEASE_EXPONENT);
        } catch (GeneralSecurityException broken) {
            throw new IllegalStateException("the release key does not load", broken);
        }
    }

    // ---------------------------------------------------------------------
    // The reading of a notice
    // ---------------------------------------------------------------------

    public static final class Manifest {
        public final String app;
        public final String version;
        public final String date;
        public final String note;
        public final FileLine windows;
        public final FileLine android;
        /** Where this notice was read from; file names resolve against it. */
        public final String source;

        Manifest(String app, String version, String date, String note,
                 FileLine windows, FileLine android, String source) {
            this.app = app;
            this.version = version;
            this.date = date;
            this.note = note;
            this.windows = windows;
            this.android = android;
            this.source = source;
        }
    }

    public static final class FileLine {
        public final String name;
        public final long size;
        public final String sha256;
        /** 0 on lines that carry none. */
        public final long versionCode;

        FileLine(String name, long size, String sha256, long versionCode) {
            this.name = name;
            this.size = size;
            this.sha256 = sha256;
            this.versionCode = versionCode;
        }
    }

    public static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        public Refused(String why) { super(why); }
    }

    private static final Pattern VERSION = Pattern.compile("[0-9]{1,4}(\\.[0-9]{1,4}){1,3}");
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,99}");
    private static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern DIGITS = Pattern.compile("[0-9]{1,10}");

    private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/]+={0,2}");

    /**
     * Reads a notice, or throws {@link Refused}.
     *
     * First the signature: the last line starting with {@code sig } signs
     * every byte before it, including the newline that ends the line before.
     * Only then is the body read: a header line, then key-value lines, each
     * key at most once.
     */
    public static Manifest read(byte[] bytes, String expectedApp, PublicKey trusted,
                                String source) throws Refused {
        // A null notice is refused the same way as an oversized one.
        if (bytes == null || bytes.length > MAX_MANIFEST) throw new Refused("too big");
        String whole;
        // Malformed input is reported rather than replaced, so re-encoding the decoded text for
        // the signature check gives back the bytes that were received.
        try {
            whole = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(java.nio.ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException nope) {
            throw new Refused("not UTF-8");
        }
        // Carriage returns change the signed bytes, so they are refused
        // rather than stripped.
        if (whole.indexOf('\r') >= 0) throw new Refused("carriage return");

        int split = whole.lastIndexOf("\nsig ");
        if (split < 0) throw new Refused("no signature");
        // split + 1 keeps the newline that ends the last signed line, and split + 5 skips "\nsig
        // ". For "A\nsig XYZ\n", split is 1, signed is "A\n" and sigLine is "XYZ\n".
        String signed = whole.substring(0, split + 1);
        String sigLine = whole.substring(split + 5);
        if (sigLine.endsWith("\n")) sigLine = sigLine.substring(0, sigLine.length() - 1);
        // Only the canonical base64 form of the signature is accepted.
        byte[] sig = canonicalBase64(sigLine);
        // Any text after the signature line stays in sigLine, and BASE64 admits no newline, so a
        // notice with trailing lines is refused here.
        if (sig == null) throw new Refused("signature not base64");
        if (!verifies(signed.getBytes(StandardCharsets.UTF_8), sig, trusted)) {
            throw new Refused("bad signature");
        }

        // The body is read only once verified. Lines separate on \n alone.
        String[] lines = signed.substring(0, signed.length() - 1).split("\n", -1);
        if (!"ZALVARIO-UPDATE 1".equals(lines[0])) throw new Refused("not an update file");

        Map<String, String> got = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            int space = line.indexOf(' ');
            // A missing space or a leading space is refused. Only the first space splits the line,
            // so values such as note may contain spaces.
            if (space <= 0) throw new Refused("bad line");
            String key = line.substring(0, space);
            if (got.containsKey(key)) throw new Refused("twice: " + key);
            got.put(key, line.substring(space + 1));
        }

        // expectedApp must not be null. A notice with no app line is refused.
        if (!expectedApp.equals(got.get("app"))) throw new Refused("another app");
        String version = got.get("version");
        if (version == null || !VERSION.matcher(version).matches()) {
            throw new Refused("bad version");
        }
        // An absent date or note becomes the empty string.
        String date = got.containsKey("date") ? got.get("date") : "";
        String note = got.containsKey("note") ? got.get("note") : "";
        if (note.length() > 300) throw new Refused("note too long");

        // A missing windows or android line leaves that field null.
        FileLine windows = file(got.get("windows"), ".exe", false);
        FileLine android = file(got.get("android"), ".apk", true);
        // source is kept as given. File names resolve against it, not against the address a
        // redirect ended at.
        return new Manifest(expectedApp, version, date, note, windows, android, source);
    }

    private static FileLine file(String value, String extension, boolean wantsCode)
            throws Refused {
        if (value == null) return null;
        String[] parts = value.split(" ", -1);
        // A trailing or doubled space makes an extra empty part, so the count no longer matches
        // and the line is refused.
        if (parts.length != (wantsCode ? 4 : 3)) throw new Refused("bad file line");
        String name = parts[0];
        // NAME admits no slash and no leading dot, so the name stays one path segment, both in the
        // folder and when resolved against the source address. Locale.ROOT keeps the case folding
        // independent of the device's locale.
        if (!NAME.matcher(name).matches() || !name.toLowerCase(Locale.ROOT).endsWith(extension)) {
            throw new Refused("bad file name");
        }
        // At most ten digits, so parseLong cannot overflow: 9999999999 fits in a long, and the
        // range check follows.
        if (!DIGITS.matcher(parts[1]).matches()) throw new Refused("bad size");
        long size = Long.parseLong(parts[1]);
        if (size < 1 || size > MAX_FILE) throw new Refused("bad size");
        if (!HEX64.matcher(parts[2]).matches()) throw new Refused("bad sha256");
        long code = 0;
        if (wantsCode) {
            if (!DIGITS.matcher(parts[3]).matches()) throw new Refused("bad versionCode");
            code = Long.parseLong(parts[3]);
            // The code must fit in an int and be at least 1.
            if (code < 1 || code > Integer.MAX_VALUE) throw new Refused("bad versionCode");
        }
        return new FileLine(name, size, parts[2], code);
    }

    /** The bytes of a base64 text, but only if re-encoding them gives the
     *  same text back. Null for anything else. */
    static byte[] canonicalBase64(String text) {
        if (text == null || !BASE64.matcher(text).matches()) return null;
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException notBase64) {
            return null;
        }
        // Only the canonical text is accepted. Java's decoder accepts "QQ" and also "QR==" for the
        // same single byte, but both re-encode to "QQ==" and are refused.
        return Base64.getEncoder().encodeToString(bytes).equals(text) ? bytes : null;
    }

    /** SHA256withRSA, except that a signature not exactly the modulus's own
     *  length is refused before verifying. Any failure means false. */
    static boolean verifies(byte[] whole, byte[] signature, PublicKey trusted) {
        try {
            if (trusted instanceof RSAPublicKey) {
                // The byte length of the modulus, rounded up. A 2048-bit modulus gives (2048 + 7)
                // / 8 = 256 bytes.
                int bytes = (((RSAPublicKey) trusted).getModulus().bitLength() + 7) / 8;
                if (signature.length != bytes) return false;
            }
            Signature check = Signature.getInstance("SHA256withRSA");
            check.initVerify(trusted);
            check.update(whole);
            return check.verify(signature);
        } catch (GeneralSecurityException refused) {
            return false;
        } catch (RuntimeException withheld) {
            return false;
        }
    }

    /** Compares two dotted versions part by part, missing parts counting as
     *  0: -1 if {@code remote} is older, 1 if newer, 0 if equal. */
    public static int compareVersions(String remote, String installed) {
        // Both texts must be dot-separated digits, or parseLong throws NumberFormatException.
        // "1.2" and "1.2.0" compare equal, and "1.10" is newer than "1.9".
        String[] wanted = remote.split("\\.");
        String[] have = installed.split("\\.");
        for (int i = 0; i < Math.max(wanted.length, have.length); i++) {
            long a = i < wanted.length ? Long.parseLong(wanted[i]) : 0;
            long b = i < have.length ? Long.parseLong(have[i]) : 0;
            if (a != b) return a < b ? -1 : 1;
        }
        return 0;
    }

    // ---------------------------------------------------------------------
    // Fetching
    // ---------------------------------------------------------------------

    /**
     * Runs the alarms that cut a connection once its deadline has passed.
     * Socket timeouts bound each wait, not the whole answer, so the cut is
     * done from outside by disconnecting.
     */
    private static final ScheduledThreadPoolExecutor CLOCK = clock();

    private static ScheduledThreadPoolExecutor clock() {
        ScheduledThreadPoolExecutor clock = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "ZalvarioTv-update-deadline");
            // A daemon thread, so the alarm thread does not keep the process alive.
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled alarms leave the queue at once.
        clock.setRemoveOnCancelPolicy(true);
        // The single thread ends when idle.
        clock.setKeepAliveTime(5, TimeUnit.SECONDS);
        clock.allowCoreThreadTimeOut(true);
        return clock;
    }

    /**
     * Runs each check on its own thread, so the caller can stop waiting at
     * the deadline whatever the fetch is stuck in.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ZalvarioTv-update-fetch");
        thread.setDaemon(true); // nothing lingers for an answer nobody asked for
        return thread;
    });

    /** Fetches the notice at {@code url} within the check's budget and reads it. */
    public Manifest fetch(String url, PublicKey trusted, String expectedApp)
            throws IOException, Refused {
        // The deadline is fixed before the task is queued, so time spent waiting for a worker
        // thread counts against the budget.
        long deadline = System.currentTimeMillis() + checkMs;
        Callable<byte[]> body = () -> fetchBytes(url, deadline);
        Future<byte[]> started = WORKERS.submit(body);
        byte[] bytes;
        try {
            // At least 1 ms, so a deadline that has already passed still times out here rather
            // than passing zero or a negative wait.
            bytes = started.get(Math.max(1, deadline - System.currentTimeMillis()),
                TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException slow) {
            // Interrupting the worker is not relied on alone. The worker's own Deadline also
            // disconnects at the same moment.
            started.cancel(true);
            throw new IOException("the check took too long");
        } catch (java.util.concurrent.ExecutionException thrown) {
            Throwable cause = thrown.getCause();
            // The fetch's own failure is passed on as itself.
            if (cause instanceof IOException) throw (IOException) cause;
            // Unchecked failures from the fetch are rethrown unwrapped.
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new IOException("the check failed", cause);
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted");
        }
        // The notice is read on the caller's thread, after the fetch budget.
        return read(bytes, expectedApp, trusted, url);
    }

    private byte[] fetchBytes(String url, long deadline) throws IOException {
        // One deadline covers opening the connection and reading the body.
        try (Deadline clock = new Deadline(deadline, "the check took too long")) {
            HttpURLConnection connection = null;
            try {
                connection = open(url, CHECK_MS, deadline, clock);
                try (InputStream fromNet = connection.getInputStream()) {
                    // MAX_MANIFEST+1, so an over-long body is caught rather
                    // than quietly chopped to fit.
                    return readAtMost(fromNet, MAX_MANIFEST + 1, deadline);
                }
            } catch (IOException cut) {
                throw clock.reason(cut);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }

    /** A failure caused by the budget running out rather than by the answer. */
    private static final class TooSlow extends IOException {
        private static final long serialVersionUID = 1L;
        TooSlow(String why, Throwable cause) { super(why, cause); }
    }

    /** The deadline of one transfer: when it passes, the watched connection
     *  is disconnected, and failures are reported as the budget running out. */
    private static final class Deadline implements AutoCloseable {
        // A socket timeout this close to the deadline counts as the deadline.
        private static final long END_SLACK_MS = 1000L;

        private final long deadline;
        private final String why;
        private final java.util.concurrent.ScheduledFuture<?> set;
        /**
         * Both fields are volatile because ring() runs on the clock's thread.
         */
        private volatile boolean passed;
        private volatile HttpURLConnection open;

        Deadline(long deadline, String why) {
            this.deadline = deadline;
            this.why = why;
            // If the deadline has already passed, the delay is 0 and the alarm rings at once.
            // close() cancels it.
            this.set = CLOCK.schedule(this::ring,
                Math.max(0, deadline - System.currentTimeMillis()),
                TimeUnit.MILLISECONDS);
        }

        /** The error for a passed deadline. */
        TooSlow tooSlow(Throwable cause) {
            return new TooSlow(why, cause);
        }

        /** The error to report for a failed read: the budget's, if the
         *  deadline has passed or a socket timed out at its very end;
         *  otherwise the failure itself. */
        IOException reason(IOException cause) {
            if (cause instanceof TooSlow) return cause;
            // A socket timeout within END_SLACK_MS of the deadline counts as the budget running
            // out. With 800 ms left when a read times out, the result is TooSlow.
            if (passed || (timedOut(cause)
                    && deadline - System.currentTimeMillis() <= END_SLACK_MS)) {
                return tooSlow(cause);
            }
            return cause;
        }

        private static boolean timedOut(Throwable cause) {
            // The depth cap stops a cause chain that loops back on itself.
            for (int depth = 0; cause != null && depth < 16;
                 depth++, cause = cause.getCause()) {
                if (cause instanceof java.net.SocketTimeoutException) return true;
            }
            return false;
        }

        /**
         * Makes {@code connection} the one cut at the deadline. If the
         * deadline has already passed, it is cut at once.
         */
        void watch(HttpURLConnection connection) throws IOException {
            // The order here pairs with ring(): the connection is stored before passed is read,
            // and ring() sets passed before it reads open. So either the alarm sees this
            // connection and cuts it, or this check sees the alarm and cuts it here; it cannot
            // slip between the two.
            this.open = connection;
            if (passed) {
                connection.disconnect();
                throw tooSlow(null);
            }
        }

        private void ring() {
            // The disconnect runs on its own thread, so a blocking disconnect
            // cannot hold up the clock's only thread.
            passed = true;
            HttpURLConnection connection = open;
            if (connection == null) return;
            Thread cut = new Thread(connection::disconnect, "ZalvarioTv-update-cut");
            cut.setDaemon(true);
            cut.start();
        }

        @Override
        public void close() {
            set.cancel(false);
        }
    }

    /** Opens a connection that answered 200: TLS 1.2 or newer, no proxy, no
     *  caches, redirects followed by hand with the same address checks as the
     *  first, and every wait bounded by the step and by what is left. */
    private HttpURLConnection open(String url, int step, long deadline, Deadline clock)
            throws IOException {
        for (int hop = 0; ; hop++) {
            // Every hop, redirects included, is checked again here, so a redirect to plain http or
            // to another host over http is refused.
            URL target = allowed(url);
            long left = deadline - System.currentTimeMillis();
            // Nothing left of the budget: no point opening another connection.
            if (left <= 0) throw clock.tooSlow(null);
            HttpURLConnection opened =
                (HttpURLConnection) target.openConnection(Proxy.NO_PROXY);
            if (opened instanceof HttpsURLConnection) {
                ((HttpsURLConnection) opened).setSSLSocketFactory(TLS12_UP);
            }
            opened.setInstanceFollowRedirects(false);
            // Each wait is bounded by the step and by what the budget has left.
            int wait = (int) Math.max(1, Math.min(step, left));
            opened.setConnectTimeout(wait);
            opened.setReadTimeout(wait);
            opened.setUseCaches(false);
            // Without compression, Content-Length and the bytes read are those of the file itself,
            // which the size and SHA-256 checks rely on.
            opened.setRequestProperty("Accept-Encoding", "identity");
            // From here on the deadline can cut the connection, headers included.
            clock.watch(opened);
            int code = opened.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) return opened;
            String moved = opened.getHeaderField("Location");
            opened.disconnect();
            // hop < MAX_REDIRECTS allows three redirects, so at most four requests are made. The
            // Location header is resolved against the address that sent it.
            if ((code == 301 || code == 302 || code == 303 || code == 307 || code == 308)
                    && moved != null && hop < MAX_REDIRECTS) {
                url = new URL(target, moved).toString();
                continue;
            }
            throw new IOException("answered " + code);
        }
    }

    private static final int MAX_REDIRECTS = 3;

    /** The addresses this fetcher will use: https only, and redirects are
     *  checked the same way. */
    private URL allowed(String url) throws IOException {
        URL parsed;
        try {
            parsed = new java.net.URI(url).toURL();
        } catch (java.net.URISyntaxException | IllegalArgumentException bad) {
            throw new IOException("not an address");
        }
        String scheme = parsed.getProtocol().toLowerCase(Locale.ROOT);
        if (scheme.equals("https")) return parsed;
        // Plain http only to 127.0.0.1, and only when the flag is set.
        if (loopbackHttp && scheme.equals("http") && "127.0.0.1".equals(parsed.getHost())) {
            return parsed;
        }
        throw new IOException("only https is fetched");
    }

    /**
     * Limits SSL sockets to TLS 1.2 and 1.3, of those the system supports.
     * Other sockets are passed through unchanged.
     */
    private static final SSLSocketFactory TLS12_UP = new Tls12Up();

    private static final class Tls12Up extends SSLSocketFactory {
        /**
         * The default factory is fetched on every call, so a later change to it is picked up.
         */
        private SSLSocketFactory base() {
            return HttpsURLConnection.getDefaultSSLSocketFactory();
        }
        @Override public String[] getDefaultCipherSuites() { return base().getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return base().getSupportedCipherSuites(); }
        /**
         * Unconnected sockets are limited as well, since a connection may be opened from one of
         * these.
         */
        @Override public java.net.Socket createSocket() throws IOException { return only(base().createSocket()); }
        @Override public java.net.Socket createSocket(java.net.Socket s, String h, int p, boolean auto) throws IOException { return only(base().createSocket(s, h, p, auto)); }
        @Override public java.net.Socket createSocket(String h, int p) throws IOException { return only(base().createSocket(h, p)); }
        @Override public java.net.Socket createSocket(String h, int p, java.net.InetAddress la, int lp) throws IOException { return only(base().createSocket(h, p, la, lp)); }
        @Override public java.net.Socket createSocket(java.net.InetAddress a, int p) throws IOException { return only(base().createSocket(a, p)); }
        @Override public java.net.Socket createSocket(java.net.InetAddress a, int p, java.net.InetAddress la, int lp) throws IOException { return only(base().createSocket(a, p, la, lp)); }

        private static java.net.Socket only(java.net.Socket socket) {
            if (socket instanceof javax.net.ssl.SSLSocket) {
                javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket) socket;
                java.util.List<String> keep = new java.util.ArrayList<>();
                for (String protocol : ssl.getSupportedProtocols()) {
                    if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3")) {
                        keep.add(protocol);
                    }
                }
                ssl.setEnabledProtocols(keep.toArray(new String[0]));
            }
            return socket;
        }
    }

    private static byte[] readAtMost(InputStream in, int max, long deadline)
            throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // The loop stops once max bytes are held. The last read can add up to 8191 bytes more.
        while (out.size() < max && (read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            // Checked after every read, so a trickling answer cannot outlast
            // the deadline.
            if (out.size() < max && System.currentTimeMillis() > deadline) {
                throw new IOException("the check took too long");
            }
        }
        return out.toByteArray();
    }

    /**
     * Downloads the installer the notice names for {@code platform} into
     * {@code into}, checking its size and SHA-256 against the notice, and
     * returns the kept file. A partial download is removed on failure.
     */
    public File download(Manifest given, String platform, File into)
            throws IOException, Refused {
        FileLine line;
        if ("windows".equals(platform)) {
            line = given.windows;
        } else if ("android".equals(platform)) {
            line = given.android;
        } else {
            // Only "windows" and "android" are known platforms.
            throw new Refused("no " + platform + " line");
        }
        if (line == null) throw new Refused("no " + platform + " line");
        // File names are resolved against the address the notice came from.
        if (given.source == null) throw new Refused("no address to fetch from");
        String url = new URL(new URL(given.source), line.name).toString();
        if (!into.isDirectory() && !into.mkdirs()) {
            throw new IOException("no folder for the download");
        }
        File part = new File(into, line.name + ".part");
        File kept = new File(into, line.name);
        // One deadline for the download as a whole; the socket timeouts only
        // bound each single wait.
        long deadline = System.currentTimeMillis() + downloadMs;
        try (Deadline clock = new Deadline(deadline, "the download took too long")) {
            HttpURLConnection connection = null;
            try {
                connection = open(url, downloadStepMs, deadline, clock);
                long stated = connection.getContentLength();
                // getContentLength is -1 when no length is sent, and then only the bytes counted
                // below are checked.
                if (stated >= 0 && stated != line.size) {
                    throw new Refused(stated > line.size
                        ? "longer than stated" : "shorter than stated");
                }
                MessageDigest through = MessageDigest.getInstance("SHA-256");
                long copied = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        copied += read;
                        // Stop as soon as the file is larger than stated.
                        if (copied > line.size) throw new Refused("longer than stated");
                        through.update(buffer, 0, read);
                        out.write(buffer, 0, read);
                        // The clock is also checked between reads.
                        if (System.currentTimeMillis() > deadline) {
                            throw clock.tooSlow(null);
                        }
                    }
                }
                if (copied != line.size) throw new Refused("shorter than stated");
                if (!hex(through.digest()).equals(line.sha256)) {
                    throw new Refused("sha256 differs");
                }
                // renameTo may fail onto an existing file on some platforms, so the older copy is
                // removed first.
                if (kept.exists() && !kept.delete()) {
                    throw new IOException("an older download is held");
                }
                if (!part.renameTo(kept)) throw new IOException("the download could not be kept");
                return kept;
            } catch (GeneralSecurityException nossl) {
                throw new IOException("no SHA-256 here", nossl);
            } catch (IOException cut) {
                throw clock.reason(cut);
            } finally {
                if (connection != null) connection.disconnect();
                // On success the part file has already been renamed. On any failure it is removed,
                // or marked for removal at exit if it is held.
                if (part.exists() && !part.delete()) part.deleteOnExit();
            }
        }
    }

    /** The file in {@code into} that already matches this notice's line for
     *  {@code platform} in size and SHA-256, or null when there is none. */
    public static File kept(Manifest given, String platform, File into) throws IOException {
        FileLine line = "windows".equals(platform) ? given.windows
            : "android".equals(platform) ? given.android : null;
        if (line == null) return null;
        File here = new File(into, line.name);
        // The size is compared first, so a file of the wrong length is not hashed.
        if (!here.isFile() || here.length() != line.size) return null;
        MessageDigest held;
        try {
            held = MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException nossl) {
            throw new IOException("no SHA-256 here", nossl);
        }
        try (InputStream in = new FileInputStream(here)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) held.update(buffer, 0, read);
        }
        return hex(held.digest()).equals(line.sha256) ? here : null;
    }

    /** Deletes every file in the folder, or marks it for deletion at exit. */
    public static void clean(File into) {
        File[] files = into.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Only files are removed; subfolders are left. listFiles gives null when into is not a
            // readable folder.
            if (file.isFile() && !file.delete()) file.deleteOnExit();
        }
    }

    static String hex(byte[] digest) {
        StringBuilder out = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The mask drops the sign extension of negative bytes, and forDigit gives lowercase
            // letters, which is the only form HEX64 accepts. 0xAB becomes "ab".
            out.append(Character.forDigit((b >> 4) & 0xF, 16))
               .append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }
}
