package app.zalvario.tv.relay;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The header fields of one HTTP/1.x head, looked up by name without regard to case. */
final class Headers {
    /** Bytes a head may take, start line and blank line included (node:http's default bound). */
    static final int MAX_HEAD = 16 * 1024;

    /** Characters a header name may hold besides letters and digits (RFC 9110 tchar). */
    private static final String TCHAR = "!#$%&'*+-.^_`|~";

    /** Thrown when a head runs past MAX_HEAD before its blank line. */
    static final class HeadTooLong extends IOException {
        private static final long serialVersionUID = 1L;

        HeadTooLong() {
            super("HPE_HEADER_OVERFLOW");
        }
    }

    /** Keyed by the lowercased name. */
    private final Map<String, String> fields = new HashMap<String, String>();

    private Headers() {
    }

    /**
     * The lines of a head up to its blank line, without their line ends, or null when the
     * stream ends first. Bytes are read one by one, so the body stays unread in the stream.
     */
    static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<String>();
        StringBuilder line = new StringBuilder();
        int size = 0;
        for (;;) {
            int b = in.read();
            if (b < 0) return null;
            if (++size > MAX_HEAD) throw new HeadTooLong();
            if (b != '\n') {
                // ISO-8859-1: one char per byte, so any byte survives the round trip.
                line.append((char) b);
                continue;
            }
            // A line may end in CRLF or in a bare LF.
            int n = line.length();
            if (n > 0 && line.charAt(n - 1) == '\r') line.setLength(n - 1);
            if (line.length() == 0) {
                // Blank lines before the start line are skipped, so a head never comes back
                // empty and lines.get(0) is always the start line.
                if (!lines.isEmpty()) return lines;
                continue;
            }
            lines.add(line.toString());
            line.setLength(0);
        }
    }

    /**
     * The header lines from index {@code from} on; null when a name is not a token. A line
     * starting with space or tab (an obsolete folded value) has no such name, so it is refused
     * too.
     */
    static Headers parse(List<String> lines, int from) {
        Headers h = new Headers();
        for (int i = from; i < lines.size(); i++) {
            String line = lines.get(i);
            int colon = line.indexOf(':');
            if (colon <= 0 || !token(line.substring(0, colon))) return null;
            String name = line.substring(0, colon).toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).replaceAll("^[ \t]+|[ \t]+$", "");
            // A repeated field joins the earlier one as a list, so "gzip" then "chunked" reads
            // as "gzip, chunked".
            String had = h.fields.get(name);
            h.fields.put(name, had == null ? value : had + ", " + value);
        }
        return h;
    }

    private static boolean token(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || TCHAR.indexOf(c) >= 0;
            if (!ok) return false;
        }
        return !s.isEmpty();
    }

    /** The value, or null when the field is absent. */
    String get(String name) {
        return fields.get(name.toLowerCase(Locale.ROOT));
    }

    boolean has(String name) {
        return fields.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /** The value, or "" when the field is absent. */
    String text(String name) {
        String v = get(name);
        return v == null ? "" : v;
    }
}
