package com.alrivia.remoteagent.sip;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A received SIP request or response.
 * <p>
 * Header names match case-insensitively and compact forms are expanded.
 * Folded lines are joined, repeated headers keep their order, and list
 * headers such as Via are split into one value per entry. The body is
 * bounded by Content-Length and decoded with the Content-Type charset.
 * </p>
 */
public class SipMessage {

    /** Charset of the bodies this client writes (MESSAGE text). */
    public static final Charset OUTGOING_CHARSET = StandardCharsets.UTF_8;

    /** Compact header forms (RFC 3261 7.3.3 and extensions) to full lower-case names. */
    private static final Map<String, String> COMPACT = new HashMap<>();

    static {
        COMPACT.put("v", "via");
        COMPACT.put("f", "from");
        COMPACT.put("t", "to");
        COMPACT.put("i", "call-id");
        COMPACT.put("m", "contact");
        COMPACT.put("l", "content-length");
        COMPACT.put("c", "content-type");
        COMPACT.put("e", "content-encoding");
        COMPACT.put("k", "supported");
        COMPACT.put("s", "subject");
        COMPACT.put("o", "event");
        COMPACT.put("u", "allow-events");
        COMPACT.put("x", "session-expires");
        COMPACT.put("r", "refer-to");
        COMPACT.put("b", "referred-by");
    }

    /**
     * Headers whose comma-separated values are separate entries. Auth headers are not listed:
     * their commas separate parameters.
     */
    private static final Set<String> LIST_HEADERS = new HashSet<>(Arrays.asList(
            "via", "contact", "route", "record-route", "path", "service-route",
            "allow", "allow-events", "supported", "require", "proxy-require", "unsupported",
            "accept", "accept-encoding", "accept-language", "content-encoding",
            "content-language", "alert-info", "call-info", "error-info"));

    /** First line; null or "" when the data is not a SIP message. */
    public String startLine;

    /** Decoded body; "" when there is none. */
    public String body = "";

    /** Name of the charset the body was decoded with. */
    public String bodyCharset = StandardCharsets.UTF_8.name();

    private final List<String> names = new ArrayList<>();
    private final List<String> values = new ArrayList<>();
    private String method;
    private String requestUri;
    private int statusCode;
    private String reasonPhrase = "";

    /** Parses the first {@code length} bytes of {@code data}; never throws. */
    public static SipMessage parse(byte[] data, int length) {
        SipMessage msg = new SipMessage();
        if (data == null) {
            return msg;
        }
        try {
            msg.parseInto(data, Math.max(0, Math.min(length, data.length)));
        } catch (RuntimeException e) {
            msg.startLine = "";
        }
        return msg;
    }

    private void parseInto(byte[] data, int length) {
        int pos = 0;
        // RFC 3261 7.5: CRLFs before the start line (keep-alives) are ignored.
        while (pos < length && (data[pos] == '\r' || data[pos] == '\n')) {
            pos++;
        }
        List<String> lines = new ArrayList<>();
        int bodyStart = length;
        while (pos < length) {
            int lf = pos;
            while (lf < length && data[lf] != '\n') {
                lf++;
            }
            int end = lf;
            if (end > pos && data[end - 1] == '\r') {
                end--;
            }
            if (end == pos) {
                // Blank line: the body follows.
                bodyStart = Math.min(lf + 1, length);
                break;
            }
            lines.add(new String(data, pos, end - pos, StandardCharsets.UTF_8));
            pos = lf + 1;
        }
        if (lines.isEmpty() || !parseStartLine(lines.get(0).trim())) {
            startLine = "";
            return;
        }
        startLine = lines.get(0).trim();

        String name = null;
        StringBuilder value = new StringBuilder();
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i);
            char first = line.charAt(0);
            if (first == ' ' || first == '\t') {
                // Continuation of the previous header.
                if (name != null) {
                    value.append(' ').append(line.trim());
                }
                continue;
            }
            if (name != null) {
                addHeader(name, value.toString());
            }
            int colon = line.indexOf(':');
            name = colon > 0 ? canonical(line.substring(0, colon)) : null;
            if (name != null && name.isEmpty()) {
                name = null;
            }
            value.setLength(0);
            if (name != null) {
                value.append(line.substring(colon + 1).trim());
            }
        }
        if (name != null) {
            addHeader(name, value.toString());
        }

        int bodyLength = length - bodyStart;
        int declared = parseContentLength(getHeader("Content-Length"));
        if (declared >= 0 && declared < bodyLength) {
            bodyLength = declared;
        }
        Charset charset = contentCharset(getHeader("Content-Type"));
        bodyCharset = charset.name();
        body = bodyLength > 0 ? new String(data, bodyStart, bodyLength, charset) : "";
    }

    /** Fills method / URI or status / reason; false when the line is neither form. */
    private boolean parseStartLine(String line) {
        String[] parts = line.split("[ \t]+", 3);
        if (parts.length < 2) {
            return false;
        }
        if (parts[0].regionMatches(true, 0, "SIP/", 0, 4)) {
            if (parts[1].length() != 3 || !isDigits(parts[1])) {
                return false;
            }
            statusCode = Integer.parseInt(parts[1]);
            reasonPhrase = parts.length > 2 ? parts[2].trim() : "";
            return true;
        }
        if (parts.length < 3 || !isToken(parts[0])
                || !parts[2].regionMatches(true, 0, "SIP/", 0, 4)) {
            return false;
        }
        method = parts[0];
        requestUri = parts[1];
        return true;
    }

    private void addHeader(String name, String value) {
        if (LIST_HEADERS.contains(name)) {
            for (String v : split(value, ',')) {
                names.add(name);
                values.add(v);
            }
        } else {
            names.add(name);
            values.add(value.trim());
        }
    }

    // ------------------------------------------------------------ accessors

    public boolean isResponse() {
        return statusCode > 0;
    }

    /** Request method, or null for a response. */
    public String getMethod() {
        return method;
    }

    /** Request-URI, or null for a response. */
    public String getRequestUri() {
        return requestUri;
    }

    /** Status code, or 0 for a request. */
    public int getStatusCode() {
        return statusCode;
    }

    /** Reason phrase of a response; "" for a request. */
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    /** First value of the header (full or compact name), or null. */
    public String getHeader(String name) {
        String key = canonical(name);
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(key)) {
                return values.get(i);
            }
        }
        return null;
    }

    /** All values of the header in message order; empty when absent. */
    public List<String> getHeaders(String name) {
        String key = canonical(name);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(key)) {
                result.add(values.get(i));
            }
        }
        return result;
    }

    /** Call-ID, or "" when absent. */
    public String getCallId() {
        String v = getHeader("Call-ID");
        return v == null ? "" : v;
    }

    /** CSeq sequence number, or 0 when absent or invalid. */
    public long getCSeqNumber() {
        String[] parts = cseqParts();
        try {
            return Math.max(0, Long.parseLong(parts[0]));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** CSeq method, or "" when absent. */
    public String getCSeqMethod() {
        String[] parts = cseqParts();
        return parts.length > 1 ? parts[1] : "";
    }

    /** Branch parameter of the top Via, or null. */
    public String getBranch() {
        return headerParam(getHeader("Via"), "branch");
    }

    /** From tag, or "" when absent. */
    public String getFromTag() {
        String tag = headerParam(getHeader("From"), "tag");
        return tag == null ? "" : tag;
    }

    /** To tag, or "" when absent. */
    public String getToTag() {
        String tag = headerParam(getHeader("To"), "tag");
        return tag == null ? "" : tag;
    }

    /**
     * User part of the URI in a From / To / Contact value, e.g.
     * {@code "Bob" <sip:1001@host>;tag=x} gives {@code 1001}; "" when there is none.
     * A tel: URI gives its number.
     */
    public static String extractUser(String headerValue) {
        if (headerValue == null) {
            return "";
        }
        String uri = addrSpec(headerValue);
        String lower = uri.toLowerCase(Locale.US);
        if (lower.startsWith("tel:")) {
            String number = uri.substring(4);
            int semi = number.indexOf(';');
            return (semi >= 0 ? number.substring(0, semi) : number).trim();
        }
        if (lower.startsWith("sip:")) {
            uri = uri.substring(4);
        } else if (lower.startsWith("sips:")) {
            uri = uri.substring(5);
        }
        int at = uri.indexOf('@');
        if (at < 0) {
            return "";
        }
        String user = uri.substring(0, at);
        int colon = user.indexOf(':');
        return (colon >= 0 ? user.substring(0, colon) : user).trim();
    }

    // ------------------------------------------------------------ helpers

    private String[] cseqParts() {
        String v = getHeader("CSeq");
        return v == null ? new String[] {""} : v.trim().split("\\s+");
    }

    private static String canonical(String name) {
        String key = name == null ? "" : name.trim().toLowerCase(Locale.US);
        String full = COMPACT.get(key);
        return full != null ? full : key;
    }

    /** The URI inside {@code <...>}, or the value without header parameters. */
    private static String addrSpec(String value) {
        int lt = indexOutsideQuotes(value, '<');
        if (lt >= 0) {
            int gt = value.indexOf('>', lt);
            return (gt > lt ? value.substring(lt + 1, gt) : value.substring(lt + 1)).trim();
        }
        int semi = indexOutsideQuotes(value, ';');
        return (semi >= 0 ? value.substring(0, semi) : value).trim();
    }

    /**
     * Value of a header parameter (after the URI, outside {@code <...>}), "" for a
     * parameter without value, or null when absent.
     */
    private static String headerParam(String value, String name) {
        if (value == null) {
            return null;
        }
        int lt = indexOutsideQuotes(value, '<');
        int gt = lt >= 0 ? value.indexOf('>', lt) : -1;
        if (lt >= 0 && gt < 0) {
            return null;
        }
        int semi = indexOutsideQuotes(value.substring(gt + 1), ';');
        if (semi < 0) {
            return null;
        }
        for (String param : split(value.substring(gt + 1 + semi + 1), ';')) {
            int eq = param.indexOf('=');
            String key = (eq < 0 ? param : param.substring(0, eq)).trim();
            if (key.equalsIgnoreCase(name)) {
                return eq < 0 ? "" : unquote(param.substring(eq + 1).trim());
            }
        }
        return null;
    }

    /** Index of {@code c} outside quoted strings, or -1. */
    private static int indexOutsideQuotes(String s, char c) {
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (quoted && ch == '\\') {
                i++;
            } else if (ch == '"') {
                quoted = !quoted;
            } else if (!quoted && ch == c) {
                return i;
            }
        }
        return -1;
    }

    /** Splits at {@code sep} outside quoted strings and {@code <...>}; drops empty parts. */
    private static List<String> split(String s, char sep) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        boolean angle = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (quoted) {
                if (ch == '\\') {
                    i++;
                } else if (ch == '"') {
                    quoted = false;
                }
            } else if (ch == '"') {
                quoted = true;
            } else if (ch == '<') {
                angle = true;
            } else if (ch == '>') {
                angle = false;
            } else if (ch == sep && !angle) {
                addPart(parts, s.substring(start, i));
                start = i + 1;
            }
        }
        addPart(parts, s.substring(Math.min(start, s.length())));
        return parts;
    }

    private static void addPart(List<String> parts, String part) {
        String p = part.trim();
        if (!p.isEmpty()) {
            parts.add(p);
        }
    }

    private static String unquote(String s) {
        if (s.length() < 2 || s.charAt(0) != '"' || s.charAt(s.length() - 1) != '"') {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < s.length() - 1; i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length() - 1) {
                ch = s.charAt(++i);
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /** Content-Length value, or -1 when absent or invalid. */
    private static int parseContentLength(String value) {
        if (value == null) {
            return -1;
        }
        try {
            int n = Integer.parseInt(value.trim());
            return n >= 0 ? n : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Charset parameter of Content-Type; UTF-8 when absent or unknown. */
    private static Charset contentCharset(String contentType) {
        String name = headerParam(contentType, "charset");
        if (name == null || name.trim().isEmpty()) {
            return StandardCharsets.UTF_8;
        }
        try {
            return Charset.forName(name.trim());
        } catch (IllegalArgumentException e) {
            // IllegalCharsetNameException and UnsupportedCharsetException
            return StandardCharsets.UTF_8;
        }
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return !s.isEmpty();
    }

    /** RFC 3261 token characters. */
    private static boolean isToken(String s) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (!(Character.isLetterOrDigit(ch) && ch < 128) && "-.!%*_+`'~".indexOf(ch) < 0) {
                return false;
            }
        }
        return !s.isEmpty();
    }
}
