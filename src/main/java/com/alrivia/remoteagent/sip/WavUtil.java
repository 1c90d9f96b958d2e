package com.alrivia.remoteagent.sip;

import java.nio.charset.StandardCharsets;

/**
 * Minimal WAV (RIFF PCM) parser for hold/greeting audio files, plus a simple
 * linear resampler. It touches no Android class and only uses
 * {@link StandardCharsets}.
 */
public final class WavUtil {

    private WavUtil() {
    }

    public static class WavData {
        public int sampleRate;
        public short[] samples;
    }

    /**
     * Little-endian, as RIFF stores integers; values with the top bit set come back negative.
     */
    private static int readInt32(byte[] data, int off) {
        return (data[off] & 0xFF)
                | ((data[off + 1] & 0xFF) << 8)
                | ((data[off + 2] & 0xFF) << 16)
                | ((data[off + 3] & 0xFF) << 24);
    }

    /**
     * Little-endian and unsigned (0..65535); the short cast in parse makes 16-bit samples signed.
     */
    private static int readInt16(byte[] data, int off) {
        return (data[off] & 0xFF)
                | ((data[off + 1] & 0xFF) << 8);
    }

    private static boolean tagEquals(byte[] data, int off, String tag) {
        if (off + 4 > data.length || tag.length() != 4) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            // Compares a byte with a char, so only ASCII tags can match.
            if (data[off + i] != tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parse a small WAVE file into mono-ish 16-bit PCM samples.
     *
     * <p>We only support uncompressed PCM, which keeps this helper small and
     * reliable for simple hold/greeting audio files.</p>
     *
     * @return parsed WAV data, or {@code null} if the file is not this keep-it-simple
     *         variant.
     */
    public static WavData parse(byte[] data) {
        // 44 bytes is the smallest canonical header holding the RIFF, fmt and data chunk headers.
        if (data == null || data.length < 44) {
            return null;
        }
        if (!tagEquals(data, 0, "RIFF") || !tagEquals(data, 8, "WAVE")) {
            return null;
        }

        // Skips the 12-byte RIFF/size/WAVE header. The defaults below apply when no fmt chunk
        // precedes data.
        int offset = 12;
        int channels = 1;
        int sampleRate = 8000;
        int bitsPerSample = 16;
        int audioFormat = 1;
        int dataOffset = -1;
        int dataSize = 0;

        // We walk the RIFF chunks by name instead of assuming a fixed header layout.
        while (offset + 8 <= data.length) {
            String chunkId = new String(data, offset, 4, StandardCharsets.US_ASCII);
            int chunkSize = readInt32(data, offset + 4);
            int chunkDataOffset = offset + 8;
            if (chunkSize < 0 || chunkDataOffset + chunkSize > data.length) {
                // Some producers write a placeholder/odd size. A safe fallback is to
                // keep decoding until the end of the file instead of skipping data.
                chunkSize = data.length - chunkDataOffset;
            }
            // Fields read: format at 0, channels at 2, sample rate at 4, bits per sample at 14.
            if ("fmt ".equals(chunkId) && chunkSize >= 16) {
                audioFormat = readInt16(data, chunkDataOffset);
                channels = readInt16(data, chunkDataOffset + 2);
                sampleRate = readInt32(data, chunkDataOffset + 4);
                bitsPerSample = readInt16(data, chunkDataOffset + 14);
            } else if ("data".equals(chunkId)) {
                dataOffset = chunkDataOffset;
                dataSize = chunkSize;
                // Chunks after data are never read, so a fmt chunk placed there is ignored.
                break;
            }
            chunkDataOffset += chunkSize;
            // RIFF chunks are word-aligned. If the size is odd, skip one padding byte.
            offset = chunkDataOffset + (chunkSize & 1);
        }

        // Format 1 is uncompressed PCM.
        if (dataOffset < 0 || sampleRate <= 0 || channels <= 0 || audioFormat != 1) {
            return null;
        }
        if (bitsPerSample != 8 && bitsPerSample != 16) {
            return null;
        }

        int bytesPerFrame = (bitsPerSample / 8) * channels;
        if (bytesPerFrame <= 0) {
            return null;
        }
        // Stereo and other multi-channel files still work, but we collapse them
        // down by keeping only the first sample in each frame.
        int frameCount = Math.min(dataSize, data.length - dataOffset) / bytesPerFrame;
        short[] samples = new short[frameCount];
        int pos = dataOffset;
        for (int i = 0; i < frameCount; i++) {
            if (bitsPerSample == 16) {
                samples[i] = (short) readInt16(data, pos);
            } else {
                int unsigned = data[pos] & 0xFF;
                // 8-bit PCM is unsigned around 128: 0 becomes -32768, 128 becomes 0, 255 becomes
                // 32512.
                samples[i] = (short) ((unsigned - 128) << 8);
            }
            pos += bytesPerFrame;
        }
        WavData wav = new WavData();
        wav.sampleRate = sampleRate;
        wav.samples = samples;
        return wav;
    }

    /**
     * Simple linear resampler used to bring WAV audio to a target sample rate
     * when the source file rate does not match it.
     */
    public static short[] resample(short[] input, int inRate, int outRate) {
        if (input == null || input.length == 0 || inRate <= 0 || outRate <= 0) {
            return new short[0];
        }
        if (inRate == outRate) {
            // Copy anyway so callers never receive the same mutable array.
            return input.clone();
        }

        // The long product keeps length times rate from overflowing. Example: 8000 samples from
        // 16000 Hz to 8000 Hz gives 4000.
        int outLen = (int) ((long) input.length * outRate / inRate);
        // Zero when the input is too short, e.g. 1 sample from 44100 Hz to 8000 Hz.
        if (outLen <= 0) {
            return new short[0];
        }
        short[] out = new short[outLen];
        double ratio = (double) inRate / outRate;
        for (int i = 0; i < outLen; i++) {
            double srcPos = i * ratio;
            // idx stays below input.length because outLen is rounded down.
            int idx = (int) srcPos;
            double frac = srcPos - idx;
            // The last output samples reuse the final input sample instead of reading past the
            // end.
            int next = Math.min(idx + 1, input.length - 1);
            double s0 = input[idx];
            double s1 = input[next];
            double value = s0 * (1.0 - frac) + s1 * frac;
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
        }
        return out;
    }
}
