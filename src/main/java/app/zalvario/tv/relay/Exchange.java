package app.zalvario.tv.relay;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * One HTTP/1.1 request on an accepted socket and its single answer. Every answer carries
 * {@code Connection: close}, so the connection ends with it and a body without a length ends
 * when the socket closes.
 */
final class Exchange {

    /** Thrown by the answering calls once the page has gone away. */
    static final class PageGone extends IOException {
        private static final long serialVersionUID = 1L;

        PageGone() {
            super("ECLIENTGONE");
        }
    }

    final String method;
    /** The request target exactly as sent. */
    final String target;
    /** The target without query and fragment; null when the target is not a path. */
    final String rawPath;
    final Headers headers;
    final long startedAt;
    /** Whether the request is for the media proxy or the downloads; set by the relay. */
    boolean px;
    /** The status sent, 0 while none has been. */
    volatile int status;
    volatile boolean headersSent;
    volatile boolean finished;
    /** Set when the page went away: a write failed or the watcher saw the page close. */
    volatile boolean gone;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    /** Set by cut() and close(), so the watcher takes the socket closing as ours, not the page's. */
    private volatile boolean dropped;

    private Exchange(Socket socket, InputStream in, String method, String target, Headers headers,
                     long startedAt) throws IOException {
        this.socket = socket;
        this.in = in;
        this.out = socket.getOutputStream();
        this.method = method;
        this.target = target;
        this.headers = headers;
        this.startedAt = startedAt;
        int q = target.indexOf('?');
        int hash = target.indexOf('#');
        int end = q < 0 ? hash : hash < 0 ? q : Math.min(q, hash);
        // Only origin-form targets are paths; "*" and absolute URLs are not.
        this.rawPath = !target.startsWith("/") ? null : end < 0 ? target : target.substring(0, end);
    }

    /** Reads the request head; null when no well-formed head arrived. */
    static Exchange read(Socket socket) throws IOException {
        long startedAt = System.currentTimeMillis();
        InputStream in = new BufferedInputStream(socket.getInputStream(), 8192);
        List<String> lines;
        try {
            lines = Headers.readHead(in);
        } catch (IOException unreadable) {
            // A timeout, a reset or a head past the bound: there is no request to answer.
            return null;
        }
        if (lines == null) return null;
        String[] start = lines.get(0).split(" ", -1);
        if (start.length != 3 || start[0].isEmpty() || !start[2].startsWith("HTTP/1.")) return null;
        Headers headers = Headers.parse(lines, 1);
        if (headers == null) return null;
        return new Exchange(socket, in, start[0], start[1], headers, startedAt);
    }

    /** A request header's value, or "" when it is absent. */
    String header(String name) {
        return headers.text(name);
    }

    /** The request body, or null when it is longer than {@code max} or cannot be read. */
    byte[] body(int max) {
        try {
            InputStream body;
            if (headers.has("transfer-encoding")) {
                if (!Upstream.chunked(headers.text("transfer-encoding"))) return null;
                body = new Upstream.Chunked(in);
            } else {
                // A request with neither header has no body.
                String cl = headers.text("content-length");
                if (cl.isEmpty()) return new byte[0];
                if (!cl.matches("\\d{1,18}") || Long.parseLong(cl) > max) return null;
                body = new Upstream.Counted(in, Long.parseLong(cl));
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = body.read(buf, 0, buf.length)) >= 0) {
                all.write(buf, 0, n);
                if (all.size() > max) return null;
            }
            return all.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    void sendText(int status, String text) throws PageGone {
        send(status, Relay.TEXT_TYPE, text.getBytes(StandardCharsets.UTF_8), null);
    }

    void sendJson(int status, String json) throws PageGone {
        send(status, Relay.JSON_TYPE, json.getBytes(StandardCharsets.UTF_8), null);
    }

    /** A whole answer; {@code location} adds a Location header when not null. */
    void send(int status, String type, byte[] body, String location) throws PageGone {
        Map<String, String> h = new LinkedHashMap<String, String>();
        h.put("Content-Type", type);
        if (location != null) h.put("Location", location);
        begin(status, h, body.length);
        write(body, 0, body.length);
        end();
    }

    /** Sends the status line and headers; a length of -1 means the body ends with the connection. */
    void begin(int status, Map<String, String> fields, long length) throws PageGone {
        StringBuilder head = new StringBuilder(256);
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        for (Map.Entry<String, String> f : fields.entrySet()) {
            head.append(f.getKey()).append(": ").append(f.getValue()).append("\r\n");
        }
        // A HEAD answer still names the length the GET would have.
        if (length >= 0) head.append("Content-Length: ").append(length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        this.status = status;
        headersSent = true;
        put(head.toString().getBytes(StandardCharsets.ISO_8859_1), 0, head.length());
    }

    void write(byte[] b, int off, int len) throws PageGone {
        // A HEAD gets the headers only.
        if (len == 0 || method.equals("HEAD")) {
            check();
            return;
        }
        put(b, off, len);
    }

    void end() throws PageGone {
        check();
        finished = true;
    }

    private void put(byte[] b, int off, int len) throws PageGone {
        check();
        try {
            out.write(b, off, len);
        } catch (IOException e) {
            gone = true;
            throw new PageGone();
        }
    }

    private void check() throws PageGone {
        if (gone) throw new PageGone();
    }

    /**
     * Drops the connection at once with a reset, so a page reading a body without a length sees
     * it fail rather than end. Safe from any thread.
     */
    void cut() {
        dropped = true;
        try {
            socket.setSoLinger(true, 0);
        } catch (IOException ignored) {
        }
        Upstream.closeQuietly(socket);
    }

    /** Ends the connection after the answer; the watcher, if any, then stops. */
    void close() {
        dropped = true;
        Upstream.closeQuietly(socket);
    }

    /**
     * While the answer runs, reads the page's side on the pool: the page closing it (end of
     * stream or a reset) before the answer is finished sets gone and aborts the link.
     */
    void watch(final Upstream.Link link, ExecutorService pool) {
        pool.execute(new Runnable() {
            public void run() {
                byte[] buf = new byte[512];
                try {
                    for (;;) {
                        try {
                            if (in.read(buf) < 0) break;
                        } catch (SocketTimeoutException quiet) {
                            // A page waiting quietly for a slow answer is still there.
                            if (dropped || finished) return;
                        }
                    }
                } catch (IOException closed) {
                    // A reset by the page, or our own cut() or close().
                }
                if (!dropped && !finished) {
                    gone = true;
                    link.abort("ECLIENTGONE");
                }
            }
        });
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 416: return "Range Not Satisfiable";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            // The reason phrase may be empty; clients read only the number.
            default: return "";
        }
    }
}
