// Stand-in for the call centre's SIP server, for running and testing the Alrivia Remote Agent app
// here. It is NOT the real server: a small loopback-only registrar and user agent written from what
// the app sends and expects (REGISTER with digest auth, MESSAGE, OPTIONS, calls both ways with
// G.711 RTP, the agent's audio recorded to WAV). It only ever sends to loopback sources.
//   java stubs/callcentre/CallCentreServer.java --port 5060 --user 1001 --password secret [--record-dir D]
package callcentre;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class CallCentreServer implements AutoCloseable {
  public static final String SERVER_AGENT = "alrivia0001";

  private static final String REALM = "callcentre";
  private static final String UA = "CallCentreStub/1.0";
  private static final String ALLOW = "INVITE, ACK, BYE, CANCEL, OPTIONS, MESSAGE, REGISTER, INFO, NOTIFY";
  private static final long TX_TIMEOUT_MS = 32_000; // RFC 3261: 64*T1
  private static final SecureRandom RANDOM = new SecureRandom();

  /** Where event lines go. */
  public volatile Consumer<String> out = System.out::println;

  private final int requestedPort;
  private final String user, password;
  private File recordDir = new File(System.getProperty("java.io.tmpdir"));
  private final Object lock = new Object(); // guards all state below; waits use it too
  private DatagramSocket sip;
  private Thread receiver;
  private ScheduledExecutorService sched;
  private volatile boolean running;
  private int port;
  // registrar
  private InetSocketAddress agentAddr; // source of the agent's REGISTER: the only SIP destination
  private String agentContact, agentAor;
  private long bindingExpiresAt;
  private final Set<String> nonces = new LinkedHashSet<>();
  private final List<Integer> registerStatuses = new ArrayList<>();
  // transactions, messages, calls
  private final Map<String, byte[]> answered = new LinkedHashMap<>() { // "branch METHOD" -> response
    @Override protected boolean removeEldestEntry(Map.Entry<String, byte[]> e) { return size() > 256; }
  };
  private final Map<String, Tx> txs = new HashMap<>();
  private final Map<String, Call> calls = new HashMap<>();
  private final Deque<Call> incoming = new ArrayDeque<>();
  private final List<String> messages = new ArrayList<>();
  private volatile Call latest;

  public CallCentreServer(int port, String user, String password) {
    if (user == null || password == null) throw new IllegalArgumentException("user and password are required");
    this.requestedPort = port;
    this.user = user;
    this.password = password;
  }

  // ------------------------------------------------------------------ lifecycle

  public CallCentreServer start() throws IOException {
    synchronized (lock) {
      if (running) return this;
      sip = new DatagramSocket(new InetSocketAddress("127.0.0.1", requestedPort));
      port = sip.getLocalPort();
      sched = Executors.newScheduledThreadPool(2, r -> daemon(r, "callcentre-timer"));
      running = true;
      receiver = daemon(this::receiveLoop, "callcentre-sip");
      receiver.start();
      sched.scheduleWithFixedDelay(this::expireBinding, 1, 1, TimeUnit.SECONDS);
    }
    emit("listening on 127.0.0.1:" + port + " (registrar for agent " + user + ", realm " + REALM + ")");
    return this;
  }

  public int port() { return port; }

  @Override
  public void close() {
    synchronized (lock) {
      if (!running) return;
      for (Call c : new ArrayList<>(calls.values())) {
        if (c.state.equals("connected")) c.sendBye();
        c.end("server closed");
      }
      running = false;
      lock.notifyAll();
    }
    sched.shutdownNow();
    sip.close();
    try { receiver.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    emit("closed");
  }

  // ------------------------------------------------------------------ test API

  public boolean awaitRegistered(boolean registered, long timeoutMs) {
    return await(() -> (agentAddr != null) == registered, timeoutMs);
  }

  public int awaitRegisterStatus(int code, long timeoutMs) {
    return await(() -> registerStatuses.contains(code), timeoutMs) ? code : 0;
  }

  public String awaitMessage(String prefix, long timeoutMs) {
    String p = prefix == null ? "" : prefix;
    String[] got = new String[1];
    await(() -> {
      for (Iterator<String> it = messages.iterator(); it.hasNext(); ) {
        String body = it.next();
        if (body.startsWith(p)) {
          it.remove();
          got[0] = body;
          return true;
        }
      }
      return false;
    }, timeoutMs);
    return got[0];
  }

  public int sendMessage(String body, long timeoutMs) {
    byte[] b = (body == null ? "" : body).getBytes(UTF_8);
    return outOfDialog("MESSAGE", "Content-Type: text/plain;charset=UTF-8\r\n", b, timeoutMs);
  }

  public int request(String method, long timeoutMs) {
    String m = method.trim().toUpperCase(Locale.ROOT);
    if (m.isEmpty() || m.equals("INVITE") || m.equals("ACK") || m.equals("CANCEL")) {
      throw new IllegalArgumentException("'" + m + "' is not an out-of-dialog request here (use call())");
    }
    String extra = m.equals("SUBSCRIBE") ? "Event: presence\r\nExpires: 0\r\n"
        : m.equals("NOTIFY") ? "Event: presence\r\nSubscription-State: terminated\r\n" : "";
    return outOfDialog(m, extra, null, timeoutMs);
  }

  public Call call(String callerUser) {
    synchronized (lock) {
      if (!running || agentAddr == null) return null;
      String caller = callerUser == null || callerUser.isBlank() ? "customer" : callerUser.trim();
      Call c = new Call(token() + "@127.0.0.1", false);
      c.peer = agentAddr;
      c.inviteRuri = c.remoteTarget = agentContact;
      c.remoteHdr = "<" + agentAor + ">";
      c.localHdr = "<" + serverUri(caller) + ">;tag=" + c.localTag;
      c.inviteBranch = branch();
      emit("call " + c.id + " from " + caller + " to " + user + ": calling");
      startTx("INVITE", c.inviteRuri, c.localHdr, c.remoteHdr, c.id, 1, c.inviteBranch,
          contactHdr(caller) + "Content-Type: application/sdp\r\n", sdp(c.rtp.getLocalPort(), 0, 8).getBytes(UTF_8),
          c.peer, c);
      return c;
    }
  }

  public Call awaitIncomingCall(long timeoutMs) {
    Call[] got = new Call[1];
    await(() -> (got[0] = incoming.poll()) != null, timeoutMs);
    return got[0];
  }

  // ------------------------------------------------------------------ calls

  public final class Call {
    private final String id;
    private final boolean fromAgent; // true: the agent called the server
    private final String localTag = token();
    private volatile String state = "calling";
    private volatile int finalStatus;
    private String localHdr, remoteHdr, remoteTag, remoteTarget; // dialog
    private String inviteRuri, inviteBranch; // the INVITE this server sent (CSeq 1)
    private String inBranch;                 // the last INVITE received for this call
    private long cseq = 1;
    private InetSocketAddress peer;          // where this call's SIP goes: a source address
    private Msg invite;
    private List<Integer> offer = List.of();
    private byte[] finalResp, ack;
    private boolean ackWaiting, cancelled, wasConnected;
    private final DatagramSocket rtp;
    private volatile InetSocketAddress rtpPeer; // source of the agent's first RTP packet
    private volatile int pt = -1;
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private ScheduledFuture<?> sender;
    private int seq = RANDOM.nextInt(0x10000), ts = RANDOM.nextInt();
    private final int ssrc = RANDOM.nextInt();
    private double phase;
    private boolean marker = true;
    private volatile File recording;

    private Call(String id, boolean fromAgent) {
      this.id = id;
      this.fromAgent = fromAgent;
      try {
        rtp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      daemon(this::rtpLoop, "callcentre-rtp").start();
      calls.put(id, this);
      latest = this;
    }

    public String callId() { return id; }
    public String state() { return state; }
    public int finalStatus() { return finalStatus; }
    public File recording() { return recording; }

    public boolean awaitState(String wanted, long timeoutMs) {
      return await(() -> state.equals(wanted), timeoutMs);
    }

    /** For a ringing call from the agent: 200 OK with SDP (PCMU or PCMA, the agent's first). */
    public void answer() {
      synchronized (lock) {
        if (!fromAgent || !state.equals("ringing")) {
          emit("call " + id + ": nothing to answer (" + (fromAgent ? state : "call to the agent") + ")");
          return;
        }
        pt = firstG711(offer);
        String body = pt >= 0 ? sdp(rtp.getLocalPort(), pt) : sdp(rtp.getLocalPort(), 0, 8); // late offer
        String called = userOf(invite.ruri());
        finalStatus = 200;
        sendFinal(this, response(invite, peer, 200, "OK", localTag,
            contactHdr(called.isEmpty() ? SERVER_AGENT : called), "application/sdp", body.getBytes(UTF_8)));
        setState("connected", pt >= 0 ? codecName(pt) : "codec from the agent's ACK/RTP");
        startMedia();
      }
    }

    /** BYE when connected; CANCEL while calling/ringing (603 Decline for a call from the agent). */
    public void hangup() {
      synchronized (lock) {
        if (state.equals("connected")) {
          sendBye();
          end("hung up by server (BYE)");
        } else if (state.equals("ended")) {
          return;
        } else if (fromAgent) {
          finalStatus = 603;
          sendFinal(this, response(invite, peer, 603, "Decline", localTag, null, null, null));
          emit("call " + id + ": INVITE -> 603 Decline");
          end("declined by server");
        } else if (!cancelled) {
          cancelled = true; // same Request-URI, branch, From, To, Call-ID and CSeq number as the INVITE
          startTx("CANCEL", inviteRuri, localHdr, remoteHdr, id, 1, inviteBranch, null, null, peer, this);
          emit("call " + id + ": CANCEL sent");
          later(TX_TIMEOUT_MS, () -> end("no final response after CANCEL"));
        }
      }
    }

    private void setState(String s, String note) {
      state = s;
      emit("call " + id + ": " + s + (note == null ? "" : " (" + note + ")"));
      lock.notifyAll();
    }

    private void sendBye() {
      startTx("BYE", remoteTarget, localHdr, withTag(remoteHdr, remoteTag), id, ++cseq, branch(), null, null, peer,
          this);
    }

    /** Ends the call here: stops media, writes the recording, then "ended". Caller holds lock. */
    private void end(String why) {
      if (state.equals("ended")) return;
      if (sender != null) sender.cancel(false);
      rtp.close();
      String note = wasConnected || pcm.size() > 0 ? writeRecording() : null;
      setState("ended", why);
      if (note != null) emit(note);
    }

    private String writeRecording() {
      byte[] data;
      synchronized (pcm) {
        data = pcm.toByteArray();
      }
      String safe = id.replaceAll("[^A-Za-z0-9._-]", "_");
      File f = new File(recordDir, "callcentre-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-"
          + safe.substring(0, Math.min(40, safe.length())) + ".wav");
      try {
        recordDir.mkdirs();
        writeWav(f, data);
        recording = f;
        return String.format(Locale.ROOT, "call %s: recording %s (%.2f s of agent audio)", id, f.getAbsolutePath(),
            data.length / 16000.0);
      } catch (IOException e) {
        return "call " + id + ": cannot write recording " + f + ": " + e.getMessage();
      }
    }

    private void startMedia() {
      wasConnected = true;
      if (sender != null || !running) return;
      try {
        sender = sched.scheduleAtFixedRate(this::sendFrame, 0, 20, TimeUnit.MILLISECONDS);
      } catch (RejectedExecutionException closing) {
        // closed meanwhile
      }
    }

    /** One 20 ms frame (160 samples) of a quiet 400 Hz tone, to where the agent's RTP came from. */
    private void sendFrame() {
      InetSocketAddress to = rtpPeer;
      int type = pt;
      if (to == null || (type != 0 && type != 8) || !state.equals("connected")) return;
      byte[] p = new byte[12 + 160];
      p[0] = (byte) 0x80;
      p[1] = (byte) ((marker ? 0x80 : 0) | type);
      marker = false;
      ByteBuffer.wrap(p).putShort(2, (short) seq++).putInt(4, ts).putInt(8, ssrc);
      ts += 160;
      for (int i = 0; i < 160; i++, phase += 2 * Math.PI * 400 / 8000) {
        int s = (int) Math.round(1000 * Math.sin(phase));
        p[12 + i] = type == 0 ? linearToUlaw(s) : linearToAlaw(s);
      }
      phase %= 2 * Math.PI;
      send(rtp, p, to);
    }

    private void rtpLoop() {
      byte[] b = new byte[2048];
      while (!rtp.isClosed()) {
        DatagramPacket p = new DatagramPacket(b, b.length);
        try { rtp.receive(p); } catch (IOException e) { break; }
        int n = p.getLength();
        if (!p.getAddress().isLoopbackAddress() || n < 12 || (b[0] & 0xC0) != 0x80) continue;
        int off = 12 + 4 * (b[0] & 0x0F); // CSRCs
        if ((b[0] & 0x10) != 0 && n >= off + 4) off += 4 + 4 * (((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF));
        int stop = (b[0] & 0x20) != 0 ? n - (b[n - 1] & 0xFF) : n; // padding
        int type = b[1] & 0x7F;
        if (rtpPeer == null) {
          rtpPeer = (InetSocketAddress) p.getSocketAddress();
          emit("call " + id + ": agent RTP from " + rtpPeer.getAddress().getHostAddress() + ":" + rtpPeer.getPort()
              + " (payload type " + type + ")");
        }
        if (type != 0 && type != 8) continue;
        if (pt < 0) pt = type;
        synchronized (pcm) {
          for (int i = off; i < stop; i++) {
            int s = type == 0 ? ulawToLinear(b[i]) : alawToLinear(b[i]);
            pcm.write(s & 0xFF);
            pcm.write((s >> 8) & 0xFF);
          }
        }
      }
    }
  }

  // ------------------------------------------------------------------ receiving

  private void receiveLoop() {
    byte[] buf = new byte[65535];
    while (running) {
      DatagramPacket p = new DatagramPacket(buf, buf.length);
      try {
        sip.receive(p);
      } catch (IOException e) {
        if (running) emit("receive failed: " + e.getMessage());
        continue;
      }
      InetSocketAddress src = (InetSocketAddress) p.getSocketAddress();
      try {
        Msg m = Msg.parse(p.getData(), p.getLength());
        if (m == null || m.h("call-id") == null || m.h("cseq") == null) continue;
        synchronized (lock) {
          if (!running) break;
          if (m.isResponse()) onResponse(m);
          else onRequest(m, src);
        }
      } catch (RuntimeException e) {
        emit("bad packet from " + src + ": " + e);
      }
    }
  }

  private void onRequest(Msg m, InetSocketAddress src) {
    String method = m.method();
    String br = m.branch();
    if (!method.equals("ACK") && !method.equals("INVITE") && br != null) {
      byte[] again = answered.get(br + " " + method);
      if (again != null) { // retransmission: answer again, do not count twice
        send(sip, again, src);
        return;
      }
    }
    switch (method) {
      case "REGISTER" -> onRegister(m, src);
      case "MESSAGE" -> {
        reply(m, src, 200, "OK", token(), null, null, null);
        String body = new String(m.body, UTF_8);
        messages.add(body);
        emit("MESSAGE from " + userOf(uri(m.h("from"))) + ": " + body);
        lock.notifyAll();
      }
      case "OPTIONS" -> reply(m, src, 200, "OK", token(),
          "Allow: " + ALLOW + "\r\nAccept: application/sdp, text/plain\r\n", null, null);
      case "INVITE" -> onInvite(m, src);
      case "ACK" -> onAck(m);
      case "BYE" -> onBye(m, src);
      case "CANCEL" -> onCancel(m, src);
      default -> {
        if (calls.containsKey(m.h("call-id")) && (method.equals("INFO") || method.equals("NOTIFY"))) {
          reply(m, src, 200, "OK", null, null, null, null);
        } else {
          reply(m, src, 501, "Not Implemented", token(), "Allow: " + ALLOW + "\r\n", null, null);
          emit(method + " from " + src.getAddress().getHostAddress() + ":" + src.getPort() + " -> 501 Not Implemented");
        }
      }
    }
  }

  private void onRegister(Msg m, InetSocketAddress src) {
    String who = userOf(uri(m.h("to")));
    String auth = m.h("authorization") != null ? m.h("authorization") : m.h("proxy-authorization");
    Map<String, String> p = auth != null && auth.regionMatches(true, 0, "Digest", 0, 6) ? authParams(auth) : null;
    if (p == null || !nonces.contains(p.get("nonce"))) { // no credentials, or not for a nonce issued here
      String nonce = HexFormat.of().formatHex(randomBytes(16));
      nonces.add(nonce);
      if (nonces.size() > 64) nonces.remove(nonces.iterator().next());
      String stale = p != null && p.get("nonce") != null ? ", stale=true" : "";
      reply(m, src, 401, "Unauthorized", token(), "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce
          + "\", qop=\"auth\", algorithm=MD5" + stale + "\r\n", null, null);
      registerAnswered(401, "REGISTER from " + who + " -> 401 Unauthorized (digest challenge)");
      return;
    }
    if (!user.equals(p.get("username")) || (!who.isEmpty() && !user.equals(who)) || !digestOk(p, "REGISTER")) {
      reply(m, src, 403, "Forbidden", token(), null, null, null);
      registerAnswered(403, "REGISTER from " + who + " (username " + p.get("username") + ") -> 403 Forbidden");
      return;
    }
    String contact = m.h("contact");
    if (contact == null) { // a query: report the binding
      reply(m, src, 200, "OK", token(), agentAddr == null ? null : "Contact: <" + agentContact + ">\r\n", null, null);
      registerAnswered(200, "REGISTER query from " + who + " -> 200 OK");
      return;
    }
    int expires = 3600;
    String e = param(contact, "expires") != null ? param(contact, "expires") : m.h("expires");
    if (e != null && e.trim().matches("\\d{1,9}")) expires = Integer.parseInt(e.trim());
    if (expires <= 0 || contact.trim().equals("*")) {
      reply(m, src, 200, "OK", token(), "Contact: " + contact + "\r\nExpires: 0\r\n", null, null);
      boolean was = agentAddr != null;
      agentAddr = null;
      registerAnswered(200, was ? "unregistered " + user : "REGISTER from " + who + " with Expires 0 -> 200 OK");
      return;
    }
    boolean fresh = agentAddr == null || !agentAddr.equals(src);
    agentAddr = src;
    agentContact = uri(contact);
    agentAor = uri(m.h("to"));
    bindingExpiresAt = System.currentTimeMillis() + expires * 1000L;
    String echoed = param(contact, "expires") != null ? contact : contact + ";expires=" + expires;
    reply(m, src, 200, "OK", token(), "Contact: " + echoed + "\r\nExpires: " + expires + "\r\n", null, null);
    registerAnswered(200, (fresh ? "registered " : "registration refreshed ") + user + " at "
        + src.getAddress().getHostAddress() + ":" + src.getPort() + " (contact " + agentContact + ", expires "
        + expires + " s)");
  }

  private void registerAnswered(int code, String line) {
    registerStatuses.add(code);
    emit(line);
    lock.notifyAll();
  }

  /** RFC 2617 MD5, with qop=auth (nc, cnonce) or without qop. */
  private boolean digestOk(Map<String, String> p, String method) {
    String alg = p.get("algorithm"), qop = p.get("qop"), uri = p.get("uri"), given = p.get("response");
    if (!REALM.equals(p.get("realm")) || uri == null || given == null) return false;
    if (alg != null && !alg.equalsIgnoreCase("MD5")) return false;
    String ha1 = md5(user + ":" + REALM + ":" + password), ha2 = md5(method + ":" + uri), nonce = p.get("nonce");
    String expected;
    if (qop == null) {
      expected = md5(ha1 + ":" + nonce + ":" + ha2);
    } else if (qop.equalsIgnoreCase("auth") && p.get("nc") != null && p.get("cnonce") != null) {
      expected = md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2);
    } else {
      return false;
    }
    return expected.equalsIgnoreCase(given);
  }

  private void onInvite(Msg m, InetSocketAddress src) {
    String callId = m.h("call-id"), br = m.branch();
    Call c = calls.get(callId);
    if (c != null && br != null && br.equals(c.inBranch)) { // retransmitted INVITE
      send(sip, c.finalResp != null ? c.finalResp
          : response(m, src, 180, "Ringing", c.localTag, null, null, null), src);
      return;
    }
    if (c != null && c.state.equals("connected")) { // re-INVITE: keep the media as it is
      c.inBranch = br;
      sendFinal(c, response(m, src, 200, "OK", c.localTag, contactHdr(SERVER_AGENT), "application/sdp",
          sdp(c.rtp.getLocalPort(), c.pt >= 0 ? c.pt : 0).getBytes(UTF_8)));
      emit("call " + c.id + ": re-INVITE -> 200 OK");
      return;
    }
    if (c != null || param(m.h("to"), "tag") != null) {
      send(sip, response(m, src, 481, "Call/Transaction Does Not Exist", token(), null, null, null), src);
      return;
    }
    c = new Call(callId, true);
    c.peer = src;
    c.invite = m;
    c.inBranch = br;
    c.remoteHdr = m.h("from");
    c.remoteTag = param(c.remoteHdr, "tag");
    c.localHdr = m.h("to") + ";tag=" + c.localTag;
    c.remoteTarget = uri(m.h("contact") != null ? m.h("contact") : m.h("from"));
    c.offer = payloads(new String(m.body, UTF_8));
    String from = userOf(uri(m.h("from")));
    send(sip, response(m, src, 100, "Trying", null, null, null, null), src);
    if (m.body.length > 0 && firstG711(c.offer) < 0) {
      c.finalStatus = 488;
      sendFinal(c, response(m, src, 488, "Not Acceptable Here", c.localTag, null, null, null));
      emit("call " + callId + " from " + from + ": INVITE -> 488 (no PCMU/PCMA offered)");
      c.end("no common codec");
      return;
    }
    send(sip, response(m, src, 180, "Ringing", c.localTag, null, null, null), src);
    c.state = "ringing";
    incoming.add(c);
    emit("call " + callId + " from " + from + " to " + userOf(m.ruri()) + ": ringing");
    lock.notifyAll();
  }

  private void onAck(Msg m) {
    Call c = calls.get(m.h("call-id"));
    if (c == null) return;
    if (c.finalStatus >= 300 && !String.valueOf(c.inBranch).equals(m.branch())) return; // not this INVITE's transaction
    if (c.ackWaiting) {
      c.ackWaiting = false;
      emit("call " + c.id + ": ACK received");
    }
    if (c.pt < 0 && m.body.length > 0) c.pt = firstG711(payloads(new String(m.body, UTF_8))); // late offer's answer
  }

  private void onBye(Msg m, InetSocketAddress src) {
    Call c = calls.get(m.h("call-id"));
    if (c == null || c.state.equals("ended")) {
      reply(m, src, 481, "Call/Transaction Does Not Exist", token(), null, null, null);
      return;
    }
    reply(m, src, 200, "OK", null, null, null, null);
    c.end("agent hung up (BYE)");
  }

  private void onCancel(Msg m, InetSocketAddress src) {
    Call c = calls.get(m.h("call-id"));
    if (c == null || !c.fromAgent || m.branch() == null || !m.branch().equals(c.inBranch)) {
      reply(m, src, 481, "Call/Transaction Does Not Exist", token(), null, null, null);
      return;
    }
    reply(m, src, 200, "OK", c.localTag, null, null, null);
    if (c.state.equals("ringing")) {
      c.finalStatus = 487;
      sendFinal(c, response(c.invite, c.peer, 487, "Request Terminated", c.localTag, null, null, null));
      emit("call " + c.id + ": INVITE -> 487 Request Terminated");
      c.end("cancelled by agent");
    }
  }

  private void onResponse(Msg r) {
    Tx tx = txs.get(r.branch() + " " + r.cseqMethod());
    if (tx == null) return;
    int code = r.status();
    if (tx.method.equals("INVITE")) {
      onInviteResponse(tx, r);
    } else if (code < 200) {
      tx.provisional = true;
    } else {
      tx.finish(code);
      emit(tx.method + (tx.call != null ? " for call " + tx.call.id : " to " + user) + " -> " + code + " "
          + r.reason());
    }
  }

  private void onInviteResponse(Tx tx, Msg r) {
    Call c = tx.call;
    int code = r.status();
    String toTag = param(r.h("to"), "tag");
    if (code < 200) {
      tx.provisional = true;
      if (code > 100 && c.state.equals("calling")) {
        c.remoteTag = toTag;
        c.setState("ringing", code + " " + r.reason());
      }
      return;
    }
    if (tx.status != 0) { // retransmitted final response: ACK it again
      send(sip, c.ack, c.peer);
      return;
    }
    tx.finish(code);
    c.finalStatus = code;
    emit("call " + c.id + ": INVITE -> " + code + " " + r.reason());
    if (code >= 300) { // ACK for a non-2xx final: same branch and Request-URI as the INVITE, To from the response
      c.ack = buildRequest("ACK", c.inviteRuri, c.localHdr, r.h("to"), c.id, 1, c.inviteBranch, null, null);
      send(sip, c.ack, c.peer);
      c.end("final status " + code + " " + r.reason());
      return;
    }
    c.remoteTag = toTag;
    if (r.h("contact") != null) c.remoteTarget = uri(r.h("contact"));
    c.ack = buildRequest("ACK", c.remoteTarget, c.localHdr, withTag(c.remoteHdr, toTag), c.id, 1, branch(), null, null);
    send(sip, c.ack, c.peer);
    int chosen = firstG711(payloads(new String(r.body, UTF_8)));
    if (chosen >= 0) c.pt = chosen;
    if (c.cancelled || c.state.equals("ended")) { // answered while being cancelled
      c.sendBye();
      c.end("answered after CANCEL; BYE sent");
      return;
    }
    c.setState("connected", c.pt >= 0 ? codecName(c.pt) : "codec from the agent's RTP");
    c.startMedia();
  }

  // ------------------------------------------------------------------ client transactions

  private final class Tx {
    final String method, key;
    final byte[] raw;
    final InetSocketAddress dest;
    final Call call;
    final long started = System.nanoTime();
    long interval = 500;
    int status;
    boolean provisional, done;

    Tx(String method, String branch, byte[] raw, InetSocketAddress dest, Call call) {
      this.method = method;
      this.key = branch + " " + method;
      this.raw = raw;
      this.dest = dest;
      this.call = call;
    }

    void finish(int code) {
      status = code;
      done = true;
      if (!method.equals("INVITE")) txs.remove(key); // an INVITE stays, to ACK retransmitted finals
      lock.notifyAll();
    }

    void abandon() {
      done = true;
      txs.remove(key);
      lock.notifyAll();
    }

    /** RFC 3261 timers A/E: resend from T1 doubling (non-INVITE capped at T2), give up after 64*T1. */
    void fire() {
      if (done || txs.get(key) != this || (method.equals("INVITE") && provisional)) return;
      if (System.nanoTime() - started > TimeUnit.MILLISECONDS.toNanos(TX_TIMEOUT_MS)) {
        abandon();
        emit(method + (call != null ? " for call " + call.id : " to " + user) + ": no response (timeout)");
        if (call != null && method.equals("INVITE")) {
          call.finalStatus = 408;
          call.end("no response from agent");
        }
        return;
      }
      send(sip, raw, dest);
      interval = method.equals("INVITE") ? interval * 2 : provisional ? 4000 : Math.min(interval * 2, 4000);
      later(interval, this::fire);
    }
  }

  private int outOfDialog(String method, String extra, byte[] body, long timeoutMs) {
    Tx tx;
    synchronized (lock) {
      if (!running || agentAddr == null) return 0;
      tx = startTx(method, agentContact, "<" + serverUri(SERVER_AGENT) + ">;tag=" + token(), "<" + agentAor + ">",
          token() + "@127.0.0.1", 1, branch(), extra + contactHdr(SERVER_AGENT), body, agentAddr, null);
    }
    if (await(() -> tx.done, timeoutMs)) return tx.status;
    synchronized (lock) {
      tx.abandon();
    }
    return 0;
  }

  private Tx startTx(String method, String ruri, String from, String to, String callId, long cseq, String branch,
      String extra, byte[] body, InetSocketAddress dest, Call call) {
    byte[] raw = buildRequest(method, ruri, from, to, callId, cseq, branch, extra, body);
    Tx tx = new Tx(method, branch, raw, dest, call);
    txs.put(tx.key, tx);
    send(sip, raw, dest);
    later(tx.interval, tx::fire);
    return tx;
  }

  private byte[] buildRequest(String method, String ruri, String from, String to, String callId, long cseq,
      String branch, String extra, byte[] body) {
    StringBuilder sb = new StringBuilder(method).append(' ').append(ruri).append(" SIP/2.0\r\n")
        .append("Via: SIP/2.0/UDP 127.0.0.1:").append(port).append(";rport;branch=").append(branch).append("\r\n")
        .append("Max-Forwards: 70\r\nFrom: ").append(from).append("\r\nTo: ").append(to)
        .append("\r\nCall-ID: ").append(callId).append("\r\nCSeq: ").append(cseq).append(' ').append(method)
        .append("\r\nUser-Agent: ").append(UA).append("\r\n");
    if (extra != null) sb.append(extra);
    return withBody(sb, body);
  }

  // ------------------------------------------------------------------ responses (server side)

  private void reply(Msg req, InetSocketAddress src, int code, String reason, String toTag, String extra, String ctype,
      byte[] body) {
    byte[] raw = response(req, src, code, reason, toTag, extra, ctype, body);
    send(sip, raw, src);
    if (!req.method().equals("INVITE") && req.branch() != null) answered.put(req.branch() + " " + req.method(), raw);
  }

  private byte[] response(Msg req, InetSocketAddress src, int code, String reason, String toTag, String extra,
      String ctype, byte[] body) {
    StringBuilder sb = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
    boolean top = true;
    for (String v : req.all("via")) {
      sb.append("Via: ").append(top ? stampVia(v, src) : v).append("\r\n");
      top = false;
    }
    String to = req.h("to");
    if (toTag != null && param(to, "tag") == null) to += ";tag=" + toTag;
    sb.append("From: ").append(req.h("from")).append("\r\nTo: ").append(to)
        .append("\r\nCall-ID: ").append(req.h("call-id")).append("\r\nCSeq: ").append(req.h("cseq"))
        .append("\r\nServer: ").append(UA).append("\r\n");
    if (extra != null) sb.append(extra);
    if (ctype != null) sb.append("Content-Type: ").append(ctype).append("\r\n");
    return withBody(sb, body);
  }

  /** RFC 3581: fill in rport and received on the top Via. */
  private static String stampVia(String v, InetSocketAddress src) {
    int comma = v.indexOf(',');
    String first = comma < 0 ? v : v.substring(0, comma), rest = comma < 0 ? "" : v.substring(comma);
    first = first.replaceFirst("(?i);\\s*rport(?=\\s*(;|$))", ";rport=" + src.getPort());
    if (param(first, "received") == null) first += ";received=" + src.getAddress().getHostAddress();
    return first + rest;
  }

  /** Sends a final response to an INVITE and repeats it until ACK (RFC 3261 timers G/H). */
  private void sendFinal(Call c, byte[] resp) {
    c.finalResp = resp;
    c.ackWaiting = true;
    send(sip, resp, c.peer);
    repeatFinal(c, resp, 500, System.nanoTime());
  }

  private void repeatFinal(Call c, byte[] resp, long delay, long since) {
    later(delay, () -> {
      if (!c.ackWaiting || c.finalResp != resp) return;
      if (System.nanoTime() - since > TimeUnit.MILLISECONDS.toNanos(TX_TIMEOUT_MS)) {
        c.ackWaiting = false;
        emit("call " + c.id + ": no ACK for the final response");
        return;
      }
      send(sip, resp, c.peer);
      repeatFinal(c, resp, Math.min(delay * 2, 4000), since);
    });
  }

  // ------------------------------------------------------------------ plumbing

  private void expireBinding() {
    synchronized (lock) {
      if (agentAddr != null && System.currentTimeMillis() > bindingExpiresAt) {
        agentAddr = null;
        emit("registration of " + user + " expired");
        lock.notifyAll();
      }
    }
  }

  /** Runs task under lock after delayMs; dropped once closed. */
  private void later(long delayMs, Runnable task) {
    if (!running) return;
    try {
      sched.schedule(() -> {
        synchronized (lock) {
          if (running) task.run();
        }
      }, delayMs, TimeUnit.MILLISECONDS);
    } catch (RejectedExecutionException closing) {
      // closed meanwhile
    }
  }

  private boolean await(BooleanSupplier cond, long timeoutMs) {
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, timeoutMs));
    synchronized (lock) {
      while (!cond.getAsBoolean()) {
        long left = (deadline - System.nanoTime() + 999_999) / 1_000_000;
        if (left <= 0) return false;
        try {
          lock.wait(left);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return cond.getAsBoolean();
        }
      }
      return true;
    }
  }

  /** The only way out, SIP and RTP alike: loopback destinations only. */
  private void send(DatagramSocket s, byte[] data, InetSocketAddress to) {
    if (data == null || to == null || to.getAddress() == null || !to.getAddress().isLoopbackAddress()) return;
    try {
      s.send(new DatagramPacket(data, data.length, to));
    } catch (IOException e) {
      if (running && !s.isClosed()) emit("send to " + to + " failed: " + e.getMessage());
    }
  }

  private void emit(String line) {
    Consumer<String> o = out;
    try {
      if (o != null) o.accept(line);
    } catch (RuntimeException ignore) {
      // a failing consumer must not stop the server
    }
  }

  private static Thread daemon(Runnable r, String name) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    return t;
  }

  private String serverUri(String userPart) { return "sip:" + userPart + "@127.0.0.1:" + port; }
  private String contactHdr(String userPart) { return "Contact: <" + serverUri(userPart) + ">\r\n"; }

  private static String sdp(int rtpPort, int... pts) {
    StringBuilder s = new StringBuilder("v=0\r\no=callcentre ").append(System.currentTimeMillis())
        .append(" 1 IN IP4 127.0.0.1\r\ns=callcentre\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio ").append(rtpPort)
        .append(" RTP/AVP");
    for (int pt : pts) s.append(' ').append(pt);
    s.append("\r\n");
    for (int pt : pts) s.append("a=rtpmap:").append(pt).append(' ').append(codecName(pt)).append("/8000\r\n");
    return s.append("a=ptime:20\r\na=sendrecv\r\n").toString();
  }

  /** Payload types of the first m=audio line, in order. */
  private static List<Integer> payloads(String sdp) {
    List<Integer> list = new ArrayList<>();
    for (String line : sdp.split("\r?\n")) {
      if (!line.startsWith("m=audio ")) continue;
      String[] p = line.trim().split("\\s+");
      for (int i = 3; i < p.length; i++) if (p[i].matches("\\d{1,3}")) list.add(Integer.parseInt(p[i]));
      break;
    }
    return list;
  }

  private static int firstG711(List<Integer> pts) {
    for (int pt : pts) if (pt == 0 || pt == 8) return pt;
    return -1;
  }

  private static String codecName(int pt) { return pt == 8 ? "PCMA" : "PCMU"; }

  private static byte[] withBody(StringBuilder head, byte[] body) {
    int n = body == null ? 0 : body.length;
    byte[] h = head.append("Content-Length: ").append(n).append("\r\n\r\n").toString().getBytes(UTF_8);
    byte[] all = Arrays.copyOf(h, h.length + n);
    if (n > 0) System.arraycopy(body, 0, all, h.length, n);
    return all;
  }

  /** The URI of a name-addr or addr-spec header value. */
  private static String uri(String v) {
    if (v == null) return "";
    int lt = v.indexOf('<'), gt = v.indexOf('>', lt + 1);
    if (lt >= 0 && gt > lt) return v.substring(lt + 1, gt).trim();
    int semi = v.indexOf(';');
    return (semi >= 0 ? v.substring(0, semi) : v).trim();
  }

  private static String userOf(String uri) {
    String s = uri == null ? "" : uri.trim();
    int colon = s.indexOf(':');
    if (s.regionMatches(true, 0, "sip", 0, 3) && colon > 0) s = s.substring(colon + 1);
    int at = s.indexOf('@');
    return at >= 0 ? s.substring(0, at) : "";
  }

  /** A header parameter after the URI (or after '>'): its value, "" for a flag, null when absent. */
  private static String param(String v, String name) {
    if (v == null) return null;
    int gt = v.indexOf('>');
    String[] parts = (gt >= 0 ? v.substring(gt + 1) : v).split(";");
    for (int i = gt >= 0 ? 0 : 1; i < parts.length; i++) {
      int eq = parts[i].indexOf('=');
      if ((eq < 0 ? parts[i] : parts[i].substring(0, eq)).trim().equalsIgnoreCase(name)) {
        return eq < 0 ? "" : parts[i].substring(eq + 1).trim();
      }
    }
    return null;
  }

  private static String withTag(String hdr, String tag) {
    return tag == null || tag.isEmpty() || param(hdr, "tag") != null ? hdr : hdr + ";tag=" + tag;
  }

  /** Digest auth-params (RFC 2617): names lower-cased, quoted strings unquoted. */
  private static Map<String, String> authParams(String v) {
    Map<String, String> m = new HashMap<>();
    String s = v.trim().substring(6);
    int pos = 0, n = s.length();
    while (pos < n) {
      while (pos < n && (s.charAt(pos) == ',' || Character.isWhitespace(s.charAt(pos)))) pos++;
      int eq = s.indexOf('=', pos);
      if (eq < 0) break;
      String name = s.substring(pos, eq).trim().toLowerCase(Locale.ROOT);
      for (pos = eq + 1; pos < n && Character.isWhitespace(s.charAt(pos)); ) pos++;
      StringBuilder val = new StringBuilder();
      if (pos < n && s.charAt(pos) == '"') {
        for (pos++; pos < n && s.charAt(pos) != '"'; pos++) {
          if (s.charAt(pos) == '\\' && pos + 1 < n) pos++;
          val.append(s.charAt(pos));
        }
        pos++;
      } else {
        int end = s.indexOf(',', pos) < 0 ? n : s.indexOf(',', pos);
        val.append(s, pos, end);
        pos = end;
      }
      m.put(name, val.toString().trim());
    }
    return m;
  }

  private static String md5(String s) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] randomBytes(int n) {
    byte[] b = new byte[n];
    RANDOM.nextBytes(b);
    return b;
  }

  private static String token() { return HexFormat.of().formatHex(randomBytes(6)); }
  private static String branch() { return "z9hG4bK" + HexFormat.of().formatHex(randomBytes(8)); }

  // ------------------------------------------------------------------ G.711 and WAV

  private static int ulawToLinear(byte b) {
    int u = ~b & 0xFF;
    int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
    return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
  }

  private static byte linearToUlaw(int pcm) {
    int sign = pcm < 0 ? 0x80 : 0, mag = Math.min(Math.abs(pcm), 32635) + 0x84, exp = 7;
    for (int mask = 0x4000; (mag & mask) == 0 && exp > 0; mask >>= 1) exp--;
    return (byte) ~(sign | (exp << 4) | ((mag >> (exp + 3)) & 0x0F));
  }

  private static int alawToLinear(byte b) {
    int a = (b ^ 0x55) & 0xFF, seg = (a & 0x70) >> 4;
    int t = ((a & 0x0F) << 4) + (seg == 0 ? 8 : 0x108);
    if (seg > 1) t <<= seg - 1;
    return (a & 0x80) != 0 ? t : -t;
  }

  private static byte linearToAlaw(int pcm) {
    int mask = pcm < 0 ? 0x55 : 0xD5, mag = Math.min(pcm < 0 ? -pcm - 1 : pcm, 32767), seg = 0;
    for (int v = mag >> 8; v > 0; v >>= 1) seg++;
    int mant = seg == 0 ? (mag >> 4) & 0x0F : (mag >> (seg + 3)) & 0x0F;
    return (byte) (((seg << 4) | mant) ^ mask);
  }

  /** 16-bit PCM, 8000 Hz, mono. */
  private static void writeWav(File f, byte[] pcm) throws IOException {
    ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
    try (OutputStream o = new FileOutputStream(f)) {
      o.write(h.array());
      o.write(pcm);
    }
  }

  // ------------------------------------------------------------------ SIP message

  private static final class Msg {
    private static final Map<String, String> COMPACT = Map.of("i", "call-id", "f", "from", "t", "to", "v", "via",
        "m", "contact", "l", "content-length", "c", "content-type", "k", "supported", "s", "subject", "o", "event");
    String first;
    final List<String[]> headers = new ArrayList<>(); // {lower-case full name, value}
    byte[] body;

    static Msg parse(byte[] d, int n) {
      int s = 0;
      while (s < n && (d[s] == '\r' || d[s] == '\n')) s++;
      if (s >= n) return null; // keep-alive
      int hEnd = n, bStart = n;
      for (int i = s; i < n && hEnd == n; i++) {
        if (d[i] != '\n') continue;
        if (i + 1 < n && d[i + 1] == '\n') {
          hEnd = i;
          bStart = i + 2;
        } else if (i + 2 < n && d[i + 1] == '\r' && d[i + 2] == '\n') {
          hEnd = i;
          bStart = i + 3;
        }
      }
      Msg m = new Msg();
      String[] lines = new String(d, s, hEnd - s, UTF_8).split("\r?\n");
      m.first = lines[0].trim();
      if (!m.first.endsWith(" SIP/2.0") && !m.first.startsWith("SIP/2.0 ")) return null;
      for (int i = 1; i < lines.length; i++) {
        String l = lines[i];
        int c = l.indexOf(':');
        if ((l.startsWith(" ") || l.startsWith("\t")) && !m.headers.isEmpty()) { // folded line
          String[] last = m.headers.get(m.headers.size() - 1);
          last[1] = last[1] + " " + l.trim();
        } else if (c > 0) {
          String name = l.substring(0, c).trim().toLowerCase(Locale.ROOT);
          m.headers.add(new String[] {COMPACT.getOrDefault(name, name), l.substring(c + 1).trim()});
        }
      }
      int len = n - bStart;
      String cl = m.h("content-length");
      if (cl != null && cl.trim().matches("\\d{1,9}")) len = Math.min(len, Integer.parseInt(cl.trim()));
      m.body = Arrays.copyOfRange(d, bStart, bStart + len);
      return m;
    }

    boolean isResponse() { return first.startsWith("SIP/2.0 "); }
    String method() { return first.substring(0, first.indexOf(' ')).toUpperCase(Locale.ROOT); }
    String ruri() { return first.split("\\s+")[1]; }
    int status() { return Integer.parseInt(first.split("\\s+")[1]); }

    String reason() {
      String[] p = first.split("\\s+", 3);
      return p.length > 2 ? p[2] : "";
    }

    String h(String name) {
      for (String[] hv : headers) if (hv[0].equals(name)) return hv[1];
      return null;
    }

    List<String> all(String name) {
      List<String> l = new ArrayList<>();
      for (String[] hv : headers) if (hv[0].equals(name)) l.add(hv[1]);
      return l;
    }

    String branch() {
      String via = h("via");
      return via == null ? null : param(via.split(",")[0], "branch");
    }

    String cseqMethod() {
      String[] p = h("cseq").trim().split("\\s+");
      return p.length > 1 ? p[1].toUpperCase(Locale.ROOT) : "";
    }
  }

  // ------------------------------------------------------------------ command line

  public static void main(String[] args) {
    int port = 5060;
    String user = null, password = null, dir = null;
    try {
      for (int i = 0; i < args.length; i += 2) {
        if (i + 1 >= args.length) throw new IllegalArgumentException(args[i] + " needs a value");
        String v = args[i + 1];
        switch (args[i]) {
          case "--port" -> port = Integer.parseInt(v);
          case "--user" -> user = v;
          case "--password" -> password = v;
          case "--record-dir" -> dir = v;
          default -> throw new IllegalArgumentException("unknown argument " + args[i]);
        }
      }
      if (user == null || password == null) throw new IllegalArgumentException("--user and --password are required");
    } catch (RuntimeException e) {
      System.err.println(e.getMessage() + "\nusage: java stubs/callcentre/CallCentreServer.java --port N (5060)"
          + " --user U --password P [--record-dir D]");
      System.exit(2);
      return;
    }
    String help = "commands: msg <body...> | call [callerUser] | answer | hangup | req <METHOD> | help | quit"
        + " (answer/hangup act on the most recent call; EOF quits too)";
    try (CallCentreServer s = new CallCentreServer(port, user, password)) {
      if (dir != null) s.recordDir = new File(dir);
      s.start();
      s.emit(help);
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
      for (String line; (line = in.readLine()) != null; ) {
        String[] w = line.trim().split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        Call c = s.latest;
        try {
          switch (w[0]) {
            case "" -> { }
            case "quit", "exit" -> {
              return;
            }
            case "help" -> s.emit(help);
            case "msg" -> {
              if (s.sendMessage(rest, 10_000) == 0) s.emit("MESSAGE not delivered (no agent registered, or no answer)");
            }
            case "req" -> {
              if (s.request(rest, 10_000) == 0) s.emit(rest + " not delivered (no agent registered, or no answer)");
            }
            case "call" -> {
              if (s.call(rest) == null) s.emit("no agent registered");
            }
            case "answer" -> {
              if (c == null) s.emit("no call");
              else c.answer();
            }
            case "hangup" -> {
              if (c == null) s.emit("no call");
              else c.hangup();
            }
            default -> s.emit("unknown command '" + w[0] + "'; " + help);
          }
        } catch (RuntimeException e) {
          s.emit("error: " + e.getMessage());
        }
      }
    } catch (IOException e) {
      System.err.println("callcentre: " + e.getMessage());
      System.exit(1);
    }
  }
}
