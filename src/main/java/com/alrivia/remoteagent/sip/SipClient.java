/*
 * Runs a small SIP user agent over one UDP socket. start binds the socket, starts a receive thread
 * that parses each datagram and routes it to a handler for its method or response, and starts a
 * single scheduler thread for registration refresh, periodic agent-status MESSAGEs and
 * retransmission timers. Requests sent through sendRequest are kept by Via branch in pending until
 * a final response arrives or the retransmit limit is reached. Final INVITE responses this client
 * sends are kept by Call-ID and CSeq number in finalResponses until an ACK arrives or they are 32
 * seconds old. At most one activeCall holds dialog state, which the receive thread, the scheduler
 * and public callers all share, and Listeners are told of each change; start must run before
 * anything can be sent, and stop clears timers, socket and registration state.
 */
package com.alrivia.remoteagent.sip;

import android.content.Context;
import android.util.Log;

import com.alrivia.remoteagent.command.CommandParser;
import com.alrivia.remoteagent.model.CodecType;
import com.alrivia.remoteagent.profile.AgentProfile;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * SIP UDP client for Alrivia Remote Agent.
 * <p>
 * Supported dialog/method subset:
 * <ul>
 *   <li>REGISTER / refresh / unregister</li>
 *   <li>Incoming INVITE / ACK / BYE / CANCEL</li>
 *   <li>Outgoing INVITE / ACK / BYE / CANCEL</li>
 *   <li>MESSAGE with digest auth retry</li>
 *   <li>NOTIFY 200 OK (consume; no presence event processing)</li>
 *   <li>INFO / UPDATE / PRACK / OPTIONS 200 OK</li>
 *   <li>PUBLISH / SUBSCRIBE 405 Method Not Allowed</li>
 *   <li>Mid-dialog BYE digest auth retry</li>
 * </ul>
 * </p>
 *
 * <p>
 * Notes:
 * <ul>
 *   <li>Not a full RFC 3261 stack; no TCP/TLS.</li>
 *   <li>Automatic registration, periodic status sync and duplicate INVITE
 *       handling.</li>
 *   <li>Requests retransmit until a response arrives; INVITE final
 *       responses retransmit until ACK is received.</li>
 * </ul>
 * </p>
 */
public class SipClient implements Runnable {

    private static final String TAG = "SipClient";

    /** {@code User-Agent} header value. */
    public static final String USER_AGENT = "AlriviaRemoteAgent-Android/1.0";

    /** Allow header value advertised in requests and responses. */
    private static final String ALLOW_METHODS =
            "PRACK, INVITE, ACK, BYE, CANCEL, UPDATE, INFO, SUBSCRIBE, NOTIFY, REFER, MESSAGE, OPTIONS";

    /**
     * Age limit checked by scheduleFinalRetransmit: once a cached final INVITE response is older
     * than 32 000 ms, it is dropped from finalResponses and no longer resent, even if no ACK ever
     * came.
     */
    private static final long FINAL_RESPONSE_MAX_AGE_MS = 32_000;

    /** Callback interface. */
    public interface Listener {
        /**
         * Listener callbacks run on whichever thread caused them (receive thread, scheduler thread
         * or the caller of a public method), so implementations must not assume the main thread.
         */
        void onRegistrationState(boolean registered, String reason);
        /**
         * Called only after 100 Trying and 180 Ringing have gone out and activeCall points at the
         * call, so a listener may call answer or hangup from here.
         */
        void onIncomingCall(SipCall call);
        /**
         * state is normally call.stateText(); an answer that cannot open an RTP port reports the
         * literal "Answer failed" with the reason instead.
         */
        void onCallStateChanged(SipCall call, String state, String reason);
        /**
         * from is the user part extracted from the From header; body is the raw request body and
         * may be null, unlike the truncated copy that is logged.
         */
        void onMessageReceived(String from, String body);
    }

    /**
     * Lazily created singleton; all reads and writes of it go through the synchronized static
     * methods below.
     */
    private static SipClient instance;

    /**
     * Keeps only the application context, so the singleton never holds an Activity; contexts
     * passed after the first creation are ignored.
     */
    public static synchronized SipClient getInstance(Context context) {
        if (instance == null) {
            instance = new SipClient(context.getApplicationContext());
        }
        return instance;
    }

    /** Returns the existing instance or null if not yet created. */
    public static synchronized SipClient peek() {
        return instance;
    }

    private final Context context;
    /**
     * Fetched once; its getters are called again each time a URI, destination or codec is built,
     * so no address values are cached in this class.
     */
    private final AgentProfile profile;
    /**
     * Copy-on-write list lets the notify loops iterate while other threads add or remove
     * listeners.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * running gates the receive loop, every timer task and every send path; volatile because the
     * receive thread, scheduler and callers all read it.
     */
    private volatile boolean running;
    private volatile boolean registered;
    private DatagramSocket socket;
    private Thread rxThread;
    private ScheduledExecutorService scheduler;
    /**
     * Handle of the next REGISTER refresh or retry; scheduleRegister cancels the old one before
     * storing a new one, so only one is ever pending.
     */
    private ScheduledFuture<?> regFuture;
    private ScheduledFuture<?> statusFuture;

    /**
     * Replaced by findLocalIpv4 in start; advertisedIp prefers publicIp whenever STUN or the audio
     * engine has filled it in.
     */
    private String localIp = "127.0.0.1";
    private int localPort;
    private volatile String publicIp;
    private final Random random = new Random();

    // Registration state
    private String regCallId;
    private String regFromTag;
    /**
     * One CSeq counter shared by REGISTER, MESSAGE, INVITE and in-dialog requests; each sender
     * increments it before use, so the first REGISTER of an instance uses 2.
     */
    private long cseq = 1;
    /**
     * Last digest challenge seen on any 401/407; REGISTER always reuses it, and MESSAGE, INVITE
     * and in-dialog requests use it when no fresh challenge is passed in. authIsProxy picks
     * Proxy-Authorization over Authorization.
     */
    private String authChallenge;
    private boolean authIsProxy;
    /**
     * Nonce count handed to DigestAuth; the REGISTER path increments it before each retry, while
     * the other builders post-increment it each time they add credentials.
     */
    private int nonceCount = 1;
    /**
     * Counts consecutive challenged REGISTERs; reset to 0 on a 2xx and when giving up after three.
     */
    private int authAttempts;
    /**
     * Client nonce created once per instance and reused for every digest header.
     */
    private final String cnonce = randomToken();
    /**
     * -1 means no status recorded, which forces the next sendAgentStatusIfChanged to send.
     */
    private int lastAgentStatus = -1; // known values 0 / 1 / 2
    /**
     * Lets sendOfflineStatus skip a second offline MESSAGE when the last status sent was already
     * offline.
     */
    private volatile boolean offlineStatusSent;

    /** Pending client transactions for retransmission, keyed by branch. */
    private final Map<String, PendingTx> pending = new ConcurrentHashMap<>();

    /** Cached final responses for INVITE retransmission until ACK. */
    private final Map<String, FinalResponse> finalResponses = new ConcurrentHashMap<>();

    /**
     * The one call in progress; makeCall and handleInvite replace it only when it is null or
     * DISCONNECTED. Methods copy it to a local first because another thread may replace it.
     */
    private volatile SipCall activeCall;

    /**
     * One sent request awaiting a final response. Besides the bytes and destination for resending,
     * it keeps body, targetUri, extraHeaders and authRetries so a challenged MESSAGE or BYE can be
     * rebuilt with credentials.
     */
    private static class PendingTx {
        String method;
        String branch;
        String raw;
        InetAddress address;
        int port;
        int attempts;
        ScheduledFuture<?> future;
        SipCall call;
        String extraHeaders;
        String body;
        int authRetries;
        Charset charset = StandardCharsets.UTF_8;
        String targetUri;
    }

    /**
     * One final response to an incoming INVITE, resent on timer and on each retransmitted INVITE
     * until ACK; createdAt is stamped when the object is built, just before the first send.
     */
    private static class FinalResponse {
        String key;
        String raw;
        InetAddress address;
        int port;
        int attempts;
        long createdAt = System.currentTimeMillis();
        ScheduledFuture<?> future;
        int code;
    }

    /**
     * Private so the only instance comes from getInstance.
     */
    private SipClient(Context context) {
        this.context = context;
        this.profile = AgentProfile.get(context);
    }

    // ------------------------------------------------------------ lifecycle

    public synchronized void start() {
        // Calling start twice is harmless; the second call returns here.
        if (running) {
            return;
        }
        running = true;
        // Clear status memory so the first REGISTER success of this run always sends a status.
        lastAgentStatus = -1;
        offlineStatusSent = false;
        // Single thread: register, status, STUN and retransmit tasks run one at a time in submit
        // order, though they still run alongside the receive thread.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "sip-scheduler");
            t.setDaemon(true);
            return t;
        });

        localIp = findLocalIpv4();
        // A port of 0 or less in the profile falls back to 5062; with 5062 busy the loop tries
        // 5063, 5064 and so on up to 5071.
        int preferred = profile.getSipPort() > 0 ? profile.getSipPort() : 5062;
        socket = null;
        // try a few consecutive ports starting at the preferred one
        for (int i = 0; i < 10 && socket == null; i++) {
            int p = preferred + i;
            try {
                // Binds all local interfaces; any failure, not only a busy port, moves on to the
                // next port.
                socket = new DatagramSocket(p);
                localPort = p;
            } catch (Exception ignore) {
            }
        }
        // All ten ports failed; running is cleared so a later start can try again.
        if (socket == null) {
            running = false;
            notifyRegistration(false, "Cannot bind SIP port " + preferred);
            return;
        }
        try {
            // The 400 ms receive timeout makes the loop recheck running at least that often, so
            // stop ends the thread even before the socket close is noticed.
            socket.setSoTimeout(400);
        } catch (Exception ignore) {
        }

        rxThread = new Thread(this, "sip-rx");
        rxThread.setDaemon(true);
        rxThread.start();

        // First sync 60 s after start, then every 60 s; the task itself does nothing while
        // unregistered.
        statusFuture = scheduler.scheduleAtFixedRate(
                this::sendPeriodicStatus, 60, 60, TimeUnit.SECONDS);

        String stun = profile.getStunServer();
        if (stun != null && !stun.trim().isEmpty()) {
            // Queued before doRegister on the single-thread scheduler, so discovery finishes first
            // and the first REGISTER can already advertise the public address in Via and Contact.
            scheduler.execute(() -> {
                String ip = StunClient.discover(stun);
                if (ip != null) {
                    publicIp = ip;
                }
            });
        }
        if (profile.isAccountConfigured()) {
            scheduler.execute(this::doRegister);
        } else {
            registered = false;
            notifyRegistration(false, "Please config your SIP Account!");
        }
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        // Hang up while still running, so the BYE / 603 goes out; with registered cleared first,
        // ending the call sends no agent status after the offline one.
        boolean wasRegistered = registered;
        registered = false;
        if (activeCall != null
                && activeCall.state != SipCall.State.DISCONNECTED) {
            try {
                hangup(activeCall);
            } catch (Exception ignore) {
            }
        }
        running = false;
        // Runs after running is cleared, so terminate sends no status; a call that hangup already
        // ended is a no-op there, while one it left in another state or that threw is closed here.
        if (activeCall != null) {
            terminate(activeCall, activeCall.reason.isEmpty() ? "Call Ended" : activeCall.reason);
        }
        // Sent only if this run had registered; it goes out before the socket is closed below.
        if (wasRegistered) {
            sendUnregisterBestEffort();
        }
        if (regFuture != null) {
            regFuture.cancel(false);
            regFuture = null;
        }
        if (statusFuture != null) {
            statusFuture.cancel(false);
            statusFuture = null;
        }
        // Timers are cancelled before the maps are cleared; the timer bodies also check running
        // and map identity, so a task already firing does nothing.
        for (PendingTx tx : pending.values()) {
            if (tx.future != null) {
                tx.future.cancel(false);
            }
        }
        pending.clear();
        for (FinalResponse fr : finalResponses.values()) {
            if (fr.future != null) {
                fr.future.cancel(false);
            }
        }
        finalResponses.clear();
        // After shutdownNow, scheduleRegister and the retransmit schedulers see a null or
        // shut-down scheduler and return without scheduling.
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        if (socket != null) {
            try { socket.close(); } catch (Exception ignore) {}
            socket = null;
        }
        registered = false;
        // Clearing the Call-ID, tag and challenge makes the next start open a fresh registration
        // dialog without stale credentials.
        regCallId = null;
        regFromTag = null;
        authChallenge = null;
        authAttempts = 0;
        lastAgentStatus = -1;
        offlineStatusSent = false;
    }

    public synchronized void restart() {
        stop();
        start();
    }

    /**
     * Best-effort REGISTER with {@code Expires: 0} so the registrar removes
     * this agent binding.
     * Called from {@link #stop()} before the socket is closed.
     */
    private void sendUnregisterBestEffort() {
        try {
            // regCallId is null when no REGISTER was built in this run, so there is no binding to
            // remove.
            if (!profile.isAccountConfigured() || regCallId == null || socket == null) {
                return;
            }
            // Next CSeq in the same Call-ID, so the registrar orders this Expires 0 after the last
            // refresh; sent once via sendRawTo with no retransmission.
            cseq += 1;
            String branch = newBranch();
            sendRawTo(
                    buildRegister(branch, cseq, 0),
                    InetAddress.getByName(destHost()),
                    destPort());
        } catch (Exception ignore) {
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isRunning() {
        return running;
    }

    public String getLocalIp() {
        // Returns the public address once known, otherwise the LAN address.
        return advertisedIp();
    }

    public int getLocalPort() {
        return localPort;
    }

    public SipCall getActiveCall() {
        return activeCall;
    }

    public void addListener(Listener l) {
        // Null and duplicate listeners are ignored, so each one is notified once.
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    // ------------------------------------------------------------ receive

    @Override
    public void run() {
        // Datagrams larger than 16384 bytes are cut to the buffer size by DatagramPacket.
        byte[] buf = new byte[16384];
        while (running && socket != null) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                int len = packet.getLength();
                if (len <= 0) {
                    continue;
                }
                // Copy out because buf is reused by the next receive.
                byte[] data = new byte[len];
                System.arraycopy(packet.getData(), 0, data, 0, len);
                dispatch(data, packet.getAddress(), packet.getPort());
            } catch (SocketTimeoutException ignore) {
            } catch (Exception e) {
                // Errors such as the socket being closed by stop end the loop only when stopping;
                // otherwise the loop keeps receiving.
                if (!running) {
                    break;
                }
            }
        }
    }

    private void dispatch(byte[] data, InetAddress from, int port) {
        SipMessage msg = SipMessage.parse(data, data.length);
        // Datagrams without a start line are dropped silently.
        if (msg.startLine == null || msg.startLine.isEmpty()) {
            return;
        }
        if (msg.isResponse()) {
            handleResponse(msg);
        } else {
            handleRequest(msg, from, port);
        }
    }

    private void handleRequest(SipMessage req, InetAddress from, int port) {
        String method = req.getMethod();
        if (method == null) {
            return;
        }
        switch (method) {
            // OPTIONS (often a keep-alive probe) gets 200 with Allow and Contact added by
            // sendResponse.
            case "OPTIONS":
                sendResponse(req, from, port, 200, "OK", null, null);
                break;
            case "INVITE":
                handleInvite(req, from, port);
                break;
            case "ACK":
                handleAck(req);
                break;
            case "BYE":
                handleBye(req, from, port);
                break;
            case "CANCEL":
                handleCancel(req, from, port);
                break;
            case "MESSAGE":
                // 200 is sent before logging and notifying so a slow listener does not delay it;
                // only the log copy is cut to 120 characters, listeners get the full body.
                sendResponse(req, from, port, 200, "OK", null, null);
                String ct = req.getHeader("Content-Type");
                String body = req.body == null ? "" : req.body;
                if (body.length() > 120) {
                    body = body.substring(0, 120) + "...";
                }
                Log.i(TAG, "MESSAGE from "
                        + SipMessage.extractUser(req.getHeader("From"))
                        + " [" + ct + ", " + req.bodyCharset + "]: " + body);
                notifyMessage(SipMessage.extractUser(req.getHeader("From")), req.body);
                break;
            case "NOTIFY":
            case "INFO":
            case "UPDATE":
            case "PRACK":
                // Accepted and answered but otherwise ignored.
                sendResponse(req, from, port, 200, "OK", null, null);
                break;
            case "PUBLISH":
            case "SUBSCRIBE":
                // sendResponse adds Allow to 405 and 501, telling the sender which methods are
                // accepted.
                sendResponse(req, from, port, 405, "Method Not Allowed", null, null);
                break;
            default:
                sendResponse(req, from, port, 501, "Not Implemented", null, null);
                break;
        }
    }

    // ------------------------------------------------------------ REGISTER

    private synchronized void doRegister() {
        // Synchronized with start and stop; it runs on the scheduler for refreshes and on the
        // receive thread for challenge retries.
        if (!running) {
            return;
        }
        if (!profile.isAccountConfigured()) {
            registered = false;
            notifyRegistration(false, "Please config your SIP Account!");
            return;
        }
        // Call-ID and From tag are made once per run and reused for every refresh and the
        // unregister, so the registrar sees a single binding dialog.
        if (regCallId == null) {
            regCallId = randomToken() + "@" + domainHost();
            regFromTag = randomToken();
        }
        cseq += 1;
        String branch = newBranch();
        // Asks for 120 s; the 2xx handler schedules the next refresh 100 s later, before the
        // binding expires.
        String raw = buildRegister(branch, cseq, 120);
        sendRequest("REGISTER", raw, branch, null);
    }

    /**
     * Cancels any pending register first; if the scheduler is gone, nothing is scheduled.
     */
    private void scheduleRegister(long delaySeconds) {
        if (regFuture != null) {
            regFuture.cancel(false);
        }
        if (scheduler == null || scheduler.isShutdown()) {
            return;
        }
        regFuture = scheduler.schedule(this::doRegister, delaySeconds, TimeUnit.SECONDS);
    }

    private String buildRegister(String branch, long cseq, int expires) {
        StringBuilder sb = new StringBuilder();
        sb.append("REGISTER ").append(registrarUri()).append(" SIP/2.0\r\n");
        // rport asks the server to answer to the UDP source port, which helps behind NAT.
        sb.append("Via: SIP/2.0/UDP ").append(contactHostPort())
                .append(";rport;branch=").append(branch).append("\r\n");
        sb.append("Max-Forwards: 70\r\n");
        sb.append("From: <").append(identityUri()).append(">;tag=")
                .append(regFromTag).append("\r\n");
        sb.append("To: <").append(identityUri()).append(">\r\n");
        sb.append("Call-ID: ").append(regCallId).append("\r\n");
        sb.append("CSeq: ").append(cseq).append(" REGISTER\r\n");
        sb.append("Contact: <").append(contactUri()).append(">\r\n");
        sb.append("Expires: ").append(expires).append("\r\n");
        sb.append("Allow: ").append(ALLOW_METHODS).append("\r\n");
        sb.append("User-Agent: ").append(USER_AGENT).append("\r\n");
        // Credentials are added whenever a challenge is stored, including on later refreshes;
        // nonceCount is read here, not incremented.
        if (authChallenge != null && !authChallenge.isEmpty()) {
            String hdr = authIsProxy ? "Proxy-Authorization" : "Authorization";
            String val = DigestAuth.buildAuthorization(authChallenge, "REGISTER",
                    registrarUri(), userPart(), profile.getSipPassword(),
                    nonceCount, cnonce);
            sb.append(hdr).append(": ").append(val).append("\r\n");
        }
        sb.append("Content-Length: 0\r\n\r\n");
        return sb.toString();
    }

    private void handleRegisterResponse(SipMessage resp) {
        int code = resp.getStatusCode();
        // Provisional responses are ignored; handleResponse has already stopped the retransmit
        // timer.
        if (code >= 100 && code < 200) {
            return;
        }
        if (code == 401 || code == 407) {
            String challenge = resp.getHeader(code == 401
                    ? "WWW-Authenticate" : "Proxy-Authenticate");
            // A 401/407 with no challenge header cannot be answered, so registration retries in 20
            // s.
            if (challenge == null) {
                registered = false;
                lastAgentStatus = -1;
                notifyRegistration(false, "Registration failed: missing digest challenge");
                scheduleRegister(20);
                return;
            }
            // Stored before the attempt limit check so the retry scheduled after giving up still
            // carries the latest challenge.
            authChallenge = challenge;
            authIsProxy = (code == 407);
            // Trace: challenges one to three raise authAttempts 0→1→2→3 and each resends at once;
            // a fourth challenge finds 3, resets to 0 and waits 20 s.
            if (authAttempts >= 3) {
                registered = false;
                lastAgentStatus = -1;
                authAttempts = 0;
                notifyRegistration(false, "Registration failed: authentication rejected");
                scheduleRegister(20);
                return;
            }
            authAttempts++;
            // Bumped before doRegister so the resent REGISTER uses a new nonce count.
            nonceCount++;
            doRegister();
            return;
        }
        if (code >= 200 && code < 300) {
            registered = true;
            authAttempts = 0;
            int status;
            // Status 2 while a call is live, otherwise the user's stored preference (1 or 2).
            if (activeCall != null
                    && activeCall.state != SipCall.State.DISCONNECTED) {
                status = 2;
            } else {
                status = preferredUserStatus();
            }
            notifyRegistration(true, "Online");
            lastAgentStatus = -1;
            Log.i(TAG, "REGISTER success (" + code + "), sending AGENTSTS=" + status);
            sendStatus(status);
            // Refresh 100 s after each success.
            scheduleRegister(100);
            return;
        }
        // Any other final code (3xx–6xx) marks unregistered and retries in 20 s.
        registered = false;
        lastAgentStatus = -1;
        Log.w(TAG, "REGISTER failed: " + code + " " + resp.getReasonPhrase());
        notifyRegistration(false, "Registration failed: " + code + " " + resp.getReasonPhrase());
        scheduleRegister(20);
    }

    // ------------------------------------------------------------ INVITE in

    private void handleInvite(SipMessage req, InetAddress from, int port) {
        String callId = req.getCallId();
        long cseqNum = req.getCSeqNumber();

        // Retransmitted INVITE after we already sent a final response
        FinalResponse cachedFinal = finalResponses.get(finalResponseKey(callId, cseqNum));
        if (cachedFinal != null) {
            // Resend to wherever the retransmitted INVITE came from, in case its source changed.
            cachedFinal.address = from;
            cachedFinal.port = port;
            Log.i(TAG, "Retransmit cached " + cachedFinal.code
                    + " for INVITE Call-ID " + callId);
            sendRawTo(cachedFinal.raw, from, port);
            return;
        }

        SipCall current = activeCall;
        String toTag = req.getToTag();

        // Retransmitted INVITE while still ringing: repeat 180 Ringing
        if (current != null && current.incoming
                && current.callId.equals(callId)
                && current.inviteCSeqNumber == cseqNum
                && current.state == SipCall.State.INCOMING
                && !current.answered) {
            // Same local tag as the first 180, so the caller sees one early dialog.
            sendResponse(req, from, port, 180, "Ringing", current.localTag, null);
            return;
        }

        // Re-INVITE within an established call: answer 200 OK with our SDP
        // and update the media target.
        if (current != null && current.callId.equals(callId)
                && current.state == SipCall.State.CONNECTED
                && (toTag.isEmpty() || toTag.equals(current.localTag))) {
            // Falls back to PCMU when no codec was chosen.
            CodecType reCodec = current.localCodec != null
                    ? current.localCodec : CodecType.PCMU;
            sendResponse(req, from, port, 200, "OK", current.localTag,
                    buildSdp(reCodec, current.localRtpPort));
            // The answer SDP is sent first; then the remote SDP updates address, port and codec,
            // and connectMedia retargets audio.
            applyRemoteSdp(current, req.body);
            connectMedia(current);
            return;
        }

        // Genuinely busy
        if (current != null && current.state != SipCall.State.DISCONNECTED) {
            // A throwaway call object used only to build and cache the 486; it is never stored in
            // activeCall, so the current call is untouched while the ACK and INVITE
            // retransmissions for the 486 are still handled.
            SipCall busy = new SipCall();
            busy.callId = callId;
            busy.localTag = randomToken();
            busy.inviteVias.addAll(req.getHeaders("Via"));
            busy.inviteVia = req.getHeader("Via");
            busy.inviteFrom = req.getHeader("From");
            busy.inviteTo = req.getHeader("To");
            busy.inviteCSeq = req.getHeader("CSeq");
            busy.inviteCSeqNumber = cseqNum;
            busy.signalAddress = from;
            busy.signalPort = port;
            sendFinalInviteResponse(busy, 486, "Busy Here", busy.localTag, null, from, port);
            return;
        }

        SipCall call = new SipCall();
        call.incoming = true;
        call.callId = callId;
        call.localTag = randomToken();
        call.remoteTag = req.getFromTag();
        call.remoteUri = req.getHeader("From");
        call.remoteUser = SipMessage.extractUser(call.remoteUri);
        // The Contact URI becomes the request URI of in-dialog requests such as BYE, through
        // remoteTarget.
        call.remoteContact = extractUri(req.getHeader("Contact"));
        call.requestUri = req.getRequestUri();
        call.inviteVia = req.getHeader("Via");
        // Every Via is kept in order so responses retrace all proxies.
        call.inviteVias.addAll(req.getHeaders("Via"));
        call.inviteFrom = req.getHeader("From");
        call.inviteTo = req.getHeader("To");
        call.inviteCSeq = req.getHeader("CSeq");
        call.inviteCSeqNumber = cseqNum;
        call.signalAddress = from;
        call.signalPort = port;
        call.state = SipCall.State.INCOMING;

        // Uses the codec picked from the offer when one is recognised, else the profile default.
        applyRemoteSdp(call, req.body);
        if (call.remoteCodec != null) {
            call.localCodec = call.remoteCodec;
        } else {
            call.localCodec = CodecType.fromProfile(profile.getAudioCodecs());
        }

        // 100 and 180 are sent statelessly: not cached and not retransmitted.
        sendResponse(req, from, port, 100, "Trying", null, null);
        sendResponse(req, from, port, 180, "Ringing", call.localTag, null);

        // Set after the provisional responses and before notifying, so listeners see this as the
        // active call; status 2 marks the agent busy.
        activeCall = call;
        sendAgentStatusIfChanged(2);
        notifyIncoming(call);
    }

    private void handleAck(SipMessage req) {
        // Same Call-ID|CSeq key that sendFinalInviteResponse uses; an ACK for a cached 486, 487 or
        // 603 removes the entry and stops its timer.
        String key = finalResponseKey(req.getCallId(), req.getCSeqNumber());
        FinalResponse fr = finalResponses.remove(key);
        if (fr != null) {
            if (fr.future != null) {
                fr.future.cancel(false);
            }
            Log.i(TAG, "ACK received for cached " + fr.code
                    + " (Call-ID " + req.getCallId() + ")");
        }

        SipCall call = activeCall;
        if (call == null || !call.callId.equals(req.getCallId())) {
            return;
        }
        // Stops schedule200Retransmit from resending the 200 OK.
        call.ackReceived = true;

        if (call.incoming) {
            // audio exists only after answer; an SDP carried in the ACK updates the media target.
            if (call.audio != null) {
                applyRemoteSdp(call, req.body);
                connectMedia(call);
            }
            // answer already sets CONNECTED, so this only applies when the state differs at ACK
            // time.
            if (call.answered && call.state != SipCall.State.CONNECTED) {
                call.state = SipCall.State.CONNECTED;
                call.connectedAt = System.currentTimeMillis();
                notifyCallState(call);
            }
        }
    }

    private void handleBye(SipMessage req, InetAddress from, int port) {
        // BYE is answered 200 even for an unknown Call-ID; only a matching call is ended.
        sendResponse(req, from, port, 200, "OK", null, null);
        SipCall call = activeCall;
        if (call != null && call.callId.equals(req.getCallId())) {
            terminate(call, "Call Ended");
        }
    }

    private void handleCancel(SipMessage req, InetAddress from, int port) {
        // CANCEL always gets 200; the INVITE is only ended if the call is still ringing.
        sendResponse(req, from, port, 200, "OK", null, null);
        SipCall call = activeCall;
        if (call != null && call.incoming
                && call.callId.equals(req.getCallId())) {
            // Once answered, the 200 has won, so the CANCEL has no effect.
            if (call.answered || call.state == SipCall.State.CONNECTED) {
                Log.i(TAG, "Ignore CANCEL for answered call " + call.callId);
                return;
            }
            // Send 487 for the INVITE only if we have not already done so
            if (!finalResponses.containsKey(
                    finalResponseKey(call.callId, call.inviteCSeqNumber))) {
                if (call.state != SipCall.State.DISCONNECTED) {
                    sendFinalInviteResponse(call, 487, "Request Terminated",
                            call.localTag, null, call.signalAddress, call.signalPort);
                }
            }
            terminate(call, "Call Cancelled");
        }
    }

    // ------------------------------------------------------------ responses

    private void handleResponse(SipMessage resp) {
        int code = resp.getStatusCode();
        String method = resp.getCSeqMethod();
        String branch = resp.getBranch();
        // Matched by the top Via branch; a matched transaction stops retransmitting.
        PendingTx tx = branch == null ? null : pending.get(branch);
        if (tx != null) {
            // A final response removes the transaction, while a provisional one only stops the
            // timer and leaves it in pending, so a later final response still finds it and its
            // saved fields.
            if (code >= 200) {
                pending.remove(branch);
                if (tx.future != null) {
                    tx.future.cancel(false);
                }
            } else if (code >= 100 && tx.future != null) {
                tx.future.cancel(false);
            }
        }

        // REGISTER and INVITE responses are handled even when no pending transaction matched.
        if ("REGISTER".equalsIgnoreCase(method)) {
            handleRegisterResponse(resp);
            return;
        }
        if ("INVITE".equalsIgnoreCase(method)) {
            handleInviteResponse(resp);
            return;
        }

        // Digest challenge for MESSAGE / BYE retries
        String authHdr = null;
        if (code == 401 || code == 407) {
            authHdr = resp.getHeader(code == 401
                    ? "WWW-Authenticate" : "Proxy-Authenticate");
        }

        if ("MESSAGE".equalsIgnoreCase(method)) {
            // At most two credential retries per MESSAGE: authRetries 0 resends with 1, 1 resends
            // with 2, and a third challenge is only logged.
            if (authHdr != null && tx != null && tx.body != null && tx.authRetries < 2) {
                Log.i(TAG, "MESSAGE challenged (" + code + "), retrying with digest auth");
                // Stored globally, so later MESSAGEs and in-dialog requests also send credentials
                // up front.
                authChallenge = authHdr;
                authIsProxy = (code == 407);
                sendMessageInternal(tx.body, tx.targetUri, authHdr, code == 407,
                        tx.authRetries + 1);
                return;
            }
            Log.i(TAG, "MESSAGE response: " + code);
            return;
        }

        // Mid-dialog BYE digest auth retry
        if ("BYE".equalsIgnoreCase(method) && authHdr != null
                && tx != null && tx.call != null && tx.authRetries < 2) {
            Log.i(TAG, "BYE challenged (" + code + "), retrying with digest auth");
            authChallenge = authHdr;
            authIsProxy = (code == 407);
            // Rebuilt with a new branch and CSeq; responses to other methods fall through and are
            // ignored.
            sendInDialogRequest("BYE", tx.call, tx.extraHeaders, authHdr,
                    code == 407, tx.authRetries + 1);
            return;
        }
    }

    private void handleInviteResponse(SipMessage resp) {
        SipCall call = activeCall;
        // Responses are applied only to an outgoing active call.
        if (call == null || call.incoming) {
            return;
        }
        String callId = resp.getCallId();
        // A response with an empty Call-ID is accepted rather than rejected.
        if (!callId.isEmpty() && !callId.equals(call.callId)) {
            return;
        }
        int code = resp.getStatusCode();

        // INVITE digest auth retry
        if (code == 401 || code == 407) {
            String authHdr = resp.getHeader(code == 401
                    ? "WWW-Authenticate" : "Proxy-Authenticate");
            // The 401/407 is ACKed first, then a new INVITE goes out with the same Call-ID and
            // tags but a new CSeq and branch; each call allows two such retries.
            if (authHdr != null && call.authRetries < 2) {
                sendAckForResponse(call, resp);
                call.authRetries++;
                authChallenge = authHdr;
                authIsProxy = (code == 407);
                cseq += 1;
                call.inviteCSeqNumber = cseq;
                call.inviteBranch = newBranch();
                String invite = buildInvite(call, call.inviteBranch,
                        call.inviteCSeqNumber,
                        buildSdp(call.localCodec == null
                                ? CodecType.PCMU : call.localCodec, call.localRtpPort),
                        authHdr, code == 407);
                Log.i(TAG, "INVITE challenged (" + code + "), retrying with digest auth");
                sendRequest("INVITE", invite, call.inviteBranch, call);
                return;
            }
        }

        if (code == 100) {
            return;
        }
        // 101–199 mean ringing; the remote tag is taken from the first provisional that carries
        // one.
        if (code > 100 && code < 200) {
            call.state = SipCall.State.RINGING;
            if (call.remoteTag.isEmpty()) {
                call.remoteTag = resp.getToTag();
            }
            sendAgentStatusIfChanged(2);
            notifyCallState(call);
            return;
        }
        if (code >= 200 && code < 300) {
            // The 2xx To tag replaces any tag from a provisional, since it fixes the confirmed
            // dialog.
            call.remoteTag = resp.getToTag();
            String remoteTo = resp.getHeader("To");
            if (remoteTo != null && !remoteTo.isEmpty()) {
                call.remoteUri = remoteTo;
            }
            applyRemoteSdp(call, resp.body);
            // ACK goes before state and media changes; the remote SDP is applied just above, so
            // connectMedia uses the answer's address and port.
            sendAck(call);
            call.state = SipCall.State.CONNECTED;
            call.connectedAt = System.currentTimeMillis();
            sendAgentStatusIfChanged(2);
            notifyCallState(call);
            connectMedia(call);
            return;
        }
        // Any other final code, including a 401/407 without a header or with retries used up, is
        // ACKed and ends the call.
        sendAckForResponse(call, resp);
        terminate(call, "Call Failed: " + code + " " + resp.getReasonPhrase());
    }

    /**
     * ACK for a non-2xx final response: reuses the INVITE branch and CSeq number, and copies the
     * response To header so it carries the remote tag.
     */
    private void sendAckForResponse(SipCall call, SipMessage resp) {
        if (call == null) {
            return;
        }
        String toHdr = resp == null ? null : resp.getHeader("To");
        if (toHdr == null || toHdr.isEmpty()) {
            toHdr = toHeaderWithTag(call);
        } else if (!toHdr.toLowerCase(Locale.US).contains("tag=")
                && !call.remoteTag.isEmpty()) {
            toHdr = toHdr + ";tag=" + call.remoteTag;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("ACK ").append(call.inviteTargetUri).append(" SIP/2.0\r\n");
        sb.append("Via: SIP/2.0/UDP ").append(contactHostPort())
                .append(";rport;branch=").append(call.inviteBranch).append("\r\n");
        sb.append("Max-Forwards: 70\r\n");
        sb.append("From: <").append(identityUri()).append(">;tag=")
                .append(call.localTag).append("\r\n");
        sb.append("To: ").append(toHdr).append("\r\n");
        sb.append("Call-ID: ").append(call.callId).append("\r\n");
        sb.append("CSeq: ").append(call.inviteCSeqNumber).append(" ACK\r\n");
        sb.append("User-Agent: ").append(USER_AGENT).append("\r\n");
        sb.append("Content-Length: 0\r\n\r\n");
        try {
            // Sent once to the configured proxy or domain, not to a Contact.
            sendRawTo(sb.toString(), InetAddress.getByName(destHost()), destPort());
        } catch (Exception ignore) {
        }
    }

    // ------------------------------------------------------------ outgoing

    public boolean makeCall(String target) {
        // Returns false for a blank target, when not registered, when another call is live, or
        // when no RTP port opens.
        if (target == null || target.trim().isEmpty()) {
            return false;
        }
        // start queues REGISTER on the scheduler, so registered turns true only after a later 2xx.
        if (!running) {
            start();
        }
        if (!registered) {
            notifyRegistration(false, "Not registered");
            return false;
        }
        if (activeCall != null
                && activeCall.state != SipCall.State.DISCONNECTED) {
            return false;
        }
        String to = target.trim();
        SipCall call = new SipCall();
        call.incoming = false;
        call.localTag = randomToken();
        call.callId = randomToken() + "@" + domainHost();
        // Target forms: "sip:…" is used as given, "1001@host" becomes "sip:1001@host", and a bare
        // "1001" becomes "sip:1001@" plus the profile domain including any port.
        if (to.toLowerCase(Locale.US).startsWith("sip:")) {
            call.inviteTargetUri = to;
        } else if (to.contains("@")) {
            call.inviteTargetUri = "sip:" + to;
        } else {
            call.inviteTargetUri = "sip:" + to + "@" + domainWithPort();
        }
        call.requestUri = call.inviteTargetUri;
        call.remoteUri = "<" + call.inviteTargetUri + ">";
        call.localCodec = CodecType.fromProfile(profile.getAudioCodecs());
        call.audio = new AudioEngine(context);
        call.localRtpPort = call.audio.open(call.localCodec.payloadType,
                profile.getStunServer());
        // A port of 0 or less means the audio engine could not open a socket.
        if (call.localRtpPort <= 0) {
            call.audio = null;
            notifyRegistration(false, "Cannot open local RTP port");
            return false;
        }
        // Adopts the audio engine's mapped address when STUN had not set one.
        if (publicIp == null && call.audio.getMappedIp() != null) {
            publicIp = call.audio.getMappedIp();
        }
        Log.i(TAG, "makeCall RTP advertised port " + call.localRtpPort);
        cseq += 1;
        call.inviteCSeqNumber = cseq;
        call.inviteBranch = newBranch();
        String invite = buildInvite(call, call.inviteBranch, call.inviteCSeqNumber,
                buildSdp(call.localCodec, call.localRtpPort), null, false);
        // activeCall is set before the INVITE is sent so that responses arriving on the receive
        // thread find the call.
        activeCall = call;
        call.state = SipCall.State.CALLING;
        sendAgentStatusIfChanged(2);
        sendRequest("INVITE", invite, call.inviteBranch, call);
        notifyCallState(call);
        return true;
    }

    public void answer(SipCall call) {
        // Ignores null, outgoing, already answered and ended calls.
        if (call == null || !call.incoming || call.answered
                || call.state == SipCall.State.DISCONNECTED) {
            return;
        }
        // Without the INVITE source address the 200 OK cannot be sent.
        if (call.signalAddress == null) {
            return;
        }
        // Set first so a CANCEL that races in is ignored; cleared again if no RTP port opens.
        call.answered = true;
        if (call.audio == null) {
            if (call.localCodec == null) {
                call.localCodec = CodecType.fromProfile(profile.getAudioCodecs());
            }
            call.audio = new AudioEngine(context);
            call.localRtpPort = call.audio.open(call.localCodec.payloadType,
                    profile.getStunServer());
            if (call.localRtpPort <= 0) {
                call.audio = null;
                call.answered = false;
                notifyCallState(call, "Answer failed", "Cannot open local RTP port");
                return;
            }
            if (publicIp == null && call.audio.getMappedIp() != null) {
                publicIp = call.audio.getMappedIp();
            }
            Log.i(TAG, "answer RTP advertised port " + call.localRtpPort);
        }
        String sdp = buildSdp(call.localCodec, call.localRtpPort);
        // The 200 OK is sent directly and resent by schedule200Retransmit, not cached in
        // finalResponses; the ACK stops it through ackReceived.
        String raw = buildInviteResponse(call, 200, "OK", call.localTag, sdp);
        sendRawTo(raw, call.signalAddress, call.signalPort);
        // Attempt n waits n seconds: resends at about 1, 3 and 6 s after answering, and attempt 4
        // stops.
        schedule200Retransmit(call, raw, 1);
        call.state = SipCall.State.CONNECTED;
        call.connectedAt = System.currentTimeMillis();
        sendAgentStatusIfChanged(2);
        notifyCallState(call);
        connectMedia(call);
    }

    public void answerActive() {
        answer(activeCall);
    }

    public void hangup(SipCall call) {
        if (call == null || call.state == SipCall.State.DISCONNECTED) {
            return;
        }
        // Incoming call that has not been answered yet: send "603 Decline"
        if (call.incoming && !call.answered) {
            // The 603 is cached and resent until ACK, like other final INVITE responses.
            sendFinalInviteResponse(call, 603, "Decline", call.localTag, null,
                    call.signalAddress, call.signalPort);
            terminate(call, "Call Declined");
            return;
        }
        // Outgoing call that has not yet reached CONNECTED → CANCEL
        if (call.state == SipCall.State.CALLING
                || call.state == SipCall.State.RINGING) {
            // CANCEL is sent once; the call is marked ended without waiting for the 487.
            sendCancel(call);
            terminate(call, "Call Cancelled");
            return;
        }
        // Established call → BYE
        if (call.state == SipCall.State.CONNECTED) {
            Log.i(TAG, "Hangup: send BYE for " + call.callId);
            // BYE is tracked for retransmission and for one or two digest retries, while the call
            // is ended locally at once.
            sendInDialogRequest("BYE", call, null, null, false, 0);
            terminate(call, "Call Ended");
        }
    }

    public void hangupActive() {
        hangup(activeCall);
    }

    public void setMuted(SipCall call, boolean muted) {
        if (call != null && call.audio != null) {
            call.audio.setMuted(muted);
        }
    }

    public void setSpeakerphone(SipCall call, boolean on) {
        if (call != null && call.audio != null) {
            call.audio.setSpeakerphone(on);
        }
    }

    public boolean playGreeting(SipCall call, byte[] wav) {
        // A greeting can play only on a connected call with audio.
        if (call == null || call.audio == null
                || call.state != SipCall.State.CONNECTED) {
            return false;
        }
        return call.audio.playGreeting(wav, null);
    }

    public void stopGreeting(SipCall call) {
        if (call != null && call.audio != null) {
            call.audio.stopGreeting();
        }
    }

    // ------------------------------------------------------------ MESSAGE

    public boolean sendMessage(String text) {
        // Sends to a fixed user at the configured domain.
        if (!running || socket == null || !profile.isAccountConfigured()
                || text == null) {
            return false;
        }
        String target = "sip:alrivia0001@" + domainWithPort();
        return sendMessageInternal(text, target, null, false, 0);
    }

    private boolean sendMessageInternal(String text, String targetUri,
                                        String authHdr, boolean proxyAuth,
                                        int authRetries) {
        if (!running || socket == null || !profile.isAccountConfigured()
                || text == null) {
            return false;
        }
        // Each MESSAGE gets its own CSeq and branch; retries share neither with the original.
        cseq += 1;
        String branch = newBranch();
        String raw = buildMessage(targetUri, text, branch, cseq, authHdr, proxyAuth);
        String logText = text.length() > 120 ? text.substring(0, 120) + "..." : text;
        Log.i(TAG, "Send MESSAGE to " + targetUri + " ("
                + SipMessage.OUTGOING_CHARSET + "): " + logText);
        // The same charset is used for Content-Length in buildMessage and for the datagram bytes,
        // so the declared length matches what is sent.
        PendingTx tx = sendRequest("MESSAGE", raw, branch, null,
                SipMessage.OUTGOING_CHARSET);
        // Saved so a 401/407 can rebuild the MESSAGE with credentials.
        if (tx != null) {
            tx.body = text;
            tx.targetUri = targetUri;
            tx.authRetries = authRetries;
            return true;
        }
        return false;
    }

    private int preferredUserStatus() {
        // Anything other than 1 or 2 is replaced by 1 and written back to the profile.
        int v = profile.getUserStatus();
        if (v != 1 && v != 2) {
            v = 1;
            profile.setUserStatus(v);
        }
        return v;
    }

    // ------------------------------------------------------------ status

    public void sendStatus(int status) {
        // Sends unconditionally once registered and records the value; 0 also marks offline as
        // sent.
        if (!running || !registered) {
            return;
        }
        lastAgentStatus = status;
        offlineStatusSent = (status == 0);
        String msg = CommandParser.composeAgentStatus(status);
        Log.i(TAG, "Send agent status: " + msg);
        sendMessage(msg);
    }

    public void sendOfflineStatus() {
        // Best-effort offline notification; does not require registration.
        if (!running || socket == null || !profile.isAccountConfigured()) {
            return;
        }
        // Skips only when the last recorded status was the offline one.
        if (offlineStatusSent && lastAgentStatus == 0) {
            return;
        }
        lastAgentStatus = 0;
        offlineStatusSent = true;
        String msg = CommandParser.composeAgentStatus(0);
        Log.i(TAG, "Send offline status: " + msg);
        sendMessage(msg);
    }

    private void sendAgentStatusIfChanged(int status) {
        if (!running || !registered) {
            return;
        }
        // Suppresses a repeat of the same status, e.g. two 2s during one call.
        if (lastAgentStatus != status) {
            sendStatus(status);
        }
    }

    private void sendPeriodicStatus() {
        if (!running || !registered) {
            return;
        }
        SipCall current = activeCall;
        int status;
        if (current != null
                && current.state != SipCall.State.DISCONNECTED) {
            status = 2;
        } else {
            status = preferredUserStatus();
        }
        Log.i(TAG, "Periodic status sync: AGENTSTS=" + status);
        // Clears the memory so the status is resent even if unchanged, keeping the server in step
        // every 60 s.
        lastAgentStatus = -1;
        sendStatus(status);
    }

    public void sendDoNotCall(String number) {
        // No check here; sendMessage returns false when not running or not configured.
        sendMessage(CommandParser.composeDoNotCall(number));
    }

    // ------------------------------------------------------------ builders

    private String buildMessage(String targetUri, String text, String branch,
                                long cseq, String authHdr, boolean proxyAuth) {
        // Content-Length counts encoded bytes, not characters; in UTF-8, for example, a two-byte
        // character counts 2.
        byte[] body = text.getBytes(SipMessage.OUTGOING_CHARSET);
        StringBuilder sb = new StringBuilder();
        sb.append("MESSAGE ").append(targetUri).append(" SIP/2.0\r\n");
        sb.append("Via: SIP/2.0/UDP ").append(contactHostPort())
                .append(";rport;branch=").append(branch).append("\r\n");
        sb.append("Max-Forwards: 70\r\n");
        // Fresh From tag and Call-ID per MESSAGE, so each one is a standalone request outside any
        // dialog.
        sb.append("From: <").append(identityUri()).append(">;tag=")
                .append(randomToken()).append("\r\n");
        sb.append("To: <").append(targetUri).append(">\r\n");
        sb.append("Call-ID: ").append(randomToken()).append("@")
                .append(domainHost()).append("\r\n");
        sb.append("CSeq: ").append(cseq).append(" MESSAGE\r\n");
        sb.append("Contact: <").append(contactUri()).append(">\r\n");
        sb.append("Allow: ").append(ALLOW_METHODS).append("\r\n");
        sb.append("User-Agent: ").append(USER_AGENT).append("\r\n");
        // A challenge passed in from a response takes precedence over the stored one, along with
        // its proxy flag.
        String challenge = authHdr != null ? authHdr : authChallenge;
        boolean useProxyAuth = authHdr != null ? proxyAuth : authIsProxy;
        if (challenge != null && !challenge.isEmpty()) {
            String hdr = useProxyAuth
                    ? "Proxy-Authorization" : "Authorization";
            String val = DigestAuth.buildAuthorization(challenge, "MESSAGE",
                    targetUri, userPart(), profile.getSipPassword(),
                    nonceCount++, cnonce);
            sb.append(hdr).append(": ").append(val).append("\r\n");
        }
        sb.append("Content-Type: text/plain\r\n");
        sb.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        sb.append(text);
        return sb.toString();
    }

    private String buildInvite(SipCall call, String branch, long cseq,
                               String sdp, String authHdr, boolean proxyAuth) {
        // SDP length in UTF-8 bytes; the SDP from buildSdp is ASCII, so bytes equal characters.
        byte[] body = sdp.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        sb.append("INVITE ").append(call.inviteTargetUri).append(" SIP/2.0\r\n");
        sb.append("Via: SIP/2.0/UDP ").append(contactHostPort())
                .append(";rport;branch=").append(branch).append("\r\n");
        sb.append("Max-Forwards: 70\r\n");
        sb.append("From: <").append(identityUri()).append(">;tag=")
                .append(call.localTag).append("\r\n");
        sb.append("To: <").append(call.inviteTargetUri).append(">\r\n");
        sb.append("Call-ID: ").append(call.callId).append("\r\n");
        sb.append("CSeq: ").append(cseq).append(" INVITE\r\n");
        sb.append("Contact: <").append(contactUri()).append(">\r\n");
        sb.append("Allow: ").append(ALLOW_METHODS).append("\r\n");
        sb.append("User-Agent: ").append(USER_AGENT).append("\r\n");
        String challenge = authHdr != null ? authHdr : authChallenge;
        boolean useProxyAuth = authHdr != null ? proxyAuth : authIsProxy;
        if (challenge != null && !challenge.isEmpty()) {
            String hdr = useProxyAuth
                    ? "Proxy-Authorization" : "Authorization";
            String val = DigestAuth.buildAuthorization(challenge, "INVITE",
                    call.inviteTargetUri, userPart(), profile.getSipPassword(),
                    nonceCount++, cnonce);
            sb.append(hdr).append(": ").append(val).append("\r\n");
        }
        sb.append("Content-Type: application/sdp\r\n");
        sb.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        sb.append(sdp);
        return sb.toString();
    }

    /**
     * Rebuilds the response from headers saved off the INVITE, because the request object is not
     * kept.
     */
    private String buildInviteResponse(SipCall call, int code, String reason,
                                       String toTag, String body) {
        StringBuilder sb = new StringBuilder();
        sb.append("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
        // Prefers the full Via list; the single saved Via is a fallback when the list is empty.
        if (call.inviteVias != null && !call.inviteVias.isEmpty()) {
            for (String v : call.inviteVias) {
                sb.append("Via: ").append(v).append("\r\n");
            }
        } else if (call.inviteVia != null && !call.inviteVia.isEmpty()) {
            sb.append("Via: ").append(call.inviteVia).append("\r\n");
        }
        sb.append("From: ").append(nullSafe(call.inviteFrom)).append("\r\n");
        String toHdr = nullSafe(call.inviteTo);
        // Adds the local tag only when To has none, so a To that already has a tag, as in a
        // re-INVITE, is kept as is.
        if (toTag != null && !toTag.isEmpty()
                && !toHdr.toLowerCase(Locale.US).contains("tag=")) {
            toHdr = toHdr + ";tag=" + toTag;
        }
        sb.append("To: ").append(toHdr).append("\r\n");
        sb.append("Call-ID: ").append(nullSafe(msgHeaderCallId(call))).append("\r\n");
        sb.append("CSeq: ").append(nullSafe(call.inviteCSeq)).append("\r\n");
        sb.append("User-Agent: ").append(USER_AGENT).append("\r\n");
        // Contact and Allow only on 200, which establishes the dialog.
        if (code == 200) {
            sb.append("Allow: ").append(ALLOW_METHODS).append("\r\n");
            sb.append("Contact: <").append(contactUri()).append(">\r\n");
        }
        if (body != null && !body.isEmpty()) {
            sb.append("Content-Type: application/sdp\r\n");
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        sb.append("Content-Length: ").append(bytes.length).append("\r\n\r\n");
        if (body != null) {
            sb.append(body);
        }
        return sb.toString();
    }

    private static String msgHeaderCallId(SipCall call) {
        return call.callId;
    }

    /**
     * Stateless response: copies Via, From, To, Call-ID and CSeq from the request; nothing is
     * cached or retransmitted.
     */
    private void sendResponse(SipMessage req, InetAddress dest, int port,
                              int code, String reason, String toTag, String body) {
        StringBuilder sb = new StringBuilder();
        sb.append("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
        for (String v : req.getHeaders("Via")) {
            sb.append("Via: ").append(v).append("\r\n");
        }
        sb.append("From: ").append(nullSafe(req.getHeader("From"))).append("\r\n");
        String toHdr = nullSafe(req.getHeader("To"));
        if (toTag != null && !toTag.isEmpty()
                && !toHdr.toLowerCase(Locale.US).contains("tag=")) {
            toHdr = toHdr + ";tag=" + toTag;
        }
        sb.append("To: ").append(toHdr).append("\r\n");
        sb.append("Call-ID: ").append(nullSafe(req.getHeader("Call-ID"))).append("\r\n");
        sb.append("CSeq: ").append(nullSafe(req.getHeader("CSeq"))).append("\r\n");
        sb.append("User-Agent: ").append(USER_AGENT).append("\r\n");
        // Allow is added on 200, 405 and 501 so the peer learns the accepted methods.
        if (code == 200 || code == 405 || code == 501) {
            sb.append("Allow: ").append(ALLOW_METHODS).append("\r\n");
        }
        if (code == 200) {
            sb.append("Contact: <").append(contactUri()).append(">\r\n");
        }
        if (body != null && !body.isEmpty()) {
            sb.append("Content-Type: application/sdp\r\n");
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        sb.append("Content-Length: ").append(bytes.length).append("\r\n\r\n");
        if (body != null) {
            sb.append(body);
        }
        sendRawTo(sb.toString(), dest, port);
    }

    /**
     * ACK for a 2xx is its own transaction, so it takes a new branch but keeps the INVITE CSeq
     * number and the remote tag in To.
     */
    private void sendAck(SipCall call) {
        StringBuilder sb = new StringBuilder();
        sb.append("ACK ").append(call.inviteTargetUri).append(" SIP/2.0\r\n");
        sb.append("Via: SIP/2.0/UDP ").append(contactHostPort())
                .append(";rport;branch=").append(newBranch()).append("\r\n");
        sb.append("Max-Forwards: 70\r\n");
        sb.append("From: <").append(identityUri()).append(">;tag=")
                .append(call.localTag).append("\r\n");
        sb.append("To: ").append(toHeaderWithTag(call)).append("\r\n");
        sb.append("Call-ID: ").append(call.callId).append("\r\n");
        sb.append("CSeq: ").append(call.inviteCSeqNumber).append(" ACK\r\n");
        sb.append("User-Agent: ").append(USER_AGENT).append("\r\n");
        sb.append("Content-Length: 0\r\n\r\n");
        try {
            sendRawTo(sb.toString(), InetAddress.getByName(destHost()), destPort());
        } catch (Exception ignore) {
        }
    }

    /**
     * CANCEL must match the INVITE: same branch, Call-ID, From tag and CSeq number, with To left
     * untagged as in the INVITE.
     */
    private void sendCancel(SipCall call) {
        StringBuilder sb = new StringBuilder();
        sb.append("CANCEL ").append(call.inviteTargetUri).append(" SIP/2.0\r\n");
        sb.append("Via: SIP/2.0/UDP ").append(contactHostPort())
                .append(";rport;branch=").append(call.inviteBranch).append("\r\n");
        sb.append("Max-Forwards: 70\r\n");
        sb.append("From: <").append(identityUri()).append(">;tag=")
                .append(call.localTag).append("\r\n");
        sb.append("To: <").append(call.inviteTargetUri).append(">\r\n");
        sb.append("Call-ID: ").append(call.callId).append("\r\n");
        sb.append("CSeq: ").append(call.inviteCSeqNumber).append(" CANCEL\r\n");
        sb.append("User-Agent: ").append(USER_AGENT).append("\r\n");
        sb.append("Content-Length: 0\r\n\r\n");
        try {
            sendRawTo(sb.toString(), InetAddress.getByName(destHost()), destPort());
        } catch (Exception ignore) {
        }
    }

    /**
     * In-dialog request with a new CSeq from the shared counter, sent to the remote Contact when
     * known, and tracked through sendRequest for retransmission and challenge handling.
     */
    private void sendInDialogRequest(String method, SipCall call, String extraHeaders,
                                     String authHdr, boolean proxyAuth, int authRetries) {
        if (!running || call == null) {
            return;
        }
        String branch = newBranch();
        cseq += 1;
        String requestUri = remoteTarget(call);
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(requestUri).append(" SIP/2.0\r\n");
        sb.append("Via: SIP/2.0/UDP ").append(contactHostPort())
                .append(";rport;branch=").append(branch).append("\r\n");
        sb.append("Max-Forwards: 70\r\n");
        sb.append("From: <").append(identityUri()).append(">;tag=")
                .append(call.localTag).append("\r\n");
        sb.append("To: ").append(toHeaderWithTag(call)).append("\r\n");
        sb.append("Call-ID: ").append(call.callId).append("\r\n");
        sb.append("CSeq: ").append(cseq).append(' ').append(method).append("\r\n");
        sb.append("Contact: <").append(contactUri()).append(">\r\n");
        sb.append("User-Agent: ").append(USER_AGENT).append("\r\n");
        // Credentials are sent with a fresh challenge or, failing that, the stored one; with
        // neither, the request goes without.
        if (authHdr != null || authChallenge != null) {
            String challenge = authHdr != null ? authHdr : authChallenge;
            boolean useProxyAuth = authHdr != null ? proxyAuth : authIsProxy;
            if (challenge != null && !challenge.isEmpty()) {
                String hdr = useProxyAuth
                        ? "Proxy-Authorization" : "Authorization";
                String val = DigestAuth.buildAuthorization(challenge, method,
                        requestUri, userPart(), profile.getSipPassword(),
                        nonceCount++, cnonce);
                sb.append(hdr).append(": ").append(val).append("\r\n");
            }
        }
        if (extraHeaders != null) {
            // Appended as-is, so each extra header must already end with CRLF to keep
            // Content-Length on its own line.
            sb.append(extraHeaders);
        }
        sb.append("Content-Length: 0\r\n\r\n");
        PendingTx tx = sendRequest(method, sb.toString(), branch, call);
        if (tx != null) {
            tx.extraHeaders = extraHeaders;
            tx.authRetries = authRetries;
        }
    }

    // ------------------------------------------------------------ transport
    // + retransmit

    private PendingTx sendRequest(String method, String raw, String branch, SipCall call) {
        return sendRequest(method, raw, branch, call, StandardCharsets.UTF_8);
    }

    private PendingTx sendRequest(String method, String raw, String branch,
                                  SipCall call, Charset charset) {
        // Returns null when stopped, which callers treat as not sent.
        if (!running || socket == null) {
            return null;
        }
        try {
            // The destination is resolved on every send; a resolution failure is logged and
            // returns null.
            InetAddress addr = InetAddress.getByName(destHost());
            int port = destPort();
            PendingTx tx = new PendingTx();
            tx.method = method;
            tx.branch = branch;
            tx.raw = raw;
            tx.address = addr;
            tx.port = port;
            tx.call = call;
            tx.charset = charset;
            // Stored before sending so a very fast response already finds the transaction.
            pending.put(branch, tx);
            sendRawTo(raw, addr, port, charset);
            scheduleRetransmit(tx, 1000);
            return tx;
        } catch (Exception e) {
            Log.w(TAG, "send " + method + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Delays double up to 8 s: resends at about 1, 3, 7 and 15 s; the run at 23 s exceeds four
     * attempts and drops the transaction.
     */
    private void scheduleRetransmit(final PendingTx tx, final long delayMs) {
        if (scheduler == null || scheduler.isShutdown()) {
            return;
        }
        tx.future = scheduler.schedule(() -> {
            // An identity check, not just a presence check, so a transaction answered and removed,
            // or replaced under the same branch, stops here.
            if (!running || pending.get(tx.branch) != tx) {
                return;
            }
            tx.attempts++;
            if (tx.attempts > 4) {
                pending.remove(tx.branch);
                return;
            }
            sendRawTo(tx.raw, tx.address, tx.port, tx.charset);
            scheduleRetransmit(tx, Math.min(delayMs * 2, 8000));
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Resends the 200 OK until ACK, hang-up or stop, with the delay growing by one second per
     * attempt.
     */
    private void schedule200Retransmit(final SipCall call, final String raw, final int attempt) {
        if (scheduler == null || scheduler.isShutdown()) {
            return;
        }
        long delay = attempt * 1000L;
        scheduler.schedule(() -> {
            if (!running || call.ackReceived || call.state == SipCall.State.DISCONNECTED) {
                return;
            }
            if (attempt > 3) {
                return;
            }
            if (call.signalAddress != null) {
                sendRawTo(raw, call.signalAddress, call.signalPort);
            }
            schedule200Retransmit(call, raw, attempt + 1);
        }, delay, TimeUnit.MILLISECONDS);
    }

    private void sendFinalInviteResponse(SipCall call, int code, String reason,
                                         String toTag, String body,
                                         InetAddress dest, int port) {
        // Without a source address the response cannot be sent or cached.
        if (!running || call == null || dest == null || port <= 0) {
            Log.w(TAG, "Cannot send " + code + " for INVITE: no source address");
            return;
        }
        String raw = buildInviteResponse(call, code, reason, toTag, body);
        // Cached before the first send so a retransmitted INVITE or ACK arriving at once finds it.
        String key = finalResponseKey(call.callId, call.inviteCSeqNumber);
        FinalResponse fr = new FinalResponse();
        fr.key = key;
        fr.raw = raw;
        fr.address = dest;
        fr.port = port;
        fr.code = code;
        finalResponses.put(key, fr);
        Log.i(TAG, "Send " + code + " " + reason + " for INVITE Call-ID "
                + call.callId + " CSeq " + call.inviteCSeqNumber);
        Log.d(TAG, "Final response:\n" + raw);
        sendRawTo(raw, dest, port);
        scheduleFinalRetransmit(fr, 500);
    }

    /**
     * Delays double from 500 ms up to 4 s: resends at about 0.5, 1.5, 3.5 and 7.5 s, then every 4
     * s until the 32 s age limit.
     */
    private void scheduleFinalRetransmit(final FinalResponse fr, final long delayMs) {
        if (scheduler == null || scheduler.isShutdown()) {
            return;
        }
        fr.future = scheduler.schedule(() -> {
            if (!running || finalResponses.get(fr.key) != fr) {
                return;
            }
            if (System.currentTimeMillis() - fr.createdAt > FINAL_RESPONSE_MAX_AGE_MS) {
                finalResponses.remove(fr.key);
                Log.i(TAG, "Stop retransmitting " + fr.code + " (no ACK)");
                return;
            }
            fr.attempts++;
            Log.i(TAG, "Retransmit " + fr.code + " (attempt " + fr.attempts + ")");
            sendRawTo(fr.raw, fr.address, fr.port);
            scheduleFinalRetransmit(fr, Math.min(delayMs * 2, 4000));
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private static String finalResponseKey(String callId, long cseq) {
        // E.g. Call-ID "abc@host" with CSeq 5 gives "abc@host|5"; a null Call-ID gives "|5".
        return (callId == null ? "" : callId) + "|" + cseq;
    }

    private void sendRawTo(String raw, InetAddress addr, int port) {
        sendRawTo(raw, addr, port, StandardCharsets.UTF_8);
    }

    private void sendRawTo(String raw, InetAddress addr, int port, Charset charset) {
        // Missing socket, address or port makes the send a silent no-op.
        if (socket == null || addr == null || port <= 0) {
            return;
        }
        try {
            byte[] data = raw.getBytes(charset);
            DatagramPacket packet = new DatagramPacket(data, data.length, addr, port);
            socket.send(packet);
        } catch (Exception e) {
            // silent: best-effort UDP send
        }
    }

    // ------------------------------------------------------------ media

    private void connectMedia(SipCall call) {
        // Without audio (not answered or already ended) there is nothing to connect.
        if (call == null || call.audio == null) {
            return;
        }
        // Only set a media target once the remote RTP port is known from SDP;
        // otherwise rely on symmetric RTP latching.
        if (call.remoteRtpPort > 0) {
            String rtpHost = call.remoteRtpIp;
            if (rtpHost == null || rtpHost.isEmpty() || "0.0.0.0".equals(rtpHost)) {
                rtpHost = call.signalAddress != null
                        ? call.signalAddress.getHostAddress() : destHost();
            }
            call.audio.connect(rtpHost, call.remoteRtpPort);
            Log.i(TAG, "Media target " + rtpHost + ":" + call.remoteRtpPort);
        } else {
            Log.i(TAG, "Remote RTP address unknown; symmetric RTP latching enabled");
        }
        call.mediaConnected = true;
    }

    // ------------------------------------------------------------ terminate

    private void terminate(SipCall call, String reason) {
        // Idempotent: a call already DISCONNECTED is left alone, so stop and hangup can both call
        // it.
        if (call == null || call.state == SipCall.State.DISCONNECTED) {
            return;
        }
        call.state = SipCall.State.DISCONNECTED;
        call.reason = reason;
        if (call.audio != null) {
            call.audio.stop();
            call.audio = null;
        }
        call.mediaConnected = false;
        // Restores the user's preferred status after the call; skipped when stopping or
        // unregistered.
        if (running && registered) {
            int status = preferredUserStatus();
            lastAgentStatus = -1;
            sendStatus(status);
        }
        notifyCallState(call);
    }

    // ------------------------------------------------------------ sdp

    private String buildSdp(CodecType codec, int rtpPort) {
        // Offers the one chosen codec plus DTMF events on payload 101; the o= version is the
        // current time, so each SDP gets a new value.
        String ip = advertisedIp();
        long version = System.currentTimeMillis();
        String name = codec == CodecType.PCMA ? "PCMA" : "PCMU";
        return "v=0\r\n" +
                "o=- " + version + " 1 IN IP4 " + ip + "\r\n" +
                "s=Alrivia Remote Agent\r\n" +
                "c=IN IP4 " + ip + "\r\n" +
                "t=0 0\r\n" +
                "m=audio " + rtpPort + " RTP/AVP " + codec.payloadType
                + " 101\r\n" +
                "a=rtpmap:" + codec.payloadType + " " + name + "/8000\r\n" +
                "a=rtpmap:101 telephone-event/8000\r\n" +
                "a=fmtp:101 0-15\r\n" +
                "a=ptime:20\r\n" +
                "a=sendrecv\r\n";
    }

    /**
     * Reads only IPv4 c= lines and the audio m= line; if several c= lines exist, the last one
     * wins.
     */
    private void applyRemoteSdp(SipCall call, String sdp) {
        if (call == null || sdp == null || sdp.isEmpty()) {
            return;
        }
        String rtpIp = "";
        int rtpPort = 0;
        List<Integer> payloads = new ArrayList<>();
        String[] lines = sdp.split("\r?\n");
        for (String line : lines) {
            String t = line.trim();
            if (t.startsWith("c=IN IP4 ")) {
                rtpIp = t.substring(9).trim();
            } else if (t.startsWith("m=audio ")) {
                // E.g. "m=audio 4000 RTP/AVP 8 0 101" gives port 4000 and payloads [8, 0, 101];
                // index 1 is the transport and is skipped.
                String[] parts = t.substring(8).trim().split("\\s+");
                if (parts.length >= 3) {
                    try {
                        rtpPort = Integer.parseInt(parts[0]);
                    } catch (NumberFormatException ignore) {}
                    for (int i = 2; i < parts.length; i++) {
                        try {
                            payloads.add(Integer.parseInt(parts[i]));
                        } catch (NumberFormatException ignore) {}
                    }
                }
            }
        }
        if (!rtpIp.isEmpty()) {
            call.remoteRtpIp = rtpIp;
        }
        if (rtpPort > 0) {
            call.remoteRtpPort = rtpPort;
        }
        if (!payloads.isEmpty()) {
            CodecType preferred = CodecType.fromProfile(profile.getAudioCodecs());
            CodecType chosen = null;
            // Keeps the profile codec if the peer offers it; otherwise the first payload CodecType
            // recognises is used. Unknown-only offers leave remoteCodec unchanged.
            if (payloads.contains(preferred.payloadType)) {
                chosen = preferred;
            } else {
                for (int pt : payloads) {
                    CodecType ct = CodecType.fromPayload(pt);
                    if (ct != null) { chosen = ct; break; }
                }
            }
            if (chosen != null) {
                call.remoteCodec = chosen;
            }
        }
    }

    // ------------------------------------------------------------ addresses

    private String normalizeDomain() {
        // E.g. " sip:user@host:5080/ " becomes "host:5080"; a null domain gives "".
        String domain = profile.getSipDomain();
        if (domain == null) {
            return "";
        }
        domain = domain.trim();
        if (domain.toLowerCase(Locale.US).startsWith("sip:")) {
            domain = domain.substring(4);
        }
        while (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        int at = domain.indexOf('@');
        if (at >= 0) {
            domain = domain.substring(at + 1);
        }
        return domain.trim();
    }

    private String domainWithPort() {
        return normalizeDomain();
    }

    private String domainHost() {
        // Drops the port: "host:5080" becomes "host".
        String d = normalizeDomain();
        int colon = d.indexOf(':');
        return colon > 0 ? d.substring(0, colon) : d;
    }

    private String identityUri() {
        // Full URIs and "user@host" are kept; a bare user gets the profile domain, e.g. "1001"
        // becomes "sip:1001@host:5080".
        String user = profile.getSipUser() == null ? "" : profile.getSipUser().trim();
        if (user.toLowerCase(Locale.US).startsWith("sip:")) {
            return user;
        }
        if (user.contains("@")) {
            return "sip:" + user;
        }
        return "sip:" + user + "@" + domainWithPort();
    }

    private String userPart() {
        // Digest user and Contact user: "sip:1001@host" becomes "1001".
        String user = profile.getSipUser() == null ? "" : profile.getSipUser().trim();
        if (user.toLowerCase(Locale.US).startsWith("sip:")) {
            user = user.substring(4);
        }
        int at = user.indexOf('@');
        return at >= 0 ? user.substring(0, at) : user;
    }

    private String registrarUri() {
        return "sip:" + domainWithPort();
    }

    private String contactHostPort() {
        return advertisedIp() + ":" + localPort;
    }

    private String contactUri() {
        return "sip:" + userPart() + "@" + advertisedIp() + ":" + localPort;
    }

    private String advertisedIp() {
        String p = publicIp;
        return (p != null && !p.isEmpty()) ? p : localIp;
    }

    private String proxyInUse() {
        // A proxy is used only when the profile type says so and its text is non-blank.
        if (profile.getProxyType() != AgentProfile.PROXY_TYPE_PROXY) {
            return null;
        }
        String p = profile.getSipProxy();
        return p == null || p.trim().isEmpty() ? null : p.trim();
    }

    private static String stripScheme(String s) {
        // Strips a leading "sip:" and then "//"; null becomes "".
        String v = s == null ? "" : s.trim();
        if (v.toLowerCase(Locale.US).startsWith("sip:")) {
            v = v.substring(4);
        }
        if (v.startsWith("//")) {
            v = v.substring(2);
        }
        return v;
    }

    private String destHost() {
        // Host part of the proxy or domain: "sip:proxy:5070" becomes "proxy".
        String proxy = proxyInUse();
        String base = proxy != null ? stripScheme(proxy) : domainWithPort();
        int at = base.indexOf('@');
        if (at >= 0) {
            base = base.substring(at + 1);
        }
        int colon = base.indexOf(':');
        return colon > 0 ? base.substring(0, colon) : base;
    }

    private int destPort() {
        // Port after the colon, with any path after a slash ignored; no port, or an unparsable
        // one, gives 5060.
        String proxy = proxyInUse();
        String base = proxy != null ? stripScheme(proxy) : domainWithPort();
        int at = base.indexOf('@');
        if (at >= 0) {
            base = base.substring(at + 1);
        }
        int colon = base.indexOf(':');
        if (colon > 0) {
            try {
                String portText = base.substring(colon + 1);
                int slash = portText.indexOf('/');
                if (slash >= 0) {
                    portText = portText.substring(0, slash);
                }
                return Integer.parseInt(portText.trim());
            } catch (NumberFormatException ignore) {}
        }
        return 5060;
    }

    private String remoteTarget(SipCall call) {
        // Prefers the Contact, then the URI inside the saved From/To, then user@domain.
        if (call.remoteContact != null && !call.remoteContact.isEmpty()) {
            return call.remoteContact;
        }
        if (call.remoteUri != null && !call.remoteUri.isEmpty()) {
            return extractUri(call.remoteUri);
        }
        return "sip:" + call.remoteUser + "@" + domainWithPort();
    }

    private String toHeaderWithTag(SipCall call) {
        // Builds the To header for in-dialog requests: wraps a bare URI in angle brackets and adds
        // the remote tag unless a tag is already present.
        String to = call.remoteUri;
        if (to == null || to.trim().isEmpty()) {
            to = "<sip:" + call.remoteUser + "@" + domainWithPort() + ">";
        }
        if (!to.contains("<")) {
            to = "<" + to + ">";
        }
        if (!to.toLowerCase(Locale.US).contains("tag=")
                && call.remoteTag != null && !call.remoteTag.isEmpty()) {
            to = to + ";tag=" + call.remoteTag;
        }
        return to;
    }

    /**
     * "\"Bob\" <sip:1001@h>;tag=x" gives "sip:1001@h"; without brackets, parameters after the
     * first semicolon are dropped; null gives "".
     */
    private static String extractUri(String value) {
        if (value == null) {
            return "";
        }
        int lt = value.indexOf('<');
        int gt = value.indexOf('>');
        if (lt >= 0 && gt > lt) {
            return value.substring(lt + 1, gt).trim();
        }
        int semi = value.indexOf(';');
        return (semi > 0 ? value.substring(0, semi) : value).trim();
    }

    private static String nullSafe(String value) {
        return value == null ? "" : value;
    }

    private String newBranch() {
        // The prefix is the RFC 3261 magic cookie; random bits plus nanoTime make branches unique
        // per request.
        return "z9hG4bK" + Integer.toHexString(random.nextInt())
                + Long.toHexString(System.nanoTime());
    }

    private static String randomToken() {
        // Random hex followed by the low 32 bits of the clock; used for tags, Call-IDs and the
        // cnonce.
        return Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE))
                + Integer.toHexString((int) (System.currentTimeMillis() & 0xFFFFFFFFL));
    }

    // ------------------------------------------------------------ net helpers

    private static String findLocalIpv4() {
        // Picks the first site-local IPv4 on an up, non-loopback interface, else the first other
        // IPv4 found, else the local host address; any error gives loopback.
        try {
            String fallback = null;
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        if (addr.isSiteLocalAddress()) {
                            return addr.getHostAddress();
                        }
                        if (fallback == null) {
                            fallback = addr.getHostAddress();
                        }
                    }
                }
            }
            if (fallback != null) {
                return fallback;
            }
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    // ------------------------------------------------------------ notify

    private void notifyRegistration(boolean registered, String reason) {
        // Each listener's exception is swallowed, so one failing listener does not stop the
        // others.
        for (Listener l : listeners) {
            try {
                l.onRegistrationState(registered, reason);
            } catch (Exception ignore) {
            }
        }
    }

    private void notifyIncoming(SipCall call) {
        for (Listener l : listeners) {
            try {
                l.onIncomingCall(call);
            } catch (Exception ignore) {
            }
        }
    }

    private void notifyCallState(SipCall call, String state, String reason) {
        for (Listener l : listeners) {
            try {
                l.onCallStateChanged(call, state, reason);
            } catch (Exception ignore) {
            }
        }
    }

    private void notifyCallState(SipCall call) {
        // Uses the call's current state text and reason; null calls are ignored.
        if (call != null) {
            notifyCallState(call, call.stateText(), call.reason);
        }
    }

    private void notifyMessage(String from, String body) {
        for (Listener l : listeners) {
            try {
                l.onMessageReceived(from, body);
            } catch (Exception ignore) {
            }
        }
    }
}
