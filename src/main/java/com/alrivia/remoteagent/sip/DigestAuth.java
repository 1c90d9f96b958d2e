/*
 * Builds the value of a SIP Authorization or Proxy-Authorization header from a server's digest
 * challenge. The challenge text is first parsed into a map of lower-case parameter names, from
 * which realm, nonce, opaque and qop are read. HA1 and HA2 are MD5-hashed and combined into the
 * response. Every value written to the header goes through quote(), which escapes it. The class
 * keeps no state, so the caller supplies the nonce count and cnonce and is responsible for
 * advancing the count between requests.
 */
package com.alrivia.remoteagent.sip;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * RFC 2617 digest authentication (MD5, qop=auth) as SIP uses it for the
 * Authorization and Proxy-Authorization headers.
 */
public final class DigestAuth {

    private DigestAuth() {
    }

    /**
     * Returns the Authorization / Proxy-Authorization value answering a
     * WWW-Authenticate / Proxy-Authenticate challenge. With qop "auth"
     * offered, {@code nc} and {@code cnonce} enter the response; otherwise
     * the RFC 2069 form MD5(HA1:nonce:HA2) is used.
     */
    public static String buildAuthorization(String challenge, String method, String uri,
                                            String user, String password, int nc,
                                            String cnonce) {
        Map<String, String> params = parseChallenge(challenge);
        // A missing realm or nonce becomes an empty string, so a header is still built and hashed.
        String realm = nullSafe(params.get("realm"));
        String nonce = nullSafe(params.get("nonce"));
        // Left null when absent so that opaque is echoed only if the server sent it.
        String opaque = params.get("opaque");
        String username = nullSafe(user);
        String digestUri = nullSafe(uri);

        // HA1 = MD5(username:realm:password); a null password hashes as an empty string.
        String ha1 = md5(username + ":" + realm + ":" + nullSafe(password));
        String ha2 = md5(nullSafe(method) + ":" + digestUri);

        StringBuilder sb = new StringBuilder("Digest ");
        sb.append("username=").append(quote(username));
        sb.append(", realm=").append(quote(realm));
        sb.append(", nonce=").append(quote(nonce));
        sb.append(", uri=").append(quote(digestUri));
        if (offersAuth(params.get("qop"))) {
            // Eight lower-case hex digits, e.g. nc 1 gives "00000001" and nc 255 gives "000000ff".
            String ncHex = String.format(Locale.US, "%08x", nc);
            // The same cnonce string goes into both the hash and the header below, so the server
            // can recompute the response.
            String response = md5(ha1 + ":" + nonce + ":" + ncHex + ":" + cnonce + ":auth:" + ha2);
            sb.append(", response=").append(quote(response));
            sb.append(", algorithm=MD5");
            sb.append(", qop=auth");
            sb.append(", nc=").append(ncHex);
            sb.append(", cnonce=").append(quote(cnonce));
        } else {
            String response = md5(ha1 + ":" + nonce + ":" + ha2);
            sb.append(", response=").append(quote(response));
            sb.append(", algorithm=MD5");
        }
        if (opaque != null) {
            sb.append(", opaque=").append(quote(opaque));
        }
        return sb.toString();
    }

    /**
     * Challenge parameters by lower-case name, values unquoted. A leading
     * scheme token ("Digest") is skipped; commas inside quotes are kept.
     */
    private static Map<String, String> parseChallenge(String challenge) {
        Map<String, String> params = new HashMap<>();
        if (challenge == null) {
            return params;
        }
        String s = challenge.trim();
        int n = s.length();
        int i = 0;
        // Skip the auth scheme: a first token followed by whitespace, with no '='.
        int ws = 0;
        while (ws < n && !Character.isWhitespace(s.charAt(ws))) {
            ws++;
        }
        // The first token is treated as the scheme only if whitespace follows it and it holds no
        // '=' or ','. So in "Digest realm=x", i starts at 6, while in `realm="a b"` the token
        // `realm="a` contains '=' and is parsed as a parameter.
        if (ws < n && s.substring(0, ws).indexOf('=') < 0 && s.substring(0, ws).indexOf(',') < 0) {
            i = ws;
        }
        while (i < n) {
            while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) {
                i++;
            }
            int nameStart = i;
            while (i < n && s.charAt(i) != '=' && s.charAt(i) != ',') {
                i++;
            }
            String name = s.substring(nameStart, i).trim().toLowerCase(Locale.US);
            // A bare name such as "stale" followed by a comma or the end of the string is dropped;
            // the outer loop then skips the comma.
            if (i >= n || s.charAt(i) == ',') {
                continue; // parameter without value
            }
            i++; // '='
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            StringBuilder value = new StringBuilder();
            if (i < n && s.charAt(i) == '"') {
                i++;
                while (i < n && s.charAt(i) != '"') {
                    char ch = s.charAt(i);
                    // A backslash makes the next character literal, so \" inside quotes yields ".
                    if (ch == '\\' && i + 1 < n) {
                        ch = s.charAt(++i);
                    }
                    value.append(ch);
                    i++;
                }
                // Drop anything between the closing quote and the next comma.
                while (i < n && s.charAt(i) != ',') {
                    i++;
                }
            } else {
                int valueStart = i;
                while (i < n && s.charAt(i) != ',') {
                    i++;
                }
                // Unquoted values are trimmed, so "algorithm=MD5 " yields "MD5".
                value.append(s.substring(valueStart, i).trim());
            }
            // For a duplicated name, the first occurrence wins.
            if (!name.isEmpty() && !params.containsKey(name)) {
                params.put(name, value.toString());
            }
        }
        return params;
    }

    /** True when the qop list (e.g. "auth,auth-int") contains the token "auth". */
    private static boolean offersAuth(String qop) {
        if (qop == null) {
            return false;
        }
        // A list of only "auth-int" returns false, so the RFC 2069 form is used.
        for (String option : qop.split(",")) {
            if (option.trim().equalsIgnoreCase("auth")) {
                return true;
            }
        }
        return false;
    }

    private static String quote(String value) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled; a"b becomes "a\"b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String nullSafe(String value) {
        return value == null ? "" : value;
    }

    private static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return hex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 not available", e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask drops sign extension, so the byte 0xF3 gives "f3" and 0x0A gives "0a";
            // leading zeros are kept, and a 16-byte digest gives 32 characters.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
