package app.zalvario.tv.relay;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The outbound side of the relay: resolve the origin, keep only the addresses
 * whose class is allowed, connect straight to one of those vetted addresses,
 * send the GET, read the response head and frame the body. Redirects are
 * followed through the same guarded path.
 */
final class Upstream {
    static final int MAX_REDIRECTS = 5;
    static final int ATTEMPT_MS = 250;

    private static final List<Integer> REDIRECTS = Arrays.asList(301, 302, 303, 307, 308);

    /** What the outbound path needs from the relay. */
    interface Owner {
        int classOf(InetAddress addr);
        int selfPort();
        /** Extra certificate check applied after the handshake. */
        Relay.Tls tls();
        /** The pool the DNS lookups run on. */
        ExecutorService lookups();
    }

    /** Cancellation for one dial. A non-null reason aborts the lookup wait,
     *  the connect attempts, the handshake/header/body reads (via
     *  {@link #attach}: closing the socket from another thread wakes a blocked
     *  read) and the redirect loop. */
    static final class Link {
        private Socket socket;
        /**
         * Volatile so check() and reason() can read it without the lock; abort() is the only
         * writer and holds the lock.
         */
        private volatile String reason;

        String reason() {
            return reason;
        }

        void check() throws UpError {
            String r = reason;
            if (r != null) throw new UpError(r);
        }

        /** Register the dial socket; if the dial was already aborted, close it now. */
        void attach(Socket sock) {
            boolean dead;
            // Setting the socket and reading the reason under one lock pairs with abort(): either
            // abort sees this socket and closes it, or this sees the reason and closes it. Either
            // way an abort never leaves the socket open.
            synchronized (this) {
                socket = sock;
                dead = reason != null;
            }
            if (dead) closeQuietly(sock);
        }

        /** Set the reason (first one wins) and close the attached socket, if any. */
        void abort(String r) {
            Socket sock;
            synchronized (this) {
                if (reason == null) reason = r;
                sock = socket;
            }
            closeQuietly(sock); // may be null while the dial is between sockets
        }

        /** Detach and close the current socket. */
        void done() {
            Socket sock;
            // After done(), a later abort() finds no socket and closes nothing.
            synchronized (this) {
                sock = socket;
                socket = null;
            }
            closeQuietly(sock);
        }
    }

    private final Owner owner;
    /** Built lazily; concurrent first builds just race a harmless extra instance. */
    private volatile SSLSocketFactory tlsFactory;

    Upstream(Owner owner) {
        this.owner = owner;
    }

    /** One dialed hop: the socket stays connected; {@code body} reads the
     *  response body from the buffered stream right after these headers. */
    static final class Hop {
        Socket socket;
        int status;
        Headers headers;
        InputStream body;
        WebUrl finalUrl;
        int cls;     // the class of the IP that actually served this hop
        int hops;    // redirects followed getting here
    }

    /** Per-request inputs beyond the URL itself. */
    static final class Ask {
        String userAgent;
        String acceptEncoding;
        String referer;
        String range;     // client Range or null
        String ifRange;   // client If-Range or null
    }

    /** Dial the URL and follow redirects; every redirect target goes through
     *  the same guarded resolve and dial. */
    Hop open(WebUrl start, Ask ask, Link link, int deadlineMs, int floor) throws UpError {
        WebUrl url = start;
        int hops = 0;
        // A redirect target's floor is the max of the current floor and the
        // class of the address that served the previous hop, so following a
        // redirect can never widen what may be reached.
        for (;;) {
            link.check(); // an aborted dial stops before any new connection
            if (isSelf(url)) throw new UpError("ELOOP");
            Resolved allowed = resolveAllowed(url, floor, deadlineMs, link);
            Hop h = requestOnce(url, allowed, ask, link, deadlineMs);
            String loc = h.headers.get("location");
            // A 3xx outside this list, or one without a usable Location, is returned as the final
            // response.
            if (REDIRECTS.contains(h.status) && loc != null && !loc.isEmpty()) {
                link.done(); // the redirect body is not read; next hop = next socket
                // Checked only after a redirect response arrives. With MAX_REDIRECTS at 5, five
                // redirects are followed and a sixth redirect response fails.
                if (hops >= MAX_REDIRECTS) throw new UpError("ETOOMANYREDIRECTS");
                WebUrl next = WebUrl.parse(loc, url);
                if (next == null || !next.isHttp()) throw new UpError("EBADREDIRECT");
                floor = Math.max(floor, h.cls);
                url = next;
                hops++;
                continue;
            }
            h.finalUrl = url;
            h.hops = hops;
            return h;
        }
    }

    /** Whether the URL names this relay itself by a loopback host spelling
     *  and its own port. */
    boolean isSelf(WebUrl url) {
        // Host names are not resolved here. resolveAllowed checks each resolved address's class
        // against the self port.
        String h = url.hostname().toLowerCase(Locale.ROOT);
        boolean loopback = h.equals("localhost") || h.equals("::1") || h.equals("0.0.0.0")
                || h.startsWith("127.");
        return loopback && url.portOrDefault() == owner.selfPort();
    }

    /** The vetted addresses a dial may connect to, and the floor they were vetted at. */
    static final class Resolved {
        final List<InetAddress> list = new ArrayList<>();
        int floor;
    }

    /** Resolve the host and keep only addresses whose class is non-zero and
     *  at least {@code floor}; error if none remain. IP literals skip DNS. */
    Resolved resolveAllowed(WebUrl url, int floor, int deadlineMs, Link link) throws UpError {
        String host = url.hostname();
        int port = url.portOrDefault();
        byte[] lit = Links.parseIp(host);
        InetAddress[] resolved;
        if (lit != null) {
            try {
                resolved = new InetAddress[]{ InetAddress.getByAddress(lit) };
            } catch (UnknownHostException e) {
                throw new UpError("ENOTFOUND");
            }
        } else {
            resolved = lookup(host, deadlineMs, link);
        }
        link.check(); // never connect after an abort
        Resolved ok = new Resolved();
        ok.floor = floor;
        boolean denied = false;
        for (InetAddress a : resolved) {
            int c = owner.classOf(a);
            // class 1 on our own port would dial the relay itself
            if (c == 1 && port == owner.selfPort()) {
                // One such address fails the whole dial, even if other addresses would pass.
                throw new UpError("ELOOP");
            }
            // Class 0 is never dialed, whatever the floor. An address below the floor is dropped,
            // which is not an error by itself.
            if (c != 0 && c >= floor) {
                ok.list.add(a);
            } else {
                denied = true;
            }
        }
        if (ok.list.isEmpty()) {
            // EBLOCKED whenever the lookup returned addresses but every one was dropped.
            throw new UpError(denied ? "EBLOCKED" : "ENOTFOUND");
        }
        return ok;
    }

    /** DNS lookup on the owner's pool, bounded by the deadline and the link.
     *  The future is cancelled on every exit so a stuck lookup gets interrupted. */
    private InetAddress[] lookup(final String host, int deadlineMs, Link link) throws UpError {
        Future<InetAddress[]> f = owner.lookups().submit(new Callable<InetAddress[]>() {
            @Override
            public InetAddress[] call() throws Exception {
                return InetAddress.getAllByName(host);
            }
        });
        long deadline = System.currentTimeMillis() + deadlineMs;
        try {
            for (;;) {
                link.check();
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) throw new UpError("ETIMEDOUT");
                try {
                    // Waiting in 50 ms slices means an abort on the link is noticed within about
                    // 50 ms, even while the lookup is stuck.
                    InetAddress[] r = f.get(Math.min(left, 50), TimeUnit.MILLISECONDS);
                    if (r == null || r.length == 0) throw new UpError("ENOTFOUND");
                    return r;
                } catch (TimeoutException again) {
                    // keep waiting: bounded by the deadline and the link
                } catch (ExecutionException e) {
                    // Every lookup failure, not only an unknown host, maps to ENOTFOUND.
                    throw new UpError("ENOTFOUND"); // getAllByName's own failure
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the caught exception cleared, so code up
                    // the stack still sees it.
                    Thread.currentThread().interrupt();
                    throw new UpError("ECANCELED");
                }
            }
        } finally {
            f.cancel(true); // no-op once the result (or error) has landed
        }
    }

    /** One request to a vetted address only. On success the returned Hop's
     *  socket carries the response; the caller owns closing it. */
    Hop requestOnce(WebUrl url, Resolved dest, Ask ask, Link link,
                    int deadlineMs) throws UpError {
        long deadline = System.currentTimeMillis() + deadlineMs;
        int port = url.portOrDefault();
        // Try the vetted addresses in order.
        Socket sock = null;
        InetAddress connected = null;
        // Overwritten by each failed attempt, so the last address's failure is the one reported.
        String lastErr = "ECONNREFUSED";
        for (int i = 0; i < dest.list.size() && sock == null; i++) {
            link.check(); // aborted: don't start another connect
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) throw new UpError("ETIMEDOUT");
            // Every address but the last gets at most ATTEMPT_MS; the last one
            // gets the rest of the deadline.
            int attemptMs = i < dest.list.size() - 1 ? (int) Math.min(left, ATTEMPT_MS) : (int) left;
            Socket s = new Socket();
            // Attached before connect, so an abort can close the socket and end a blocked connect.
            link.attach(s);
            try {
                s.setTcpNoDelay(true);
                // A connect timeout of 0 would mean no limit, hence at least 1 ms.
                s.connect(new InetSocketAddress(dest.list.get(i), port), Math.max(1, attemptMs));
                sock = s;
                connected = dest.list.get(i);
            } catch (IOException e) {
                closeQuietly(s);
                link.check(); // an abort closes the socket too; report the abort reason
                lastErr = connectCode(e);
            }
        }
        if (sock == null) throw new UpError(lastErr);
        // From here on a failure leaves the socket attached to the link, and the link is what
        // closes it.
        try {
            if ("https".equals(url.scheme)) {
                sock = secure(sock, url, port, deadline, link);
            }
            sock.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
            OutputStream out = sock.getOutputStream();
            // ISO-8859-1 writes one byte per char. A char outside Latin-1 becomes '?'.
            out.write(requestHead(url, ask).getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // The body continues in this buffered stream right after the head.
            BufferedInputStream in = new BufferedInputStream(sock.getInputStream(), 16384);
            Hop h = new Hop();
            h.socket = sock;
            // the class of the address actually connected to
            h.cls = owner.classOf(connected);
            for (;;) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) throw new UpError("ETIMEDOUT");
                // left is positive here, so this never sets 0 (no limit). The body reads keep the
                // last value set here as their per-read timeout.
                sock.setSoTimeout((int) left);
                List<String> lines;
                try {
                    lines = Headers.readHead(in);
                } catch (Headers.HeadTooLong tooLong) {
                    throw new UpError("HPE_HEADER_OVERFLOW");
                }
                if (lines == null) throw new UpError("ECONNRESET");
                h.status = statusOf(lines.get(0));
                h.headers = Headers.parse(lines, 1);
                if (h.headers == null) throw new UpError("HPE_INVALID_HEADER_TOKEN");
                // Runs on every head, including 1xx ones that are then skipped.
                String framingErr = framingError(lines);
                if (framingErr != null) throw new UpError(framingErr);
                // 101 ends the loop and is returned; body() gives it an empty body.
                if (h.status >= 100 && h.status < 200 && h.status != 101) continue; // interim response
                break;
            }
            h.body = body(in, h.status, h.headers);
            return h;
        } catch (UpError e) {
            link.check(); // an abort reason wins over the error the closed socket raised
            throw e;
        } catch (IOException e) {
            link.check();
            throw new UpError(e instanceof SocketTimeoutException ? "ETIMEDOUT" : "ECONNRESET");
        }
    }

    /** TLS layer of a hop: handshake with the default socket factory (SNI by
     *  host name), then the owner's extra certificate check. */
    private Socket secure(Socket raw, WebUrl url, int port, long deadline, Link link) throws IOException {
        String host = url.hostname();
        // autoClose is true: closing the TLS socket also closes the connected raw socket.
        SSLSocket tls = (SSLSocket) factory().createSocket(raw, host, port, true);
        link.attach(tls); // a stalled handshake can be aborted like every read
        // SNI carries host names only, so IP literals are sent without it.
        if (Links.parseIp(host) == null) {
            try {
                SSLParameters sp = tls.getSSLParameters();
                sp.setServerNames(Collections.singletonList(new SNIHostName(host)));
                tls.setSSLParameters(sp);
            } catch (IllegalArgumentException ignored) { /* not a valid SNI name: handshake without it */ }
        }
        // Bounds each handshake read by what is left of the deadline.
        tls.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
        try {
            tls.startHandshake();
        } catch (IOException e) {
            link.check(); // an abort closed the socket: that's the cause
            throw new UpError(tlsCode(e));
        }
        // Any failure of the extra check, checked or unchecked, is reported as
        // ERR_TLS_CERT_ALTNAME_INVALID.
        try {
            owner.tls().verify(host, tls.getSession());
        } catch (IOException e) {
            throw new UpError("ERR_TLS_CERT_ALTNAME_INVALID");
        } catch (RuntimeException e) {
            throw new UpError("ERR_TLS_CERT_ALTNAME_INVALID");
        }
        return tls;
    }

    private SSLSocketFactory factory() {
        SSLSocketFactory f = tlsFactory;
        if (f == null) {
            tlsFactory = f = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        return f;
    }

    private static String requestHead(WebUrl url, Ask ask) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("GET ").append(url.pathAndQuery()).append(" HTTP/1.1\r\n");
        sb.append("Host: ").append(url.authority()).append("\r\n");
        sb.append("User-Agent: ").append(ask.userAgent).append("\r\n");
        sb.append("Accept: */*\r\n");
        sb.append("Accept-Encoding: ").append(ask.acceptEncoding).append("\r\n");
        // URL credentials become Basic auth. "user:p%40ss" is decoded to "user:p@ss" and sent
        // base64 encoded. Userinfo with no colon sends "user:", and a null decode result sends
        // that part empty.
        if (url.userinfo != null) {
            int c = url.userinfo.indexOf(':');
            String u = Links.decodeURIComponent(c >= 0 ? url.userinfo.substring(0, c) : url.userinfo);
            String p = c >= 0 ? Links.decodeURIComponent(url.userinfo.substring(c + 1)) : "";
            String creds = (u == null ? "" : u) + ":" + (p == null ? "" : p);
            sb.append("Authorization: Basic ")
                    .append(Base64.getEncoder().encodeToString(creds.getBytes(StandardCharsets.UTF_8)))
                    .append("\r\n");
        }
        if (ask.referer != null) sb.append("Referer: ").append(ask.referer).append("\r\n");
        if (ask.range != null) sb.append("Range: ").append(ask.range).append("\r\n");
        if (ask.ifRange != null) sb.append("If-Range: ").append(ask.ifRange).append("\r\n");
        sb.append("Connection: keep-alive\r\n\r\n");
        return sb.toString();
    }

    /** Parses the status line; only HTTP/1.1, 1.0, 2.0 and 0.9 with a
     *  three-digit status are accepted. */
    static int statusOf(String line) throws UpError {
        if (!line.startsWith("HTTP/")) throw new UpError("HPE_INVALID_CONSTANT");
        // HTTP/<digit>.<digit><SP>...
        if (line.length() < 9 || !digit(line, 5) || line.charAt(6) != '.' || !digit(line, 7)
                || line.charAt(8) != ' ') throw new UpError("HPE_INVALID_VERSION");
        if (!line.substring(5, 8).equals("1.1") && !line.substring(5, 8).equals("1.0")
                && !line.substring(5, 8).equals("2.0") && !line.substring(5, 8).equals("0.9"))
            throw new UpError("HPE_INVALID_VERSION");
        // Exactly three digits: "HTTP/1.1 2000" fails because index 12 is not a space.
        if (line.length() < 12 || !digit(line, 9) || !digit(line, 10) || !digit(line, 11)
                || (line.length() > 12 && line.charAt(12) != ' '))
            throw new UpError("HPE_INVALID_STATUS");
        return Integer.parseInt(line.substring(9, 12));
    }

    private static boolean digit(String s, int i) {
        char c = s.charAt(i);
        return c >= '0' && c <= '9';
    }

    /** Rejects ambiguous Content-Length / Transfer-Encoding framing.
     *  Returns null if the framing is unambiguous. */
    static String framingError(List<String> lines) {
        boolean hasCl = false;
        boolean hasTe = false;
        for (int i = 1; i < lines.size(); i++) {
            String ln = lines.get(i);
            int c = ln.indexOf(':');
            // Continuation lines starting with space or tab never count as Content-Length or
            // Transfer-Encoding.
            if (c <= 0 || ln.charAt(0) == ' ' || ln.charAt(0) == '\t') continue; // not a header line
            String name = ln.substring(0, c).toLowerCase(Locale.ROOT);
            String val = ln.substring(c + 1).replaceAll("^[ \t]+|[ \t]+$", "");
            if (name.equals("content-length")) {
                // Content-Length and Transfer-Encoding together are rejected, in either order.
                if (hasTe) return "HPE_INVALID_CONTENT_LENGTH";
                // A second Content-Length fails even when its value equals the first.
                if (hasCl) return "HPE_UNEXPECTED_CONTENT_LENGTH";
                // At most 18 digits: 999999999999999999 stays below Long.MAX_VALUE (about
                // 9.22e18), so body() parses it without overflow.
                if (!val.matches("\\d{1,18}")) return "HPE_INVALID_CONTENT_LENGTH";
                hasCl = true;
            } else if (name.equals("transfer-encoding")) {
                if (hasCl || val.isEmpty()) return "HPE_INVALID_TRANSFER_ENCODING";
                hasTe = true;
            }
        }
        return null;
    }

    static boolean chunked(String te) {
        // The -1 limit keeps a trailing empty token. "chunked," therefore ends in "" and is not
        // chunked.
        String[] toks = te.split(",", -1);
        // Only the last coding decides: "gzip, chunked" is chunked, while "chunked, gzip" is not.
        return toks[toks.length - 1].replaceAll("^[ \t]+|[ \t]+$", "").equalsIgnoreCase("chunked");
    }

    private static InputStream body(InputStream in, int status, Headers h) throws UpError {
        // These statuses never carry a body. The zero-length reader returns EOF without touching
        // the socket.
        if (status == 204 || status == 304 || (status >= 100 && status < 200)) return new Counted(in, 0);
        if (h.has("transfer-encoding")) {
            // A Transfer-Encoding that does not end in chunked is read until the origin closes.
            return chunked(h.text("transfer-encoding")) ? new Chunked(in) : in;
        }
        String cl = h.get("content-length");
        if (cl != null) {
            if (!cl.matches("\\d{1,18}")) throw new UpError("HPE_INVALID_CONTENT_LENGTH");
            return new Counted(in, Long.parseLong(cl));
        }
        return in; // read-to-close framing
    }

    /** Node-shaped errno for a failed connect. */
    static String connectCode(IOException e) {
        if (e instanceof SocketTimeoutException) return "ETIMEDOUT";
        if (e instanceof NoRouteToHostException) return "EHOSTUNREACH";
        String msg = e.getMessage() == null ? "" : e.getMessage();
        // Example: a message containing "ECONNREFUSED" returns that name as is.
        Matcher m = ERRNO.matcher(msg);
        if (m.find()) return m.group(1); // errno name given in the message
        String lc = msg.toLowerCase(Locale.ROOT);
        if (lc.contains("timed out")) return "ETIMEDOUT";
        if (lc.contains("network is unreachable")) return "ENETUNREACH";
        if (lc.contains("no route")) return "EHOSTUNREACH";
        // Tested after the message checks, so a more specific message wins over the exception
        // type.
        if (e instanceof ConnectException || lc.contains("refused")) return "ECONNREFUSED";
        return "ECONNRESET";
    }

    /** Handshake failure to error code: expiry errors get their own codes,
     *  every other certificate failure is CERT_UNTRUSTED. */
    static String tlsCode(IOException e) {
        // Two passes, so an expiry anywhere in the cause chain wins over a generic
        // CertificateException wrapped around it. The expiry types are themselves
        // CertificateExceptions, and a single pass would stop at the outer one.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CertificateExpiredException) return "CERT_HAS_EXPIRED";
            if (t instanceof CertificateNotYetValidException) return "CERT_NOT_YET_VALID";
        }
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CertificateException
                    || t instanceof CertPathValidatorException
                    || t instanceof CertPathBuilderException) {
                return "CERT_UNTRUSTED";
            }
        }
        if (e instanceof SocketTimeoutException) return "ETIMEDOUT";
        if (e instanceof SSLException) return "EPROTO";
        return "ECONNRESET";
    }

    private static final Pattern ERRNO =
            Pattern.compile("\\b(E[A-Z]{3,15})\\b");

    static void closeQuietly(Socket s) {
        if (s == null) return;
        try { s.close(); } catch (IOException ignored) { }
    }

    /** Exact Content-Length body reader. */
    static final class Counted extends InputStream {
        private final InputStream in;
        private long left;

        Counted(InputStream in, long left) {
            this.in = in;
            this.left = left;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // At left == 0 nothing more is read, so bytes past the body stay in the stream.
            if (left <= 0) return -1;
            if (len == 0) return 0;
            // The min is at most len, so the int cast cannot overflow.
            int r = in.read(b, off, (int) Math.min(len, left));
            if (r < 0) throw new UpError("ECONNRESET"); // origin cut us short
            left -= r;
            return r;
        }
    }

    /** Chunked body decoder: size lines of at most 15 hex digits, lines of at
     *  most about 4 KiB, and the line after each chunk's data must be empty. */
    static final class Chunked extends InputStream {
        private final InputStream in;
        private long left;
        private boolean done;
        private boolean afterData;

        Chunked(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (done) return -1;
            if (len == 0) return 0;
            if (left == 0) {
                // The line ending each chunk's data is checked lazily, on the read that needs the
                // next chunk.
                if (afterData && !line().isEmpty()) {
                    throw new UpError("HPE_INVALID_CHUNK_SIZE");
                }
                afterData = false;
                long size = sizeLine();
                if (size == 0) {
                    // Each trailer line is still subject to line()'s length limit.
                    while (!line().isEmpty()) {
                        // discard trailers up to the blank line
                    }
                    done = true;
                    return -1;
                }
                left = size;
            }
            int r = in.read(b, off, (int) Math.min(len, left));
            if (r < 0) throw new UpError("ECONNRESET");
            if ((left -= r) == 0) afterData = true;
            return r;
        }

        private long sizeLine() throws IOException {
            String l0 = line();
            int semi = l0.indexOf(';');
            // Chunk extensions after ';' are ignored.
            String field = (semi >= 0 ? l0.substring(0, semi) : l0).trim();
            // Fifteen hex digits at most: the largest size, 16^15 - 1 (about 1.15e18), fits in a
            // long, so the loop below cannot overflow.
            if (field.isEmpty() || field.length() > 15) {
                throw new UpError("HPE_INVALID_CHUNK_SIZE");
            }
            long size = 0;
            for (int i = 0; i < field.length(); i++) {
                int digit = Character.digit(field.charAt(i), 16);
                // Only 0-9, a-f and A-F pass.
                if (digit < 0 || field.charAt(i) > 'f') {
                    throw new UpError("HPE_INVALID_CHUNK_SIZE");
                }
                size = size * 16 + digit;
            }
            return size;
        }

        private String line() throws IOException {
            StringBuilder sb = new StringBuilder();
            for (;;) {
                int ch = in.read();
                // EOF inside a size line, data-end line or trailer line means the body was cut
                // short.
                if (ch < 0) throw new UpError("ECONNRESET");
                if (ch == '\n') break;
                // Checked before appending, so up to 4097 chars, counting a trailing '\r', may
                // come before '\n'.
                if (sb.length() > 4096) throw new UpError("HPE_INVALID_CHUNK_SIZE");
                sb.append((char) ch);
            }
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\r') sb.setLength(sb.length() - 1);
            return sb.toString();
        }
    }
}
