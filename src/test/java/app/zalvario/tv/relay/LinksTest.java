/*
 * Unit tests for the static helpers in Links and WebUrl, with no shared state: proxy tokens with
 * their options and splitting, playlist rewriting, address classes and IPv6 formatting, server
 * address clean-up with error messages, and URL parsing and resolution.
 */
package app.zalvario.tv.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The token, playlist, address and URL rules. */
public class LinksTest {

    @Test
    public void tokensCarryTheirOptions() {
        // The proxy path ends in a readable tail, "a_b.m3u8?x=1". The token itself holds the URL
        // without query or fragment. substring(4) drops the path prefix before the token, and the
        // referer's space comes back encoded as %20.
        WebUrl u = WebUrl.parse("http://h.test/live/a%20b.m3u8?x=1#f");
        String path = Links.pxPath(u, Links.tokenOptions(3, "UA/1", "http://ref.test/p q"));
        assertTrue(path, path.endsWith("/a_b.m3u8?x=1"));
        Links.Token t = Links.parseToken(Links.joinToken(path.substring(4)));
        assertEquals("http://h.test/live/a%20b.m3u8", t.url.href());
        assertEquals(3, t.floor);
        assertEquals("UA/1", t.ua);
        assertEquals("http://ref.test/p%20q", t.referer);

        // A long token is cut into pieces that join back.
        String longUrl = "http://h.test/" + new String(new char[300]).replace('\0', 'a') + "/x.ts";
        String longPath = Links.pxPath(WebUrl.parse(longUrl), "");
        assertTrue(longPath.contains("~/"));
        assertEquals(longUrl, Links.parseToken(Links.joinToken(longPath.substring(4))).url.href());
        assertNull(Links.joinToken("AAAA~/BBBB~"));

        // A bare token has floor 1, and options at the defaults encode to an empty string.
        String head = Links.b64url("http://h.test/a.ts");
        assertEquals(1, Links.parseToken(head).floor);
        assertEquals("", Links.tokenOptions(1, "", null));
        // Each of these is refused: floor 4 (2 and 3 parse above), a floor with no digit, an empty
        // or doubled option marker, an unknown option letter, a user agent with a tab, a non-http
        // referer, trailing padding, text that is not base64url, and a value that is not a URL.
        for (String bad : new String[]{head + "~f4", head + "~f", head + "~", head + "~~f2", head + "~x1",
                head + "~u" + Links.b64url("tab\there"), head + "~r" + Links.b64url("ftp://x/"),
                head + "~u" + Links.b64url("ok") + "=", "!!", Links.b64url("not a url")}) {
            assertNull(bad, Links.parseToken(bad));
        }
    }

    @Test
    public void playlistLinesAndUriAttributesAreRewritten() {
        WebUrl base = WebUrl.parse("http://h.test/a/list.m3u8");
        String opts = Links.tokenOptions(2, "", "");
        // Only attributes named exactly URI or SERVER-URI are rewritten, not XURI, and not a URI=
        // inside a quoted NAME. Comment lines, data: lines and blank lines stay as they are. A
        // segment line is trimmed, resolved against the base and rewritten, and each line keeps
        // its own \r\n or \n ending.
        String in = "#EXTM3U\r\n"
                + "#EXT-X-MAP:URI=\"init.mp4\"\r\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO, URI=\"au/x.m3u8\",NAME=\"URI=\\\"n\"\n"
                + "#EXT-X-CONTENT-STEERING:SERVER-URI=\"https://s.test/steer\"\n"
                + "#EXT-X-FOO:XURI=\"keep\"\n"
                + "# comment seg.ts\n"
                + "  seg1.ts?t=1  \r\n"
                + "data:x\n"
                + "\n";
        String out = "#EXTM3U\r\n"
                + "#EXT-X-MAP:URI=\"" + px("http://h.test/a/init.mp4", opts) + "\"\r\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO, URI=\"" + px("http://h.test/a/au/x.m3u8", opts) + "\",NAME=\"URI=\\\"n\"\n"
                + "#EXT-X-CONTENT-STEERING:SERVER-URI=\"" + px("https://s.test/steer", opts) + "\"\n"
                + "#EXT-X-FOO:XURI=\"keep\"\n"
                + "# comment seg.ts\n"
                + px("http://h.test/a/seg1.ts?t=1", opts) + "\r\n"
                + "data:x\n"
                + "\n";
        assertEquals(out, Links.rewritePlaylist(in, base, 2, "", ""));
        assertTrue(px("http://h.test/a/seg1.ts?t=1", opts).endsWith("/seg1.ts?t=1"));
        // The floor given to rewritePlaylist survives in every rewritten token.
        assertEquals(2, Links.parseToken(Links.joinToken(px("http://h.test/a", opts).substring(4))).floor);
    }

    static String px(String url, String opts) {
        return Links.pxPath(WebUrl.parse(url), opts);
    }

    @Test
    public void addressClasses() {
        // The expected class is the first value. 0 holds unspecified, link-local, multicast and
        // broadcast addresses, names and malformed forms such as the leading zero in "01". 1 holds
        // loopback, including the mapped form. 2 holds private, shared and unique-local ranges. 3
        // holds the rest.
        String[][] cases = {
            {"0", "0.0.0.0"}, {"0", "169.254.1.1"}, {"0", "224.0.0.1"}, {"0", "255.255.255.255"},
            {"1", "127.0.0.1"}, {"1", "127.9.9.9"}, {"2", "10.1.2.3"}, {"2", "172.16.0.1"}, {"2", "172.31.9.9"},
            {"3", "172.32.0.1"}, {"2", "192.168.1.1"}, {"2", "100.64.0.1"}, {"3", "100.128.0.1"}, {"3", "8.8.8.8"},
            {"0", "example.com"}, {"0", "01.2.3.4"}, {"1", "[::1]"}, {"0", "::"}, {"0", "fe80::1%eth0"},
            {"0", "ff02::1"}, {"2", "fd00::1"}, {"3", "2001:db8::1"}, {"1", "::ffff:127.0.0.1"},
            {"2", "::ffff:10.0.0.1"}, {"0", "1:2:3:4:5:6:7:8:9"}, {"0", "1::2::3"}, {"3", "1:2:3:4:5:6:1.2.3.4"},
        };
        for (String[] c : cases) assertEquals(c[1], Integer.parseInt(c[0]), Links.addressClass(c[1]));
        // Two zero runs of equal length: only the first is shortened to "::".
        assertEquals("2001:db8::1:0:0:1", Links.formatIpv6(Links.parseIp("2001:db8:0:0:1:0:0:1")));
    }

    @Test
    public void serverAddressesAndErrorWords() {
        // Outer spaces and the zero-width space are trimmed, the scheme is lowercased, a single
        // slash is repaired, and the player_api.php path and query are dropped. Input with no
        // scheme gets http.
        assertEquals("http://h.test:8080", Links.normaliseServer(" \u200bHttp:/h.test:8080/player_api.php?u=1 "));
        assertEquals("https://h.test/x", Links.normaliseServer("https://h.test/x/c//"));
        assertEquals("http://h.test", Links.normaliseServer("h.test/get.php"));
        assertEquals("", Links.normaliseServer("\u200b "));
        // A detail that is not an error code is shown only as ERROR, so the URL itself is not
        // repeated. A certificate code gets its own message.
        assertEquals("Can't reach the server (ERROR)", Links.reachError("http://secret.test/x"));
        assertEquals("Can't reach the server (ECONNREFUSED)", Links.reachError("ECONNREFUSED"));
        assertEquals("The server's security certificate isn't valid (CERT_HAS_EXPIRED)", Links.reachError("CERT_HAS_EXPIRED"));
    }

    @Test
    public void urlForms() {
        // Shows lowercasing, default ports dropped, dot segments resolved, backslashes read as
        // slashes, hex and single-number IPv4, IPv6 shortening, non-ASCII hosts turned into xn--
        // form, spaces and apostrophes escaped, tabs and newlines removed, and an extra @ in the
        // user part escaped.
        String[][] absolute = {
            {"HTTP://EXAMPLE.com:80/a/./b/../c", "http://example.com/a/c"},
            {"https://h.test:443", "https://h.test/"},
            {"http:\\\\h.test\\x\\y", "http://h.test/x/y"},
            {"http://0x7f.1/", "http://127.0.0.1/"},
            {"http://2130706433/", "http://127.0.0.1/"},
            {"http://[0:0:0:0:0:0:0:1]:81/", "http://[::1]:81/"},
            {"http://m\u00fcnchen.test/", "http://xn--mnchen-3ya.test/"},
            {"http://fa\u00df.test/", "http://xn--fa-hia.test/"},
            {"http://h.test/a b?c d'#e f", "http://h.test/a%20b?c%20d%27#e%20f"},
            {"  http://h.test/\tx\n ", "http://h.test/x"},
            {"http://a@b:c@h.test/", "http://a%40b:c@h.test/"},
            {"http://h.test/a/..", "http://h.test/"},
            {"http://h.test/a/b/%2e%2E", "http://h.test/a/"},
        };
        for (String[] c : absolute) assertEquals(c[0], c[1], WebUrl.parse(c[0]).href());
        WebUrl base = WebUrl.parse("http://u:p@h.test:8080/a/b/c?q#f");
        // "//" keeps the scheme but drops the user and port, "" drops only the fragment, and
        // "http:rel" with the base's scheme resolves as relative, while "https:o.test" is taken as
        // absolute.
        String[][] relative = {
            {"../x", "http://u:p@h.test:8080/a/x"},
            {"x/./y", "http://u:p@h.test:8080/a/b/x/y"},
            {"/%2e%2e/y", "http://u:p@h.test:8080/y"},
            {"//o.test/p", "http://o.test/p"},
            {"?z", "http://u:p@h.test:8080/a/b/c?z"},
            {"#g", "http://u:p@h.test:8080/a/b/c?q#g"},
            {"", "http://u:p@h.test:8080/a/b/c?q"},
            {"http:rel", "http://u:p@h.test:8080/a/b/rel"},
            {"https:o.test", "https://o.test/"},
        };
        for (String[] c : relative) assertEquals(c[0], c[1], WebUrl.parse(c[0], base).href());
        // Refused: a port above 65535, an unclosed or followed bracket, a space in the host, five
        // IPv4 parts, an octet of 256, an encoded slash in the host, and an empty host.
        for (String bad : new String[]{"http://h.test:65536/", "http://[::1", "http://[::1]x/", "http://a b/",
                "http://1.2.3.4.5/", "http://256.0.0.1/", "http://h%2Ft/", "http:///"}) {
            assertNull(bad, WebUrl.parse(bad));
        }
        // A relative reference with no base gives null. data: parses but is not http, mailto is
        // kept as written, and withSearch replaces the query and drops the fragment.
        assertNull(WebUrl.parse("/x"));
        assertFalse(WebUrl.parse("data:text/plain,x", base).isHttp());
        assertEquals("mailto:a@h.test", WebUrl.parse("mailto:a@h.test").href());
        assertEquals("http://h.test/p?a=1&b", WebUrl.parse("http://h.test/p?a=1#f").withSearch("?a=1&b").href());
    }
}
