/*
 * Tests how UpdateCore reads signed update notices, downloads and keeps installers, compares
 * versions, and refuses plain http without the loopback flag. One RSA key pair signs notices
 * written in the line format that read checks. A JDK HttpServer on loopback serves whatever bytes
 * a test puts into served, by path. Tests that need a server start one through serve, and
 * stopServer stops it afterwards.
 */
package app.zalvario.tv.relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The update job's rules: signed notices, version codes, kept downloads. */
public class UpdateCoreTest {

    /**
     * Made once in makeKeys and shared by every test in the class.
     */
    private static KeyPair keys;
    /**
     * Its length and SHA-256 digest are what the notices state for the android installer.
     */
    private static final byte[] APK = "not really an installer, but bytes all the same".getBytes(StandardCharsets.UTF_8);

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Maps request path to body; any path not listed gets 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;

    @BeforeClass public static void makeKeys() throws Exception {
        KeyPairGenerator maker = KeyPairGenerator.getInstance("RSA");
        maker.initialize(2048);
        keys = maker.generateKeyPair();
    }

    @After public void stopServer() {
        if (server != null) server.stop(0);
    }

    private static String signed(String body) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(keys.getPrivate());
        s.update(body.getBytes(StandardCharsets.UTF_8));
        // The signature covers the body's UTF-8 bytes and is appended as a final "sig" line, so
        // any change to the body, or text after that line, must be refused.
        return body + "sig " + Base64.getEncoder().encodeToString(s.sign()) + "\n";
    }

    private static String notice(long size, byte[] content, long code) throws Exception {
        String sha = UpdateCore.hex(MessageDigest.getInstance("SHA-256").digest(content));
        // Size, content and code are separate arguments, so a notice can state a size or digest
        // that differs from the file actually served.
        return "ZALVARIO-UPDATE 1\napp zalvario-tv\nversion 1.4.0\nnote Faster start\n"
            + "android zalvario-tv.apk " + size + " " + sha + " " + code + "\n";
    }

    private String serve() throws IOException {
        // Port 0 picks a free port on loopback.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = served.get(ex.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) { if (body != null) out.write(body); }
        });
        server.start();
        // Files are looked up under /tv/, next to the notice.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tv/";
    }

    private static UpdateCore.Manifest read(String text) throws UpdateCore.Refused {
        // The notice URL is fixed for tests that only read, so no server is needed.
        return UpdateCore.read(text.getBytes(StandardCharsets.UTF_8), UpdateCore.APP, keys.getPublic(), "https://x.example/tv/latest.txt");
    }

    private static void refused(String text) {
        try {
            read(text);
            fail("read: " + text);
        } catch (UpdateCore.Refused expected) {
            // refused, as it must be
        }
    }

    @Test public void signedNoticeIsFetchedAndItsInstallerKept() throws Exception {
        String base = serve();
        served.put("/tv/latest.txt", signed(notice(APK.length, APK, 42)).getBytes(StandardCharsets.UTF_8));
        served.put("/tv/zalvario-tv.apk", APK);
        // The first argument lets it fetch plain http from loopback, which the no-argument
        // constructor refuses.
        UpdateCore core = new UpdateCore(true, 5000, 5000, 5000);

        UpdateCore.Manifest m = core.fetch(base + "latest.txt", keys.getPublic(), UpdateCore.APP);
        assertEquals("1.4.0", m.version);
        assertEquals("Faster start", m.note);
        assertEquals(42, m.android.versionCode);
        // The notice has only an android line, so windows stays null.
        assertNull(m.windows);

        File dir = tmp.newFolder("updates");
        // The installer name from the android line is fetched next to the notice, at
        // /tv/zalvario-tv.apk.
        File got = core.download(m, "android", dir);
        assertArrayEquals(APK, Files.readAllBytes(got.toPath()));
        // kept returns the file only while its size and digest still match the notice.
        assertEquals(got, UpdateCore.kept(m, "android", dir));
        // A copy changed after the download is not kept.
        Files.write(got.toPath(), "not really an installer, but BYTES all the same".getBytes(StandardCharsets.UTF_8));
        assertNull(UpdateCore.kept(m, "android", dir));
    }

    @Test public void downloadKeptOnlyWithStatedSizeAndDigest() throws Exception {
        String base = serve();
        served.put("/tv/zalvario-tv.apk", APK);
        UpdateCore core = new UpdateCore(true, 5000, 5000, 5000);
        File dir = tmp.newFolder("updates");
        // The third notice states the right size for a different text of the same 47 bytes, so
        // only the digest can catch it.
        String[] wrong = {
            notice(APK.length + 1, APK, 42),                                  // longer stated
            notice(APK.length - 1, APK, 42),                                  // shorter stated
            notice(APK.length, "another file of exactly the same length!!!!!!!!".getBytes(StandardCharsets.UTF_8), 42),
        };
        for (String text : wrong) {
            // The served URL is passed as the notice location so that download resolves the
            // installer against it.
            UpdateCore.Manifest m = UpdateCore.read(signed(text).getBytes(StandardCharsets.UTF_8), UpdateCore.APP, keys.getPublic(), base + "latest.txt");
            try {
                core.download(m, "android", dir);
                fail("kept a download that differs from " + text);
            } catch (UpdateCore.Refused expected) {
                // A refused download leaves nothing behind in the folder.
                assertEquals(0, dir.list().length);
            }
        }
    }

    @Test public void tamperedUnsignedOrForeignNoticesAreRefused() throws Exception {
        String good = signed(notice(APK.length, APK, 42));
        read(good);
        refused(good.replace("version 1.4.0", "version 1.5.0"));                        // tampered body
        refused(notice(APK.length, APK, 42));                                           // no signature
        refused(good.replace("\n", "\r\n"));                                            // carriage returns
        refused(good + "more 1\n");                                                     // after the signature
        // Correctly signed, but for another app.
        refused(signed(notice(APK.length, APK, 42).replace("app zalvario-tv", "app other")));
        refused(signed(notice(APK.length, APK, 0)));                                    // version code below 1
        // A repeated field is refused even when signed.
        refused(signed(notice(APK.length, APK, 42) + "note twice\n"));
        KeyPairGenerator maker = KeyPairGenerator.getInstance("RSA");
        maker.initialize(2048);
        KeyPair other = maker.generateKeyPair();
        try {
            UpdateCore.read(good.getBytes(StandardCharsets.UTF_8), UpdateCore.APP, other.getPublic(), "x");
            fail("read under another key");
        } catch (UpdateCore.Refused expected) {
            // A notice signed under another key fails with exactly this message.
            assertEquals("bad signature", expected.getMessage());
        }
    }

    @Test public void versionsCompareByParts() {
        // Parts compare as numbers, so 10 beats 9. Missing parts count as zero, so 1.2 equals
        // 1.2.0.
        assertEquals(1, UpdateCore.compareVersions("1.10", "1.9"));
        assertEquals(0, UpdateCore.compareVersions("1.2", "1.2.0"));
        assertEquals(-1, UpdateCore.compareVersions("1.2", "1.2.1"));
    }

    @Test public void onlyHttpsWithoutTheLoopbackFlag() throws Exception {
        String base = serve();
        served.put("/tv/latest.txt", signed(notice(APK.length, APK, 42)).getBytes(StandardCharsets.UTF_8));
        try {
            // Without the loopback flag, plain http is refused with a message naming https.
            new UpdateCore().fetch(base + "latest.txt", keys.getPublic(), UpdateCore.APP);
            fail("fetched plain http");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("https"));
        }
    }
}
