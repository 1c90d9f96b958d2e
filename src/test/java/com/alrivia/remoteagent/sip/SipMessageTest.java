package com.alrivia.remoteagent.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class SipMessageTest {

    private static SipMessage parse(String text) {
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        return SipMessage.parse(b, b.length);
    }

    @Test
    public void compactFoldedAndRepeatedHeaders() {
        SipMessage m = parse("MESSAGE sip:1001@h SIP/2.0\r\ni: abc@h\r\n"
                + "f: \"Doe, J\" <sip:2002@h;tag=no>;tag=ft\r\nt: <sip:1001@h>\r\n"
                + "Subject: one\r\n \t two\r\nX-A: 1\r\nx-a: 2\r\n"
                + "m: \"A, B\" <sip:a@h>, <sip:b,c@h>\r\nl: 0\r\n\r\n");
        assertEquals("MESSAGE", m.getMethod());
        assertEquals("abc@h", m.getCallId());
        assertEquals("ft", m.getFromTag());
        assertEquals("", m.getToTag());
        assertEquals("2002", SipMessage.extractUser(m.getHeader("FROM")));
        assertEquals("one two", m.getHeader("subject"));
        assertEquals(Arrays.asList("1", "2"), m.getHeaders("X-A"));
        assertEquals(Arrays.asList("\"A, B\" <sip:a@h>", "<sip:b,c@h>"), m.getHeaders("Contact"));
        assertTrue(m.getHeaders("Route").isEmpty());
        assertTrue(parse("\u0000\u0001garbage\r\n\r\n").startLine.isEmpty());
    }

    @Test
    public void viasInOrderAndTopBranch() {
        SipMessage m = parse("BYE sip:a@h SIP/2.0\n"
                + "Via: SIP/2.0/UDP p1;branch=z9hG4bKtop;x=\"a,b\", SIP/2.0/UDP p2;branch=b2\n"
                + "v: SIP/2.0/UDP p3;branch=b3\nCall-ID: c\n\n");
        assertEquals(Arrays.asList("SIP/2.0/UDP p1;branch=z9hG4bKtop;x=\"a,b\"",
                "SIP/2.0/UDP p2;branch=b2", "SIP/2.0/UDP p3;branch=b3"), m.getHeaders("via"));
        assertEquals("z9hG4bKtop", m.getBranch());
    }

    @Test
    public void responseStatusDialogAndBody() {
        SipMessage m = parse("SIP/2.0 486 Busy Here\r\nVia: SIP/2.0/UDP p;branch=z9\r\n"
                + "From: <sip:a@h>;tag=f1\r\nTo: \"B\" <sip:b@h;tag=uri>;tag=t1\r\n"
                + "Call-ID: x@y\r\nCSeq:  42  INVITE\r\n"
                + "Content-Type: text/plain; charset=\"ISO-8859-1\"\r\nContent-Length: 4\r\n\r\n"
                + "caf\u00e9EXTRA");
        assertTrue(m.isResponse());
        assertEquals(null, m.getMethod());
        assertEquals(486, m.getStatusCode());
        assertEquals("Busy Here", m.getReasonPhrase());
        assertEquals("x@y", m.getCallId());
        assertEquals(42L, m.getCSeqNumber());
        assertEquals("INVITE", m.getCSeqMethod());
        assertEquals("f1", m.getFromTag());
        assertEquals("t1", m.getToTag());
        assertEquals("caf\u00e9", m.body);
        assertEquals("ISO-8859-1", m.bodyCharset);

        byte[] utf8 = "MESSAGE sip:a@h SIP/2.0\r\nc: text/plain\r\n\r\n\u00e9"
                .getBytes(StandardCharsets.UTF_8);
        SipMessage plain = SipMessage.parse(utf8, utf8.length);
        assertEquals("\u00e9", plain.body);
        assertEquals("UTF-8", plain.bodyCharset);
    }

    @Test
    public void digestWithQopMatchesRfc2617Example() {
        String auth = DigestAuth.buildAuthorization("Digest realm=\"testrealm@host.com\", "
                        + "qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", "
                        + "opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"",
                "GET", "/dir/index.html", "Mufasa", "Circle Of Life", 1, "0a4f113b");
        assertTrue(auth, auth.startsWith("Digest username=\"Mufasa\", realm=\"testrealm@host.com\""));
        for (String part : new String[] {"response=\"6629fae49393a05397450978507c4ef1\"",
                "qop=auth,", "nc=00000001", "cnonce=\"0a4f113b\"", "uri=\"/dir/index.html\"",
                "opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"", "algorithm=MD5"}) {
            assertTrue(auth, auth.contains(part));
        }
        assertTrue(DigestAuth.buildAuthorization("Digest nonce=x, qop=auth", "GET", "/", "u", "p",
                255, "c").contains("nc=000000ff"));
    }

    @Test
    public void digestWithoutQop() throws Exception {
        String auth = DigestAuth.buildAuthorization("digest NONCE=n1,realm=\"a, b\"",
                "REGISTER", "sip:h", "1001", "pw", 7, "c");
        String ha1 = md5("1001:a, b:pw");
        String ha2 = md5("REGISTER:sip:h");
        assertTrue(auth, auth.contains("response=\"" + md5(ha1 + ":n1:" + ha2) + "\""));
        assertTrue(auth, auth.contains("realm=\"a, b\""));
        assertTrue(auth, !auth.contains("qop") && !auth.contains("nc=") && !auth.contains("opaque"));
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }
}
