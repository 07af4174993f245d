/*
 * Exercises a Relay started on a free loopback port by writing raw HTTP/1.1 requests to sockets
 * and parsing each answer once the relay closes the connection. An in-process upstream, Up,
 * answers each path from a queue of raw byte answers and records every request line. This lets
 * tests check both what the relay asked upstream and what it returned to the page. start wires the
 * relay to an in-memory file set, stub externals that record openVlc calls, a log sink and an
 * update handler, and stop closes both servers after each test. The helpers build request texts,
 * open sockets with a read timeout, and read either to a mark or to the end of the stream.
 */
package app.zalvario.tv.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The relay's jobs through a real Relay on 127.0.0.1, against an upstream server run here. */
public class RelayTest {

    /**
     * Given to the relay as the page secret; /api/vlc and /api/update answer only requests whose
     * ktv-page cookie carries exactly this value.
     */
    static final String SECRET = "page-secret-0123456789";
    /**
     * Up.serve compares against this array by reference, so only this very instance triggers the
     * stalling answer; any other empty array would be written as an empty reply.
     */
    static final byte[] STALL = new byte[0];

    Relay relay;
    int port;
    Up up;
    /**
     * Filled from relay threads while the test thread reads it, hence the copy-on-write list.
     */
    final List<String> log = new CopyOnWriteArrayList<String>();
    /**
     * One "href ua" entry per openVlc call, so a test can see whether the relay reached the
     * external step at all.
     */
    final List<String> vlc = new CopyOnWriteArrayList<String>();

    @Before
    public void start() throws IOException {
        up = new Up();
        // The relay reports the version given here, so /api/ping must show "9.9".
        relay = new Relay("9.9", new Relay.Files() {
            public Relay.Asset open(String inner) {
                byte[] b = "<p>hi</p>".getBytes(StandardCharsets.UTF_8);
                // Only index.html exists; any other name gives null, which the relay turns into
                // 404. The length of 9 bytes is what the HEAD test expects in content-length.
                return inner.equals("index.html") ? new Relay.Asset(new ByteArrayInputStream(b), b.length) : null;
            }
        }, new Relay.Externals() {
            public boolean vlcInstalled() {
                return true;
            }

            public boolean openVlc(String href, String ua, String referer) {
                // add returns true, so the relay sees success while the call is recorded.
                return vlc.add(href + " " + ua);
            }
        }, null, new Relay.Log() {
            public void line(String entry) {
                log.add(entry);
            }
        });
        relay.setUpdates(new Relay.Updates() {
            public Map<String, Object> answer(String op) {
                // Echoes the operation with "ed" appended, so action "check" comes back as state
                // "checked".
                return Collections.<String, Object>singletonMap("state", op + "ed");
            }
        });
        relay.setPageSecret(SECRET);
        // Port 0 lets the system pick a free port; the returned port goes into every Host header
        // and socket below.
        port = relay.start(0);
    }

    @After
    public void stop() throws IOException {
        relay.stop();
        // Closing Up's server socket makes its accept loop in serveEach end through an
        // IOException.
        up.ss.close();
    }

    /* ---- the jobs ---- */

    @Test
    public void staticPageAndItsHead() throws Exception {
        Resp r = get("/index.html", "");
        assertEquals(200, r.status);
        assertEquals("text/html; charset=utf-8", r.header("content-type"));
        assertEquals("<p>hi</p>", r.text());
        // HEAD still reports the 9-byte length of "<p>hi</p>", but no body follows the head.
        Resp head = call("HEAD /index.html HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n");
        assertEquals("9", head.header("content-length"));
        assertEquals("", head.text());
        Resp missing = call("HEAD /nope.css HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n");
        assertEquals(404, missing.status);
        assertEquals("", missing.text());
        // Another Host (a rebound name) and a target that is not a path.
        assertEquals(403, call("GET /index.html HTTP/1.1\r\nHost: evil.test:" + port + "\r\n\r\n").status);
        // The target "*" is not a path, so the relay answers 400 before any lookup.
        assertEquals(400, call("GET * HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n").status);
    }

    @Test
    public void pingAndItsLogLine() throws Exception {
        // The x-ktv header is what admits API calls; without it the relay answers 403, as
        // apiAndProxyRefuseForeignRequests shows.
        Resp r = get("/api/ping", "x-ktv: 1\r\n");
        assertEquals(200, r.status);
        assertEquals("{\"ok\":true,\"version\":\"9.9\",\"streams\":0}", r.text());
        // The log line holds method, path, status and elapsed milliseconds. It is written after
        // the answer is sent, so firstLog waits for it.
        assertTrue(firstLog(), firstLog().matches("GET /api/ping 200 \\d+ms"));
    }

    @Test
    public void xtreamCallWithGzipAnswer() throws Exception {
        up.answer("/player_api.php", http("Content-Encoding: gzip\r\n", gzip("[{\"a\":1}]")));
        // The server value carries a path and query that the relay drops in favour of
        // /player_api.php. The params username is dropped in favour of the caller's, the null z is
        // dropped, 5 becomes "5", and "u s" is encoded as u%20s.
        Resp r = post("/api/xtream", "{\"server\":\"127.0.0.1:" + up.port() + "/get.php?x\",\"username\":\"u s\","
                + "\"password\":\"p\",\"params\":{\"action\":\"live\",\"n\":5,\"username\":\"x\",\"z\":null}}", "");
        assertEquals(200, r.status);
        // The gzip-encoded upstream body reaches the page already decoded.
        assertEquals("[{\"a\":1}]", r.text());
        assertEquals("GET /player_api.php?username=u%20s&password=p&action=live&n=5 HTTP/1.1", up.asked.get(0));
    }

    @Test
    public void fetchTextChunked() throws Exception {
        up.answer("/t.txt", ("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "4\r\nline\r\n4;x=y\r\n one\r\n0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        // The URL starts with a zero-width space, which the relay must strip before the scheme
        // check. The chunk extension ";x=y" is ignored, so the chunks "line" and " one" join into
        // "line one".
        Resp r = post("/api/fetch-text", "{\"url\":\"\u200bhttp://127.0.0.1:" + up.port() + "/t.txt\"}", "");
        assertEquals(200, r.status);
        assertEquals("line one", r.text());
        assertEquals("1", r.header("x-ktv-class"));
    }

    @Test
    public void faultAfterHeadersResetsRatherThanEnds() throws Exception {
        // After one good chunk, the size "zz" is invalid, so the fault comes only after the 200
        // head has already gone to the page.
        up.answer("/t.txt", ("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nline\r\nzz\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        Socket page = open(postText("/api/fetch-text", "{\"url\":\"" + up.base() + "/t.txt\"}", ""));
        // Seeing "line" proves that the first chunk was passed on before the fault.
        readUntil(page.getInputStream(), "line");
        try {
            // The answer has no length, so a clean end would pass "line" off as the whole text.
            assertEquals(-1, page.getInputStream().read());
            fail("ended cleanly");
        } catch (IOException reset) {
            // the page sees the failure
        }
        page.close();
    }

    @Test
    public void mediaFileThroughTheProxy() throws Exception {
        // The body holds NUL bytes, which must pass through as they are, with the upstream type
        // and length copied.
        up.answer("/v/film.mp4", http("Content-Type: video/mp4\r\nContent-Length: 6\r\n", "\0\0\0 ft".getBytes("ISO-8859-1")));
        // pxPath with empty options gives the relay path that proxies this upstream URL.
        Resp r = get(Links.pxPath(WebUrl.parse(up.base() + "/v/film.mp4"), ""), "");
        assertEquals(200, r.status);
        assertEquals("video/mp4", r.header("content-type"));
        assertEquals("6", r.header("content-length"));
        assertEquals("\0\0\0 ft", r.text());
    }

    @Test
    public void playlistAfterRedirectIsParkedAndRewritten() throws Exception {
        // The Location is relative, so the relay has to resolve it against the upstream URL.
        up.answer("/r/live.m3u8", "HTTP/1.1 302 Found\r\nLocation: /list/live.m3u8\r\nContent-Length: 0\r\n\r\n"
                .getBytes(StandardCharsets.ISO_8859_1));
        up.answer("/list/live.m3u8", http("Content-Type: application/vnd.apple.mpegurl\r\n",
                "#EXTM3U\r\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\r\n seg1.ts?s=1\r\n".getBytes(StandardCharsets.UTF_8)));
        // The relay follows the redirect itself, asking for both upstream paths. It keeps the
        // fetched playlist and sends the page a 302 pointing at the proxy path of the resolved
        // URL.
        Resp moved = get(Links.pxPath(WebUrl.parse(up.base() + "/r/live.m3u8"), ""), "");
        assertEquals(302, moved.status);
        String parked = Links.pxPath(WebUrl.parse(up.base() + "/list/live.m3u8"), "");
        assertEquals(parked, moved.header("location"));
        // This request is served from the kept playlist; up.asked stays at 2.
        Resp list = get(parked, "");
        assertEquals(Relay.HLS_TYPE, list.header("content-type"));
        // The key URI and the segment line are resolved against /list/ and replaced by proxy
        // paths. The leading space of the segment line is dropped, and CRLF line ends are kept.
        assertEquals("#EXTM3U\r\n#EXT-X-KEY:METHOD=AES-128,URI=\""
                + Links.pxPath(WebUrl.parse(up.base() + "/list/key.bin"), "") + "\"\r\n"
                + Links.pxPath(WebUrl.parse(up.base() + "/list/seg1.ts?s=1"), "") + "\r\n", list.text());
        // Taken once: the next request goes upstream again, which has the playlist itself.
        assertEquals(2, up.asked.size());
        get(parked, "");
        assertEquals(3, up.asked.size());
    }

    @Test
    public void olderStreamGivesWayToARefusedOne() throws Exception {
        // Queued answers in turn: a stall that holds the first stream open, then a 403, then a
        // three-byte stream that repeats for any later request.
        up.answer("/g/live.ts", STALL,
                "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII),
                http("Content-Type: video/mp2t\r\nContent-Length: 3\r\n", "GGG".getBytes(StandardCharsets.US_ASCII)));
        String px = Links.pxPath(WebUrl.parse(up.base() + "/g/live.ts"), "");
        Socket first = open("GET " + px + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n");
        // Reading through "\r\n\r\nG" checks that both the head and the first byte of "Gfirst"
        // reached the page.
        String head = readUntil(first.getInputStream(), "\r\n\r\nG");
        assertTrue(head, head.startsWith("HTTP/1.1 200"));
        // Upstream first refuses this request with 403. The relay then lets the older stream go,
        // asks again and gets the third queued answer.
        Resp second = get(px, "");
        assertEquals(200, second.status);
        assertEquals("GGG", second.text());
        // The latch counts down only when the stalled upstream connection is ended, so this proves
        // that the relay dropped the older stream.
        assertTrue(up.dropped.await(5, TimeUnit.SECONDS));
        first.close();
    }

    @Test
    public void pageClosingAbortsTheUpstreamRead() throws Exception {
        up.answer("/slow.txt", STALL);
        Socket page = open(postText("/api/fetch-text", "{\"url\":\"" + up.base() + "/slow.txt\"}", ""));
        // "first" is the body start of the STALL answer, so the stream is flowing when the page
        // hangs up.
        readUntil(page.getInputStream(), "first");
        page.close();
        // Nothing is written while the upstream stalls, so only the watcher can notice.
        assertTrue(up.dropped.await(5, TimeUnit.SECONDS));
        // The relay marks a stream the page left early with "(closed early)" at the end of its log
        // line.
        assertTrue(firstLog(), firstLog().endsWith("(closed early)"));
    }

    @Test
    public void vlcAndUpdateNeedThePageCookie() throws Exception {
        // The secret sits after another cookie, so the relay must find ktv-page within a header
        // that holds several cookies.
        String cookie = "Cookie: a=b; ktv-page=" + SECRET + "\r\n";
        String body = "{\"url\":\"http://example.com/a.ts\",\"ua\":\" UA1 \"}";
        assertEquals(403, post("/api/vlc", body, "").status);
        // The secret with one extra character is refused, so the match must be exact rather than a
        // prefix.
        assertEquals(403, post("/api/vlc", body, "Cookie: ktv-page=" + SECRET + "x\r\n").status);
        assertEquals(403, post("/api/update", "{\"action\":\"check\"}", "").status);
        // The refused calls never reached openVlc.
        assertTrue(vlc.isEmpty());
        assertEquals("{\"ok\":true}", post("/api/vlc", body, cookie).text());
        // The ua " UA1 " arrives trimmed to "UA1".
        assertEquals(Arrays.asList("http://example.com/a.ts UA1"), vlc);
        assertEquals("{\"state\":\"checked\"}", post("/api/update", "{\"action\":\"check\"}", cookie).text());
        // An action the relay does not know is a bad request even with the right cookie.
        assertEquals(400, post("/api/update", "{\"action\":\"wipe\"}", cookie).status);
    }

    /* ---- the rules the jobs rest on ---- */

    @Test
    public void apiAndProxyRefuseForeignRequests() throws Exception {
        assertEquals(403, get("/api/ping", "").status);
        // Even with x-ktv, a cross-site Sec-Fetch-Site is refused, while same-origin passes.
        assertEquals(403, get("/api/ping", "x-ktv: 1\r\nSec-Fetch-Site: cross-site\r\n").status);
        assertEquals(200, get("/api/ping", "x-ktv: 1\r\nSec-Fetch-Site: same-origin\r\n").status);
        String px = Links.pxPath(WebUrl.parse(up.base() + "/a.ts"), "");
        // Proxy paths need no x-ktv, but a navigation or an image destination is refused.
        assertEquals(403, get(px, "Sec-Fetch-Mode: navigate\r\n").status);
        assertEquals(403, get(px, "Sec-Fetch-Dest: image\r\n").status);
        // A proxy path whose encoded URL cannot be decoded gets 400.
        assertEquals(400, get("/px/%%%/a.ts", "").status);
        // None of the refused requests reached the upstream.
        assertTrue(up.asked.isEmpty());
    }

    @Test
    public void badJsonBodies() throws Exception {
        // Truncated JSON gets the generic "Bad request" wording.
        assertEquals("{\"error\":\"Bad request\"}", post("/api/xtream", "{\"server\":", "").text());
        // Valid JSON that is not an object is refused as well.
        assertEquals(400, post("/api/xtream", "[1]", "").status);
        Resp r = post("/api/fetch-text", "{\"url\":\"ftp://x/y\"}", "");
        assertEquals("{\"error\":\"The link must start with http:// or https://\"}", r.text());
        // A link to the relay's own port on localhost gets the ELOOP wording and is not fetched.
        assertEquals("{\"error\":\"" + Links.reachError("ELOOP") + "\"}",
                post("/api/fetch-text", "{\"url\":\"http://localhost:" + port + "/x\"}", "").text());
    }

    @Test
    public void upstreamFaultsAreWorded() throws Exception {
        // A header line of 17000 characters, which the relay reports as HPE_HEADER_OVERFLOW.
        up.answer("/long", ("HTTP/1.1 200 OK\r\nX: " + new String(new char[17000]).replace('\0', 'a') + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        // Content-Length together with chunked is refused rather than one of them being chosen.
        up.answer("/both", "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nTransfer-Encoding: chunked\r\n\r\n2\r\n[]\r\n0\r\n\r\n"
                .getBytes(StandardCharsets.ISO_8859_1));
        up.answer("/chunk", "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n[]\r\n0\r\n\r\n"
                .getBytes(StandardCharsets.ISO_8859_1));
        up.answer("/name", "HTTP/1.1 200 OK\r\nBad Name: x\r\n\r\n[]".getBytes(StandardCharsets.ISO_8859_1));
        byte[] zipped = gzip("[1,2,3,4,5,6,7,8,9]");
        byte[] damaged = zipped.clone();
        // The first block's type becomes 3, which does not exist.
        damaged[10] |= 0x06;
        up.answer("/damaged", http("Content-Encoding: gzip\r\n", damaged));
        // Only the first 6 bytes of the gzip data, so the stream ends early: Z_BUF_ERROR.
        up.answer("/cut", http("Content-Encoding: gzip\r\n", Arrays.copyOf(zipped, 6)));
        // A body that is not JSON gets the wording about the address.
        up.answer("/html", http("", "<html>".getBytes(StandardCharsets.US_ASCII)));
        String[][] cases = {
            {"/long", "Can't reach the server (HPE_HEADER_OVERFLOW)"},
            {"/both", "Can't reach the server (HPE_INVALID_TRANSFER_ENCODING)"},
            {"/chunk", "Can't reach the server (HPE_INVALID_CHUNK_SIZE)"},
            {"/name", "Can't reach the server (HPE_INVALID_HEADER_TOKEN)"},
            {"/damaged", "The server's answer arrived damaged (Z_DATA_ERROR)"},
            {"/cut", "The server's answer arrived damaged (Z_BUF_ERROR)"},
            {"/html", "The server did not answer with data (is the address right?)"},
        };
        for (String[] c : cases) {
            // peek takes each case's answer without removing it and puts it as the only queued
            // answer for /player_api.php, the path the xtream call asks for.
            up.answer("/player_api.php", up.answers.get(c[0]).peek());
            Resp r = post("/api/xtream", "{\"server\":\"" + up.base() + "\"}", "");
            // Every upstream fault reaches the page as 502 with a JSON error.
            assertEquals(c[0], 502, r.status);
            assertEquals(c[0], "{\"error\":\"" + c[1] + "\"}", r.text());
        }
    }

    @Test
    public void tokenFloorKeepsLoopbackOut() throws Exception {
        // Token options with floor 2 put the loopback upstream below the floor.
        String px = Links.pxPath(WebUrl.parse(up.base() + "/a.ts"), Links.tokenOptions(2, "", ""));
        Resp r = get(px, "");
        assertEquals(502, r.status);
        // Here the wording comes as plain text rather than wrapped in JSON.
        assertEquals(Links.reachError("EBLOCKED"), r.text());
        // A class set by hand lifts the address above the floor.
        relay.setAddressClass("127.0.0.1", 2);
        up.answer("/a.ts", http("Content-Length: 1\r\n", "G".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("G", get(px, "").text());
    }

    /* ---- helpers ---- */

    /** The log line comes after the page has its answer, so it is waited for. */
    String firstLog() throws InterruptedException {
        // Polls up to 50 times at 100 ms, about five seconds in all.
        for (int i = 0; i < 50 && log.isEmpty(); i++) Thread.sleep(100);
        // A placeholder instead of an exception, so the assertion message shows what went wrong.
        return log.isEmpty() ? "no log line" : log.get(0);
    }

    static final class Resp {
        int status;
        String head;
        byte[] body;

        /**
         * Case-insensitive and first match wins; c > 0 skips lines without a name. The value is
         * trimmed, and a missing header gives null.
         */
        String header(String name) {
            for (String line : head.split("\r\n")) {
                int c = line.indexOf(':');
                if (c > 0 && line.substring(0, c).equalsIgnoreCase(name)) return line.substring(c + 1).trim();
            }
            return null;
        }

        String text() {
            // The head is read as ISO-8859-1, but the body is decoded as UTF-8.
            return new String(body, StandardCharsets.UTF_8);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            return (Map<String, Object>) Json.parse(text());
        }

        /** The whole answer on the socket, up to the relay closing it. */
        static Resp read(Socket s) throws IOException {
            // Reads until the relay closes the socket; an answer left open fails with the
            // ten-second timeout set in open.
            byte[] all = readAll(s.getInputStream());
            // ISO-8859-1 maps each byte to one char, so the index found in the text is also the
            // byte offset used below.
            String text = new String(all, StandardCharsets.ISO_8859_1);
            int end = text.indexOf("\r\n\r\n");
            Resp r = new Resp();
            r.head = text.substring(0, end);
            // Chars 9 to 12 of "HTTP/1.1 200 OK" hold the status, here 200.
            r.status = Integer.parseInt(r.head.substring(9, 12));
            r.body = Arrays.copyOfRange(all, end + 4, all.length);
            return r;
        }
    }

    Resp get(String path, String extra) throws IOException {
        // Each extra header must end with CRLF; the final CRLF closes the head.
        return call("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n" + extra + "\r\n");
    }

    Resp post(String path, String json, String extra) throws IOException {
        return call(postText(path, json, extra));
    }

    String postText(String path, String json, String extra) {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        // POST always adds x-ktv and uses a localhost Host. Content-Length counts UTF-8 bytes, and
        // the body is turned back into ISO-8859-1 chars so that open writes exactly those bytes.
        return "POST " + path + " HTTP/1.1\r\nHost: localhost:" + port + "\r\nx-ktv: 1\r\n" + extra
                + "Content-Length: " + b.length + "\r\n\r\n" + new String(b, StandardCharsets.ISO_8859_1);
    }

    Socket open(String request) throws IOException {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
        // Ten seconds, so a relay that hangs fails the test instead of blocking it.
        s.setSoTimeout(10_000);
        s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
        return s;
    }

    Resp call(String request) throws IOException {
        try (Socket s = open(request)) {
            return Resp.read(s);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) >= 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String readUntil(InputStream in, String mark) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes one char; reaching the end before the mark throws with what did
        // arrive.
        while (sb.indexOf(mark) < 0) {
            int c = in.read();
            if (c < 0) throw new IOException("ended before " + mark + ": " + sb);
            sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * There is no length unless the headers give one, so the body ends when Up closes the socket
     * after writing.
     */
    static byte[] http(String headers, byte[] body) {
        byte[] head = ("HTTP/1.1 200 OK\r\n" + headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer before the bytes are taken.
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /** Answers each connection to {@code ss} on a thread of its own, until the socket closes. */
    static void serveEach(ServerSocket ss, Consumer<Socket> answer) {
        Thread t = new Thread(() -> {
            try {
                for (;;) {
                    Socket s = ss.accept();
                    // One thread per connection, so a stalled answer does not hold up later
                    // requests.
                    new Thread(() -> answer.accept(s)).start();
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        // Daemon, so a blocked accept cannot keep the test JVM running.
        t.setDaemon(true);
        t.start();
    }

    /**
     * An upstream answering each path with its queued raw answers in turn (the last one repeats);
     * STALL sends a head and "first", then waits until the relay drops the connection.
     */
    static final class Up {
        /**
         * Bound to loopback on a free port, with a backlog of 50.
         */
        final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final Map<String, Deque<byte[]>> answers = new ConcurrentHashMap<String, Deque<byte[]>>();
        final List<String> asked = new CopyOnWriteArrayList<String>();
        /**
         * Counted down when a STALL connection ends; only the first such end is needed by the
         * tests.
         */
        final CountDownLatch dropped = new CountDownLatch(1);

        Up() throws IOException {
            serveEach(ss, this::serve);
        }

        int port() {
            return ss.getLocalPort();
        }

        String base() {
            return "http://127.0.0.1:" + port();
        }

        void answer(String path, byte[]... queue) {
            // Replaces any earlier queue for the path.
            answers.put(path, new ArrayDeque<byte[]>(Arrays.asList(queue)));
        }

        void serve(Socket s) {
            try (Socket sock = s) {
                InputStream in = sock.getInputStream();
                // Only the head is read, and any request body is left unread.
                String head = readUntil(in, "\r\n\r\n");
                String line = head.substring(0, head.indexOf("\r\n"));
                asked.add(line);
                // The query is stripped, so "/player_api.php?..." finds its queue.
                String path = line.split(" ")[1].replaceFirst("\\?.*", "");
                Deque<byte[]> q = answers.get(path);
                // poll removes while more than one answer remains, so the last one repeats; a path
                // with no queue gets null and the 404 below.
                byte[] a = q == null ? null : q.size() > 1 ? q.poll() : q.peek();
                OutputStream out = sock.getOutputStream();
                if (a == STALL) {
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\n\r\nGfirst".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    try {
                        // Blocks until the relay closes or resets its side.
                        while (in.read() >= 0) {
                            // waiting for the relay to let go
                        }
                    } catch (IOException reset) {
                        // a reset lets go too
                    }
                    dropped.countDown();
                    return;
                }
                // The socket closes after the write, which ends an answer that has no length.
                out.write(a != null ? a : "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException ignored) {
                // the relay hung up
            }
        }
    }
}
