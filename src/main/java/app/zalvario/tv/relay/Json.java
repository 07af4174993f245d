/*
 * Reads and writes JSON the way the page's JavaScript does. parse moves one cursor through the
 * text, using separate readers for values, objects, arrays, strings and numbers that call each
 * other recursively. write turns maps, iterables, strings, numbers, booleans and null back into
 * text, and jsString and jsNumber render values the way JavaScript's String() does. A Json
 * instance holds only the text and its cursor, and only parse creates one, so no parsing state
 * lasts between calls. Doubles go through jsNumber both when written and when stringified, so they
 * print just as the page would print them.
 */
package app.zalvario.tv.relay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON as the page's JavaScript sees it: objects are LinkedHashMaps in their written order,
 * arrays are Lists, and every number is a Double, as JSON.parse gives it.
 */
final class Json {

    /**
     * The whole input text, which parsing never changes.
     */
    private final String text;
    /**
     * Cursor into text: each reader starts with it on the first character of its value and leaves
     * it just past the last one.
     */
    private int at;

    private Json(String text) {
        this.text = text;
    }

    /** The value of a JSON text; IllegalArgumentException when the text is not JSON. */
    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        // Only whitespace may follow the value, so "1 2" or "{}x" fails with the cursor on the
        // stray character.
        p.space();
        if (p.at != text.length()) throw p.bad();
        return v;
    }

    static String write(Object v) {
        StringBuilder out = new StringBuilder();
        write(out, v);
        return out.toString();
    }

    static String error(String message) {
        // Gives {"error":"..."}, with the message escaped by quote, so quotes or newlines in it
        // cannot break the JSON.
        return write(Collections.singletonMap("error", message));
    }

    /** A map's entries; anything else has none. */
    @SuppressWarnings("unchecked")
    static Iterable<Map.Entry<String, Object>> entries(Object v) {
        if (v instanceof Map<?, ?>) {
            // The cast assumes String keys, which every object parse builds has; the entries come
            // back in the map's own order.
            return ((Map<String, Object>) v).entrySet();
        }
        return Collections.<Map.Entry<String, Object>>emptyList();
    }

    /** JavaScript's String(v) for the values parse gives. */
    static String jsString(Object v) {
        if (v instanceof String) return (String) v;
        // Double and Float go through jsNumber, so 2.0 reads "2" rather than Java's "2.0".
        if (v instanceof Double || v instanceof Float) return jsNumber(((Number) v).doubleValue());
        if (v instanceof Map<?, ?>) return "[object Object]";
        if (v instanceof List<?>) {
            // An array joins its items with ','; null items give "".
            List<?> items = (List<?>) v;
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) out.append(',');
                if (items.get(i) != null) out.append(jsString(items.get(i)));
            }
            return out.toString();
        }
        // Booleans, whole numbers and null read as Java writes them.
        return String.valueOf(v);
    }

    /** Number.prototype.toString(): the shortest digits, plain between 1e-7 and 1e21. */
    static String jsNumber(double d) {
        if (Double.isNaN(d)) return "NaN";
        if (Double.isInfinite(d)) return d > 0 ? "Infinity" : "-Infinity";
        // -0 reads as "0" too.
        if (d == 0) return "0";
        // Double.toString followed by stripTrailingZeros leaves the digits with no trailing zeros:
        // 123.456 gives unscaled 123456 with scale 3, so k=6 and n=3.
        BigDecimal exact = new BigDecimal(Double.toString(Math.abs(d))).stripTrailingZeros();
        String digits = exact.unscaledValue().toString();
        int k = digits.length();
        // The value is 0.digits times 10^n.
        int n = k - exact.scale();
        StringBuilder out = new StringBuilder(d < 0 ? "-" : "");
        // Whole values of up to 21 digits print plainly, padded with zeros: 1e20 has digits "1"
        // and n=21, giving 1 followed by 20 zeros, while 1e21 has n=22 and falls through to the
        // exponent form "1e+21".
        if (k <= n && n <= 21) {
            out.append(digits);
            for (int i = k; i < n; i++) out.append('0');
        } else if (0 < n && n <= 21) {
            out.append(digits, 0, n).append('.').append(digits, n, k);
        } else if (-6 < n && n <= 0) {
            out.append("0.");
            for (int i = n; i < 0; i++) out.append('0');
            out.append(digits);
        } else {
            // The exponent form is d.ddd times 10 to the power n-1, so 1.5e30 (digits "15", n=31)
            // prints as "1.5e+30".
            out.append(digits.charAt(0));
            if (k > 1) out.append('.').append(digits, 1, k);
            out.append('e').append(n - 1 >= 0 ? "+" : "-").append(Math.abs(n - 1));
        }
        return out.toString();
    }

    private static void write(StringBuilder out, Object v) {
        // null is appended as "null" and booleans as "true" or "false", which are exactly JSON's
        // literals.
        if (v == null || v instanceof Boolean) {
            out.append(v);
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // JSON.stringify writes NaN and the infinities as null.
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : jsNumber(d));
        } else if (v instanceof Number) {
            // Any other Number, such as Integer or Long, is written by its own toString.
            out.append(v);
        } else if (v instanceof String) {
            quote(out, (String) v);
        } else if (v instanceof Map<?, ?>) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) out.append(',');
                first = false;
                // Keys are stringified with String.valueOf, so a key that is not a String still
                // gives a quoted name.
                quote(out, String.valueOf(e.getKey()));
                out.append(':');
                write(out, e.getValue());
            }
            out.append('}');
        } else if (v instanceof Iterable<?>) {
            out.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) v) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("not a JSON value: " + v.getClass().getName());
        }
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    // Any other control character becomes a backslash-u escape with four lowercase
                    // hex digits; characters from 0x20 up, non-ASCII included, are written as they
                    // are.
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    /* ---- the parser ---- */

    private IllegalArgumentException bad() {
        // The message carries the cursor, so it points at the first character that could not be
        // read.
        return new IllegalArgumentException("Not JSON at " + at);
    }

    /** JSON whitespace is only space, tab, LF and CR. */
    private void space() {
        while (at < text.length()) {
            char c = text.charAt(at);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
            at++;
        }
    }

    private Object value() {
        space();
        // Running out of text where a value must begin, as in an empty text or "[1,", fails here.
        if (at >= text.length()) throw bad();
        char c = text.charAt(at);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        if (c == '-' || (c >= '0' && c <= '9')) return number();
        // Literals are matched by prefix only; whatever follows them is left for the caller's next
        // check, such as the end check in parse.
        if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
        if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
        if (text.startsWith("null", at)) { at += 4; return null; }
        throw bad();
    }

    private Map<String, Object> object() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // Steps past '{'; an empty object is settled before the loop, so "{}" needs no key.
        at++;
        space();
        if (at < text.length() && text.charAt(at) == '}') { at++; return m; }
        for (;;) {
            space();
            // Keys must be strings, so a trailing comma such as {"a":1,} fails here on the '}'.
            if (at >= text.length() || text.charAt(at) != '"') throw bad();
            String key = string();
            space();
            expect(':');
            // A repeated key keeps its first place and takes the last value, as in JavaScript.
            m.put(key, value());
            space();
            if (at < text.length() && text.charAt(at) == ',') { at++; continue; }
            expect('}');
            return m;
        }
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<Object>();
        at++;
        space();
        if (at < text.length() && text.charAt(at) == ']') { at++; return list; }
        for (;;) {
            // value() itself rejects "[1,]", because ']' cannot start a value.
            list.add(value());
            space();
            if (at < text.length() && text.charAt(at) == ',') { at++; continue; }
            expect(']');
            return list;
        }
    }

    private void expect(char c) {
        if (at >= text.length() || text.charAt(at) != c) throw bad();
        at++;
    }

    private String string() {
        // Skips the opening quote; on return the cursor sits just past the closing one.
        at++;
        StringBuilder out = new StringBuilder();
        for (;;) {
            if (at >= text.length()) throw bad();
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            // Raw control characters are not allowed inside a JSON string.
            if (c < 0x20) throw bad();
            if (c != '\\') { out.append(c); continue; }
            if (at >= text.length()) throw bad();
            char e = text.charAt(at++);
            switch (e) {
                case '"': case '\\': case '/': out.append(e); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    // Four characters must remain; each escape gives one UTF-16 unit, so two
                    // escapes in a row build a surrogate pair.
                    if (at + 4 > text.length()) throw bad();
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int d = Character.digit(text.charAt(at++), 16);
                        // Character.digit also takes non-ASCII digits, which JSON does not.
                        if (d < 0 || text.charAt(at - 1) > 'f') throw bad();
                        code = code * 16 + d;
                    }
                    out.append((char) code);
                    break;
                default: throw bad();
            }
        }
    }

    private Double number() {
        int start = at;
        // A leading minus is allowed but a plus is not, and a lone "-" fails because no digits
        // follow it.
        if (text.charAt(at) == '-') at++;
        // No leading zeros: "0" alone, or a digit 1-9 and more digits.
        if (at < text.length() && text.charAt(at) == '0') {
            // After a leading zero no more integer digits are read, so in "01" the '1' is left
            // over and the caller's expect or end check fails on it.
            at++;
        } else if (digits() == 0) {
            throw bad();
        }
        if (at < text.length() && text.charAt(at) == '.') {
            at++;
            if (digits() == 0) throw bad();
        }
        if (at < text.length() && (text.charAt(at) == 'e' || text.charAt(at) == 'E')) {
            at++;
            if (at < text.length() && (text.charAt(at) == '+' || text.charAt(at) == '-')) at++;
            // An exponent needs at least one digit after its optional sign, so "1e" and "1e+"
            // fail.
            if (digits() == 0) throw bad();
        }
        // The checked text goes to Double.valueOf, so "-0.5e+3" gives -500.0, and out-of-range
        // exponents give infinity or zero.
        return Double.valueOf(text.substring(start, at));
    }

    /**
     * Consumes ASCII digits only and returns how many it read, so a caller detects a missing part
     * by a count of zero.
     */
    private int digits() {
        int start = at;
        while (at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9') at++;
        return at - start;
    }
}
