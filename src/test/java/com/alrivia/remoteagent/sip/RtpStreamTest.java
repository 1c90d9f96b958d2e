/*
 * Checks RtpStream's G.711 µ-law and A-law conversions against known codes and an error bound over
 * every 16-bit input. It also checks packets built by one stream and parsed by another, and the
 * loss and jitter statistics, including loss across a sequence-number wrap. Test packets are built
 * by hand with the helper below, so their header bytes are set directly rather than through the
 * stream under test.
 */
package com.alrivia.remoteagent.sip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrivia.remoteagent.model.CodecType;
import org.junit.Test;

public class RtpStreamTest {

    private static byte[] packet(int pt, int seq, long ts) {
        // Twelve header bytes plus 160 payload bytes, one frame of 160 samples; the fill leaves
        // every SSRC byte at 0xFF.
        byte[] p = new byte[12 + 160];
        java.util.Arrays.fill(p, (byte) 0xFF); // µ-law silence; SSRC 0xFFFFFFFF
        // 0x80 is RTP version 2 with no padding, extension or CSRCs; the payload type is written
        // unmasked, so a value over 127 would also set the marker bit.
        p[0] = (byte) 0x80;
        p[1] = (byte) pt;
        // Sequence number and timestamp go in big-endian order, as the RTP header lays them out.
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        for (int i = 0; i < 4; i++) {
            p[4 + i] = (byte) (ts >> (24 - 8 * i));
        }
        return p;
    }

    private static void recv(RtpStream s, int seq, long arrivalMs) {
        // The timestamp advances 160 per sequence number, and callers pass arrivals 20 ms apart,
        // so packets sent in order show no jitter.
        s.receive(packet(0, seq, 160L * seq), 172, arrivalMs);
    }

    @Test
    public void g711KnownCodesAndRoundTrip() {
        int[][] ulaw = {{0, 0xFF, 0}, {100, 0xF2, 104}, {-104, 0x72, -104},
                {32767, 0x80, 32124}, {-32768, 0x00, -32124}};
        int[][] alaw = {{0, 0xD5, 8}, {100, 0xD3, 104}, {-100, 0x53, -104},
                {32767, 0xAA, 32256}, {-32768, 0x2A, -32256}};
        for (int[] v : ulaw) {
            assertEquals(v[1], RtpStream.linearToUlaw((short) v[0]) & 0xFF);
            assertEquals(v[2], RtpStream.ulawToLinear((byte) v[1]));
        }
        for (int[] v : alaw) {
            assertEquals(v[1], RtpStream.linearToAlaw((short) v[0]) & 0xFF);
            assertEquals(v[2], RtpStream.alawToLinear((byte) v[1]));
        }
        for (int x = Short.MIN_VALUE; x <= Short.MAX_VALUE; x++) {
            byte u = RtpStream.linearToUlaw((short) x);
            // µ-law stores its exponent inverted in bits 4 to 6, and the step in that segment is 8
            // << exponent: code 0xF2 gives exponent 0 and step 8, and input 100 decodes to 104, an
            // error of 4, which is half a step.
            int uStep = 8 << ((~u >> 4) & 7);
            // Inputs beyond ±32124, the largest µ-law magnitude in the table above, are clipped
            // before the error is measured.
            int uErr = Math.abs(RtpStream.ulawToLinear(u) - Math.max(-32124, Math.min(32124, x)));
            assertTrue("ulaw " + x, uErr <= uStep / 2);
            byte a = RtpStream.linearToAlaw((short) x);
            // A-law codes have their even bits flipped (XOR 0x55); segments 0 and 1 share a step
            // of 16 and each higher one doubles it, so code 0xD3 is segment 0, step 16.
            int seg = ((a ^ 0x55) & 0x70) >> 4;
            int aStep = seg <= 1 ? 16 : 16 << (seg - 1);
            int aErr = Math.abs(RtpStream.alawToLinear(a) - Math.max(-32256, Math.min(32256, x)));
            assertTrue("alaw " + x, aErr <= aStep / 2);
        }
        for (int c = 0; c < 256; c++) { // every code but µ-law -0 survives decode + encode
            // 0x7F re-encodes as 0xFF, the code the table gives for zero, so it is the one code
            // that does not come back unchanged.
            assertEquals(c == 0x7F ? 0xFF : c,
                    RtpStream.linearToUlaw(RtpStream.ulawToLinear((byte) c)) & 0xFF);
            assertEquals(c, RtpStream.linearToAlaw(RtpStream.alawToLinear((byte) c)) & 0xFF);
        }
    }

    @Test
    public void packetsRoundTripBetweenStreams() {
        RtpStream tx = new RtpStream(CodecType.PCMA.payloadType);
        RtpStream rx = new RtpStream(CodecType.PCMA.payloadType);
        short[] frame = new short[160];
        java.util.Arrays.fill(frame, (short) 104);
        byte[] p1 = tx.buildPacket(frame);
        byte[] p2 = tx.buildPacket(frame);
        assertEquals(172, p1.length);
        assertEquals(0x80, p1[0] & 0xFF);
        assertEquals(0x88, p1[1] & 0xFF); // marker on the first packet only, PT 8
        assertEquals(0x08, p2[1] & 0xFF);
        java.nio.ByteBuffer b1 = java.nio.ByteBuffer.wrap(p1);
        java.nio.ByteBuffer b2 = java.nio.ByteBuffer.wrap(p2);
        // Sequence numbers are compared masked to 16 bits, so the +1 would hold across a wrap.
        assertEquals((b1.getShort(2) + 1) & 0xFFFF, b2.getShort(2) & 0xFFFF);
        // The timestamp steps by 160, one frame's samples, and the SSRC stays the same between
        // packets.
        assertEquals(b1.getInt(4) + 160, b2.getInt(4));
        assertEquals(b1.getInt(8), b2.getInt(8));
        // 104 is itself an A-law decode level (see the table), so every sample comes back exactly.
        assertArrayEquals(frame, rx.receive(p1, p1.length, 0));
        assertNull(new RtpStream(CodecType.PCMU.payloadType).receive(p1, p1.length, 0)); // PT 8 on a PCMU stream
    }

    @Test
    public void lossAndJitter() {
        RtpStream s = new RtpStream(CodecType.PCMU.payloadType);
        for (int seq = 1; seq <= 10; seq++) {
            if (seq == 6) { // DTMF shares the sequence space: counted, not audio, no jitter
                assertNull(s.receive(packet(101, 6, 999), 172, 5000));
            } else if (seq != 4 && seq != 5) {
                recv(s, seq, 1000 + 20 * seq);
            }
        }
        // A first byte of 0x01 has version bits 00, not RTP's 2, so the stream drops the packet
        // without counting sequence 11 toward loss.
        byte[] stun = packet(0, 11, 0);
        stun[0] = 0x01;
        assertNull(s.receive(stun, 172, 0));
        RtpStream.Stats st = s.getStats();
        assertEquals(20f, st.packetLossPercent, 1e-4f);
        // Each audio gap matches its timestamp gap: sequences 3 to 7 are 80 ms and 640 samples
        // apart, so jitter stays zero.
        assertEquals(0f, st.jitterMs, 0f);

        recv(s, 11, 1000 + 20 * 11 + 10); // 10 ms late: |D| = 80, J = 80/16 = 5
        // Jitter is kept in timestamp units, 8 per millisecond, so 5 units reads as 0.625 ms.
        assertEquals(5 / 8f, s.getStats().jitterMs, 1e-6f);
        recv(s, 12, 1000 + 20 * 12); // back on time: J = 5 + (80 - 5)/16 = 9.6875
        assertEquals(9.6875f / 8f, s.getStats().jitterMs, 1e-6f);
    }

    @Test
    public void sequenceWrap() {
        RtpStream s = new RtpStream(CodecType.PCMU.payloadType);
        int[] order = {65533, 65534, 0, 65535, 2}; // 1 lost, 65535 late
        for (int i = 0; i < order.length; i++) {
            // Timestamps and arrival times follow the arrival order, not the sequence number.
            s.receive(packet(0, order[i], 160L * (i + 1)), 172, 20L * (i + 1));
        }
        RtpStream.Stats st = s.getStats();
        // The extended range runs from 65533 through the wrap to sequence 2, six numbers in all;
        // five arrive, counting the late 65535, so one of six is lost, 16.67 %.
        assertEquals(100f / 6, st.packetLossPercent, 1e-3f);
    }
}
