/*
 * Turns strings into immutable http(s) URL values and serializes them back with href. parse first
 * strips whitespace and looks for a scheme. It then sends the tail either to absolute, which
 * splits out the authority, host and port, or to relative, which merges it with a base. Both hand
 * the path/query/fragment tail to rest, which splits it, resolves dot segments and percent-encodes
 * through encode. Hosts go through parseHost, which percent-decodes them, maps Unicode labels to
 * punycode through IDN or the local punycode encoder, and rewrites numeric hosts as dotted IPv4.
 * Relative input is resolved only against a base that passes isHttp; without one it yields null.
 */
package app.zalvario.tv.relay;

import java.io.ByteArrayOutputStream;
import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A small WHATWG-style URL parser for http(s) URLs and the relative references resolved
 * against them: absolute, fully relative, absolute-path, protocol-relative, and the
 * query/fragment variants. Hosts are lowercased, IDNs converted to punycode, IPv4 accepted
 * in any numeric notation and IPv6 compressed; other schemes are kept as an opaque path.
 */
final class WebUrl {

    /**
     * Uppercase hex digits that encode uses to write each UTF-8 byte as %XX.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    final String scheme;        // lowercased
    final String userinfo;      // encoded "user" or "user:pass", or null
    final String host;          // null when there is no authority
    final int port;             // explicit port, or -1 (default port normalized to -1)
    final String path;          // starts with '/' for special schemes
    final String query;         // null when absent (may be "")
    final String fragment;      // null when absent

    /**
     * Private, so instances come only from parse and the copy methods, and the fields always hold
     * encoded, canonical components.
     */
    private WebUrl(String scheme, String userinfo, String host, int port,
                   String path, String query, String fragment) {
        this.scheme = scheme;
        this.userinfo = userinfo;
        this.host = host;
        this.port = port;
        this.path = path;
        this.query = query;
        this.fragment = fragment;
    }

    boolean isHttp() {
        // Also requires a non-empty host, so opaque results (host null) are never accepted as a
        // base by parse.
        return host != null && ("http".equals(scheme) || "https".equals(scheme))
                && host.length() > 0;
    }

    int defaultPort() {
        // Every scheme other than https gets 80, non-http schemes included.
        return "https".equals(scheme) ? 443 : 80;
    }

    int portOrDefault() {
        return port < 0 ? defaultPort() : port;
    }

    /** Lowercase host without IPv6 brackets. */
    String hostname() {
        if (host == null) return "";
        return host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
    }

    /** host plus explicit port. */
    String authority() {
        // A default port was already dropped at parse time, so such URLs give "h" rather than
        // "h:80".
        return host + (port >= 0 ? ":" + port : "");
    }

    /** Query part including the leading '?', "" when absent. */
    String search() {
        // An empty query counts as absent here, unlike pathAndQuery and href, which still print a
        // bare "?" when query is "".
        return (query == null || query.isEmpty()) ? "" : "?" + query;
    }

    /** path+query. */
    String pathAndQuery() {
        return path + (query != null ? "?" + query : "");
    }

    String href() {
        if (host == null) {
            return scheme + ":" + path;    // no authority: the scheme and the opaque path
        }
        StringBuilder sb = new StringBuilder();
        sb.append(scheme).append("://");
        if (userinfo != null) {
            sb.append(userinfo).append('@');
        }
        // The path follows the authority directly; for http(s) it always starts with '/', because
        // rest never yields an empty path.
        sb.append(authority()).append(path);
        if (query != null) sb.append('?').append(query);
        if (fragment != null) sb.append('#').append(fragment);
        return sb.toString();
    }

    @Override
    public String toString() {
        return href();
    }

    /** A copy without query/fragment. */
    WebUrl withoutQueryAndFragment() {
        return new WebUrl(scheme, userinfo, host, port, path, null, null);
    }

    /** A copy with the given query string (leading '?' optional, "" drops it). */
    WebUrl withSearch(String search) {
        // A leading '?' is stripped before encoding, so "?a=b" and "a=b" give the same query. "?"
        // alone leaves an empty but present query, so href then ends in "?". Only an empty
        // argument removes the query. The fragment is always dropped, and '#' in the argument is
        // escaped by the QUERY set.
        String raw = search.startsWith("?") ? search.substring(1) : search;
        return new WebUrl(scheme, userinfo, host, port, path,
                search.isEmpty() ? null : encode(raw, QUERY), null);
    }

    /** Resolve {@code input} against {@code base}; null when unparseable. */
    static WebUrl parse(String input) {
        return parse(input, null);
    }

    static WebUrl parse(String input, WebUrl base) {
        if (input == null) return null;
        String s = clean(input);
        int schEnd = schemeEnd(s);
        // schEnd is the index of the first ':' and is at least 1, because a scheme needs one
        // leading letter.
        if (schEnd > 0) {
            String scheme = s.substring(0, schEnd).toLowerCase(Locale.ROOT);
            String rest = s.substring(schEnd + 1);
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                // non-special scheme (data:, mailto: ...): the whole part is one opaque path
                return new WebUrl(scheme, null, null, -1, rest, null, null);
            }
            if (base != null && base.isHttp() && scheme.equals(base.scheme)
                    && !startsWithTwoSlashes(rest)) {
                return relative(rest, base);            // same-scheme relative ("http:foo")
            }
            return absolute(scheme, skipSlashes(rest)); // absolute http(s) URL
        }
        if (base != null && base.isHttp()) {
            return relative(s, base);                   // no scheme: relative reference
        }
        return null;                                    // relative with no http(s) base
    }

    /**
     * Drops leading and trailing characters up to U+0020 (C0 controls and space) and removes every
     * tab, LF and CR inside, so "  /a\tb " becomes "/ab".
     */
    private static String clean(String s) {
        int from = 0, to = s.length();
        while (from < to && s.charAt(from) <= ' ') from++;
        while (to > from && s.charAt(to - 1) <= ' ') to--;
        StringBuilder sb = new StringBuilder(to - from);
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c != '\t' && c != '\n' && c != '\r') sb.append(c);
        }
        return sb.toString();
    }

    private static int schemeEnd(String s) {
        if (s.isEmpty() || !isAlpha(s.charAt(0))) return -1;
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ':') return i;
            // Any other character before the colon means there is no scheme, so "a b:c" returns
            // -1, as does a string without any colon.
            if (!isAlpha(c) && (c < '0' || c > '9') && c != '+' && c != '-' && c != '.') return -1;
        }
        return -1;
    }

    private static boolean isAlpha(char c) {
        return ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z');
    }

    private static boolean slash(char c) {
        // Backslash also separates path segments in http(s) URLs, so every separator test accepts
        // both characters.
        return c == '/' || c == '\\';
    }

    private static boolean startsWithTwoSlashes(String s) {
        return s.length() >= 2 && slash(s.charAt(0)) && slash(s.charAt(1));
    }

    private static String skipSlashes(String s) {
        int i = 0;
        while (i < s.length() && slash(s.charAt(i))) i++;
        return s.substring(i);
    }

    private static WebUrl absolute(String scheme, String after) {
        int end = 0;
        // The authority runs to the first slash, backslash, '?' or '#', so "h?x" gives host "h"
        // and the tail "?x".
        while (end < after.length() && !slash(after.charAt(end))
                && after.charAt(end) != '?' && after.charAt(end) != '#') end++;
        String authority = after.substring(0, end);
        String userinfo = null;
        // The last '@' splits, so "a@b@host" keeps "a@b" as userinfo, with the inner '@' encoded
        // as "%40".
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            userinfo = encodeUserinfo(authority.substring(0, at));
            authority = authority.substring(at + 1);
            if (userinfo.isEmpty()) userinfo = null;
        }
        String hostStr;
        String portStr = null;
        if (authority.startsWith("[")) {
            int close = authority.indexOf(']');
            if (close < 0) return null;
            hostStr = authority.substring(0, close + 1);
            String tail = authority.substring(close + 1);
            if (tail.length() > 0) {
                // After a bracketed IPv6 host only ":port" may follow; any other text rejects the
                // URL.
                if (tail.charAt(0) != ':') return null;
                portStr = tail.substring(1);
            }
        } else {
            // Without brackets the first ':' splits host from port, so any further colon lands in
            // portStr and fails the digit check.
            int colon = authority.indexOf(':');
            hostStr = colon < 0 ? authority : authority.substring(0, colon);
            if (colon >= 0) {
                portStr = authority.substring(colon + 1);
            }
        }
        String host = parseHost(hostStr);
        if (host == null || host.isEmpty()) return null;
        int port = -1;
        // An empty port, as in "h:", is allowed and means no port.
        if (portStr != null && portStr.length() > 0) {
            long p = 0;
            for (int i = 0; i < portStr.length(); i++) {
                char c = portStr.charAt(i);
                if (c < '0' || c > '9') return null;
                p = p * 10 + (c - '0');
                // Checking after every digit caps the value at 65535 before long can overflow on a
                // long digit string; "080" parses to 80.
                if (p > 65535) return null;
            }
            port = (int) p;
            if (port == ("https".equals(scheme) ? 443 : 80)) port = -1;
        }
        // The tail starts with a separator, '?' or '#', or is empty. An empty starting segment
        // list makes the path absolute, and "/" when there is none.
        Rest rest = rest(after.substring(end), new ArrayList<String>());
        return new WebUrl(scheme, userinfo, host, port, rest.path, rest.query, rest.fragment);
    }

    private static WebUrl relative(String after, WebUrl base) {
        if (startsWithTwoSlashes(after)) {
            // A protocol-relative "//other/x" takes only the scheme from the base.
            return absolute(base.scheme, skipSlashes(after)); // protocol-relative
        }
        if (after.isEmpty()) {
            // An empty reference yields the base without its fragment.
            return new WebUrl(base.scheme, base.userinfo, base.host, base.port,
                    base.path, base.query, null);
        }
        char first = after.charAt(0);
        if (first == '?' || first == '#') {
            // With segs null, rest only extracts query and fragment, and the base path stays. "?q"
            // replaces the query; "#f" keeps the base query and sets the fragment.
            Rest rest = rest(after, null);
            String query = first == '?' ? rest.query : base.query;
            return new WebUrl(base.scheme, base.userinfo, base.host, base.port,
                    base.path, query, rest.fragment);
        }
        List<String> segs = new ArrayList<>();
        if (!slash(first)) {
            // relative path: start from the base path minus its last segment
            String[] baseSegs = base.path.substring(1).split("/", -1);
            for (int i = 0; i < baseSegs.length - 1; i++) segs.add(baseSegs[i]);
        }
        // The added '/' gives a relative path the leading separator that the splitter in rest
        // skips.
        Rest rest = rest(slash(first) ? after : "/" + after, segs);
        return new WebUrl(base.scheme, base.userinfo, base.host, base.port,
                rest.path, rest.query, rest.fragment);
    }

    /**
     * Mutable result holder for rest; path keeps its "/" default when only query and fragment are
     * extracted.
     */
    private static final class Rest {
        String path = "/";
        String query;
        String fragment;
    }

    /**
     * Splits a path/query/fragment tail. Query and fragment are always percent-encoded.
     * With {@code segs} null the path is ignored; otherwise the path's segments are
     * encoded and appended to {@code segs} with dot segments resolved, and the joined
     * result becomes the path ("/" when empty).
     */
    private static Rest rest(String after, List<String> segs) {
        Rest rest = new Rest();
        // The fragment is cut first, so a '?' inside it stays in the fragment: "/p#a?b" has no
        // query.
        int hash = after.indexOf('#');
        if (hash >= 0) {
            rest.fragment = encode(after.substring(hash + 1), FRAGMENT);
            after = after.substring(0, hash);
        }
        int q = after.indexOf('?');
        if (q >= 0) {
            rest.query = encode(after.substring(q + 1), QUERY);
            after = after.substring(0, q);
        }
        if (segs == null) {
            return rest;    // only query and fragment are wanted
        }
        if (after.length() > 0) {
            List<String> raw = new ArrayList<>();
            int start = 1; // skip the leading '/'
            for (int i = 1; i <= after.length(); i++) {
                if (i == after.length() || slash(after.charAt(i))) {
                    // Every separator, trailing ones included, ends a segment, so "/a/" gives [a,
                    // ""], and the empty last segment keeps the trailing slash.
                    raw.add(after.substring(start, i));
                    start = i + 1;
                }
            }
            for (int s = 0; s < raw.size(); s++) {
                boolean lastRaw = s == raw.size() - 1;
                String seg = raw.get(s);
                if (isDoubleDot(seg)) {
                    // ".." pops one segment but never goes above the root, so "/../x" resolves to
                    // "/x".
                    if (!segs.isEmpty()) segs.remove(segs.size() - 1);
                    // When a dot segment is last, an empty segment is added, so "/a/b/.." becomes
                    // "/a/" and not "/a".
                    if (lastRaw) segs.add("");          // trailing-slash marker
                } else if (isSingleDot(seg)) {
                    if (lastRaw) segs.add("");
                } else {
                    // Only real segments are encoded and kept; dot segments, including their "%2e"
                    // spellings, are consumed and never reach the path.
                    segs.add(encode(seg, PATH));
                }
            }
        }
        StringBuilder p = new StringBuilder();
        for (String s : segs) p.append('/').append(s);
        // Segments are joined with '/', so backslash separators in the input come out as '/'.
        rest.path = p.length() == 0 ? "/" : p.toString();
        return rest;
    }

    private static boolean isSingleDot(String seg) {
        return seg.equals(".") || seg.equalsIgnoreCase("%2e");
    }

    private static boolean isDoubleDot(String seg) {
        String s = seg.toLowerCase(Locale.ROOT);
        return s.equals("..") || s.equals(".%2e") || s.equals("%2e.") || s.equals("%2e%2e");
    }

    // ---- host (ASCII fast path; Unicode IDNA via IDN when non-ASCII) ------------

    /** Parses and canonicalizes a host for an http(s) authority. Null on failure. */
    static String parseHost(String raw) {
        // A null result from Links.parseIpv6 rejects the host; otherwise the address is
        // re-formatted and re-bracketed.
        if (raw.startsWith("[")) {
            if (!raw.endsWith("]")) return null;
            byte[] v6 = Links.parseIpv6(raw.substring(1, raw.length() - 1));
            return v6 == null ? null : "[" + Links.formatIpv6(v6) + "]";
        }
        // lenient percent-decode first
        String domain = percentDecodeLenient(raw);
        // Decoding comes before every check below, so an escaped "%2F" becomes '/' and is
        // rejected, and escaped non-ASCII text takes the IDN path.
        boolean ascii = true;
        for (int i = 0; i < domain.length(); i++) if (domain.charAt(i) >= 0x80) ascii = false;
        if (ascii) {
            domain = domain.toLowerCase(Locale.ROOT);
        } else {
            domain = idnToAscii(domain);
            if (domain == null) return null;
        }
        if (domain.isEmpty()) return null;
        for (int i = 0; i < domain.length(); i++) {
            char c = domain.charAt(i);
            // The forbidden set covers controls, space, DEL and URL delimiters, so a host cannot
            // smuggle in separators.
            if (c <= ' ' || c == 0x7f || "#%/:<>?@[\\]^|".indexOf(c) >= 0) return null;
        }
        if (endsInNumber(domain)) {
            long n = ipv4Number(domain);
            if (n < 0) return null;
            // The 32-bit value is printed as four decimal octets; >>> keeps the top byte
            // non-negative.
            domain = (n >>> 24) + "." + ((n >> 16) & 255) + "." + ((n >> 8) & 255) + "." + (n & 255);
        }
        return domain;
    }

    /**
     * Converts a Unicode domain to its ASCII (punycode) form label by label.
     *
     * @return the ACE host, or null when a label fails conversion
     */
    static String idnToAscii(String domain) {
        // the ideographic and fullwidth/halfwidth full stops also separate labels
        domain = domain.replace('\u3002', '.').replace('\uFF0E', '.').replace('\uFF61', '.');
        String[] labels = domain.split("\\.", -1);      // keep the root label's empty tail
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            // Each label is converted on its own, and one failure rejects the whole host; an empty
            // trailing root label passes through as "".
            String ace = labelToAscii(labels[i]);
            if (ace == null) return null;
            if (i > 0) out.append('.');
            out.append(ace);
        }
        return out.toString();
    }

    /** Per-label ToASCII; null when the label cannot be converted. */
    private static String labelToAscii(String label) {
        // labels with joiners are rejected
        if (label.indexOf('\u200C') >= 0 || label.indexOf('\u200D') >= 0) return null;
        // Labels without deviation characters go straight through IDN.toASCII; pure ASCII ones are
        // only lowercased.
        if (!hasDeviation(label)) {
            if (isAscii(label)) return label.toLowerCase(Locale.ROOT);
            String ace;
            try {
                ace = IDN.toASCII(label, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
            } catch (IllegalArgumentException e) {
                return null;
            }
            // Output containing '.' would add labels, so such a label is refused.
            return ace.indexOf('.') < 0 ? ace : null;
        }
        // deviation characters are kept (capital sharp s becomes ß); the runs between them
        // are mapped through IDN and the whole label is punycoded here
        StringBuilder mapped = new StringBuilder();
        int start = 0;
        for (int i = 0; i <= label.length(); i++) {
            char c = i < label.length() ? label.charAt(i) : '\0';
            // The loop runs one step past the end, and i == length flushes the final run.
            if (i >= label.length() || c == '\u00DF' || c == '\u03C2' || c == '\u1E9E') {
                String part = label.substring(start, i);
                if (!part.isEmpty()) {
                    if (isAscii(part)) {
                        mapped.append(part.toLowerCase(Locale.ROOT));
                    } else {
                        try {
                            // The round trip through toASCII and toUnicode gives the IDN-mapped
                            // Unicode form of the run, which is then joined with the kept
                            // deviation characters.
                            mapped.append(IDN.toUnicode(IDN.toASCII(part, IDN.ALLOW_UNASSIGNED),
                                    IDN.ALLOW_UNASSIGNED));
                        } catch (IllegalArgumentException e) {
                            return null;
                        }
                    }
                }
                if (i < label.length()) {
                    mapped.append(c == '\u1E9E' ? '\u00DF' : c);
                }
                start = i + 1;
            }
        }
        if (mapped.indexOf(".") >= 0) return null;
        // For "straße", the runs "stra" and "e" are lowercased ASCII and ß is kept, so the label
        // becomes "xn--" plus the punycode of "straße".
        return "xn--" + punycode(mapped.toString());
    }

    private static boolean isAscii(String s) {
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) >= 0x80) return false;
        return true;
    }

    /** True when the label contains ß, ς, ẞ, ZWNJ or ZWJ. */
    private static boolean hasDeviation(String s) {
        // ZWNJ and ZWJ are also reported, but labelToAscii rejects them first, so only ß, ς and ẞ
        // ever reach its deviation branch.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00DF' || c == '\u03C2' || c == '\u1E9E'
                    || c == '\u200C' || c == '\u200D') return true;
        }
        return false;
    }

    /** WHATWG "ends in a number": the last non-empty label is all digits or a valid
     *  IPv4 number part. */
    private static boolean endsInNumber(String host) {
        // For "1.2.3.4." the trailing empty label is skipped and "4" is tested; for "example.com."
        // the test is on "com", which is not a number.
        String[] parts = host.split("\\.", -1);
        int last = parts.length;
        if (parts[last - 1].isEmpty()) {
            if (last == 1) return false;
            last--;
        }
        String label = parts[last - 1];
        if (label.isEmpty()) return false;
        boolean decimal = true;
        for (int i = 0; i < label.length(); i++)
            if (label.charAt(i) < '0' || label.charAt(i) > '9') decimal = false;
        // Besides pure decimal, "0x1f" or "0x" count as numbers, but "1a" does not.
        return decimal || ipv4Part(label) >= 0;
    }

    /**
     * WHATWG IPv4 number parsing; -1 when the host is not a valid IPv4 address.
     */
    private static long ipv4Number(String host) {
        String[] parts = host.split("\\.", -1);
        int numbers = parts.length;
        // Only one trailing dot is ignored; in "1..2" the empty inner part fails ipv4Part.
        if (parts[numbers - 1].isEmpty() && numbers > 1) numbers--;  // one trailing dot is ignored
        // More than four parts means the host cannot be IPv4, and parseHost returns null.
        if (numbers > 4) return -1;
        long[] seg = new long[numbers];
        for (int i = 0; i < numbers; i++) {
            seg[i] = ipv4Part(parts[i]);
            if (seg[i] < 0) return -1;
        }
        // Every part but the last must fit in one byte.
        for (int i = 0; i < numbers - 1; i++) if (seg[i] > 255) return -1;
        long last = seg[numbers - 1];
        // The last part fills the remaining bytes, so with n parts it must be below 2^(8*(5-n)):
        // one part below 2^32, four parts below 256.
        if (last >= (1L << (5 - numbers) * 8)) return -1;
        long addr = last;
        for (int i = 0; i < numbers - 1; i++) addr += seg[i] << (3 - i) * 8;
        return addr;
    }

    private static long ipv4Part(String s) {
        if (s.isEmpty()) return -1;
        int radix = 10;
        // "0x"/"0X" selects hex, and a leading "0" followed by more characters selects octal; "0x"
        // and a lone "0" both yield 0.
        if (s.length() >= 2 && s.charAt(0) == '0'
                && (s.charAt(1) == 'x' || s.charAt(1) == 'X')) {
            radix = 16;
            s = s.substring(2);
        } else if (s.length() >= 2 && s.charAt(0) == '0') {
            radix = 8;
            s = s.substring(1);
        }
        if (s.isEmpty()) return 0;
        long value = 0;
        for (int i = 0; i < s.length(); i++) {
            int d = hex(s.charAt(i));
            // hex() also accepts a-f, so this range check is what rejects them in decimal and
            // octal, and "08" fails.
            if (d < 0 || d >= radix) return -1;
            if (value > 1099511627520L) continue;       // already out of range: stop growing,
            value = value * radix + d;                  // the range checks still reject it
        }
        return value;
    }

    private static String percentDecodeLenient(String s) {
        // Without a '%' the input string itself is returned.
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            // Only '%' followed by two hex digits is decoded; any other '%' is copied literally.
            if (b[i] == '%' && i + 2 < b.length && hex(b[i + 1]) >= 0 && hex(b[i + 2]) >= 0) {
                out.write(hex(b[i + 1]) * 16 + hex(b[i + 2]));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        // The bytes are decoded as UTF-8, so malformed sequences become U+FFFD, which then goes
        // through the IDN path.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- percent encoding -------------------------------------------------------

    private static final int USERINFO = 4;

    /** True when code point {@code c} must be percent-encoded in component {@code set}. */
    private static boolean encodes(int c, int set) {
        // '%' is in no set, so existing escapes pass through encode unchanged.
        if (c < 0x20 || c > 0x7e) return true;          // C0 controls, DEL, non-ASCII
        switch (set) {
            case FRAGMENT: return c == ' ' || c == '"' || c == '<' || c == '>' || c == '`';
            case QUERY:    return c == ' ' || c == '"' || c == '#' || c == '<'
                                   || c == '>' || c == '\'';
            case PATH:
                return c == ' ' || c == '"' || c == '#' || c == '<' || c == '>' || c == '?'
                        || c == '^' || c == '`' || c == '{' || c == '}';
            // The default case, used for USERINFO, also escapes "/:;=@[\]^|", so these cannot
            // break the authority.
            default:       return " \"#<>?`{}/:;=@[\\]^|".indexOf(c) >= 0;
        }
    }

    private static final int QUERY = 2;
    private static final int FRAGMENT = 1;
    private static final int PATH = 3;

    private static String encodeUserinfo(String s) {
        int colon = s.indexOf(':');
        if (colon < 0) return encode(s, USERINFO);
        String user = encode(s.substring(0, colon), USERINFO);
        String pass = encode(s.substring(colon + 1), USERINFO);
        // "user:" keeps only "user", while ":pass" keeps an empty user before the colon.
        return pass.isEmpty() ? user : user + ":" + pass;
    }

    /** Copy-on-first-escape percent encoding (UTF-8) for the given component set. */
    static String encode(String s, int set) {
        StringBuilder b = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80 && !encodes(c, set)) {
                if (b != null) b.append(c);
                continue;
            }
            // The builder starts with the untouched prefix; if nothing needs escaping, the
            // original string is returned without copying.
            if (b == null) b = new StringBuilder(s.substring(0, i));
            int cp = c;
            if (Character.isHighSurrogate(c) && i + 1 < s.length()
                    && Character.isLowSurrogate(s.charAt(i + 1))) {
                // A surrogate pair is combined, so a supplementary character becomes one four-byte
                // UTF-8 sequence rather than two replacement characters.
                cp = Character.toCodePoint(c, s.charAt(++i));
            } else if (Character.isSurrogate(c)) {
                cp = 0xFFFD;    // lone surrogate
            }
            byte[] utf8 = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
            for (byte bb : utf8) {
                // Each UTF-8 byte becomes a %XX triplet, so a space becomes "%20".
                b.append('%').append(HEX[(bb >> 4) & 0xF]).append(HEX[bb & 0xF]);
            }
        }
        return b == null ? s : b.toString();
    }

    private static int hex(int c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    /* ---- RFC 3492 punycode encoder, used by labelToAscii for labels with deviation
     * characters. */

    private static final int PC_BASE = 36, PC_TMIN = 1, PC_TMAX = 26, PC_SKEW = 38,
            PC_DAMP = 700, PC_INITIAL_BIAS = 72, PC_INITIAL_N = 0x80;

    static String punycode(String label) {
        List<Integer> cps = new ArrayList<>();
        for (int off = 0; off < label.length();) {
            int cp = label.codePointAt(off);
            cps.add(cp);
            off += Character.charCount(cp);
        }
        StringBuilder out = new StringBuilder();
        // Basic code points (below 0x80) are copied first in their original order, followed by '-'
        // only if there were any.
        for (int cp : cps) if (cp < PC_INITIAL_N) out.append((char) cp);
        int basic = out.length();
        if (basic > 0) out.append('-');
        int n = PC_INITIAL_N, bias = PC_INITIAL_BIAS, handled = basic;
        long delta = 0;
        while (handled < cps.size()) {
            int m = Integer.MAX_VALUE;
            for (int cp : cps) if (cp >= n && cp < m) m = cp;
            // delta skips over every value between n and m for all handled+1 positions; long keeps
            // this product from overflowing int.
            delta += (long) (m - n) * (handled + 1);
            n = m;
            for (int cp : cps) {
                if (cp < n) delta++;
                if (cp == n) {
                    long q = delta;
                    for (int k = PC_BASE; ; k += PC_BASE) {
                        // The threshold t is k minus bias, clamped to [1, 26]; digits are emitted
                        // until q falls below t, forming the variable-length integer.
                        int t = k <= bias ? PC_TMIN : k >= bias + PC_TMAX ? PC_TMAX : k - bias;
                        if (q < t) break;
                        out.append(punyDigit((int) (t + (q - t) % (PC_BASE - t))));
                        q = (q - t) / (PC_BASE - t);
                    }
                    out.append(punyDigit((int) q));
                    // The bias is re-adapted after each encoded code point; the first adaptation
                    // is damped by PC_DAMP instead of halved.
                    bias = pcAdapt(delta, handled + 1, handled == basic);
                    delta = 0;
                    handled++;
                }
            }
            delta++;
            n++;
        }
        return out.toString();
    }

    private static int pcAdapt(long delta, int points, boolean first) {
        delta = first ? delta / PC_DAMP : delta / 2;
        delta += delta / points;
        int k = 0;
        // The bound is (35 * 26) / 2 = 455; each division by 35 adds one base step to k.
        while (delta > ((PC_BASE - PC_TMIN) * PC_TMAX) / 2) {
            delta /= PC_BASE - PC_TMIN;
            k += PC_BASE;
        }
        return (int) (k + (long) (PC_BASE - PC_TMIN + 1) * delta / (delta + PC_SKEW));
    }

    private static char punyDigit(int d) {
        // 26 + 22 = 48, the code of '0', so digit values 26..35 map to '0'..'9'.
        return (char) (d < 26 ? d + 'a' : d + 22);     // 26..35 -> '0'..'9'
    }
}
