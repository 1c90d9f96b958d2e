package com.alrivia.remoteagent.sip;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Media for one call: a UDP socket carrying G.711 RTP, the microphone and the earpiece.
 * <p>
 * {@link #open} binds the socket and starts the receive thread ("rtp-rx"), which plays what
 * arrives. The send thread ("rtp-tx") starts on {@link #connect}, or when the first RTP packet
 * arrives while no target is known (symmetric RTP latching), and sends one 20 ms frame per clock
 * tick: the greeting if one plays, else silence when muted, else the microphone. A missing
 * microphone or earpiece only silences that direction; RTP keeps flowing.
 * </p>
 * <p>
 * The control methods may be called from any thread, including the main thread while the loops
 * run. {@link #open} blocks for STUN (up to about 1.5 s) and {@link #stop} waits for the two
 * threads to end (normally under one frame).
 * </p>
 */
public class AudioEngine {

    private static final String TAG = "AudioEngine";

    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME = RtpStream.FRAME_SAMPLES;
    private static final long FRAME_NANOS = 20_000_000L;
    /** Buffer size for AudioRecord/AudioTrack when the platform minimum is smaller (200 ms). */
    private static final int MIN_BUFFER_BYTES = 3200;

    private final AudioManager audioManager;

    private volatile DatagramSocket socket;
    private volatile RtpStream rtp;
    private volatile String mappedIp;
    private int advertisedPort = -1;

    /** Where RTP goes; unresolved until the send thread looks the host up. */
    private final AtomicReference<InetSocketAddress> target = new AtomicReference<>();

    private volatile boolean running;
    private boolean stopped;
    private Thread rxThread;
    private Thread txThread;

    private volatile boolean muted;

    // greeting, guarded by greetingLock
    private final Object greetingLock = new Object();
    private short[] greeting;
    private int greetingPos;
    private int greetingTotal;

    // audio routing we changed, restored on stop; guarded by this
    private boolean audioModeChanged;
    private int savedMode;
    private boolean savedSpeaker;

    public AudioEngine(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    // ------------------------------------------------------------ lifecycle

    /**
     * Binds the RTP socket on an ephemeral port and starts receiving.
     *
     * @param payloadType 0 (PCMU) or 8 (PCMA)
     * @param stunServer  "host[:port]"; when set, the socket's public mapping is asked for first
     * @return the port to advertise in SDP (the STUN-mapped one if discovered), or -1 if the
     *         socket cannot be bound
     * @throws IllegalArgumentException for any other payload type
     */
    public int open(int payloadType, String stunServer) {
        RtpStream stream = new RtpStream(payloadType);
        synchronized (this) {
            if (stopped || socket != null) {
                return stopped ? -1 : advertisedPort;
            }
        }
        DatagramSocket s;
        try {
            s = new DatagramSocket();
        } catch (SocketException e) {
            Log.w(TAG, "Cannot bind RTP socket", e);
            return -1;
        }
        int port = s.getLocalPort();
        // STUN runs outside the lock so stop() or setSpeakerphone() never wait for it.
        if (stunServer != null && !stunServer.trim().isEmpty()) {
            StunClient.Mapping mapping = StunClient.discoverOnSocket(s, stunServer.trim());
            if (mapping != null && mapping.ip != null && mapping.port > 0) {
                mappedIp = mapping.ip;
                port = mapping.port;
            }
        }
        try {
            // Set after STUN, which puts back the socket's earlier timeout (none on a new socket).
            s.setSoTimeout(500);
        } catch (SocketException ignore) {
        }
        synchronized (this) {
            if (stopped || socket != null) {
                s.close();
                return stopped ? -1 : advertisedPort;
            }
            rtp = stream;
            socket = s;
            advertisedPort = port;
            running = true;
            enterCommunicationMode();
            rxThread = newThread(this::receiveLoop, "rtp-rx");
            rxThread.start();
        }
        Log.i(TAG, "RTP local port " + s.getLocalPort() + ", advertised " + port);
        return port;
    }

    /** Sets the media target and starts sending if not already. The host is resolved later. */
    public void connect(String host, int port) {
        if (host == null || host.isEmpty() || port <= 0 || port > 0xFFFF) {
            return;
        }
        target.set(InetSocketAddress.createUnresolved(host, port));
        startSending();
    }

    /** Stops both threads, closes the socket and restores the audio routing. Idempotent. */
    @SuppressWarnings("deprecation") // setSpeakerphoneOn: still works, replaced in API 31
    public void stop() {
        Thread rx;
        Thread tx;
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
            running = false;
            rx = rxThread;
            tx = txThread;
            if (socket != null) {
                socket.close();
            }
        }
        stopGreeting();
        // The threads release the AudioRecord/AudioTrack they own on the way out; waiting
        // frees the microphone before the next call opens it.
        join(tx);
        join(rx);
        synchronized (this) {
            if (audioModeChanged && audioManager != null) {
                audioManager.setSpeakerphoneOn(savedSpeaker);
                audioManager.setMode(savedMode);
                audioModeChanged = false;
            }
        }
    }

    // ------------------------------------------------------------ controls

    /** While muted the microphone is replaced by silence; a greeting still plays. */
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @SuppressWarnings("deprecation") // setSpeakerphoneOn: still works, replaced in API 31
    public synchronized void setSpeakerphone(boolean on) {
        if (stopped || audioManager == null) {
            return;
        }
        enterCommunicationMode();
        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * Sends a WAV file in place of the microphone, replacing any greeting already playing.
     *
     * @param onDone not used; SipClient passes null
     * @return false if the file is not a usable PCM WAV or the engine is not running
     */
    public boolean playGreeting(byte[] wav, Runnable onDone) {
        WavUtil.WavData data = WavUtil.parse(wav);
        if (data == null || data.samples == null || data.samples.length == 0 || !running) {
            return false;
        }
        short[] pcm = WavUtil.resample(data.samples, data.sampleRate, SAMPLE_RATE);
        if (pcm.length == 0) {
            return false;
        }
        synchronized (greetingLock) {
            greeting = pcm;
            greetingPos = 0;
            greetingTotal = pcm.length;
        }
        return true;
    }

    /** Stops the greeting. */
    public void stopGreeting() {
        synchronized (greetingLock) {
            greeting = null;
            greetingPos = 0;
            greetingTotal = 0;
        }
    }

    public boolean isGreetingPlaying() {
        synchronized (greetingLock) {
            return greeting != null;
        }
    }

    /** Samples sent / total of the current greeting; 1 after it finished, 0 if none. */
    public float getGreetingProgress() {
        synchronized (greetingLock) {
            return greetingTotal == 0 ? 0f : (float) greetingPos / greetingTotal;
        }
    }

    /** A snapshot of the RTP statistics; empty before {@link #open}. */
    public RtpStream.Stats getStats() {
        RtpStream r = rtp;
        return r == null ? new RtpStream.Stats() : r.getStats();
    }

    /** The public IP STUN reported for the RTP socket, or null. */
    public String getMappedIp() {
        return mappedIp;
    }

    // ------------------------------------------------------------ receive

    private void receiveLoop() {
        AudioTrack track = createTrack();
        byte[] buf = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
            while (running) {
                try {
                    packet.setLength(buf.length);
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                } catch (Exception e) {
                    if (!running || socket.isClosed()) {
                        break;
                    }
                    continue;
                }
                long arrivalMs = System.nanoTime() / 1_000_000L;
                short[] pcm = rtp.receive(buf, packet.getLength(), arrivalMs);
                if (pcm == null) {
                    continue;
                }
                if (target.get() == null && target.compareAndSet(null,
                        new InetSocketAddress(packet.getAddress(), packet.getPort()))) {
                    Log.i(TAG, "RTP latched to " + packet.getAddress().getHostAddress()
                            + ":" + packet.getPort());
                    startSending();
                }
                if (track != null && pcm.length > 0) {
                    // Non-blocking so a full buffer drops audio instead of delaying receive.
                    track.write(pcm, 0, pcm.length, AudioTrack.WRITE_NON_BLOCKING);
                }
            }
        } finally {
            if (track != null) {
                try {
                    track.stop();
                } catch (Exception ignore) {
                }
                track.release();
            }
        }
    }

    private AudioTrack createTrack() {
        try {
            int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(Math.max(min, MIN_BUFFER_BYTES))
                    .build();
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release();
                Log.w(TAG, "AudioTrack not initialized; playback off");
                return null;
            }
            track.play();
            return track;
        } catch (Exception e) {
            Log.w(TAG, "Cannot create AudioTrack; playback off", e);
            return null;
        }
    }

    // ------------------------------------------------------------ send

    private synchronized void startSending() {
        if (!running || txThread != null) {
            return;
        }
        txThread = newThread(this::sendLoop, "rtp-tx");
        txThread.start();
    }

    private void sendLoop() {
        AudioRecord record = createRecord();
        short[] mic = new short[FRAME];
        short[] frame = new short[FRAME];
        DatagramPacket packet = new DatagramPacket(new byte[0], 0);
        long deadline = System.nanoTime();
        try {
            while (running) {
                int read = record == null ? 0
                        : record.read(mic, 0, FRAME, AudioRecord.READ_NON_BLOCKING);
                Arrays.fill(mic, Math.max(read, 0), FRAME, (short) 0);

                boolean greetingFrame = false;
                synchronized (greetingLock) {
                    if (greeting != null) {
                        int count = Math.min(FRAME, greeting.length - greetingPos);
                        System.arraycopy(greeting, greetingPos, frame, 0, count);
                        Arrays.fill(frame, count, FRAME, (short) 0);
                        greetingPos += count;
                        if (greetingPos >= greeting.length) {
                            greeting = null;
                        }
                        greetingFrame = true;
                    }
                }
                if (!greetingFrame) {
                    if (muted) {
                        Arrays.fill(frame, (short) 0);
                    } else {
                        System.arraycopy(mic, 0, frame, 0, FRAME);
                    }
                }

                byte[] data = rtp.buildPacket(frame);
                InetSocketAddress to = resolvedTarget();
                if (to != null) {
                    try {
                        packet.setData(data);
                        packet.setSocketAddress(to);
                        socket.send(packet);
                    } catch (Exception e) {
                        if (!running) {
                            break;
                        }
                    }
                }
                deadline += FRAME_NANOS;
                long wait = deadline - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        break;
                    }
                } else if (wait < -10 * FRAME_NANOS) {
                    // Far behind (device asleep, debugger): resume from now instead of bursting.
                    deadline = System.nanoTime();
                }
            }
        } finally {
            if (record != null) {
                try {
                    record.stop();
                } catch (Exception ignore) {
                }
                record.release();
            }
        }
    }

    /** The target with its host looked up; a host that does not resolve is dropped. */
    private InetSocketAddress resolvedTarget() {
        InetSocketAddress t = target.get();
        if (t == null || !t.isUnresolved()) {
            return t;
        }
        InetSocketAddress resolved = new InetSocketAddress(t.getHostString(), t.getPort());
        if (resolved.isUnresolved()) {
            Log.w(TAG, "Cannot resolve RTP host " + t.getHostString());
            // Falls back to latching onto the first packet received.
            target.compareAndSet(t, null);
            return null;
        }
        target.compareAndSet(t, resolved);
        return resolved;
    }

    private AudioRecord createRecord() {
        try {
            int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, MIN_BUFFER_BYTES));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                Log.w(TAG, "AudioRecord not initialized; sending silence");
                return null;
            }
            record.startRecording();
            return record;
        } catch (Exception e) {
            // Includes SecurityException without RECORD_AUDIO.
            Log.w(TAG, "Cannot open microphone; sending silence", e);
            return null;
        }
    }

    // ------------------------------------------------------------ helpers

    /** Switches to MODE_IN_COMMUNICATION, remembering the first state to restore. */
    @SuppressWarnings("deprecation") // isSpeakerphoneOn: still works, replaced in API 31
    private synchronized void enterCommunicationMode() {
        if (audioManager == null) {
            return;
        }
        if (!audioModeChanged) {
            savedMode = audioManager.getMode();
            savedSpeaker = audioManager.isSpeakerphoneOn();
            audioModeChanged = true;
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    private static Thread newThread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void join(Thread t) {
        if (t == null || t == Thread.currentThread()) {
            return;
        }
        try {
            t.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
