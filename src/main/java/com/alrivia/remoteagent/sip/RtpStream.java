package com.alrivia.remoteagent.sip;

import com.alrivia.remoteagent.model.CodecType;

import java.security.SecureRandom;

/**
 * One RTP session (RFC 3550) carrying G.711 audio in 20 ms frames: builds outgoing packets,
 * parses incoming ones and keeps the receive statistics shown on the call screen.
 * <p>
 * It touches no Android class, so it runs in plain JVM tests. Arrival times are passed in by the
 * caller (milliseconds on any monotonic clock), which lets tests drive the jitter estimate with
 * exact timing. Each method is synchronized: the send thread, the receive thread and the main
 * thread (for {@link #getStats()}) share one instance.
 * </p>
 */
public class RtpStream {

    /** Samples in one 20 ms frame at 8000 Hz; also the timestamp step per frame. */
    static final int FRAME_SAMPLES = 160;

    private static final int HEADER_SIZE = 12;
    private static final int CLOCK_RATE = 8000;

    /** Receive statistics; {@link #getStats()} returns a copy the caller may keep. */
    public static class Stats {
        /** Lost / expected packets, 0..100. */
        public float packetLossPercent;
        /** RFC 3550 interarrival jitter in milliseconds. */
        public float jitterMs;
    }

    private final CodecType codec;

    // sender
    private final int ssrc;
    private int sendSeq;
    private int sendTimestamp;
    private boolean firstSent;

    // receiver
    private boolean haveSource;
    private int sourceSsrc;
    private int baseSeq;
    private int maxSeq;
    private long cycles;
    private long packetsReceived;
    private boolean haveTransit;
    private int lastTransit;
    private double jitter; // timestamp units

    /** @param payloadType that of a {@link CodecType} */
    RtpStream(int payloadType) {
        codec = CodecType.fromPayload(payloadType);
        if (codec == null) {
            throw new IllegalArgumentException("Unsupported payload type " + payloadType);
        }
        SecureRandom random = new SecureRandom();
        ssrc = random.nextInt();
        // RFC 3550 recommends random initial values for the sequence number and timestamp.
        sendSeq = random.nextInt() & 0xFFFF;
        sendTimestamp = random.nextInt();
    }

    /**
     * Encodes one frame and wraps it in an RTP header, advancing the sequence number by 1 and the
     * timestamp by the frame's sample count. The first packet carries the marker bit.
     */
    synchronized byte[] buildPacket(short[] pcm) {
        byte[] out = new byte[HEADER_SIZE + pcm.length];
        out[0] = (byte) 0x80; // version 2, no padding, no extension, no CSRC
        out[1] = (byte) ((firstSent ? 0 : 0x80) | codec.payloadType);
        out[2] = (byte) (sendSeq >>> 8);
        out[3] = (byte) sendSeq;
        putInt(out, 4, sendTimestamp);
        putInt(out, 8, ssrc);
        for (int i = 0; i < pcm.length; i++) {
            out[HEADER_SIZE + i] = codec == CodecType.PCMA
                    ? linearToAlaw(pcm[i]) : linearToUlaw(pcm[i]);
        }
        firstSent = true;
        sendSeq = (sendSeq + 1) & 0xFFFF;
        sendTimestamp += pcm.length;
        return out;
    }

    /**
     * Handles one received datagram that arrived at {@code arrivalMs}.
     * <p>
     * Anything that is not RTP version 2 is ignored. Every RTP packet counts towards the loss
     * figures, because telephone-event packets share the audio's sequence numbers; only packets
     * of the negotiated payload type update the jitter and are decoded. A new SSRC restarts the
     * statistics.
     * </p>
     *
     * @return the decoded samples, or {@code null} if the packet carries no audio for us
     */
    synchronized short[] receive(byte[] data, int length, long arrivalMs) {
        if (data == null || length < HEADER_SIZE || length > data.length
                || (data[0] & 0xC0) != 0x80) {
            return null;
        }
        int offset = HEADER_SIZE + 4 * (data[0] & 0x0F);
        if ((data[0] & 0x10) != 0) { // header extension
            if (offset + 4 > length) {
                return null;
            }
            offset += 4 + 4 * (((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF));
        }
        int end = length;
        if ((data[0] & 0x20) != 0) { // padding, count in the last byte
            end -= data[length - 1] & 0xFF;
        }
        if (offset > end) {
            return null;
        }
        int pt = data[1] & 0x7F;
        int seq = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        int timestamp = getInt(data, 4);
        int packetSsrc = getInt(data, 8);

        updateSequence(seq, packetSsrc);
        if (pt != codec.payloadType) {
            return null;
        }
        updateJitter(timestamp, arrivalMs);

        short[] pcm = new short[end - offset];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = codec == CodecType.PCMA
                    ? alawToLinear(data[offset + i]) : ulawToLinear(data[offset + i]);
        }
        return pcm;
    }

    /** A snapshot of the loss and jitter so far. */
    synchronized Stats getStats() {
        Stats s = new Stats();
        if (haveSource) {
            long expected = cycles + maxSeq - baseSeq + 1;
            long lost = Math.max(0, expected - packetsReceived);
            s.packetLossPercent = expected > 0 ? 100f * lost / expected : 0f;
        }
        s.jitterMs = (float) (jitter * 1000.0 / CLOCK_RATE);
        return s;
    }

    private void updateSequence(int seq, int packetSsrc) {
        if (!haveSource || packetSsrc != sourceSsrc) {
            haveSource = true;
            sourceSsrc = packetSsrc;
            baseSeq = seq;
            maxSeq = seq;
            cycles = 0;
            packetsReceived = 0;
            haveTransit = false;
            jitter = 0;
        } else {
            // Forward distance modulo 2^16; less than half the space means a newer packet,
            // anything else is a late or duplicate one that leaves the highest seq alone.
            int delta = (seq - maxSeq) & 0xFFFF;
            if (delta != 0 && delta < 0x8000) {
                if (seq < maxSeq) {
                    cycles += 0x10000;
                }
                maxSeq = seq;
            }
        }
        packetsReceived++;
    }

    /** RFC 3550 A.8: J += (|D| - J) / 16, all in timestamp units with 32-bit wrap. */
    private void updateJitter(int timestamp, long arrivalMs) {
        int arrival = (int) (arrivalMs * (CLOCK_RATE / 1000));
        int transit = arrival - timestamp;
        if (haveTransit) {
            long d = Math.abs((long) (transit - lastTransit));
            jitter += (d - jitter) / 16.0;
        }
        lastTransit = transit;
        haveTransit = true;
    }

    // ------------------------------------------------------------ G.711

    /*
     * The four conversions follow the ITU-T G.191 reference implementation of G.711 for 16-bit
     * linear samples: negative inputs use the one's complement magnitude, and decoding gives the
     * middle of each quantization interval.
     */

    static byte linearToUlaw(short sample) {
        int magnitude = ((sample < 0 ? ~sample : sample) >> 2) + 33;
        if (magnitude > 0x1FFF) {
            magnitude = 0x1FFF;
        }
        int segment = 1;
        for (int i = magnitude >> 6; i != 0; i >>= 1) {
            segment++;
        }
        int code = ((8 - segment) << 4) | (0x0F - ((magnitude >> segment) & 0x0F));
        return (byte) (sample >= 0 ? code | 0x80 : code);
    }

    static short ulawToLinear(byte code) {
        int inverted = ~code & 0xFF;
        int exponent = (inverted >> 4) & 0x07;
        int mantissa = inverted & 0x0F;
        int step = 4 << (exponent + 1);
        int magnitude = (0x80 << exponent) + step * mantissa + step / 2 - 4 * 33;
        return (short) ((code & 0x80) != 0 ? magnitude : -magnitude);
    }

    static byte linearToAlaw(short sample) {
        int ix = (sample < 0 ? ~sample : sample) >> 4;
        if (ix > 15) {
            int exponent = 1;
            while (ix > 16 + 15) {
                ix >>= 1;
                exponent++;
            }
            ix = ix - 16 + (exponent << 4);
        }
        if (sample >= 0) {
            ix |= 0x80;
        }
        return (byte) (ix ^ 0x55);
    }

    static short alawToLinear(byte code) {
        int ix = (code ^ 0x55) & 0x7F;
        int exponent = ix >> 4;
        int mantissa = ix & 0x0F;
        if (exponent > 0) {
            mantissa += 16;
        }
        mantissa = (mantissa << 4) + 8;
        if (exponent > 1) {
            mantissa <<= exponent - 1;
        }
        return (short) ((code & 0x80) != 0 ? mantissa : -mantissa);
    }

    // ------------------------------------------------------------ bytes

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static int getInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16)
                | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }
}
