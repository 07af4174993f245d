package app.zalvario.tv.relay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSession;

/**
 * A loopback HTTP relay: it serves the bundled UI, a small JSON API, a media proxy under
 * {@code /px} and downloads under {@code /dl}. It only ever binds 127.0.0.1.
 */
public final class Relay {

    /**
     * Content type for proxied playlists, both sent directly and answered from the parked copy
     * after a redirect.
     */
    static final String HLS_TYPE = "application/vnd.apple.mpegurl";
    static final String JSON_TYPE = "application/json; charset=utf-8";
    static final String TEXT_TYPE = "text/plain; charset=utf-8";
    /** How long a playlist parked for a redirect stays available. */
    private static final long PLAYLIST_KEEP_MS = 10_000;
    /**
     * User agent sent upstream when neither the link token nor the page's x-ktv-ua header supplies
     * a usable one.
     */
    static final String DEFAULT_UA = "VLC/3.0.21 LibVLC/3.0.21";
    /** Bytes a JSON answer may start with. */
    private static final String JSON_START = "{[\"-0123456789tfn";
    /**
     * Upstream statuses that may be retried after older streams give way; downloads wait dlBusy
     * after them.
     */
    static final Set<Integer> REFUSED = new HashSet<Integer>(Arrays.asList(403, 458, 509));

    /** Fetch-Metadata destinations that mean a navigation rather than a player read. */
    private static final Set<String> NAVIGATION_DESTS = new HashSet<String>(Arrays.asList(
            "document", "iframe", "frame", "embed", "object", "fencedframe"));

    /** The API paths that exist. */
    private static final Set<String> API_ROUTES = new HashSet<String>(
            Arrays.asList("/api/ping", "/api/xtream", "/api/fetch-text", "/api/vlc", "/api/update", "/api/downloads"));

    /** Windows device names, which are never served as files. */
    private static final Pattern WINDOWS_DEVICE = Pattern.compile("^(con|prn|aux|nul|com\\d|lpt\\d)(\\..*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * Maps a lower-cased extension, dot included, to the Content-Type of a static asset; any
     * extension not listed here is served as application/octet-stream.
     */
    private static final Map<String, String> STATIC_TYPES = new HashMap<String, String>();
    static {
        STATIC_TYPES.put(".html", "text/html; charset=utf-8");
        STATIC_TYPES.put(".css", "text/css; charset=utf-8");
        STATIC_TYPES.put(".js", "text/javascript; charset=utf-8");
        STATIC_TYPES.put(".mjs", "text/javascript; charset=utf-8");
        STATIC_TYPES.put(".svg", "image/svg+xml");
        STATIC_TYPES.put(".png", "image/png");
        STATIC_TYPES.put(".ico", "image/x-icon");
        STATIC_TYPES.put(".json", "application/json; charset=utf-8");
        STATIC_TYPES.put(".map", "application/json; charset=utf-8");
        STATIC_TYPES.put(".txt", "text/plain; charset=utf-8");
    }

    /**
     * Opens every upstream connection; the constructor builds it with an Owner that reads this
     * relay's port, address classes, TLS check and lookup pool.
     */
    private final Upstream upstream;
    private final Files files;
    private final Externals externals;
    /**
     * Installed through setUpdates; while none is set, every update action answers the
     * "unsupported" state.
     */
    public interface Updates {
        /** Answer an update action ("check" or "install") with a state map, or null. */
        Map<String, Object> answer(String op);
    }

    /**
     * Volatile because setUpdates may run on another thread while requests read it.
     */
    private volatile Updates updates;
    /**
     * Passed to Upstream through the owner's tls(), which calls verify() with the host and the TLS
     * session.
     */
    private final Tls tls;
    private final Log log;

    /** The port actually bound, known only after start(). */
    private volatile int port;
    /**
     * Non-null once start() has bound a socket, which is how start() refuses a second call.
     */
    private volatile ServerSocket server;
    /**
     * Set first by stop(). The accept loop and newLink() check it, so no new client or upstream
     * link starts work once shutdown has begun.
     */
    private volatile boolean stopped;

    /**
     * All three are created in start() and stay null before it. threads runs one serve() per
     * client and the exchange watchers, lookups is handed to Upstream, and timers fires the abort
     * deadlines made by later().
     */
    private ExecutorService threads;
    private ExecutorService lookups;
    private ScheduledExecutorService timers;

    /**
     * Expected to throw IOException when a session does not fit the host; the check itself lives
     * in the implementation.
     */
    public interface Tls {
        void verify(String host, SSLSession session) throws IOException;
    }

    /* ---- downloads ---- */

    public interface DownloadKeys {
        byte[] master(File directory);
    }

    public interface DownloadWatch {
        void changed(boolean busy, boolean running, String name, int percent);
    }

    /**
     * Null until setDownloads is called. Until then, /dl/ requests get a text 404 and POST
     * /api/downloads gets a JSON 404.
     */
    private volatile Downloads downloads;

    /**
     * Replaces any earlier handler. The Times callback reads the timeouts map at each call, so a
     * later setTimeout on a dl* key reaches Downloads as well.
     */
    public void setDownloads(File directory, DownloadKeys keys, DownloadWatch watch) {
        downloads = new Downloads(this, upstream, directory, keys, watch,
                new Downloads.Times() { public int ms(String k) { return timeout(k); } });
    }

    /**
     * Lets Downloads create and release links through the same registry as the relay, so stop()
     * aborts its requests too.
     */
    Upstream.Link dlLink() { return newLink(); }
    void dlForget(Upstream.Link l) { forget(l); }

    /* ---- overrides ---- */

    private final Map<String, Integer> timeouts = new HashMap<String, Integer>();
    /** Address classes set by hand, keyed by addressKey(). */
    private final Map<String, Integer> classOverrides = new HashMap<String, Integer>();

    /**
     * Guards open, opened, giveWays and playlists. The stream count is atomic instead, so ping and
     * openStreams() read it without taking this lock.
     */
    private final Object gate = new Object();
    /**
     * Counts proxy requests that have not finished, picture requests included; raised before the
     * upstream open and lowered in proxyMedia's finally block.
     */
    private final AtomicInteger streams = new AtomicInteger();
    /**
     * Sequence counter read and written only under gate. Each media entry takes the next value, so
     * a lower seq means an older stream.
     */
    private long opened;
    /** Media streams currently open, in the order they were opened. */
    private final List<Entry> open = new ArrayList<Entry>();
    /**
     * Times in ms of recent give-ways. giveWay() drops those ten seconds old or more and refuses a
     * new one while four remain.
     */
    private final List<Long> giveWays = new ArrayList<Long>();
    /** Rewritten playlists parked for the request that follows a redirect. */
    private final Map<String, Kept> playlists = new HashMap<String, Kept>();

    /** Upstream requests still in flight, so stop() can abort them. */
    private final Set<Upstream.Link> links = Collections.newSetFromMap(new ConcurrentHashMap<Upstream.Link, Boolean>());
    /**
     * Reported by GET /api/ping together with the open stream count.
     */
    private final String version;
    /** Accepted client sockets not yet finished, so stop() can close them. */
    private final Set<Socket> clients = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());

    public interface Log {
        void line(String entry);
    }

    /**
     * Every timeout key gets its default here. setTimeout only accepts keys that already exist,
     * and timeout() unboxes the stored value. For example, "connect" starts at 15000 ms and
     * "total" at 600000 ms.
     */
    public Relay(String version, Files files, Externals externals, Tls tls, Log log) {
        timeouts.put("api", 45_000);
        timeouts.put("apiIdle", 30_000);
        timeouts.put("text", 45_000);
        timeouts.put("textIdle", 30_000);
        timeouts.put("total", 600_000);
        timeouts.put("connect", 15_000);
        timeouts.put("playlist", 25_000);
        timeouts.put("mediaIdle", 20_000);
        timeouts.put("filmIdle", 20_000);
        timeouts.put("dlYield", 1500);
        timeouts.put("dlQuiet", 10000);
        timeouts.put("dlRetry", 15000);
        timeouts.put("dlBusy", 60000);
        timeouts.put("dlIdle", 30000);
        timeouts.put("dlKeep", 5000);
        timeouts.put("dlMargin", 500000);
        this.version = version;
        this.files = files;
        this.externals = externals;
        this.tls = tls;
        this.log = log;
        // The owner's methods read the relay's fields at call time, so Upstream sees the bound
        // port and the lookup pool only once start() has set them.
        this.upstream = new Upstream(new Upstream.Owner() {
            public int selfPort() {
                return port;
            }

            public int classOf(InetAddress a) {
                return Relay.this.classify(a);
            }

            public Tls tls() {
                return Relay.this.tls;
            }

            public ExecutorService lookups() {
                return lookups;
            }
        });
    }

    /* ---- lifecycle ---- */

    /** Binds the first free port of the given ones on 127.0.0.1 and returns it. */
    public synchronized int start(int... wanted) throws IOException {
        // A second call fails here instead of binding a second socket and starting a second accept
        // thread.
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        if (wanted == null || wanted.length == 0) {
            throw new IllegalArgumentException("no port to listen on");
        }
        // Built from raw bytes rather than resolved by name, so the bind never depends on a name
        // lookup.
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        IOException last = null;
        // Ports are tried in the order given. A port of 0 lets the system choose, which is why the
        // real port is read back from the socket. For example, start(8080, 0) binds 8080 when it
        // is free and an ephemeral port otherwise.
        for (int want : wanted) {
            ServerSocket s = new ServerSocket();
            try {
                // On Windows SO_REUSEADDR lets a second listener share the port, so it is left off there.
                if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
                    s.setReuseAddress(true);
                }
                // Queues up to 64 pending connections before accept() takes them.
                s.bind(new InetSocketAddress(loopback, want), 64);
            } catch (IOException e) {
                // Only the last bind failure becomes the cause of the final exception; earlier
                // ones are discarded.
                last = e;
                try {
                    s.close();
                } catch (IOException ignored) {
                }
                continue;
            }
            this.server = s;
            this.port = s.getLocalPort();
            // The pools are created only after a bind succeeds, so a start() that throws leaves no
            // threads running.
            threads = Executors.newCachedThreadPool(named("ZALVARIO TV relay"));
            lookups = Executors.newCachedThreadPool(named("ZALVARIO TV lookup"));
            // A single timer thread is enough because each task only aborts a link. Removal on
            // cancel keeps deadlines cancelled by early finishes from piling up in the queue.
            ScheduledThreadPoolExecutor t = new ScheduledThreadPoolExecutor(1, named("ZALVARIO TV timer"));
            t.setRemoveOnCancelPolicy(true);
            timers = t;
            Thread accept = named("ZALVARIO TV accept").newThread(new Runnable() {
                public void run() {
                    acceptLoop();
                }
            });
            accept.start();
            return port;
        }
        // Reached only when every wanted port failed to bind.
        throw new IOException("No free port for ZALVARIO TV's relay", last);
    }

    public int port() {
        return port;
    }

    public int openStreams() {
        return streams.get();
    }

    /**
     * Marks stopped first, so newLink() aborts any link created during shutdown. It then closes
     * the listener to end accept(), aborts every live upstream link with ESHUTDOWN, closes the
     * client sockets and interrupts the pools. Each step checks for null, so stop() also works
     * before start() or after a failed one.
     */
    public void stop() {
        stopped = true;
        Downloads d = downloads;
        if (d != null) {
            d.close();
        }
        ServerSocket ss = server;
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException ignored) {
            }
        }
        // The concurrent set allows finishing requests to remove their links while this loop runs.
        for (Upstream.Link l : links) {
            l.abort("ESHUTDOWN");
        }
        // Closing the sockets unblocks serve() threads stuck reading from or writing to the page.
        for (Socket c : clients) {
            Upstream.closeQuietly(c);
        }
        ExecutorService t = threads;
        if (t != null) {
            t.shutdownNow();
        }
        ExecutorService l = lookups;
        if (l != null) {
            l.shutdownNow();
        }
        ScheduledExecutorService sch = timers;
        if (sch != null) {
            sch.shutdownNow();
        }
    }

    /** The cookie value the page must present for the guarded API calls; null disables the check. */
    private volatile byte[] pageSecret;

    /**
     * Volatile field, so a new handler is seen by the next update request without locking.
     */
    public void setUpdates(Updates u) {
        updates = u;
    }

    /**
     * Scans every semicolon-separated cookie pair. Any pair named PAGE_COOKIE whose trimmed value
     * matches the secret passes. With no secret set, every caller passes.
     */
    private boolean fromThePage(Exchange ex) {
        byte[] expected = pageSecret;
        if (expected == null) {
            return true;
        }
        // Returns false when no matching cookie is found, including when the header is absent.
        for (String pair : ex.header("cookie").split(";")) {
            int c = pair.indexOf('=');
            if (c < 0 || !pair.substring(0, c).trim().equals(PAGE_COOKIE)) {
                continue;
            }
            byte[] given = pair.substring(c + 1).trim().getBytes(StandardCharsets.US_ASCII);
            // MessageDigest.isEqual compares all bytes, so the time taken does not depend on where
            // the first difference lies.
            if (MessageDigest.isEqual(expected, given)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires at least 16 characters from letters, digits, '_' and '-'. For example, "abc" is
     * rejected, and null turns the check off.
     */
    public void setPageSecret(String secret) {
        if (secret == null) {
            pageSecret = null;
            return;
        }
        // Only characters that pass through cookies unchanged.
        if (secret.length() < 16 || !secret.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("not a page secret");
        }
        pageSecret = secret.getBytes(StandardCharsets.US_ASCII);
    }

    public static final String PAGE_COOKIE = "ktv-page";

    /**
     * Either method may throw; callers turn an exception into "not installed" or "could not
     * start".
     */
    public interface Externals {
        boolean vlcInstalled();

        /** Hand a stream to VLC. False means it could not be started. */
        boolean openVlc(String href, String ua, String referer);
    }

    /**
     * Receives slash-joined path segments without a leading slash, such as "index.html" for a
     * request to "/".
     */
    public interface Files {
        /** The asset at the normalised inner path, or null. */
        Asset open(String inner) throws IOException;
    }

    /** A bundled file with its length, or a negative length when unknown. */
    public static final class Asset {
        public final InputStream in;
        public final long length;

        public Asset(InputStream in, long length) {
            this.in = in;
            this.length = length;
        }
    }

    /* ---- configuration ---- */

    public void setTimeout(String key, int ms) {
        // Only the keys seeded in the constructor can be set; any other name throws instead of
        // adding a timeout nobody reads.
        if (!timeouts.containsKey(key)) {
            throw new IllegalArgumentException("no timeout named " + key);
        }
        timeouts.put(key, ms);
    }

    /**
     * Parses the address with Links.parseIp and stores a class from 0 to 3, which classify() then
     * returns in place of Links.addressClass for that address.
     */
    public void setAddressClass(String address, int klass) {
        byte[] key = Links.parseIp(address);
        if (key == null || klass < 0 || klass > 3) {
            throw new IllegalArgumentException("not an address and a class 0-3");
        }
        synchronized (classOverrides) {
            classOverrides.put(addressKey(key), klass);
        }
    }

    /**
     * Unboxes the stored value; every key used in this file is seeded in the constructor.
     */
    private int timeout(String k) {
        return timeouts.get(k);
    }

    /**
     * A class set by hand wins over the computed one. The map lock is released before
     * Links.addressClass runs.
     */
    private int classify(InetAddress a) {
        byte[] b = a.getAddress();
        synchronized (classOverrides) {
            Integer v = classOverrides.get(addressKey(b));
            if (v != null) {
                return v;
            }
        }
        return Links.addressClass(b);
    }

    /** IPv4-mapped IPv6 addresses share the key of their IPv4 address. */
    private static String addressKey(byte[] b) {
        if (b.length == 16) {
            boolean mapped = b[10] == (byte) 0xff && b[11] == (byte) 0xff;
            for (int i = 0; i < 10 && mapped; i++) {
                if (b[i] != 0) {
                    mapped = false;
                }
            }
            if (mapped) {
                b = new byte[]{b[12], b[13], b[14], b[15]};
            }
        }
        return Arrays.toString(b);
    }

    /**
     * Pool threads are daemons, so they never keep the JVM alive. Each is named with the prefix
     * and a running number, such as "... relay 3".
     */
    private static ThreadFactory named(final String name) {
        return new ThreadFactory() {
            private final AtomicInteger n = new AtomicInteger();

            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + " " + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    /* ---- the listener ---- */

    private void acceptLoop() {
        // A failed accept() ends the loop once stop() has been called; any other failure is
        // skipped and accepting goes on.
        while (!stopped) {
            final Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                if (stopped) {
                    return;
                }
                continue;
            }
            // Registered before the task is submitted, so stop() can close the socket even while
            // it waits for a pool thread.
            clients.add(client);
            try {
                threads.execute(new Runnable() {
                    public void run() {
                        serve(client);
                    }
                });
            } catch (RuntimeException late) {
                // The pool was shut down after accept() returned.
                clients.remove(client);
                Upstream.closeQuietly(client);
            }
        }
    }

    private void line(String s) {
        Log l = log;
        if (l == null) {
            return;
        }
        try {
            l.line(s);
        } catch (RuntimeException nope) {
            // A log that throws must not take a request down with it.
        }
    }

    private void serve(Socket socket) {
        try {
            Exchange ex = null;
            try {
                socket.setTcpNoDelay(true);
                // The 60 s read timeout applies to the page's socket; upstream sockets get their
                // own timeouts from the timeouts map.
                socket.setSoTimeout(60_000);
                ex = Exchange.read(socket);
                if (ex == null) {
                    // Nothing readable arrived; just close the socket.
                    return;
                }
                handle(ex);
            } catch (Exchange.PageGone gone) {
                // The page went away; cut the connection without answering.
                if (ex != null) {
                    ex.cut();
                }
            } catch (Throwable t) {
                // Logs only the UpError code or "ERROR", never the exception message.
                line("error " + (t instanceof UpError ? ((UpError) t).code : "ERROR"));
                if (ex != null) {
                    // Once headers are out, or the page is gone, a 500 can no longer be sent, so
                    // the connection is cut instead.
                    if (ex.headersSent || ex.gone) {
                        ex.cut();
                    } else {
                        try {
                            ex.sendText(500, "Something went wrong");
                        } catch (IOException couldNot) {
                            ex.cut();
                        }
                    }
                }
            } finally {
                clients.remove(socket);
                if (ex != null) {
                    ex.close();
                    Log l = log;
                    if (l != null) {
                        StringBuilder sb = new StringBuilder();
                        // For example, a proxy read logs "GET /px 200 1234ms". labelOf reduces the
                        // path, so tokens in /px and /dl paths never reach the log.
                        sb.append(ex.method).append(' ').append(labelOf(ex.rawPath)).append(' ')
                                .append(ex.status).append(' ').append(System.currentTimeMillis() - ex.startedAt).append("ms");
                        if (!ex.finished || ex.gone) {
                            sb.append(" (closed early)");
                        }
                        line(sb.toString());
                    }
                } else {
                    Upstream.closeQuietly(socket);
                }
            }
        } catch (Throwable undeclared) {
            // Catches anything thrown by the finally block and rethrows it unchanged, even though
            // run() declares no checked exceptions.
            throw rethrow(undeclared);
        }
    }

    private void handle(Exchange ex) throws IOException {
        String path = ex.rawPath;
        // Set before the first answer, denials included, so the exchange knows a proxy or download
        // request from the start.
        ex.px = path != null && (path.equals("/px")
                || path.startsWith("/px/")
                || path.startsWith("/dl/"));
        // The host check runs before anything else, even before a null path gets its 400.
        if (!hostAllowed(ex.header("host"))) {
            deny(ex);
            return;
        }
        if (path == null) {
            ex.sendText(400, "Bad request");
            return;
        }
        // Preflights are always refused, so the x-ktv header required below can never be approved
        // for another origin.
        if (ex.method.equals("OPTIONS")) {
            deny(ex);
            return;
        }

        if (path.startsWith("/api/")) {
            // API calls must carry x-ktv: 1. A custom header like this cannot be added
            // cross-origin without a preflight, and every preflight is denied above.
            if (!ex.header("x-ktv").equals("1") || crossSite(ex)) {
                deny(ex);
                return;
            }
            routeApi(ex, path);
            return;
        }
        if (ex.px) {
            // Media and downloads are served only to the page's own players: cross-site requests,
            // navigations and image loads are refused.
            if (crossSite(ex) || navigation(ex) || picture(ex)) {
                deny(ex);
                return;
            }
            if (!ex.method.equals("GET")) {
                ex.sendText(405, "Method not allowed");
                return;
            }
            if (path.startsWith("/dl/")) {
                if (downloads == null) {
                    ex.sendText(404, "Not found");
                    return;
                }
                downloads.serve(ex, path);
                return;
            }
            proxyMedia(ex, path);
            return;
        }
        serveStatic(ex, path);
    }

    /** Blocks DNS rebinding: a rebound page still sends its own host. */
    private boolean hostAllowed(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals("127.0.0.1:" + port) || h.equals("localhost:" + port);
    }

    /** A cross-site Fetch Metadata value means the request did not come from the relay's own page. */
    private static boolean crossSite(Exchange ex) {
        // An empty header passes, as do "same-origin" and "none", which browsers send for requests
        // the user starts directly.
        String value = ex.header("sec-fetch-site").toLowerCase(Locale.ROOT);
        return !value.isEmpty() && !value.equals("same-origin") && !value.equals("none");
    }

    /**
     * Both the mode and the destination are checked, so a frame or object load counts as a
     * navigation even when its mode says otherwise.
     */
    private static boolean navigation(Exchange ex) {
        String mode = ex.header("sec-fetch-mode").trim().toLowerCase(Locale.ROOT);
        String dest = ex.header("sec-fetch-dest").trim().toLowerCase(Locale.ROOT);
        return mode.equals("navigate") || mode.equals("nested-navigate") || NAVIGATION_DESTS.contains(dest);
    }

    /**
     * Refuses image loads, so a page cannot pull proxy or download responses in through an image
     * element.
     */
    private static boolean picture(Exchange ex) {
        return ex.header("sec-fetch-dest").trim().toLowerCase(Locale.ROOT).equals("image");
    }

    private static void deny(Exchange ex) throws Exchange.PageGone {
        ex.sendText(403, "Forbidden");
    }

    /**
     * A log label for a path that never carries tokens: the mount for /px and /dl, known API
     * routes as they are, and otherwise only a cleaned first path segment.
     */
    static String labelOf(String path) {
        // Example: "/app.js?x" splits into "" and "app.js?x". The scan stops at '?', giving
        // "/app.js". At most 40 characters are kept.
        if (path == null) {
            return "?";
        }
        if (path.equals("/px") || path.startsWith("/px/")) {
            return "/px";
        }
        if (path.startsWith("/dl/")) {
            return "/dl";
        }
        if (path.startsWith("/api/")) {
            return API_ROUTES.contains(path) ? path : "/api/?";
        }
        // The -1 limit keeps empty segments, so "/" yields segments "" and "" and labels as "/".
        String[] segments = path.split("/", -1);
        String seg = segments.length > 1 ? segments[1] : "";
        int n = 0;
        for (int i = 0; i < seg.length() && i < 40; i++) {
            char c = seg.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '.' || c == '-') {
                n++;
            } else {
                break;
            }
        }
        return "/" + seg.substring(0, n);
    }

    /** The token's user agent, else the page's x-ktv-ua header, else the default. */
    private static String userAgentOf(Exchange ex, String tokenUa) {
        // A token user agent is used as given, while the header value must be non-empty and
        // printable once trimmed.
        if (tokenUa != null && !tokenUa.isEmpty()) {
            return tokenUa;
        }
        if (ex.headers.has("x-ktv-ua")) {
            String trimmed = Links.jsTrim(ex.header("x-ktv-ua"));
            if (!trimmed.isEmpty() && Links.printable(trimmed)) {
                return trimmed;
            }
        }
        return DEFAULT_UA;
    }

    /**
     * The link is registered before stopped is checked. A link created after stop() swept the set
     * is therefore aborted here at once.
     */
    private Upstream.Link newLink() {
        Upstream.Link l = new Upstream.Link();
        links.add(l);
        if (stopped) {
            l.abort("ESHUTDOWN");
        }
        return l;
    }

    /**
     * Removing the link and marking it done happen together, so the registry holds only requests
     * still in flight.
     */
    private void forget(Upstream.Link l) {
        links.remove(l);
        l.done();
    }

    /** The error code for a failed read: the link's abort reason wins over what the read hit. */
    static String readCode(IOException e, Upstream.Link link) {
        // For example, when the total timer aborts a link with ETIMEDOUT, the read fails with
        // whatever the socket hit, yet ETIMEDOUT is reported.
        if (link.reason() != null) {
            return link.reason();
        }
        if (e instanceof UpError) {
            return ((UpError) e).code;
        }
        if (e instanceof SocketTimeoutException) {
            return "ETIMEDOUT";
        }
        return "ECONNRESET";
    }

    /* ---- the JSON API ---- */

    private void routeApi(Exchange ex, String path) throws IOException {
        // Routes on method plus path. A known path with the wrong method gets 405, and an unknown
        // path gets 404.
        String key = ex.method + " " + path;
        if (key.equals("GET /api/ping")) {
            Map<String, Object> payload = new LinkedHashMap<String, Object>();
            payload.put("ok", Boolean.TRUE);
            payload.put("version", version);
            payload.put("streams", streams.get());
            ex.sendJson(200, Json.write(payload));
            return;
        }
        if (key.equals("POST /api/xtream")) {
            apiXtream(ex);
            return;
        }
        if (key.equals("POST /api/fetch-text")) {
            apiFetchText(ex);
            return;
        }
        if (key.equals("GET /api/vlc")) {
            Map<String, Object> payload = new LinkedHashMap<String, Object>();
            payload.put("installed", vlcInstalled());
            ex.sendJson(200, Json.write(payload));
            return;
        }
        if (key.equals("POST /api/vlc")) {
            // Starting an external player needs the page's cookie.
            if (!fromThePage(ex)) {
                deny(ex);
                return;
            }
            apiVlc(ex);
            return;
        }
        if (key.equals("POST /api/update")) {
            if (!fromThePage(ex)) {
                deny(ex);
                return;
            }
            apiUpdate(ex);
            return;
        }
        if (key.equals("POST /api/downloads")) {
            if (!fromThePage(ex)) {
                deny(ex);
                return;
            }
            if (downloads == null) {
                ex.sendJson(404, Json.error("Not found"));
                return;
            }
            // The parsed body may be null here; Downloads receives it as is and answers it itself.
            downloads.api(ex, readJson(ex), userAgentOf(ex, null), new SelfCheck() {
                public boolean isSelf(WebUrl u) { return upstream.isSelf(u); }
            });
            return;
        }
        if (API_ROUTES.contains(path)) {
            ex.sendJson(405, Json.error("Method not allowed"));
            return;
        }
        ex.sendJson(404, Json.error("Not found"));
    }

    /** Tells whether a URL points back at this relay. */
    interface SelfCheck {
        boolean isSelf(WebUrl u);
    }

    /**
     * The cast from the parsed Map is unchecked; only objects, never arrays or scalars, are
     * returned.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readJson(Exchange ex) {
        // A null body, JSON that fails to parse, or a top-level value that is not an object all
        // yield null, which the callers answer as a bad request.
        byte[] body = ex.body(MAX_BODY);
        if (body == null) {
            return null;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        try {
            Object parsed = Json.parse(text);
            return (parsed instanceof Map<?, ?>) ? (Map<String, Object>) parsed : null;
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /** Largest JSON request body read. */
    private static final int MAX_BODY = 1024 * 1024;
    /** Largest playlist buffered for rewriting. */
    private static final int MAX_PLAYLIST = 16 * 1024 * 1024;
    /**
     * Most bytes read ahead of a response to decide its kind before any header is sent to the
     * page.
     */
    private static final int SNIFF_MAX = 64 * 1024;

    /**
     * Builds a player_api.php request on the given server and streams its JSON back through
     * relayApi.
     */
    private void apiXtream(Exchange ex) throws IOException {
        Map<String, Object> b = readJson(ex);
        if (b == null) {
            ex.sendJson(400, Json.error("Bad request"));
            return;
        }
        // Missing values become "", so a request without a server gets the "missing" error instead
        // of a parse failure.
        String server = Links.normaliseServer(stringOf(b.get("server")));
        if (server.isEmpty()) {
            ex.sendJson(400, Json.error("Server address is missing"));
            return;
        }
        WebUrl u = Links.parseHttpUrl(server);
        if (u == null) {
            ex.sendJson(400, Json.error("The server address must start with http:// or https://"));
            return;
        }
        // A URL pointing back at this relay is refused with the ELOOP message, so the relay never
        // calls itself.
        if (upstream.isSelf(u)) {
            ex.sendJson(400, Json.error(Links.reachError("ELOOP")));
            return;
        }
        StringBuilder q = new StringBuilder();
        q.append("username=").append(Links.encodeURIComponent(stringOf(b.get("username"))));
        q.append("&password=").append(Links.encodeURIComponent(stringOf(b.get("password"))));
        // Extra params with null values, or named username or password, are skipped, so they
        // cannot repeat or override the credentials.
        for (Map.Entry<String, Object> p : Json.entries(b.get("params"))) {
            if (p.getValue() == null || p.getKey().equals("username") || p.getKey().equals("password")) {
                continue;
            }
            q.append('&').append(Links.encodeURIComponent(p.getKey()))
                    .append('=').append(Links.encodeURIComponent(Json.jsString(p.getValue())));
        }
        WebUrl target = WebUrl.parse(server + "/player_api.php?" + q);
        if (target == null) {
            ex.sendJson(400, Json.error("The server address is not valid"));
            return;
        }
        relayApi(ex, target, timeout("api"), timeout("apiIdle"), true);
    }

    private static String stringOf(Object v) {
        return v == null ? "" : Json.jsString(v);
    }

    private void apiFetchText(Exchange ex) throws IOException {
        Map<String, Object> b = readJson(ex);
        WebUrl u = null;
        if (b != null) {
            Object v = b.get("url");
            if (v instanceof String) {
                // Invisible characters are removed before parsing, so a pasted link with hidden
                // characters still parses.
                String input = Links.INVISIBLE.matcher((String) v).replaceAll("");
                u = Links.parseHttpUrl(input);
            }
        }
        if (u == null) {
            ex.sendJson(400, Json.error("The link must start with http:// or https://"));
            return;
        }
        if (upstream.isSelf(u)) {
            ex.sendJson(400, Json.error(Links.reachError("ELOOP")));
            return;
        }
        relayApi(ex, u, timeout("text"), timeout("textIdle"), false);
    }

    /**
     * Runs one upstream request and streams its body to the page without buffering it.
     * When {@code peekJson} is set the start of the body must look like JSON. The whole
     * request is bounded by the "total" timeout as well as the idle timeout.
     */
    private void relayApi(Exchange ex, WebUrl url, int totalMs, int idleMs, boolean peekJson) throws IOException {
        // The link is watched on the thread pool, so when the page drops the exchange, the link
        // can be aborted while this thread is blocked upstream.
        Upstream.Link link = newLink();
        ex.watch(link, threads);
        // This deadline uses the "total" timeout for the whole exchange, while totalMs goes to
        // upstream.open.
        ScheduledFuture<?> total = later(timeout("total"), link, "ETIMEDOUT");
        Upstream.Ask ask = new Upstream.Ask();
        ask.userAgent = userAgentOf(ex, null);
        ask.acceptEncoding = "gzip, deflate";
        try {
            Upstream.Hop hop = upstream.open(url, ask, link, totalMs, 1);
            try {
                // From here on, each read waits at most idleMs, such as 30000 ms for "apiIdle".
                hop.socket.setSoTimeout(idleMs);
            } catch (SocketException stale) {
                throw new UpError(readCode(stale, link));
            }
            int status = hop.status;
            // A 4xx or 5xx status is passed on with a JSON error; any other non-2xx status, such
            // as 1xx or 3xx, becomes 502.
            if (status < 200 || status >= 300) {
                link.done();
                ex.sendJson(status >= 400 ? status : 502, Json.error("Server said " + status));
                return;
            }
            // Read until the first significant byte is known (or the window is full).
            byte[] peek = new byte[SNIFF_MAX];
            int have = 0;
            boolean ended = false;
            InputStream raw;
            try {
                raw = decoded(hop);
                if (peekJson) {
                    // Reads until at least three bytes are held and a significant byte is found,
                    // the 64 KiB window is full, or the body ends.
                    while (!(have >= 3 && Links.firstSignificantByte(peek, have) != -1) && have < SNIFF_MAX) {
                        int n = raw.read(peek, have, SNIFF_MAX - have);
                        if (n < 0) {
                            ended = true;
                            break;
                        }
                        have += n;
                    }
                    int significant = Links.firstSignificantByte(peek, have);
                    // Example: if the first significant byte is '<' (60), it is not in JSON_START,
                    // so the page gets a 502 saying the server did not answer with data.
                    if (significant < 0 || JSON_START.indexOf(significant) < 0) {
                        link.done();
                        ex.sendJson(502, Json.error(significant == -1
                                ? "The server sent an empty answer"
                                : "The server did not answer with data (is the address right?)"));
                        return;
                    }
                }
            } catch (IOException e) {
                throw new UpError(readCode(e, link));
            }
            Map<String, String> headers = new LinkedHashMap<String, String>();
            // Plain-text answers also carry the hop's address class in X-KTV-Class; JSON answers
            // do not.
            headers.put("Content-Type", peekJson ? JSON_TYPE : TEXT_TYPE);
            headers.put("Cache-Control", "no-cache");
            headers.put("X-Content-Type-Options", "nosniff");
            if (!peekJson) {
                headers.put("X-KTV-Class", String.valueOf(hop.cls));
            }
            // A length of -1 streams the body without a known length. The peeked bytes are written
            // first, so nothing already read is lost.
            ex.begin(200, headers, -1);
            ex.write(peek, 0, have);
            if (!ended) {
                pump(ex, raw, link);
            }
            ex.end();
            link.done();
        } catch (UpError e) {
            // The link's own abort reason, such as ETIMEDOUT from the total timer or ESHUTDOWN,
            // wins over the code the read produced.
            String code = link.reason() != null ? link.reason() : e.code;
            link.abort(code);
            if (ex.gone || ex.headersSent) {
                ex.cut();
                return;
            }
            ex.sendJson(502, Json.error(Links.reachError(code)));
        } catch (Exchange.PageGone gone) {
            // The page is gone, so the upstream read stops too, and the exception goes on up to
            // serve(), which cuts without answering.
            link.abort("ECLIENTGONE");
            throw gone;
        } finally {
            // Runs on every path, so neither the timer nor the registry entry outlives the
            // request.
            total.cancel(false);
            forget(link);
        }
    }

    /**
     * Only gzip, x-gzip and deflate are undone. Any other encoding fails with EENCODING rather
     * than passing on bytes the reader cannot use.
     */
    private static InputStream decoded(Upstream.Hop hop) throws IOException {
        String enc = hop.headers.text("content-encoding").trim().toLowerCase(Locale.ROOT);
        if (enc.isEmpty() || enc.equals("identity")) {
            return hop.body;
        }
        if (enc.equals("gzip") || enc.equals("x-gzip")) {
            return Inflating.gunzip(hop.body);
        }
        if (enc.equals("deflate")) {
            return Inflating.inflate(hop.body);
        }
        throw new UpError("EENCODING");
    }

    /**
     * Read failures become UpError codes through readCode, while write failures come straight from
     * Exchange. Callers can therefore tell upstream failures from page failures.
     */
    private static void pump(Exchange ex, InputStream in, Upstream.Link link) throws IOException {
        byte[] buf = new byte[64 * 1024];
        while (true) {
            int n;
            try {
                n = in.read(buf, 0, buf.length);
            } catch (IOException e) {
                throw new UpError(readCode(e, link));
            }
            if (n < 0) {
                return;
            }
            ex.write(buf, 0, n);
        }
    }

    /**
     * Returns the future, so callers can cancel the abort once their work ends first.
     */
    private ScheduledFuture<?> later(long ms, final Upstream.Link link, final String code) {
        return timers.schedule(new Runnable() {
            public void run() {
                link.abort(code);
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Any exception from the check counts as not installed.
     */
    private boolean vlcInstalled() {
        try {
            return externals != null && externals.vlcInstalled();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The URL and options are checked before asking whether the player exists, so a bad link gets
     * 400 even without it.
     */
    private void apiVlc(Exchange ex) throws IOException {
        Map<String, Object> b = readJson(ex);
        // Only a string "url" is accepted; any other type counts as missing.
        String href = b == null ? null : b.get("url") instanceof String ? (String) b.get("url") : null;
        WebUrl u = href == null ? null : Links.parseHttpUrl(href);
        if (u == null) {
            ex.sendJson(400, Json.error("Only http and https links can be opened"));
            return;
        }
        String ua = vlcOption(b.get("ua"));
        String referer = vlcOption(b.get("referer"));
        // A referer that is not an http or https URL is dropped instead of rejecting the whole
        // call.
        if (referer != null && Links.parseHttpUrl(referer) == null) {
            referer = null;
        }
        // The page gets 404 when the player is absent and 500 when it could not be started.
        if (!vlcInstalled()) {
            ex.sendJson(404, Json.error("VLC is not installed"));
            return;
        }
        boolean opened;
        try {
            opened = externals.openVlc(u.href(), ua, referer);
        } catch (RuntimeException e) {
            opened = false;
        }
        if (!opened) {
            ex.sendJson(500, Json.error("Couldn't start VLC"));
            return;
        }
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("ok", Boolean.TRUE);
        ex.sendJson(200, Json.write(out));
    }

    private void apiUpdate(Exchange ex) throws IOException {
        Map<String, Object> b = readJson(ex);
        Object op = b == null ? null : b.get("action");
        // Only the actions "check" and "install" reach the handler.
        if (!"check".equals(op) && !"install".equals(op)) {
            ex.sendJson(400, Json.error("Unknown action"));
            return;
        }
        Map<String, Object> out = null;
        Updates u = updates;
        if (u != null) {
            try {
                out = u.answer((String) op);
            } catch (RuntimeException ignored) {
                // A failed check is reported as the error state below.
            }
        }
        // A handler that returns null or throws yields the error state; a missing handler yields
        // "unsupported". Both are still answered with 200.
        if (out == null) {
            out = new LinkedHashMap<String, Object>();
            if (u == null) {
                out.put("state", "unsupported");
            } else {
                out.put("state", "error");
                out.put("error", "Could not check for updates. Check the internet and try again.");
            }
        }
        ex.sendJson(200, Json.write(out));
    }

    /** A trimmed option for VLC, or null if it is missing or could break its argument quoting. */
    private static String vlcOption(Object v) {
        // Rejects non-strings, non-printable text, and any double quote or backslash; the
        // remaining text is returned trimmed.
        if (!(v instanceof String)) {
            return null;
        }
        String s = Links.jsTrim((String) v);
        if (!Links.printable(s) || s.indexOf('"') >= 0 || s.indexOf('\\') >= 0) {
            return null;
        }
        return s;
    }

    /* ---- media proxy ---- */

    private void proxyMedia(Exchange ex, String path) throws IOException {
        // A playlist parked for a redirect is answered straight from memory.
        byte[] parked = takePlaylist(ex.target);
        // Parked entries are keyed by the full request target, query included, which matches the
        // path sent out in the 302, and each is answered only once.
        if (parked != null) {
            ex.send(200, HLS_TYPE, parked, null);
            return;
        }

        // The token is the path after "/px/". For example, "/px/abc" passes "abc", and a bare
        // "/px" passes "".
        String joined = Links.joinToken(path.length() > 4 ? path.substring(4) : "");
        Links.Token token = joined == null ? null : Links.parseToken(joined);
        if (token == null) {
            ex.sendText(400, "Bad link");
            return;
        }

        WebUrl u = token.url;
        if (!u.isHttp()) {
            ex.sendText(400, "Only http and https links can be played");
            return;
        }

        // A query on the proxy path is appended to the upstream URL's query.
        String tail = ex.target.substring(path.length());
        // Example: target "/px/T?a=1#x" with path "/px/T" gives tail "a=1". If the token URL
        // already has "?b=2", the upstream search becomes "?b=2&a=1".
        int hash = tail.indexOf('#');
        if (hash >= 0) {
            tail = tail.substring(0, hash);
        }
        if (tail.startsWith("?")) {
            tail = tail.substring(1);
        }
        if (!tail.isEmpty()) {
            u = u.withSearch((u.search().isEmpty() ? "?" : u.search() + "&") + tail);
        }
        if (upstream.isSelf(u)) {
            ex.sendText(400, Links.reachError("ELOOP"));
            return;
        }

        // Picture requests are not counted as streams by the downloads.
        Downloads dl = ex.header("x-ktv-pic").equals("1") ? null : downloads;
        // Downloads hear about each non-picture stream as it opens and closes, in the finally
        // block below.
        if (dl != null) {
            dl.streamOpened();
        }
        // The entry is added under gate with the next sequence number, so giveWay can tell older
        // streams from newer ones. It is removed in the finally block on every path.
        streams.incrementAndGet();
        Upstream.Link link = newLink();
        Entry entry = new Entry();
        entry.href = u.href();
        entry.authority = u.scheme + "://" + u.authority();
        entry.ex = ex;
        entry.link = link;
        synchronized (gate) {
            entry.seq = ++opened;
            open.add(entry);
        }
        ex.watch(link, threads);
        Upstream.Ask ask = new Upstream.Ask();
        ask.userAgent = userAgentOf(ex, token.ua);
        // Asks for an unencoded body, so media bytes and byte ranges normally pass through as
        // sent.
        ask.acceptEncoding = "identity";
        ask.referer = token.referer.isEmpty() ? null : token.referer;
        // Range and If-Range are forwarded, so players can seek within a file.
        ask.range = ex.headers.get("range");
        ask.ifRange = ex.headers.get("if-range");
        try {
            Upstream.Hop hop;
            try {
                hop = upstream.open(u, ask, link, timeout("connect"), token.floor);
                // On 403, 458 or 509, giveWay may abort older streams. The link is then marked
                // done and the same request is sent once more; a second refusal is passed on as
                // is.
                if (REFUSED.contains(hop.status) && giveWay(entry)) {
                    link.done();
                    hop = upstream.open(u, ask, link, timeout("connect"), token.floor);
                }
                serveMedia(ex, hop, link, token);
            } catch (UpError e) {
                String code = link.reason() != null ? link.reason() : e.code;
                link.abort(code);
                if (ex.gone || ex.headersSent) {
                    ex.cut();
                    return;
                }
                ex.sendText(502, Links.reachError(code));
                return;
            } catch (Exchange.PageGone gone) {
                link.abort("ECLIENTGONE");
                throw gone;
            }
        } finally {
            // Runs however the request ends, so the stream count, open list, link registry and
            // download counters stay balanced.
            streams.decrementAndGet();
            synchronized (gate) {
                open.remove(entry);
            }
            forget(link);
            if (dl != null) {
                dl.streamClosed();
            }
        }
    }

    /**
     * A status of 400 or above is passed on as text. A status below 100 is answered as an invalid
     * status.
     */
    private void serveMedia(Exchange ex, Upstream.Hop hop, Upstream.Link link, Links.Token token) throws IOException {
        int status = hop.status;
        if (status >= 400) {
            link.done();
            ex.sendText(status, "Server said " + status);
            return;
        }
        if (status < 100) {
            link.done();
            ex.sendText(502, Links.reachError("ERR_HTTP_INVALID_STATUS_CODE"));
            return;
        }

        String type = hop.headers.text("content-type").toLowerCase(Locale.ROOT);
        String enc = hop.headers.text("content-encoding").trim().toLowerCase(Locale.ROOT);
        boolean encoded = !enc.isEmpty() && !enc.equals("identity");
        // A playlist is recognised by a content type containing "mpegurl" or a final path ending
        // in ".m3u8", after redirects.
        boolean playlistLike = type.contains("mpegurl") || hop.finalUrl.path.toLowerCase(Locale.ROOT).endsWith(".m3u8");

        // An encoded playlist is decoded and rewritten.
        if (status == 200 && encoded && playlistLike) {
            // Only a compressed full 200 playlist is decoded here. Other compressed bodies pass
            // through untouched with their encoding header.
            InputStream raw;
            try {
                raw = decoded(hop);
            } catch (IOException e) {
                throw new UpError(readCode(e, link));
            }
            sendPlaylist(ex, raw, link, null, 0, false, hop, token);
            return;
        }

        // The head starts empty, so for non-200 or encoded responses nothing is pre-read and zero
        // bytes are written below.
        Sniff sniff = new Sniff();
        if (status == 200 && !encoded) {
            try {
                // The sniff read uses the media idle timeout, so a silent server fails with a code
                // instead of hanging the thread.
                hop.socket.setSoTimeout(timeout("mediaIdle"));
                sniff.read(hop.body);
            } catch (IOException e) {
                throw new UpError(readCode(e, link));
            }
            // 71 is 'G' (an MPEG-TS sync byte), 60 is '<' (markup).
            int first = Links.firstSignificantByte(sniff.head, sniff.have);
            // A body starting like M3U is a playlist. So is an mpegurl-typed body whose first byte
            // is not a TS sync byte, not markup and not absent.
            if (Links.startsWithM3u(sniff.head, sniff.have)
                    || (type.contains("mpegurl") && first != 71 && first != 60 && first != -1)) {
                sendPlaylist(ex, hop.body, link, sniff.head, sniff.have, sniff.ended, hop, token);
                return;
            }
            // A playlist URL answered with markup becomes 502, so the player gets no web page in
            // place of the stream.
            if (playlistLike && first == 60) {
                link.done();
                ex.sendText(502, "The server sent a web page instead of the stream");
                return;
            }
        }

        byte[] head = sniff.head;
        int have = sniff.have;
        boolean ended = sniff.ended;
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Cache-Control", "no-cache");
        String ct = hop.headers.get("content-type");
        if (ct != null) {
            // Links.mediaType adjusts the upstream content type before it is forwarded.
            headers.put("content-type", Links.mediaType(ct));
        }
        // A chunked upstream body has no length to forward.
        String length = hop.headers.has("transfer-encoding") ? null : hop.headers.get("content-length");
        // Range, validator and date headers are copied, so the player can resume and revalidate.
        for (String k : new String[]{"content-range", "accept-ranges", "last-modified", "etag"}) {
            String v = hop.headers.get(k);
            if (v != null) {
                headers.put(k, v);
            }
        }
        // The body is passed through undecoded, so its encoding is forwarded with it.
        if (encoded) {
            headers.put("content-encoding", hop.headers.get("content-encoding"));
        }
        // Only 1 to 18 digits are accepted, which keeps Long.parseLong from overflowing. For
        // example, "abc" or an empty value gives -1, an unknown length.
        long responseLength = (length != null && length.matches("\\d{1,18}")) ? Long.parseLong(length) : -1;
        ex.begin(status, headers, responseLength);
        // The sniffed bytes were already taken from the upstream stream, so they must go out
        // before the rest.
        ex.write(head, 0, have);
        if (ended) {
            ex.end();
            link.done();
            return;
        }

        // A full 200 with no length is treated as a live stream.
        boolean live = status == 200 && length == null;

        // A live stream uses mediaIdle; a response with a length, or a 206, uses filmIdle. Both
        // default to 20000 ms.
        try {
            hop.socket.setSoTimeout(timeout(live ? "mediaIdle" : "filmIdle"));
        } catch (SocketException e) {
            throw new UpError(readCode(e, link));
        }
        pump(ex, hop.body, link);
        ex.end();
        link.done();
    }

    /* ---- yielding ----
     * When a request is refused, older streams for the same URL, or older streams on the same
     * server that have not started answering, are aborted and cut; after a short pause the
     * refused request is retried. At most four of these happen in any ten seconds. */

    private boolean giveWay(Entry p) {
        // Only entries opened earlier, with a lower seq, qualify: those for the same href, or
        // those on the same scheme and authority that have sent no headers yet or whose page has
        // gone.
        List<Entry> others = new ArrayList<Entry>();
        synchronized (gate) {
            for (Entry o : open) {
                if (o == p || o.seq >= p.seq) {
                    continue;
                }
                if (o.href.equals(p.href)
                        || (o.authority.equals(p.authority) && (!o.ex.headersSent || o.ex.gone))) {
                    others.add(o);
                }
            }
            if (others.isEmpty()) {
                return false;
            }
            // Example: give-ways at 1 s, 2 s, 3 s and 9 s with now at 11.5 s. The first is 10.5 s
            // old and dropped, three remain, so this one proceeds.
            long now = System.currentTimeMillis();
            Iterator<Long> stamps = giveWays.iterator();
            while (stamps.hasNext()) {
                if (now - stamps.next() >= 10_000) {
                    stamps.remove();
                }
            }
            if (giveWays.size() >= 4) {
                return false;
            }
            giveWays.add(now);
        }
        // Aborts and cuts run outside the lock, so slow socket closes do not hold up other
        // streams.
        for (Entry o : others) {
            o.link.abort("EGAVEWAY");
            o.ex.cut();
        }
        try {
            // A short pause gives the server time to notice the closed streams before the retry.
            Thread.sleep(300);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        // The retry goes ahead only if this request's own link was not aborted meanwhile, for
        // example by stop().
        return p.link.reason() == null;
    }

    /**
     * One open media stream: its URL and origin for matching, its exchange to cut, its link to
     * abort, and its opening order.
     */
    private static final class Entry {
        String href;
        String authority;
        Exchange ex;
        Upstream.Link link;
        long seq;
    }

    /* ---- parked playlists ---- */

    private void keepPlaylist(String path, byte[] body) {
        // Expired entries are pruned on each insert, so unclaimed playlists do not pile up in
        // memory.
        synchronized (gate) {
            long now = System.currentTimeMillis();
            for (Iterator<Map.Entry<String, Kept>> it = playlists.entrySet().iterator(); it.hasNext(); ) {
                if (now - it.next().getValue().at > PLAYLIST_KEEP_MS) {
                    it.remove();
                }
            }
            Kept k = new Kept();
            k.body = body;
            k.at = now;
            playlists.put(path, k);
        }
    }

    /** Single use: a parked playlist is removed when it is taken. */
    private byte[] takePlaylist(String path) {
        // Removed on lookup even when expired, so each parked body is served at most once.
        synchronized (gate) {
            Kept k = playlists.remove(path);
            if (k == null) {
                return null;
            }
            // An entry older than 10 s is discarded and treated as absent.
            return System.currentTimeMillis() - k.at <= PLAYLIST_KEEP_MS ? k.body : null;
        }
    }

    /**
     * A rewritten playlist body and the time, in ms, it was parked.
     */
    private static final class Kept {
        byte[] body;
        long at;
    }

    /**
     * Reads the whole playlist into memory, rewrites its links through Links.rewritePlaylist, and
     * either answers it or parks it behind a redirect. With buffered bytes, those bytes are the
     * already-sniffed head; without them, the start of the decoded body is checked here.
     */
    private void sendPlaylist(
            Exchange ex, InputStream raw, Upstream.Link link,
            byte[] buffered, int have, boolean ended,
            Upstream.Hop hop, Links.Token token
    ) throws IOException {
        byte[] body;
        // The playlist read is bounded by an overall deadline instead of an idle timeout.
        ScheduledFuture<?> deadline = later(timeout("playlist"), link, "ETIMEDOUT");
        // The overall "playlist" deadline aborts the link; it is cancelled in finally, however the
        // read ends.
        try {
            // The idle timeout is switched off, so only the overall deadline can stop a slow
            // playlist read.
            hop.socket.setSoTimeout(0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (buffered != null) {
                out.write(buffered, 0, have);
                if (!ended) {
                    copyLimited(raw, out);
                }
            } else {
                // Used for decoded bodies, which were not sniffed before; they must begin like M3U
                // or the page gets 502.
                Sniff sniff = new Sniff();
                sniff.read(raw);
                if (!Links.startsWithM3u(sniff.head, sniff.have)) {
                    link.done();
                    ex.sendText(502, "The server did not send a playlist");
                    return;
                }
                out.write(sniff.head, 0, sniff.have);
                if (!sniff.ended) {
                    copyLimited(raw, out);
                }
            }
            body = out.toByteArray();
        } catch (Exchange.PageGone gone) {
            throw gone;
        } catch (IOException e) {
            throw new UpError(readCode(e, link));
        } finally {
            deadline.cancel(false);
        }
        // The upstream exchange is finished once the whole body is held, before any rewriting
        // starts.
        link.done();

        String text = new String(body, StandardCharsets.UTF_8);
        // A leading byte order mark is dropped, so the text starts with the playlist header for
        // the rewriter.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        // Links inside the playlist are rewritten against the final URL after redirects, keeping
        // the token's class, user agent and referer.
        byte[] out = Links.rewritePlaylist(text, hop.finalUrl, hop.cls, token.ua, token.referer)
                .getBytes(StandardCharsets.UTF_8);

        // After redirects the playlist is parked and the player is sent to the final URL's
        // proxy path, so relative links resolve against it.
        if (hop.hops > 0) {
            // Example: when a playlist URL redirected once, the page gets a 302 to the final URL's
            // proxy path, and that next request takes the parked body.
            String parked = Links.pxPath(hop.finalUrl, Links.tokenOptions(hop.cls, token.ua, token.referer));
            keepPlaylist(parked, out);
            ex.send(302, TEXT_TYPE, "Moved".getBytes(StandardCharsets.UTF_8), parked);
            return;
        }
        ex.send(200, HLS_TYPE, out, null);
    }

    /**
     * The limit counts the sniffed head already in out. With 16 MiB held, any further byte fails
     * with ETOOBIG.
     */
    private static void copyLimited(InputStream in, ByteArrayOutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        while (true) {
            int n = in.read(buf, 0, buf.length);
            if (n < 0) {
                return;
            }
            if (out.size() + n > MAX_PLAYLIST) {
                throw new UpError("ETOOBIG");
            }
            out.write(buf, 0, n);
        }
    }

    /* ---- the UI ---- */

    private void serveStatic(Exchange ex, String path) throws IOException {
        // HEAD is answered with the same headers and length as GET but no body.
        if (!ex.method.equals("GET") && !ex.method.equals("HEAD")) {
            ex.sendText(405, "Method not allowed");
            return;
        }
        // Percent-decoding happens before any check, so an encoded "..", "\" or ":" is caught like
        // a literal one.
        String decoded = Links.decodeURIComponent(path);
        if (decoded == null) {
            ex.sendText(400, "Bad request");
            return;
        }
        // The root maps to index.html.
        if (decoded.equals("/")) {
            decoded = "/index.html";
        }

        // No NUL and no ':' (drive letters, alternate data streams).
        int at = decoded.indexOf('\0');
        // The first NUL, or failing that the first ':', anywhere in the path means a denial.
        at = at < 0 ? decoded.indexOf(':') : at;
        if (at >= 0) {
            deny(ex);
            return;
        }
        // Normalise the decoded path; climbing above the root is refused.
        List<String> parts = new ArrayList<String>();
        // Example: "/a/../b\c" becomes "b/c" after backslashes turn into slashes. "/../x" is
        // denied because it climbs above the root.
        for (String raw : decoded.replace('\\', '/').split("/", -1)) {
            if (raw.isEmpty() || raw.equals(".")) {
                continue;
            }
            if (raw.equals("..")) {
                if (parts.isEmpty()) {
                    deny(ex);
                    return;
                }
                parts.remove(parts.size() - 1);
                continue;
            }
            parts.add(raw);
        }
        // A path with no segments left, such as "/./", is denied rather than served.
        if (parts.isEmpty()) {
            deny(ex);
            return;
        }
        String last = parts.get(parts.size() - 1);
        // Matching ignores case and an extension; for example, "CON.txt" gets 404.
        if (WINDOWS_DEVICE.matcher(last).matches()) {
            ex.sendText(404, "Not found");
            return;
        }
        // The segments are joined with "/" and no leading slash to form the key that Files.open
        // receives.
        StringBuilder key = new StringBuilder();
        for (String s : parts) {
            key.append(key.length() == 0 ? "" : "/").append(s);
        }
        Asset asset = null;
        try {
            if (files != null) {
                asset = files.open(key.toString());
            }
        } catch (IOException | RuntimeException unreadable) {
            // An asset that cannot be opened is answered as not found.
        }
        if (asset == null) {
            ex.sendText(404, "Not found");
            return;
        }
        InputStream in = asset.in;
        try {
            long remaining = asset.length;
            byte[] buffered = null;
            // The whole asset is read into memory, so the response can still carry an exact
            // Content-Length.
            if (remaining < 0) {
                // Unknown length: buffer the asset so the response can carry one.
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) >= 0) {
                    all.write(buf, 0, n);
                }
                buffered = all.toByteArray();
                remaining = buffered.length;
            }
            // A dot at position 0, as in ".hidden", gives no extension. "App.JS" gives ".js".
            String ext = last.lastIndexOf('.') > 0 ? last.substring(last.lastIndexOf('.')).toLowerCase(Locale.ROOT) : "";
            String mime = STATIC_TYPES.get(ext);
            Map<String, String> headers = new LinkedHashMap<String, String>();
            headers.put("Content-Type", mime == null ? "application/octet-stream" : mime);
            headers.put("Cache-Control", "no-cache");
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("X-Frame-Options", "DENY");
            // The length promised here binds the writes below; a shorter asset is cut, not ended.
            ex.begin(200, headers, remaining);
            if (ex.method.equals("GET")) {
                if (buffered != null) {
                    ex.write(buffered, 0, buffered.length);
                } else {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    // Each read asks for at most the remaining length, so bytes past the promised
                    // length are never sent.
                    while (remaining > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, remaining))) >= 0) {
                        ex.write(buf, 0, n);
                        remaining -= n;
                    }
                    // Cutting tells the page the body is incomplete instead of ending a short
                    // response normally.
                    if (remaining > 0) {
                        // The asset ended before the promised length.
                        ex.cut();
                        return;
                    }
                }
            }
            ex.end();
        } finally {
            // The asset stream is closed on every path, including after a cut or a failed write.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads the start of a body, up to {@code SNIFF_MAX} bytes or until {@code Links.sniffed}
     * says enough is known.
     */
    private static final class Sniff {
        /**
         * Starts as an empty array, so callers can write head[0..have) even when read() never ran.
         */
        byte[] head = new byte[0];
        int have;
        boolean ended;

        /**
         * Stops when Links.sniffed reports enough, the 64 KiB window is full, or the stream ends;
         * an end sets ended so callers skip further reads.
         */
        void read(InputStream in) throws IOException {
            head = new byte[SNIFF_MAX];
            while (have < head.length && !Links.sniffed(head, have)) {
                int n = in.read(head, have, head.length - have);
                if (n < 0) {
                    ended = true;
                    return;
                }
                have += n;
            }
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // With T erased, the cast does nothing at run time, so any throwable leaves unchanged. The
        // RuntimeException return type lets callers write "throw rethrow(t)".
        throw (T) t;
    }
}
