package app.zalvario.tv.relay;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The downloads behind {@code /api/downloads} and {@code /dl/}: one transfer at a time, in the
 * order added, on one daemon thread. Each film is kept encrypted as {@code <id>.data}; the list
 * is kept, encrypted too, in {@code index.bin} beside them, so both survive a restart.
 *
 * <p>{@code <id>.data} is a 16-byte random nonce followed by the film under AES-256/CTR, keyed by
 * HMAC-SHA256(master, "data" + nonce), the counter starting at zero. CTR can start at any block,
 * so a Range is served and a transfer resumed without reading what comes before. {@code
 * index.bin} is a 12-byte IV followed by the list's JSON under AES-256/GCM, keyed by
 * HMAC-SHA256(master, "index").
 */
final class Downloads {

    /** The relay's timeouts by name. */
    interface Times {
        int ms(String key);
    }

    private static final String INDEX = "index.bin";
    private static final int NONCE = 16;
    private static final int IV = 12;
    private static final int TITLE_MAX = 200;
    /** Ids are 16 lowercase hex digits, so they are safe as file names and in paths. */
    private static final Pattern ID = Pattern.compile("^[0-9a-f]{16}$");
    private static final Pattern CONTENT_RANGE = Pattern.compile("^bytes (\\d{1,18})-\\d{1,18}/(\\d{1,18}|\\*)$");
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d{0,18})-(\\d{0,18})$");

    private static final String QUEUED = "queued";
    private static final String RUNNING = "running";
    private static final String PAUSED = "paused";
    private static final String DONE = "done";

    private final Relay relay;
    private final Upstream upstream;
    private final File dir;
    private final Relay.DownloadKeys keys;
    private final Relay.DownloadWatch watch;
    private final Times times;
    private final SecureRandom random = new SecureRandom();
    /** Gives a stream's yield deadline a thread of its own, since the worker may be blocked in a read. */
    private final ScheduledExecutorService timer;

    /** Guards every field below it. */
    private final Object lock = new Object();
    /** In the order added. */
    private final List<Item> items = new ArrayList<Item>();
    private boolean loaded;
    private byte[] master;
    private boolean closed;
    private Thread worker;
    /** The item being transferred and its link, so remove() and close() can abort it. */
    private Item current;
    private Upstream.Link link;
    /** Whether bytes of the current transfer have arrived. */
    private boolean flowing;
    private int streams;
    /** nanoTime of the stream that made the count leave zero. */
    private long openedAt;
    /** nanoTime from which no stream has been open for dlQuiet. */
    private long quietAt = System.nanoTime();

    /** Keeps the watch's calls in the order their states were seen. */
    private final Object telling = new Object();
    /** The last state told; starting at the idle state means nothing is told until work comes. */
    private String told = said(false, false, "", -1);

    private static final class Item {
        String id;
        String url;
        String title;
        String ua;
        String state;
        long size = -1;
        long have;
        String type;
        /** The validator sent with If-Range, so a film that changed upstream starts again. */
        String check;
        long retryAt = System.nanoTime();
    }

    Downloads(Relay relay, Upstream upstream, File dir, Relay.DownloadKeys keys, Relay.DownloadWatch watch, Times times) {
        this.relay = relay;
        this.upstream = upstream;
        this.dir = dir;
        this.keys = keys;
        this.watch = watch;
        this.times = times;
        ScheduledThreadPoolExecutor t = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread th = new Thread(r, "ZALVARIO TV download timer");
                th.setDaemon(true);
                return th;
            }
        });
        t.setRemoveOnCancelPolicy(true);
        timer = t;
        // Started now, so a relay started again carries on with what the index still holds.
        synchronized (lock) {
            startWorker();
        }
    }

    /* ---- the API ---- */

    void api(Exchange ex, Map<String, Object> body, String ua, Relay.SelfCheck self) throws IOException {
        if (body == null) {
            ex.sendJson(400, Json.error("Bad request"));
            return;
        }
        Object action = body.get("action");
        if ("list".equals(action)) {
            ex.sendJson(200, Json.write(answer(null)));
        } else if ("add".equals(action)) {
            add(ex, body, ua, self);
        } else if ("remove".equals(action)) {
            remove(ex, body.get("id"));
        } else {
            ex.sendJson(400, Json.error("Unknown action"));
        }
    }

    private void add(Exchange ex, Map<String, Object> body, String ua, Relay.SelfCheck self) throws IOException {
        Object href = body.get("url");
        // Invisible characters are stripped first, as for fetch-text, so a pasted link still parses.
        WebUrl url = href instanceof String
                ? Links.parseHttpUrl(Links.INVISIBLE.matcher((String) href).replaceAll("")) : null;
        if (url == null) {
            ex.sendJson(400, Json.error("The link must start with http:// or https://"));
            return;
        }
        if (self.isSelf(url)) {
            ex.sendJson(400, Json.error(Links.reachError("ELOOP")));
            return;
        }
        Object named = body.get("title");
        if (named != null && !(named instanceof String)) {
            ex.sendJson(400, Json.error("The title must be text"));
            return;
        }
        String title = named == null ? "" : Links.jsTrim((String) named);
        if (title.isEmpty()) {
            // Without a title the link's file name stands in, else its host.
            title = Links.fileSuffix(url).isEmpty() ? url.hostname() : Links.fileSuffix(url).substring(1);
        }
        Item it = new Item();
        it.url = url.href();
        it.title = title.length() > TITLE_MAX ? title.substring(0, TITLE_MAX) : title;
        it.ua = ua;
        it.state = QUEUED;
        synchronized (lock) {
            loadIndex();
            do {
                it.id = String.format(Locale.ROOT, "%016x", random.nextLong());
            } while (find(it.id) != null);
            items.add(it);
            save();
            startWorker();
            lock.notifyAll();
        }
        tell();
        ex.sendJson(200, Json.write(answer(it.id)));
    }

    private void remove(Exchange ex, Object id) throws IOException {
        if (!(id instanceof String)) {
            ex.sendJson(400, Json.error("Which download?"));
            return;
        }
        Item it;
        synchronized (lock) {
            loadIndex();
            it = find((String) id);
            if (it != null) {
                items.remove(it);
                if (current == it && link != null) {
                    link.abort("ECANCELED");
                }
                save();
                lock.notifyAll();
            }
        }
        if (it == null) {
            ex.sendJson(404, Json.error("Not found"));
            return;
        }
        // The worker deletes the file again once its transfer has ended, in case it reopened it.
        dataFile(it.id).delete();
        tell();
        ex.sendJson(200, Json.write(answer(null)));
    }

    /** The list, and the id of the one just added. */
    private Map<String, Object> answer(String added) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        if (added != null) {
            out.put("id", added);
        }
        List<Object> rows = new ArrayList<Object>();
        synchronized (lock) {
            loadIndex();
            for (Item it : items) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("id", it.id);
                row.put("title", it.title);
                row.put("state", it.state);
                row.put("size", it.size);
                row.put("have", it.have);
                rows.add(row);
            }
        }
        out.put("downloads", rows);
        return out;
    }

    /* ---- playing a finished download ---- */

    void serve(Exchange ex, String path) throws IOException {
        // "/dl/<id>/<name>": the name is only there for the player and is not checked.
        String rest = path.substring("/dl/".length());
        String id = rest.indexOf('/') < 0 ? rest : rest.substring(0, rest.indexOf('/'));
        Item it = null;
        if (ID.matcher(id).matches()) {
            synchronized (lock) {
                loadIndex();
                it = find(id);
            }
        }
        File f = dataFile(id);
        if (it == null || !DONE.equals(it.state) || !f.isFile()) {
            ex.sendText(404, "Not found");
            return;
        }
        long size = it.size;
        long from = 0;
        long to = size - 1;
        boolean partial = false;
        // One range is served as asked. A Range that does not parse, or asks for several, gets
        // the whole film, as a server may answer it.
        Matcher m = RANGE.matcher(ex.header("range").trim());
        if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, size - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                to = m.group(2).isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(m.group(2)));
            }
            if (from >= size || from > to) {
                Map<String, String> headers = new LinkedHashMap<String, String>();
                headers.put("Content-Range", "bytes */" + size);
                headers.put("Content-Type", Relay.TEXT_TYPE);
                ex.begin(416, headers, 0);
                ex.end();
                return;
            }
            partial = true;
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Content-Type", it.type == null ? "application/octet-stream" : it.type);
        headers.put("Accept-Ranges", "bytes");
        headers.put("Cache-Control", "no-cache");
        headers.put("X-Content-Type-Options", "nosniff");
        if (partial) {
            headers.put("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        RandomAccessFile in = new RandomAccessFile(f, "r");
        try {
            byte[] nonce = new byte[NONCE];
            in.readFully(nonce);
            Cipher c = cipherAt(nonce, from);
            in.seek(NONCE + from);
            ex.begin(partial ? 206 : 200, headers, to - from + 1);
            byte[] buf = new byte[64 * 1024];
            byte[] plain = new byte[buf.length];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    // The file is shorter than its index says: the answer cannot be completed.
                    ex.cut();
                    return;
                }
                c.update(buf, 0, n, plain, 0);
                ex.write(plain, 0, n);
                left -= n;
            }
            ex.end();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("downloads' cipher", e);
        } finally {
            in.close();
        }
    }

    /* ---- giving way to streams ---- */

    void streamOpened() {
        synchronized (lock) {
            if (streams++ == 0) {
                openedAt = System.nanoTime();
            }
        }
        try {
            timer.schedule(new Runnable() {
                public void run() {
                    synchronized (lock) {
                        // Closing the connection is what ends a read the worker may be blocked in.
                        if (link != null && streams > 0 && System.nanoTime() - openedAt
                                >= TimeUnit.MILLISECONDS.toNanos(times.ms("dlYield"))) {
                            link.abort("EYIELD");
                        }
                    }
                }
            }, times.ms("dlYield"), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException closedAlready) {
            // After close() nothing is transferred, so there is nothing to give up.
        }
    }

    void streamClosed() {
        synchronized (lock) {
            if (streams > 0 && --streams == 0) {
                quietAt = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(times.ms("dlQuiet"));
            }
            lock.notifyAll();
        }
    }

    void close() {
        Thread w;
        synchronized (lock) {
            closed = true;
            if (link != null) {
                link.abort("ESHUTDOWN");
            }
            lock.notifyAll();
            w = worker;
        }
        timer.shutdownNow();
        // Waiting for the worker means its last progress is in the index before a new relay
        // reads the same folder.
        if (w != null && w != Thread.currentThread()) {
            try {
                w.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /* ---- the worker ---- */

    /** Under lock. */
    private void startWorker() {
        if (worker != null || closed) {
            return;
        }
        worker = new Thread(new Runnable() {
            public void run() {
                work();
            }
        }, "ZALVARIO TV download");
        worker.setDaemon(true);
        worker.start();
    }

    private void work() {
        try {
            for (;;) {
                Item it;
                Upstream.Link l;
                synchronized (lock) {
                    loadIndex();
                    it = firstPending();
                    if (closed) {
                        return;
                    }
                    long wait = it == null ? 0 : waitFor(it);
                    if (it == null || wait != 0) {
                        // A wait of 0 means until notified: by an add, a remove, a stream closing
                        // or close().
                        lock.wait(Math.max(0, wait));
                        continue;
                    }
                    current = it;
                    link = l = relay.dlLink();
                }
                tell();
                long pause;
                try {
                    pause = transfer(it, l);
                } finally {
                    relay.dlForget(l);
                }
                synchronized (lock) {
                    current = null;
                    link = null;
                    flowing = false;
                    if (!items.contains(it)) {
                        dataFile(it.id).delete();
                    } else if (pause >= 0) {
                        it.state = PAUSED;
                        it.retryAt = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(pause);
                    }
                    save();
                }
                tell();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // Mostly a master key that cannot be had. The next add starts a worker again.
        } finally {
            synchronized (lock) {
                worker = null;
                current = null;
                link = null;
                flowing = false;
            }
        }
    }

    /** Under lock: ms until the item may start; -1 to wait for a notify, 0 to start now. */
    private long waitFor(Item it) {
        if (streams > 0) {
            return -1;
        }
        if (relay.port() == 0) {
            // The relay's lookup pool, which Upstream needs, exists only once it listens.
            return 100;
        }
        long now = System.nanoTime();
        long ns = Math.max(quietAt - now, it.retryAt - now);
        // Rounded up, so the wait never ends a little early and spins.
        return ns <= 0 ? 0 : Math.max(1, TimeUnit.NANOSECONDS.toMillis(ns + 999_999));
    }

    /**
     * One attempt at the item. Returns the ms to wait before the next one (0: as soon as no stream
     * is open), or -1 when the item is done.
     */
    private long transfer(Item it, Upstream.Link l) {
        RandomAccessFile out = null;
        try {
            out = new RandomAccessFile(dataFile(it.id), "rw");
            byte[] nonce = new byte[NONCE];
            // What is on disk counts as held, even past the last progress the index kept.
            long have = out.length() - NONCE;
            if (have < 0) {
                have = fresh(out, nonce);
            } else {
                out.readFully(nonce);
            }
            Upstream.Ask ask = new Upstream.Ask();
            ask.userAgent = it.ua;
            ask.acceptEncoding = "identity";
            if (have > 0) {
                ask.range = "bytes=" + have + "-";
                ask.ifRange = it.check;
            }
            Upstream.Hop hop = upstream.open(WebUrl.parse(it.url), ask, l, times.ms("connect"), 1);
            int status = hop.status;
            long size;
            if (status == 206) {
                Matcher m = CONTENT_RANGE.matcher(hop.headers.text("content-range").trim());
                if (!m.matches() || Long.parseLong(m.group(1)) != have) {
                    // Not the part asked for: start over without a Range after the usual pause.
                    l.done();
                    fresh(out, nonce);
                    return times.ms("dlRetry");
                }
                size = m.group(2).equals("*") ? -1 : Long.parseLong(m.group(2));
            } else if (status == 200) {
                // A whole answer starts the file over: the first fetch, or a Range the server
                // would not honour because it cannot resume or the film changed.
                have = fresh(out, nonce);
                String length = hop.headers.has("transfer-encoding") ? null : hop.headers.get("content-length");
                size = length != null && length.matches("\\d{1,18}") ? Long.parseLong(length) : -1;
                String etag = hop.headers.get("etag");
                synchronized (lock) {
                    it.check = etag != null && !etag.startsWith("W/") ? etag : hop.headers.get("last-modified");
                }
            } else {
                l.done();
                synchronized (lock) {
                    if (status == 416 && have > 0 && have == it.size) {
                        it.state = DONE;
                        return -1;
                    }
                    if (status == 416) {
                        fresh(out, nonce);
                        it.have = 0;
                        return 0;
                    }
                }
                return times.ms(Relay.REFUSED.contains(status) ? "dlBusy" : "dlRetry");
            }
            Cipher c = cipherAt(nonce, have);
            out.seek(NONCE + have);
            hop.socket.setSoTimeout(times.ms("dlIdle"));
            synchronized (lock) {
                if (status == 200 || it.type == null) {
                    it.type = Links.mediaType(hop.headers.get("content-type"));
                }
                it.size = size;
                it.have = have;
                it.state = RUNNING;
            }
            byte[] buf = new byte[64 * 1024];
            byte[] sealed = new byte[buf.length];
            long kept = System.nanoTime();
            for (;;) {
                int n;
                try {
                    n = hop.body.read(buf, 0, buf.length);
                } catch (IOException e) {
                    throw new UpError(Relay.readCode(e, l));
                }
                if (n < 0) {
                    break;
                }
                c.update(buf, 0, n, sealed, 0);
                out.write(sealed, 0, n);
                have += n;
                boolean keep = System.nanoTime() - kept >= TimeUnit.MILLISECONDS.toNanos(times.ms("dlKeep"));
                synchronized (lock) {
                    it.have = have;
                    if (!flowing) {
                        flowing = true;
                        keep = true;
                    }
                    if (keep) {
                        save();
                    }
                }
                if (keep) {
                    kept = System.nanoTime();
                    tell();
                }
            }
            l.done();
            synchronized (lock) {
                if (it.size >= 0 && have < it.size) {
                    // Read-to-close framing ended early: the rest comes with a Range.
                    return times.ms("dlRetry");
                }
                it.size = have;
                it.state = DONE;
                return -1;
            }
        } catch (UpError e) {
            String code = l.reason() != null ? l.reason() : e.code;
            // A yield, a removal and close() need no pause: the worker's wait decides what next.
            boolean stopped = code.equals("EYIELD") || code.equals("ECANCELED") || code.equals("ESHUTDOWN");
            return stopped ? 0 : times.ms("dlRetry");
        } catch (IOException e) {
            // The folder could not be written, or the socket failed; the bytes kept stay valid.
            return times.ms("dlRetry");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("downloads' cipher", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Empties the file and gives it a new nonce, so no keystream is ever used for two films. */
    private long fresh(RandomAccessFile out, byte[] nonce) throws IOException {
        random.nextBytes(nonce);
        out.setLength(0);
        out.seek(0);
        out.write(nonce);
        return 0;
    }

    /* ---- what the worker and the watch share ---- */

    /** Under lock: the first item not yet done. */
    private Item firstPending() {
        for (Item it : items) {
            if (!DONE.equals(it.state)) {
                return it;
            }
        }
        return null;
    }

    private Item find(String id) {
        for (Item it : items) {
            if (it.id.equals(id)) {
                return it;
            }
        }
        return null;
    }

    /** Tells the watch the state, unless it is the one told last. */
    private void tell() {
        synchronized (telling) {
            boolean busy;
            boolean running;
            String name;
            int percent;
            synchronized (lock) {
                Item it = current != null ? current : firstPending();
                busy = it != null;
                running = busy && flowing;
                name = busy ? it.title : "";
                percent = !busy || it.size < 0 ? -1
                        : it.size == 0 ? 100 : (int) Math.min(100, it.have * 100 / it.size);
            }
            String now = said(busy, running, name, percent);
            if (now.equals(told) || watch == null) {
                return;
            }
            told = now;
            try {
                watch.changed(busy, running, name, percent);
            } catch (RuntimeException ignored) {
                // A watch that throws must not stop the downloads.
            }
        }
    }

    private static String said(boolean busy, boolean running, String name, int percent) {
        return busy + " " + running + " " + percent + " " + name;
    }

    /* ---- the folder ---- */

    private File dataFile(String id) {
        return new File(dir, id + ".data");
    }

    /** Under lock: reads the index the first time the list is needed. */
    private void loadIndex() {
        if (loaded) {
            return;
        }
        File index = new File(dir, INDEX);
        if (index.isFile()) {
            try {
                byte[] blob = Files.readAllBytes(index.toPath());
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, derive("index", null), new GCMParameterSpec(128, blob, 0, IV));
                Object parsed = Json.parse(new String(c.doFinal(blob, IV, blob.length - IV), StandardCharsets.UTF_8));
                for (Map.Entry<String, Object> e : Json.entries(parsed)) {
                    if (!e.getKey().equals("downloads") || !(e.getValue() instanceof List<?>)) {
                        continue;
                    }
                    for (Object row : (List<?>) e.getValue()) {
                        Item it = itemOf(row);
                        if (it != null) {
                            items.add(it);
                        }
                    }
                }
            } catch (IOException | GeneralSecurityException | RuntimeException unreadable) {
                // A damaged index loses the list; the key is still asked for, so a key that
                // cannot be had is reported rather than taken for an empty list.
                if (unreadable instanceof IllegalStateException) {
                    throw (IllegalStateException) unreadable;
                }
            }
        }
        loaded = true;
    }

    private Item itemOf(Object row) {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : Json.entries(row)) {
            fields.put(e.getKey(), e.getValue());
        }
        Item it = new Item();
        it.id = text(fields.get("id"));
        it.url = text(fields.get("url"));
        it.title = text(fields.get("title"));
        it.ua = text(fields.get("ua"));
        if (it.id == null || !ID.matcher(it.id).matches() || it.url == null || WebUrl.parse(it.url) == null
                || it.title == null || it.ua == null) {
            return null;
        }
        it.state = text(fields.get("state"));
        it.type = text(fields.get("type"));
        it.check = text(fields.get("check"));
        it.size = fields.get("size") instanceof Number ? ((Number) fields.get("size")).longValue() : -1;
        // A transfer cut by the restart carries on from what its file holds.
        if (!DONE.equals(it.state)) {
            it.state = QUEUED;
            it.have = Math.max(0, dataFile(it.id).length() - NONCE);
        } else {
            it.have = it.size;
        }
        return it;
    }

    private static String text(Object v) {
        return v instanceof String ? (String) v : null;
    }

    /** Under lock: writes the index whole and moves it over the old one, so it is never half written. */
    private void save() {
        List<Object> rows = new ArrayList<Object>();
        for (Item it : items) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("id", it.id);
            row.put("url", it.url);
            row.put("title", it.title);
            row.put("ua", it.ua);
            row.put("state", it.state);
            row.put("size", it.size);
            row.put("type", it.type);
            row.put("check", it.check);
            rows.add(row);
        }
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        root.put("downloads", rows);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] iv = new byte[IV];
            random.nextBytes(iv);
            c.init(Cipher.ENCRYPT_MODE, derive("index", null), new GCMParameterSpec(128, iv));
            byte[] body = c.doFinal(Json.write(root).getBytes(StandardCharsets.UTF_8));
            byte[] blob = new byte[IV + body.length];
            System.arraycopy(iv, 0, blob, 0, IV);
            System.arraycopy(body, 0, blob, IV, body.length);
            File tmp = new File(dir, INDEX + ".tmp");
            Files.write(tmp.toPath(), blob);
            Files.move(tmp.toPath(), new File(dir, INDEX).toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Not saved now; the next change saves the whole list again.
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("downloads' cipher", e);
        }
    }

    /** A key of its own for each use, so the master key itself never meets a cipher. */
    private SecretKeySpec derive(String use, byte[] salt) throws GeneralSecurityException {
        byte[] m;
        synchronized (lock) {
            if (master == null) {
                dir.mkdirs();
                byte[] given = keys.master(dir);
                if (given == null || given.length < 16) {
                    throw new IllegalStateException("downloads' key");
                }
                master = given;
            }
            m = master;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(m, "HmacSHA256"));
        mac.update(use.getBytes(StandardCharsets.US_ASCII));
        if (salt != null) {
            mac.update(salt);
        }
        return new SecretKeySpec(mac.doFinal(), "AES");
    }

    /** AES/CTR set to the byte at {@code offset} of the film. */
    private Cipher cipherAt(byte[] nonce, long offset) throws GeneralSecurityException {
        byte[] counter = new byte[16];
        long block = offset / 16;
        for (int i = 0; i < 8; i++) {
            counter[15 - i] = (byte) (block >>> (8 * i));
        }
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, derive("data", nonce), new IvParameterSpec(counter));
        int skip = (int) (offset % 16);
        if (skip > 0) {
            c.update(new byte[skip]);
        }
        return c;
    }
}
