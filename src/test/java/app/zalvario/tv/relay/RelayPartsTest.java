package app.zalvario.tv.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

/** The rules under the relay: heads, JSON and compressed bodies. */
public class RelayPartsTest {

    static InputStream bytes(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void headEndsAtItsBlankLineWhicheverLineEnd() throws IOException {
        InputStream in = bytes("\r\nHTTP/1.1 200 OK\r\nA: 1\nB:2\r\n\nbody");
        assertEquals(Arrays.asList("HTTP/1.1 200 OK", "A: 1", "B:2"), Headers.readHead(in));
        assertEquals('b', in.read());
        assertNull(Headers.readHead(bytes("HTTP/1.1 200 OK\r\nA: 1\r\n")));
        String line = "X: " + new String(new char[200]).replace('\0', 'x') + "\r\n";
        StringBuilder big = new StringBuilder("HTTP/1.1 200 OK\r\n");
        while (big.length() < Headers.MAX_HEAD) big.append(line);
        try {
            Headers.readHead(bytes(big + "\r\n"));
            fail("no bound");
        } catch (Headers.HeadTooLong expected) {
            // the bound holds
        }
    }

    @Test
    public void headerNamesAreTokensLookedUpWithoutCase() {
        Headers h = Headers.parse(Arrays.asList("GET / HTTP/1.1", "Content-Type: \t text/x \t", "X-A: 1", "x-a: 2", "E:"), 1);
        assertEquals("text/x", h.get("content-type"));
        assertEquals("1, 2", h.text("X-A"));
        assertEquals("", h.get("e"));
        assertNull(h.get("nope"));
        assertEquals("", h.text("nope"));
        assertFalse(h.has("Nope"));
        for (String bad : new String[]{"Bad Name: x", " folded", ": x", "no colon", "N\u00e4me: x"}) {
            assertNull(bad, Headers.parse(Arrays.asList("GET / HTTP/1.1", bad), 1));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void jsonKeepsOrderAndWritesBack() {
        Object v = Json.parse(" {\"b\":[1,2.5,-0.0,1e21,true,null],\"a\":{\"s\":\"\\u00e9\\n\\\"\\/\"},\"b2\":{}} ");
        assertEquals(Arrays.asList("b", "a", "b2"), new ArrayList<String>(((Map<String, Object>) v).keySet()));
        assertEquals("{\"b\":[1,2.5,0,1e+21,true,null],\"a\":{\"s\":\"\u00e9\\n\\\"/\"},\"b2\":{}}", Json.write(v));
        assertEquals("{\"error\":\"a\\\"b\\u0001\"}", Json.error("a\"b\u0001"));
        for (String bad : new String[]{"", "{", "{\"a\":1,}", "[1 2]", "01", "1.", "-", ".5", "\"a\nb\"", "'a'",
                "{\"a\":1}x", "\"\\x\"", "\"\\u12\"", "tru", "{a:1}"}) {
            try {
                Json.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void jsStringIsJavaScriptsString() {
        String[][] cases = {
            {"5", "5"}, {"-2.50", "-2.5"}, {"0.1", "0.1"}, {"1e-7", "1e-7"}, {"0.000001", "0.000001"},
            {"123456789012345678901", "123456789012345680000"}, {"1.5e300", "1.5e+300"}, {"true", "true"},
            {"{\"a\":1}", "[object Object]"}, {"[1,null,\"x\",[2,3]]", "1,,x,2,3"}, {"\"s\"", "s"},
        };
        for (String[] c : cases) assertEquals(c[0], c[1], Json.jsString(Json.parse(c[0])));
        assertFalse(Json.entries(Json.parse("[1]")).iterator().hasNext());
        assertFalse(Json.entries(null).iterator().hasNext());
        assertEquals("a", Json.entries(Json.parse("{\"a\":1}")).iterator().next().getKey());
    }

    static byte[] gzip(String s) throws IOException {
        return RelayTest.gzip(s);
    }

    static String read(InputStream in) throws IOException {
        return new String(RelayTest.readAll(in), StandardCharsets.UTF_8);
    }

    @Test
    public void compressedBodiesReadPlain() throws IOException {
        assertEquals("hello", read(Inflating.gunzip(new ByteArrayInputStream(gzip("hello")))));
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write("hello".getBytes(StandardCharsets.US_ASCII));
        }
        assertEquals("hello", read(Inflating.inflate(new ByteArrayInputStream(z.toByteArray()))));
        // An empty encoded body is an empty answer, not a damaged one.
        assertEquals(-1, Inflating.gunzip(new ByteArrayInputStream(new byte[0])).read());
    }

    @Test
    public void damagedOrCutDataGetZCodesWhileReadErrorsPass() throws IOException {
        byte[] zipped = gzip("hello hello hello");
        byte[] damaged = zipped.clone();
        damaged[zipped.length - 5] ^= 1;
        String[][] cases = {
            {"Z_DATA_ERROR", new String(damaged, StandardCharsets.ISO_8859_1)},
            {"Z_DATA_ERROR", "not gzip at all"},
            {"Z_BUF_ERROR", new String(zipped, 0, 5, StandardCharsets.ISO_8859_1)},
            {"Z_BUF_ERROR", new String(zipped, 0, zipped.length - 9, StandardCharsets.ISO_8859_1)},
        };
        for (String[] c : cases) {
            try {
                read(Inflating.gunzip(bytes(c[1])));
                fail(c[0]);
            } catch (UpError e) {
                assertEquals(c[0], e.code);
                assertEquals(c[0], Links.reachError(e.code).replaceAll(".*\\((.*)\\)", "$1"));
            }
        }
        try {
            read(Inflating.inflate(bytes("\u0001plain")));
            fail("raw text inflated");
        } catch (UpError e) {
            assertEquals("Z_DATA_ERROR", e.code);
        }
        final SocketTimeoutException stalled = new SocketTimeoutException("Read timed out");
        InputStream failing = new ByteArrayInputStream(zipped, 0, 12) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                int n = super.read(b, off, len);
                if (n < 0) throw sneaky(stalled);
                return n;
            }
        };
        try {
            read(Inflating.gunzip(failing));
            fail("no read error");
        } catch (IOException e) {
            assertSame(stalled, e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
