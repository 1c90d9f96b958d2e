package com.alrivia.remoteagent.sip;

import com.alrivia.remoteagent.model.CodecType;
import com.alrivia.remoteagent.model.ContactInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * One call's dialog and media state, shared by SipClient, SipService and CallActivity. The fields
 * are written by SipClient's receive and scheduler threads and read on the main thread.
 */
public class SipCall {

    public enum State { INCOMING, CALLING, RINGING, CONNECTED, DISCONNECTED }

    // dialog
    public String callId = "";
    public String localTag = "";
    public String remoteTag = "";
    public String remoteUri = "";
    public String remoteUser = "";
    public String remoteContact = "";
    public String requestUri = "";
    public String inviteTargetUri = "";
    public String inviteBranch = "";
    public String inviteVia = "";
    public final List<String> inviteVias = new ArrayList<>();
    public String inviteFrom = "";
    public String inviteTo = "";
    public String inviteCSeq = "";
    public long inviteCSeqNumber;
    public InetAddress signalAddress;
    public int signalPort;
    public boolean incoming;
    public volatile boolean answered;
    public volatile boolean ackReceived;
    public volatile State state = State.CALLING;
    public volatile String reason = "";
    public volatile long connectedAt;
    public int authRetries;

    // media
    public CodecType localCodec;
    public CodecType remoteCodec;
    public int localRtpPort;
    public String remoteRtpIp = "";
    public int remoteRtpPort;
    public volatile boolean mediaConnected;
    public volatile AudioEngine audio;

    /** The contact shown on the call screen for this call. */
    public volatile ContactInfo contact;

    /** Set the first time the duration is read after the call ended, so it stops growing. */
    private long endedAt;

    public String stateText() {
        switch (state) {
            case INCOMING: return "Incoming Call";
            case CALLING: return "Calling";
            case RINGING: return "Ringing";
            case CONNECTED: return "Connected";
            default: return "Disconnected";
        }
    }

    /** Seconds since the call connected; 0 for a call that never connected. */
    public synchronized long durationSeconds() {
        if (connectedAt <= 0) {
            return 0;
        }
        long end = System.currentTimeMillis();
        if (state == State.DISCONNECTED) {
            if (endedAt == 0) {
                endedAt = end;
            }
            end = endedAt;
        }
        return Math.max(0, (end - connectedAt) / 1000);
    }
}
