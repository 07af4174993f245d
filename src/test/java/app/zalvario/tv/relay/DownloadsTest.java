package app.zalvario.tv.relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Downloads through a real Relay on 127.0.0.1, against a film server run here. */
public class DownloadsTest {

    /**
     * 32 bytes, refilled with 7 before each test. The key function returns it for any argument, so
     * a reopened relay can read files written before.
     */
    static final byte[] KEY = new byte[32];

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File dir;
    Up up;
    Relay relay;
    int port;
    /**
     * Written from the relay's side while the test thread reads it, hence a copy-on-write list.
     */
    final List<String> told = new CopyOnWriteArrayList<String>();

    @Before
    public void start() throws IOException {
        Arrays.fill(KEY, (byte) 7);
        dir = new File(tmp.getRoot(), "downloads");
        up = new Up();
        open();
    }

    /**
     * Stops the relay before closing the film server's socket.
     */
    @After
    public void stop() throws IOException {
        relay.stop();
        up.ss.close();
    }

    /** A relay on the folder, as PageServer makes it, with short download times. */
    void open() throws IOException {
        relay = new Relay("1", null, null, null, null);
        // Short timeouts that the tests depend on: the refusal test expects a gap of at least
        // dlBusy (700 ms), and the pause test expects the download to resume at least 250 ms after
        // the stream closes, within dlQuiet (300 ms).
        relay.setTimeout("connect", 3000);
        relay.setTimeout("dlYield", 50);
        relay.setTimeout("dlQuiet", 300);
        relay.setTimeout("dlRetry", 100);
        relay.setTimeout("dlBusy", 700);
        relay.setTimeout("dlIdle", 3000);
        relay.setTimeout("dlKeep", 20);
        // Each watch call is recorded as "busy|running|name|percent", for example
        // "true|true|A|42".
        relay.setDownloads(dir, app -> KEY, (busy, running, name, percent) ->
                told.add(busy + "|" + running + "|" + name + "|" + percent));
        // Port 0 picks a free port, and start returns the port actually used.
        port = relay.start(0);
    }

    /* ---- the job ---- */

    @Test
    public void filmsAreFetchedKeptPlayedRemovedAndOutliveARestart() throws Exception {
        byte[] a = up.film("/a.mp4", 300_000);
        byte[] b = up.film("/b.mp4", 200_000);
        // Both downloads are added back to back, so the relay holds two jobs at once.
        String ida = add("/a.mp4", "Film A");
        String idb = add("/b.mp4", "Film B");
        until(() -> "done".equals(row(ida).get("state")) && "done".equals(row(idb).get("state")));
        // The JSON number comes back as a Double, hence 300_000.0.
        assertEquals(300_000.0, row(ida).get("have"));

        // A trailing file name after the id is accepted.
        assertArrayEquals(a, get("/dl/" + ida + "/a.mp4").body);
        // Bytes 1000 to 1999 give a 206 answer with 1000 bytes and the film's total size of 200000
        // in Content-Range.
        RelayTest.Resp part = get("/dl/" + idb, "Range: bytes=1000-1999");
        assertEquals(206, part.status);
        assertTrue(part.head.contains("Content-Range: bytes 1000-1999/200000"));
        assertTrue(part.head.contains("Content-Type: video/mp4"));
        assertArrayEquals(Arrays.copyOfRange(b, 1000, 2000), part.body);
        byte[] stored = Files.readAllBytes(new File(dir, idb + ".data").toPath());
        // The stored file is 16 bytes longer than the film, and the bytes after those 16 differ
        // from the film, so the film is not kept in plain form.
        assertEquals(16 + b.length, stored.length);
        assertFalse(Arrays.equals(b, Arrays.copyOfRange(stored, 16, stored.length)));

        // Removing a download also deletes its .data file.
        assertEquals(200, api("{\"action\":\"remove\",\"id\":\"" + ida + "\"}").status);
        assertFalse(new File(dir, ida + ".data").exists());

        // After a restart, only the film that was not removed is left; it is still done and reads
        // back with the same KEY.
        relay.stop();
        open();
        List<?> left = (List<?>) list().get("downloads");
        assertEquals(1, left.size());
        assertEquals("done", row(idb).get("state"));
        assertArrayEquals(b, get("/dl/" + idb).body);
    }

    /* ---- the rules ---- */

    @Test
    public void aRefusalWaitsTheBusyTimeThenTriesAgain() throws Exception {
        byte[] a = up.film("/a.mp4", 50_000);
        // The first ask gets the 458 answer and the second is served, so exactly two asks are
        // recorded, at least dlBusy (700 ms) apart.
        up.refuse = 1;
        String id = add("/a.mp4", "A");
        until(() -> "done".equals(row(id).get("state")));
        assertEquals(2, up.asks.size());
        assertTrue(up.asks.get(1).at - up.asks.get(0).at >= 700);
        assertArrayEquals(a, get("/dl/" + id).body);
    }

    @Test
    public void aCutTransferResumesWithARange() throws Exception {
        byte[] a = up.film("/a.mp4", 100_000);
        // The first answer promises 100000 bytes but stops after 40000, so the relay must ask
        // again with "bytes=40000-". With no Range header, Up records an empty range, hence
        // "/a.mp4 ".
        up.cut = 40_000;
        String id = add("/a.mp4", "A");
        until(() -> "done".equals(row(id).get("state")));
        assertEquals(Arrays.asList("/a.mp4 ", "/a.mp4 bytes=40000-"), up.asked());
        assertArrayEquals(a, get("/dl/" + id).body);
    }

    @Test
    public void aRelayStartedAgainCarriesOnFromTheBytesKept() throws Exception {
        byte[] a = up.film("/a.mp4", 400_000);
        // At 10 ms for each 8 KiB, 400,000 bytes take about half a second, which leaves time to
        // stop the relay partway through.
        up.pace = 10;
        String id = add("/a.mp4", "A");
        until(() -> ((Number) row(id).get("have")).longValue() > 50_000);
        relay.stop();
        up.pace = 0;
        open();
        until(() -> "done".equals(row(id).get("state")));
        // The second ask must start past the 50,000 bytes already seen, so the new relay went on
        // from the kept bytes and did not start again at zero.
        Matcher m = Pattern.compile("/a.mp4 bytes=(\\d+)-").matcher(up.asked().get(1));
        assertTrue(m.matches() && Long.parseLong(m.group(1)) > 50_000);
        assertArrayEquals(a, get("/dl/" + id).body);
    }

    @Test
    public void anOpenStreamPausesTheTransferUntilQuiet() throws Exception {
        byte[] a = up.film("/a.mp4", 400_000);
        // The film stalls after each 8 KiB, so the transfer is blocked in a read when it must yield.
        up.pace = 3000;
        String id = add("/a.mp4", "A");
        until(() -> ((Number) row(id).get("have")).longValue() > 0);
        // A relay proxy path to Up's /live/1.ts. Up holds that answer until hold is released, so
        // the stream stays open.
        String px = Links.pxPath(WebUrl.parse("http://127.0.0.1:" + up.ss.getLocalPort() + "/live/1.ts"), "");
        Thread stream = new Thread(() -> {
            try {
                get(px);
            } catch (IOException ignored) {
            }
        });
        long opened = System.currentTimeMillis();
        stream.start();
        until(() -> "paused".equals(row(id).get("state")));
        // The pause must come within 1500 ms, even though the transfer sits in a read that stalls
        // for 3 s.
        assertTrue(System.currentTimeMillis() - opened < 1500);
        Object have = row(id).get("have");
        Thread.sleep(300);
        assertEquals(have, row(id).get("have"));
        // A paused, unfinished download is not served.
        assertEquals(404, get("/dl/" + id).status);

        up.pace = 0;
        // Releases the held /live answer so the stream can end, and pace 0 lets the rest of the
        // film arrive at once.
        up.hold.countDown();
        stream.join(5000);
        long closed = System.currentTimeMillis();
        until(() -> "done".equals(row(id).get("state")));
        // asks.get(1) is the resumed request, sent no sooner than about the quiet time after the
        // stream closed.
        assertTrue(up.asks.get(1).at - closed >= 250);
        assertArrayEquals(a, get("/dl/" + id).body);
    }

    @Test
    public void badRequestsAreRefused() throws Exception {
        // A URL pointing at the relay's own port, which must be refused as a loop.
        String relayItself = "http://127.0.0.1:" + port + "/a.mp4";
        // In order: an empty body, an unknown action, a non-http scheme, the relay itself, a title
        // that is not a string, remove without an id, and remove of an unknown id (404). Every
        // reply must carry a string error.
        String[][] cases = {
            {"", "400"},
            {"{\"action\":\"fly\"}", "400"},
            {"{\"action\":\"add\",\"url\":\"ftp://127.0.0.1/a.mp4\"}", "400"},
            {"{\"action\":\"add\",\"url\":\"" + relayItself + "\"}", "400"},
            {"{\"action\":\"add\",\"url\":\"http://127.0.0.1:1/a.mp4\",\"title\":5}", "400"},
            {"{\"action\":\"remove\"}", "400"},
            {"{\"action\":\"remove\",\"id\":\"0123456789abcdef\"}", "404"},
        };
        for (String[] c : cases) {
            RelayTest.Resp r = api(c[0]);
            assertEquals(c[0], Integer.parseInt(c[1]), r.status);
            assertTrue(c[0], r.json().get("error") instanceof String);
        }
        // The self-loop error text is exactly Links.reachError("ELOOP").
        assertEquals(Links.reachError("ELOOP"), api("{\"action\":\"add\",\"url\":\"" + relayItself + "\"}").json().get("error"));
        assertEquals(404, get("/dl/0123456789abcdef").status);
        // None of the refused adds left a row behind.
        assertTrue(((List<?>) list().get("downloads")).isEmpty());
    }

    @Test
    public void theWatchIsToldBusyProgressAndIdle() throws Exception {
        up.film("/a.mp4", 200_000);
        // Slows the film so that several progress reports arrive between start and end.
        up.pace = 5;
        add("/a.mp4", "A");
        until(() -> told.size() > 2 && told.get(told.size() - 1).startsWith("false"));
        // The first report is busy but not yet running, and the last is idle with no name. Every
        // report between them is busy, running and named A, with a percent that never goes down
        // and is at most 100. The last such percent must be above zero.
        assertEquals("true|false|A|-1", told.get(0));
        assertEquals("false|false||-1", told.get(told.size() - 1));
        int last = -1;
        for (String t : told.subList(1, told.size() - 1)) {
            String[] f = t.split("\\|");
            assertEquals(t, "true|true|A", f[0] + "|" + f[1] + "|" + f[2]);
            assertTrue(t, Integer.parseInt(f[3]) >= last && Integer.parseInt(f[3]) <= 100);
            last = Integer.parseInt(f[3]);
        }
        assertTrue(last > 0);
    }

    /* ---- helpers ---- */

    String add(String film, String title) throws IOException {
        // The title is placed into the JSON unescaped, so it must not contain quotes or
        // backslashes. A status other than 200 fails the test.
        RelayTest.Resp r = api("{\"action\":\"add\",\"url\":\"http://127.0.0.1:" + up.ss.getLocalPort() + film
                + "\",\"title\":\"" + title + "\"}");
        assertEquals(200, r.status);
        return (String) r.json().get("id");
    }

    Map<String, Object> list() throws IOException {
        return api("{\"action\":\"list\"}").json();
    }

    /**
     * Scans the list for the id. The AssertionError escapes until() at once, so a missing row
     * fails without waiting.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> row(String id) throws IOException {
        for (Object o : (List<?>) list().get("downloads")) {
            if (id.equals(((Map<String, Object>) o).get("id"))) {
                return (Map<String, Object>) o;
            }
        }
        throw new AssertionError("no download " + id);
    }

    /**
     * Every API call is a POST carrying the x-ktv header.
     */
    RelayTest.Resp api(String json) throws IOException {
        return call("POST /api/downloads", json, "x-ktv: 1");
    }

    RelayTest.Resp get(String path, String... headers) throws IOException {
        return call("GET " + path, null, headers);
    }

    /**
     * Opens one socket per request and writes the request line, Host and extra headers.
     * Content-Length is added only when there is a body, so a GET sends none. The head is
     * ISO_8859_1, the body UTF-8, and the answer is parsed by RelayTest.Resp.read.
     */
    RelayTest.Resp call(String line, String body, String... headers) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            StringBuilder req = new StringBuilder(line + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n");
            for (String h : headers) {
                req.append(h).append("\r\n");
            }
            if (body != null) {
                req.append("Content-Length: ").append(b.length).append("\r\n");
            }
            OutputStream out = s.getOutputStream();
            out.write(req.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(b);
            return RelayTest.Resp.read(s);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void until(Check done) throws Exception {
        // Polls every 20 ms for up to 10 s. The check runs before the time test, so a condition
        // that is already true returns at once, and exceptions thrown by the check propagate.
        for (long end = System.currentTimeMillis() + 10_000; !done.ok(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("not in time");
            }
        }
    }

    static final class Ask {
        final String line;
        /**
         * The arrival time is taken when the Ask is made, as the request is being answered.
         */
        final long at = System.currentTimeMillis();

        Ask(String line) {
            this.line = line;
        }
    }

    /**
     * The film server: each film with Range, refusing the next {@code refuse} asks with 458,
     * cutting the next answer after {@code cut} bytes, sending 8 KiB each {@code pace} ms; /live
     * answers once {@code hold} is released.
     */
    static final class Up {
        /**
         * Loopback only, with a free port and a backlog of 50.
         */
        final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final Map<String, byte[]> films = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();
        final List<Ask> asks = new CopyOnWriteArrayList<Ask>();
        final CountDownLatch hold = new CountDownLatch(1);
        /**
         * refuse, cut and pace are volatile because the test thread changes them while requests
         * are being answered.
         */
        volatile int refuse;
        volatile int cut;
        volatile int pace;

        Up() throws IOException {
            RelayTest.serveEach(ss, this::answer);
        }

        byte[] film(String path, int size) {
            byte[] b = new byte[size];
            // Seeded by size, so two films of the same size would have the same bytes.
            new Random(size).nextBytes(b);
            films.put(path, b);
            return b;
        }

        List<String> asked() {
            List<String> out = new ArrayList<String>();
            for (Ask a : asks) {
                out.add(a.line);
            }
            return out;
        }

        void answer(Socket s) {
            try (Socket c = s) {
                List<String> head = Headers.readHead(c.getInputStream());
                // The path is the second token of the request line.
                String path = head.get(0).split(" ")[1];
                Headers h = Headers.parse(head, 1);
                OutputStream out = c.getOutputStream();
                if (path.startsWith("/live/")) {
                    // /live requests wait for hold, then send one 188-byte packet whose first byte
                    // is 71.
                    hold.await();
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nContent-Length: 188\r\n\r\n"
                            .getBytes(StandardCharsets.ISO_8859_1));
                    byte[] ts = new byte[188];
                    ts[0] = 71;
                    out.write(ts);
                    return;
                }
                String range = h.text("range");
                // Recorded before the refusal check, so refused asks are counted too.
                asks.add(new Ask(path + " " + range));
                byte[] film = films.get(path);
                if (refuse > 0) {
                    refuse--;
                    out.write("HTTP/1.1 458 Busy\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                // Keeps only the digits of the range, so "bytes=40000-" gives 40000 and no range
                // gives 0.
                int from = range.isEmpty() ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // A range answer of 206 covers from-(length-1)/length. Content-Length is always
                // length minus from, even when cut makes the body shorter.
                out.write(((from > 0 ? "HTTP/1.1 206 Partial\r\nContent-Range: bytes " + from + "-"
                        + (film.length - 1) + "/" + film.length : "HTTP/1.1 200 OK")
                        + "\r\nContent-Type: video/mp4\r\nContent-Length: " + (film.length - from) + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                int stopAt = cut > 0 ? cut : film.length;
                // Resetting cut means only the next answer is cut short.
                cut = 0;
                // Writes 8 KiB chunks, flushing each and sleeping pace ms after each one.
                for (int at = from; at < stopAt; at += 8192) {
                    out.write(film, at, Math.min(8192, stopAt - at));
                    out.flush();
                    if (pace > 0) {
                        Thread.sleep(pace);
                    }
                }
            } catch (IOException | InterruptedException gone) {
            }
        }
    }
}
