package app.zalvario.tv.relay;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure helpers for the relay's stream links: cleaning up a typed server address, the /px/ token
 * format, rewriting the addresses inside an HLS playlist, classifying an address, and wording a
 * connection failure.
 */
final class Links {

  static final String PRODUCT = "ZALVARIO TV";

  /** Longest run of token characters between "~/" breaks. */
  static final int TOKEN_PIECE = 200;

  /** Zero-width and bidi control characters stripped from a typed server address. */
  static final Pattern INVISIBLE = Pattern.compile("[\u200B-\u200F\u202A-\u202E\u2060-\u2069\u061C\uFEFF]");

  // Whitespace as JavaScript's /\s/ defines it, which Character.isWhitespace does not match
  // (U+00A0 is included here, U+FEFF too).
  static boolean jsSpace(char c) {
    return c == ' ' || (c >= '\t' && c <= '\r') || c == '\u00A0' || c == '\u1680'
      || (c >= '\u2000' && c <= '\u200A') || c == '\u2028' || c == '\u2029' || c == '\u202F'
      || c == '\u205F' || c == '\u3000' || c == '\uFEFF';
  }

  static String jsTrim(String s) {
    int n = s.length();
    int a = 0, b = n;
    while (a < b && jsSpace(s.charAt(a))) a++;
    while (b > a && jsSpace(s.charAt(b - 1))) b--;
    return s.substring(a, b);
  }

  /** What a token carries once it is read. */
  static final class Token {
    /** Where the bytes actually live, decoded out of the token. */
    WebUrl url;
    /** Value of the ~f option, 1 to 3; 1 when absent. */
    int floor = 1;
    /** User agent from the ~u option, or "" for none — already checked printable. */
    String ua = "";
    /** Referer from the ~r option, an http(s) URL, or "" for none. */
    String referer = "";
  }

  // ── The server address ─────────────────────────────────────────────────────────────────────

  private static final Pattern SCHEME_TYPO = Pattern.compile("^(https?):/*", Pattern.CASE_INSENSITIVE);
  private static final Pattern HAS_SCHEME = Pattern.compile("^[a-z][a-z0-9+.-]*://", Pattern.CASE_INSENSITIVE);
  private static final Pattern QUERY_TAIL = Pattern.compile("[?#][^\n\r\u2028\u2029]*\\z");
  private static final Pattern TRAILING_SLASHES = Pattern.compile("/+\\z");
  private static final Pattern ENDPOINT = Pattern.compile("/(player_api\\.php|get\\.php|c)\\z", Pattern.CASE_INSENSITIVE);

  /** A typed server address cleaned up: invisible characters and surrounding whitespace dropped,
   *  a mistyped scheme separator repaired, http:// assumed when no scheme is given, and any query,
   *  trailing slashes and API endpoint removed. */
  static String normaliseServer(String raw) {
    // Invisible characters are removed before trimming, so whitespace hidden behind a zero-width
    // character at either end is still trimmed.
    String server = jsTrim(INVISIBLE.matcher(raw == null ? "" : raw).replaceAll(""));
    if (server.isEmpty()) return "";
    Matcher mangled = SCHEME_TYPO.matcher(server);
    if (mangled.find()) server = mangled.group(1).toLowerCase(Locale.ROOT) + "://" + server.substring(mangled.end());
    if (!HAS_SCHEME.matcher(server).find()) server = "http://" + server;
    server = QUERY_TAIL.matcher(server).replaceFirst("");
    server = TRAILING_SLASHES.matcher(server).replaceFirst("");
    server = ENDPOINT.matcher(server).replaceFirst("");
    return TRAILING_SLASHES.matcher(server).replaceFirst("");
  }

  /** The option suffix of a token: ~f with the floor when above one, ~u with the user agent and
   *  ~r with the referer, both in base64url. */
  static String tokenOptions(int floor, String ua, String referer) {
    StringBuilder tail = new StringBuilder();
    // Floor 1 is the default in Token, so it is never written.
    if (floor > 1) tail.append("~f").append(floor);
    if (ua != null && !ua.isEmpty()) tail.append("~u").append(b64url(ua));
    if (referer != null && !referer.isEmpty()) tail.append("~r").append(b64url(referer));
    return tail.toString();
  }

  /** Breaks a long token into pieces of TOKEN_PIECE characters joined by "~/". */
  static String pieces(String p) {
    if (p.length() <= TOKEN_PIECE) return p;
    // Sized for the two characters of each "~/" break. A 450-character token breaks at 200 and
    // 400, adding 4 characters.
    StringBuilder out = new StringBuilder(p.length() + (p.length() / TOKEN_PIECE) * 2);
    for (int at = 0; at < p.length(); at += TOKEN_PIECE) {
      if (at > 0) out.append("~/");
      out.append(p, at, Math.min(p.length(), at + TOKEN_PIECE));
    }
    return out.toString();
  }

  /** Puts a token split by pieces() back together; null when every piece is marked as continued. */
  static String joinToken(String p) {
    StringBuilder token = new StringBuilder();
    // Each piece that ends in "~" continues into the next "/" segment. The first piece without it
    // ends the token, and whatever follows (the file name) is ignored. For example,
    // "AAAA~/BBBB/live.ts" gives "AAAABBBB".
    for (String piece : p.split("/", -1)) {
      if (!piece.endsWith("~")) return token.append(piece).toString();
      token.append(piece, 0, piece.length() - 1);
    }
    return null;
  }

  // ── The token ──────────────────────────────────────────────────────────────────────────────

  /** Token head: base64url with optional padding. */
  private static final Pattern TOKEN = Pattern.compile("^[A-Za-z0-9_-]+={0,2}$");
  private static final Pattern B64 = Pattern.compile("^[A-Za-z0-9_-]+$");
  private static final Pattern FLOOR = Pattern.compile("^[1-3]$");

  /** Reads a token; null when any part of it is malformed. */
  static Token parseToken(String path) {
    // The -1 limit keeps empty parts, so a trailing "~" or a doubled "~~" becomes an empty option
    // and rejects the token.
    String[] parts = (path == null ? "" : path).split("~", -1);
    // Padding is allowed on the head only. The B64 pattern for option values has no '='.
    if (!TOKEN.matcher(parts[0]).matches()) return null;
    Token token = new Token();
    String decoded = fromB64url(parts[0]);
    if (decoded == null) return null;
    token.url = WebUrl.parse(decoded);
    if (token.url == null) return null;
    for (int i = 1; i < parts.length; i++) {
      char kind = parts[i].isEmpty() ? '\0' : parts[i].charAt(0);
      String rest = parts[i].isEmpty() ? "" : parts[i].substring(1);
      // Only 1 to 3 is accepted. Any other ~f value falls through to the final return null. A
      // repeated option overwrites the earlier one.
      if (kind == 'f' && FLOOR.matcher(rest).matches()) { token.floor = rest.charAt(0) - '0'; continue; }
      if ((kind == 'u' || kind == 'r') && B64.matcher(rest).matches()) {
        String text = fromB64url(rest);
        if (text == null || !printable(text)) return null;
        // Trimming happens after the printable check, so a user agent of only spaces passes and is
        // stored as "".
        if (kind == 'u') { token.ua = jsTrim(text); continue; }
        // The referer must be an http/https URL, not just printable text.
        WebUrl r = parseHttpUrl(text);
        if (r == null) return null;
        // The referer is stored in href form, not as the decoded text.
        token.referer = r.href();
        continue;
      }
      return null;
    }
    return token;
  }

  /** The /px/ path for a stream: the token in pieces, the file name, then the original query. */
  static String pxPath(WebUrl url, String opts) {
    WebUrl clean = url.withoutQueryAndFragment();
    // The token encodes the URL without its query. The query is appended after the file name, and
    // the fragment is dropped. The options go inside pieces(), so a "~/" break may fall within
    // them; joinToken() restores them before parsing.
    return "/px/" + pieces(b64url(clean.href()) + opts) + fileSuffix(clean) + url.search();
  }

  /** The last path segment, decoded and reduced to at most 64 safe characters, as "/name";
   *  "" when nothing usable is left. */
  static String fileSuffix(WebUrl url) {
    String name = url.path.substring(url.path.lastIndexOf('/') + 1);
    String decoded = decodeURIComponent(name);
    if (decoded != null) name = decoded;
    StringBuilder out = new StringBuilder(name.length());
    for (int j = 0; j < name.length(); j++) {
      char c = name.charAt(j);
      boolean keep = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
        || c == '_' || c == '.' || c == '-';
      out.append(keep ? c : '_');
    }
    // The last 64 characters are kept so that a file extension survives. A name that decodes to
    // "✓live.m3u8" becomes "_live.m3u8". A name whose escapes do not decode is used raw, with each
    // '%' turned into '_'.
    String tail = out.length() > 64 ? out.substring(out.length() - 64) : out.toString();
    // "." and ".." are dropped so the suffix never forms a dot segment.
    return tail.isEmpty() || tail.equals(".") || tail.equals("..") ? "" : "/" + tail;
  }

  /**
   * The name must follow ':' or ',', so an attribute whose name merely ends in URI is not matched.
   */
  private static final Pattern URI_ATTRIBUTE = Pattern.compile(
    "([:,][\\s\\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]*)(URI|SERVER-URI)=\"([^\"]*)\"");

  /** Points every URI line and every URI / SERVER-URI attribute of an HLS playlist at the relay;
   *  references that do not resolve to http(s) stay as they are. */
  static String rewritePlaylist(String text, WebUrl base, int floor, String ua, String referer) {
    String opts = tokenOptions(floor, ua, referer);
    // The -1 limit keeps a trailing empty line.
    String[] lines = text.split("\n", -1);
    StringBuilder out = new StringBuilder(text.length() + (text.length() / 2));
    for (int n = 0; n < lines.length; n++) {
      if (n > 0) out.append('\n');
      String line = lines[n];
      // A trailing CR is kept so CRLF playlists keep their line endings.
      String eol = line.endsWith("\r") ? "\r" : "";
      String body = eol.isEmpty() ? line : line.substring(0, line.length() - 1);
      String t = jsTrim(body);
      if (t.isEmpty()) {
        out.append(line);
        continue;
      }
      if (t.charAt(0) == '#') {
        if (!t.startsWith("#EXT")) {
          out.append(line);
          continue;
        }
        // Attributes are rewritten in the untrimmed body, so indentation and the surrounding text
        // stay as they were.
        Matcher uri = URI_ATTRIBUTE.matcher(body);
        StringBuffer rewritten = new StringBuffer();
        while (uri.find()) {
          String value = proxyUri(uri.group(3), base, opts);
          // The proxied path can carry '$' or '\' from the original query, which appendReplacement
          // would otherwise read as group references.
          uri.appendReplacement(rewritten, Matcher.quoteReplacement(
            uri.group(1) + uri.group(2) + "=\"" + value + "\""));
        }
        uri.appendTail(rewritten);
        out.append(rewritten).append(eol);
        continue;
      }
      // A URI line is written back trimmed of surrounding whitespace.
      out.append(proxyUri(t, base, opts)).append(eol);
    }
    return out.toString();
  }

  static String proxyUri(String text, WebUrl base, String opts) {
    WebUrl target = WebUrl.parse(text, base);
    // Text that does not parse, or resolves to something other than http(s), is returned exactly
    // as written.
    return target != null && target.isHttp() ? pxPath(target, opts) : text;
  }

  /**
   * Where an address points — 0 unusable (unspecified, link-local, multicast, or not an IP
   * literal at all), 1 loopback, 2 a private network, 3 the open internet.
   */
  static int addressClass(String host) {
    String h = host == null ? "" : host.toLowerCase(Locale.ROOT);
    // Brackets and an IPv6 zone such as "%eth0" are stripped before parsing.
    if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
    int zone = h.indexOf('%');
    if (zone >= 0) h = h.substring(0, zone);
    byte[] address = parseIp(h);
    // Host names are never resolved here, so any name that is not a literal classifies as 0.
    return address == null ? 0 : addressClass(address);
  }

  static int addressClass(byte[] a) {
    if (a.length == 16) {
      // An address of the form ::ffff:a.b.c.d is classified as the IPv4 address it carries.
      boolean v4mapped = a[10] == (byte) 0xFF && a[11] == (byte) 0xFF;
      for (int i = 0; i < 10; i++) if (a[i] != 0) v4mapped = false;
      if (v4mapped) return addressClass(new byte[]{a[12], a[13], a[14], a[15]});
      boolean loopback = true;
      for (int i = 0; i < 15; i++) if (a[i] != 0) loopback = false;
      // "::" is unusable and "::1" is loopback.
      if (loopback && a[15] == 0) return 0;
      if (loopback && a[15] == 1) return 1;
      int first = ((a[0] & 0xFF) << 8) | (a[1] & 0xFF);
      // fe80::/10 uses the 0xFFC0 mask and ff00::/8 uses 0xFF00. The next line tests fc00::/7.
      if ((first & 0xFFC0) == 0xFE80 || (first & 0xFF00) == 0xFF00) return 0;  // link-local / multicast
      if ((first & 0xFE00) == 0xFC00) return 2;  // unique-local
      return 3;
    }
    if (a.length != 4) return 0;
    int o0 = a[0] & 0xFF, o1 = a[1] & 0xFF;
    if (o0 == 0 || o0 >= 224 || (o0 == 169 && o1 == 254)) return 0;  // unspecified / multicast / link-local
    if (o0 == 127) return 1;
    if (o0 == 10 || (o0 == 172 && o1 >= 16 && o1 <= 31) || (o0 == 192 && o1 == 168)
        || (o0 == 100 && o1 >= 64 && o1 <= 127)) return 2;  // RFC1918 / CGNAT
    return 3;
  }

  /** An IPv4 or IPv6 literal as bytes, or null. */
  static byte[] parseIp(String h) {
    byte[] v4 = parseIpv4(h);
    return v4 != null ? v4 : h.indexOf(':') >= 0 ? parseIpv6(h) : null;
  }

  static byte[] parseIpv4(String h) {
    String[] parts = h.split("\\.", -1);
    if (parts.length != 4) return null;
    byte[] out = new byte[4];
    for (int i = 0; i < 4; i++) {
      String p = parts[i];
      if (p.isEmpty() || p.length() > 3 || (p.length() > 1 && p.charAt(0) == '0')) return null;
      int value = 0;
      for (int j = 0; j < p.length(); j++) {
        int digit = p.charAt(j);
        if (digit < '0' || digit > '9') return null;
        value = value * 10 + (digit - '0');
      }
      if (value > 255) return null;
      out[i] = (byte) value;
    }
    return out;
  }

  static byte[] parseIpv6(String h) {
    if (h.isEmpty()) return null;
    int[] groups = new int[8];
    int n = 0, gap = -1, i = 0;
    if (h.startsWith("::")) {
      if (h.length() == 2) return new byte[16];
      i = 2;
      gap = 0;
    } else if (h.startsWith(":")) return null;
    while (i < h.length()) {
      if (n == 8) return null;
      if (h.charAt(i) == ':') {
        if (gap >= 0) return null;
        gap = n;
        i++;
        continue;
      }
      int group = 0, start = i;
      // A group reads at most 4 hex digits. A fifth digit is then rejected at the ':' check below.
      while (i < h.length() && i - start < 4 && hexDigit(h.charAt(i)) >= 0) {
        group = group * 16 + hexDigit(h.charAt(i));
        i++;
      }
      // The hex digits already read are discarded, and the whole tail from start is reparsed as
      // IPv4. It needs two free groups.
      if (i < h.length() && h.charAt(i) == '.') {  // dotted IPv4 tail, filling the last two groups
        if (n > 6) return null;
        byte[] v4 = parseIpv4(h.substring(start));
        if (v4 == null) return null;
        groups[n++] = ((v4[0] & 0xFF) << 8) | (v4[1] & 0xFF);
        groups[n++] = ((v4[2] & 0xFF) << 8) | (v4[3] & 0xFF);
        break;
      }
      if (i == start) return null;
      groups[n++] = group;
      if (i == h.length()) break;
      if (h.charAt(i) != ':') return null;
      i++;
      // A single trailing ':' is rejected. A trailing "::" is handled as a gap on the next pass.
      if (i == h.length()) return null;
    }
    if (gap >= 0) {
      // For "1:2::7", groups are [1,2,7], gap=2 and after=1, so full is [1,2,0,0,0,0,0,7].
      int after = n - gap;
      int[] full = new int[8];
      System.arraycopy(groups, 0, full, 0, gap);
      System.arraycopy(groups, gap, full, 8 - after, after);
      // "::" must stand for at least one zero group, so eight groups plus a gap is rejected.
      if (n == 8) return null;
      groups = full;
    } else if (n != 8) return null;
    byte[] out = new byte[16];
    for (i = 0; i < 8; i++) {
      out[i * 2] = (byte) (groups[i] >> 8);
      out[i * 2 + 1] = (byte) groups[i];
    }
    return out;
  }

  /** IPv6 text with the longest run of two or more zero groups collapsed. */
  static String formatIpv6(byte[] a) {
    int[] groups = new int[8];
    for (int i = 0; i < 8; i++) groups[i] = ((a[i * 2] & 0xFF) << 8) | (a[i * 2 + 1] & 0xFF);
    int bestAt = -1, bestLen = 1;  // runs of one stay written out
    for (int i = 0; i < 8; ) {
      if (groups[i] != 0) { i++; continue; }
      int j = i;
      while (j < 8 && groups[j] == 0) j++;
      // The strict '>' means that on a tie the first run wins. For example, 2001:db8:0:0:1:0:0:1
      // gives "2001:db8::1:0:0:1".
      if (j - i > bestLen) { bestAt = i; bestLen = j - i; }
      i = j;
    }
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < 8; ) {
      if (i == bestAt) {
        // A middle run needs only one ':' because the preceding group already wrote its own.
        out.append(i == 0 ? "::" : ":");
        i += bestLen;
        continue;
      }
      out.append(Integer.toHexString(groups[i]));
      if (i < 7) out.append(':');
      i++;
    }
    return out.toString();
  }

  private static int hexDigit(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
  }

  // ── Naming what went wrong, without repeating where it came from ───────────────────────────

  /** A user-facing message for a connection error code; anything not shaped like a code reads
   *  as ERROR. */
  static String reachError(String code) {
    // Only uppercase, identifier-shaped codes of 2 to 41 characters get through. A host name, URL
    // or any other text shows as "ERROR" instead.
    if (code == null || !code.matches("^[A-Z][A-Z0-9_]{1,40}$")) code = "ERROR";
    if (code.equals("ETOOMANYREDIRECTS")) return "Too many redirects";
    if (code.equals("EBADREDIRECT")) return "The server redirected to an address that cannot be used";
    if (code.equals("ELOOP")) return "That address points back at ZALVARIO TV";
    if (code.equals("EBLOCKED")) return "The server pointed to an address ZALVARIO TV won't open";
    if (isCertCode(code)) return "The server's security certificate isn't valid (" + code + ")";
    if (code.equals("EENCODING")) return "The server answered in a format ZALVARIO TV does not know";
    if (code.equals("ETOOBIG")) return "The server sent far more than expected";
    if (code.startsWith("Z_")) return "The server's answer arrived damaged (" + code + ")";
    return "Can't reach the server (" + code + ")";
  }

  /** TLS certificate error codes. */
  static boolean isCertCode(String code) {
    switch (code) {
      case "UNABLE_TO_GET_ISSUER_CERT", "UNABLE_TO_GET_ISSUER_CERT_LOCALLY",
        "SELF_SIGNED_CERT_IN_CHAIN", "DEPTH_ZERO_SELF_SIGNED_CERT",
        "UNABLE_TO_VERIFY_LEAF_SIGNATURE", "CERT_HAS_EXPIRED",
        "CERT_NOT_YET_VALID", "CERT_UNTRUSTED", "ERR_TLS_CERT_ALTNAME_INVALID": return true;
      default: return false;
    }
  }

  /** An http(s) URL read from trimmed text, or null. */
  static WebUrl parseHttpUrl(String s) {
    if (s == null || jsTrim(s).isEmpty()) return null;
    WebUrl url = WebUrl.parse(jsTrim(s));
    return url != null && url.isHttp() ? url : null;
  }

  /** Decoded text must be non-empty, at most 512 characters, and printable ASCII (0x20..0x7E). */
  static boolean printable(String s) {
    // The length limit counts decoded characters, not token characters.
    if (s.isEmpty() || s.length() > 512) return false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c < 0x20 || c > 0x7e) return false;
    }
    return true;
  }

  // ── Primitives: base64 / URI percent-encoding / byte sniffing ──────────────────────────────

  /** base64url (RFC 4648 §5) with no '=' padding. */
  static String b64url(String s) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  /** Inverse of b64url; null when the text is not valid base64url. */
  static String fromB64url(String s) {
    try {
      // Padding is optional for this decoder. Bytes that are not valid UTF-8 become U+FFFD instead
      // of failing, and printable() then rejects them.
      return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException bad) {
      return null;
    }
  }

  /** encodeURIComponent: unreserved = A-Z a-z 0-9 - _ . ! ~ * ' ( ). A surrogate pair is
   *  encoded as one code point in 4 UTF-8 bytes; a lone surrogate throws, like JS's URIError. */
  static String encodeURIComponent(String s) {
    StringBuilder out = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      int cp = s.charAt(i);
      if ((cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z') || (cp >= '0' && cp <= '9')
          || "-_.!~*'()".indexOf(cp) >= 0) {
        out.append((char) cp);
        continue;
      }
      // A lone surrogate half has no UTF-8 form — encodeURIComponent makes it a URIError.
      if (Character.isHighSurrogate((char) cp)) {
        if (i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
          cp = Character.toCodePoint((char) cp, s.charAt(i + 1));
          i++; // consume the trailing low surrogate
        } else {
          // high surrogate with no low → URIError, exactly as JS.
          throw new IllegalArgumentException("URI malformed");
        }
      } else if (Character.isSurrogate((char) cp)) {
        // lone low surrogate → URIError, exactly as JS.
        throw new IllegalArgumentException("URI malformed");
      }
      // Emit the code point as UTF-8 bytes (4 bytes for astral, 1-3 for BMP).
      byte[] bytes = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
      for (byte b : bytes) {
        // Masking with 15 lets negative bytes index HEX correctly.
        out.append('%').append(HEX[(b >> 4) & 15]).append(HEX[b & 15]);
      }
    }
    return out.toString();
  }

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  /** decodeURIComponent with strict UTF-8; null on a malformed escape or an invalid sequence. */
  static String decodeURIComponent(String s) {
    // With no '%' present, the input string itself is returned.
    if (s.indexOf('%') < 0) return s;
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); ) {
      char ch = s.charAt(i);
      if (ch != '%') { out.append(ch); i++; continue; }
      int firstHex = hexVal(s, i);
      if (firstHex < 0) return null;
      i += 3;
      // Below 0x80 an escape is a whole character.
      if (firstHex < 0x80) {
        out.append((char) firstHex);
        continue;
      }
      // The lead byte says how many continuation bytes follow.
      int len = firstHex >= 240 && firstHex <= 244 ? 3
        : firstHex >= 224 && firstHex <= 239 ? 2
        : firstHex >= 194 && firstHex <= 223 ? 1
        : -1;
      if (len < 0) return null;
      // Each continuation byte must be a %HH with high bits 0b10xxxxxx.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(4);
      bytes.write(firstHex);
      for (int k = 0; k < len; k++) {
        if (i >= s.length() || s.charAt(i) != '%') return null;
        int hex = hexVal(s, i);
        if (hex < 0 || (hex & 0xc0) != 0x80) return null;
        bytes.write(hex);
        i += 3;
      }
      int cp = utf8CodePoint(bytes.toByteArray());
      if (cp < 0) return null;
      out.appendCodePoint(cp);
    }
    return out.toString();
  }

  /** A %XX escape's value, or -1. */
  private static int hexVal(String s, int at) {
    // Both hex digits must exist. A '%' at the end, or one followed by a single character, gives
    // -1.
    if (at + 2 >= s.length()) return -1;
    int hi = hexDigit(s.charAt(at + 1)), lo = hexDigit(s.charAt(at + 2));
    return hi < 0 || lo < 0 ? -1 : hi * 16 + lo;
  }

  /** The code point of a 2 to 4 byte UTF-8 sequence, or -1 when it is overlong, a surrogate or
   *  beyond U+10FFFF. */
  private static int utf8CodePoint(byte[] b) {
    int cp;
    if (b.length == 2) {
      cp = ((b[0] & 0x1f) << 6) | (b[1] & 0x3f);
    } else if (b.length == 3) {
      cp = ((b[0] & 0xf) << 12) | ((b[1] & 0x3f) << 6) | (b[2] & 0x3f);
    } else {
      cp = ((b[0] & 0x7) << 18) | ((b[1] & 0x3f) << 12) | ((b[2] & 0x3f) << 6) | (b[3] & 0x3f);
    }
    // For example, %C0%80 never gets here, but %E0%80%80 does, decodes to 0, and is rejected as
    // overlong.
    int min = b.length == 2 ? 0x80 : b.length == 3 ? 0x800 : 0x10000;
    if (cp >= min && cp <= 0x10ffff && (cp < 0xd800 || cp > 0xdfff)) return cp;
    return -1;
  }

  /** The first byte after a UTF-8 byte-order mark and any leading space, tab, CR or LF; -1 when
   *  there is none. */
  static int firstSignificantByte(byte[] b, int n) {
    int i = significantAt(b, n);
    return i < 0 ? -1 : b[i] & 0xFF;
  }

  /** The offset of the first significant byte, past a UTF-8 byte-order mark. */
  static int significantAt(byte[] b, int n) {
    int i = 0;
    // The three-byte UTF-8 byte-order mark is skipped only when it comes first.
    if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) i = 3;
    while (i < n) {
      int c = b[i] & 0xFF;
      if (c == 9 || c == 10 || c == 13 || c == 32) { i++; continue; }
      return i;
    }
    return -1;
  }

  /** True when an MPEG-TS sync byte opens the buffer, or at least seven significant bytes are
   *  there to test. */
  static boolean sniffed(byte[] b, int n) {
    // 0x47 is the MPEG-TS sync byte, tested at offset 0 only.
    if (n > 0 && (b[0] & 0xFF) == 0x47) return true;
    int at = significantAt(b, n);
    // 7 is the length of "#EXTM3U", so startsWithM3u() has enough bytes to decide.
    return at >= 0 && n - at >= 7;
  }

  private static final Pattern DOCUMENT_TYPE = Pattern.compile(
    "^\\s*(text/html|application/xhtml\\+xml|image/svg\\+xml|text/xml|application/xml|text/xsl|multipart/x-mixed-replace|[\\w.+-]+/[\\w.-]+\\+xml)\\s*(;|$)",
    Pattern.CASE_INSENSITIVE);

  /** A claimed content type, replaced with application/octet-stream when it names a document
   *  type. */
  static String mediaType(String claimed) {
    if (claimed == null) return null;
    // For example, "Text/HTML; charset=utf-8" and "image/svg+xml" both become
    // application/octet-stream. Other types, and null, pass through unchanged.
    return DOCUMENT_TYPE.matcher(claimed).find() ? "application/octet-stream" : claimed;
  }

  /** Whether the buffer starts with #EXTM3U after an optional UTF-8 byte-order mark and leading
   *  space, tab, CR or LF. */
  static boolean startsWithM3u(byte[] b, int n) {
    int i = 0;
    if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) i = 3;
    while (i < n) {
      int c = b[i] & 0xFF;
      if (c == 9 || c == 10 || c == 13 || c == 32) { i++; continue; }
      break;
    }
    // ISO-8859-1 maps each byte to one char, so no byte sequence can fail to decode.
    return n - i >= 7 && new String(b, i, 7, StandardCharsets.ISO_8859_1).equals("#EXTM3U");
  }
}
