/*
 * Runs the SipClient singleton against CallCentreServer on loopback, started with port 0. Each
 * case resets the shared singletons, then records the client's registration and incoming-call
 * callbacks in lists that it polls with Harness.await. The cases cover digest registration and its
 * refusal, unregistering on stop with or without a call, status queries, outgoing and incoming
 * calls, the ACK for a declined INVITE, STUN mapping, and requests the client answers or refuses.
 */
package com.alrivia.remoteagent.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrivia.remoteagent.Harness;
import com.alrivia.remoteagent.profile.AgentProfile;
import com.alrivia.remoteagent.service.SipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import callcentre.CallCentreServer;

/** SipClient against the stand-in call centre on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SipClientTest {
    private CallCentreServer server;
    private SipClient client;
    /**
     * Copy-on-write lists, because the client's callbacks may come on threads other than the one
     * that reads these lists.
     */
    private final List<String> registrations = new CopyOnWriteArrayList<>();
    private final List<SipCall> incoming = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Harness.reset runs before and after each case, so a client left over from an earlier
        // case cannot carry its socket or registration into this one.
        Harness.reset();
        server = Harness.server(0);
        client = SipClient.getInstance(Harness.app());
        client.addListener(new SipClient.Listener() {
            // Each state is kept as a "<flag> <reason>" string, so a case can wait for an exact
            // pair such as "true Online".
            @Override public void onRegistrationState(boolean r, String reason) { registrations.add(r + " " + reason); }
            @Override public void onIncomingCall(SipCall call) { incoming.add(call); }
            @Override public void onCallStateChanged(SipCall call, String state, String reason) { }
            @Override public void onMessageReceived(String from, String body) { }
        });
    }

    @After
    public void tearDown() {
        Harness.reset();
        server.close();
    }

    /**
     * Saves the right password, starts the client and waits up to 5 s for the online callback;
     * most call cases begin here.
     */
    private void register() {
        Harness.saveAccount(server, Harness.PASSWORD);
        client.start();
        assertTrue(Harness.await(() -> registrations.contains("true Online"), 5000));
    }

    @Test
    public void registersThroughTheDigestChallengeAndUnregistersOnStop() {
        register();
        // The first REGISTER must draw a 401 digest challenge, and the retry with credentials a
        // 200.
        assertEquals(401, server.awaitRegisterStatus(401, 0));
        assertEquals(200, server.awaitRegisterStatus(200, 0));
        // Once registered, the client reports agent status 1 in a MESSAGE.
        assertEquals("AGENTSTS=1", server.awaitMessage("AGENTSTS=", 3000));
        client.stop();
        assertTrue(server.awaitRegistered(false, 3000));
    }

    @Test
    public void stoppingDuringACallHangsItUpBeforeUnregistering() {
        register();
        CallCentreServer.Call far = server.call("3000");
        assertTrue(Harness.await(() -> !incoming.isEmpty(), 3000));
        client.answer(incoming.get(0));
        assertTrue(far.awaitState("connected", 3000));
        // Stopping with a call connected must end the call at the far end and also clear the
        // registration.
        client.stop();
        assertTrue(far.awaitState("ended", 3000));
        assertTrue(server.awaitRegistered(false, 3000));
    }

    @Test
    public void aWrongPasswordIsRefused() {
        Harness.saveAccount(server, "not-the-password");
        client.start();
        // A wrong password draws a 403 rather than a success, and the client reports the failure
        // with the status line as its reason.
        assertEquals(403, server.awaitRegisterStatus(403, 5000));
        assertTrue(Harness.await(() -> registrations.contains("false Registration failed: 403 Forbidden"), 3000));
        assertFalse(client.isRegistered());
    }

    @Test
    public void aStatusQueryIsAnsweredWithTheAgentsStatus() {
        Harness.saveAccount(server, Harness.PASSWORD);
        // Here SipService starts the client from the saved account, and the start is seen through
        // its first AGENTSTS=1 report.
        ServiceController<SipService> service = Robolectric.buildService(SipService.class).create();
        assertEquals("AGENTSTS=1", server.awaitMessage("AGENTSTS=", 5000));
        // After the stored status changes to 2, a bare AGENTSTS= query from the server must get a
        // 200 and then a reply with the new value.
        AgentProfile.get(Harness.app()).setUserStatus(2);
        assertEquals(200, server.sendMessage("AGENTSTS=", 3000));
        assertEquals("AGENTSTS=2", server.awaitMessage("AGENTSTS=", 3000));
        service.destroy();
    }

    @Test
    public void anOutgoingCallIsAnsweredAndHungUp() throws Exception {
        register();
        assertTrue(client.makeCall("2000"));
        CallCentreServer.Call far = server.awaitIncomingCall(3000);
        assertNotNull(far);
        far.answer();
        assertTrue(Harness.await(() -> client.getActiveCall().state == SipCall.State.CONNECTED, 3000));
        assertTrue(far.awaitState("connected", 3000));
        // Lets audio flow for a while, so the far end records more than the 44-byte WAV header
        // checked below.
        Thread.sleep(300);
        client.hangupActive();
        assertTrue(far.awaitState("ended", 3000));
        assertEquals("Call Ended", client.getActiveCall().reason);
        // The agent's audio reached the far end: its recording holds more than a WAV header.
        assertTrue(far.recording().length() > 44);
    }

    @Test
    public void aDeclinedOutgoingCallIsAckedInItsInviteTransaction() {
        List<String> seen = new CopyOnWriteArrayList<>();
        // Replacing the server's output sink collects its event lines, so the ACK line can be
        // waited for.
        server.out = seen::add;
        register();
        assertTrue(client.makeCall("2000"));
        CallCentreServer.Call far = server.awaitIncomingCall(3000);
        // Hanging up a call the agent placed, while it still rings at the far end, declines it
        // with 603, which the client shows as the call's reason.
        far.hangup();
        assertTrue(Harness.await(() -> "Call Failed: 603 Decline".equals(client.getActiveCall().reason), 3000));
        // The far end takes the ACK only on the INVITE's own branch.
        assertTrue(Harness.await(() -> seen.contains("call " + far.callId() + ": ACK received"), 3000));
    }

    @Test
    public void stunGivesThePublicAddressAndTheRtpMapping() throws Exception {
        try (Harness.StunResponder stun = new Harness.StunResponder()) {
            AgentProfile.get(Harness.app()).setStunServer(stun.address());
            register();
            assertTrue(Harness.await(() -> "127.0.0.1".equals(client.getLocalIp()), 3000));
            assertTrue(client.makeCall("2000"));
            SipCall call = client.getActiveCall();
            // The SDP port is the mapping of the RTP socket itself, which asked last.
            assertEquals(stun.lastSourcePort + 1000, call.localRtpPort);
            assertEquals("127.0.0.1", call.audio.getMappedIp());
            client.hangupActive();
        }
        // A server that does not answer leaves the caller's socket with its own timeout.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket socket = new DatagramSocket()) {
            // The 250 ms timeout set here must still be in place afterwards, whatever timeout
            // discovery used while waiting.
            socket.setSoTimeout(250);
            // Nothing answers on the silent socket, so discovery gives null.
            assertNull(StunClient.discoverOnSocket(socket, "127.0.0.1:" + silent.getLocalPort()));
            assertEquals(250, socket.getSoTimeout());
        }
    }

    @Test
    public void housekeepingRequestsAndASecondInviteDuringACall() {
        register();
        // OPTIONS is answered 200, SUBSCRIBE refused with 405 and REFER with 501.
        assertEquals(200, server.request("OPTIONS", 3000));
        assertEquals(405, server.request("SUBSCRIBE", 3000));
        assertEquals(501, server.request("REFER", 3000));
        CallCentreServer.Call first = server.call("3000");
        assertTrue(Harness.await(() -> !incoming.isEmpty(), 3000));
        client.answer(incoming.get(0));
        assertTrue(first.awaitState("connected", 3000));
        // A second INVITE while the first call is connected gets 486 and leaves the active call
        // connected.
        CallCentreServer.Call second = server.call("3001");
        assertTrue(second.awaitState("ended", 3000));
        assertEquals(486, second.finalStatus());
        assertEquals(SipCall.State.CONNECTED, client.getActiveCall().state);
    }
}
