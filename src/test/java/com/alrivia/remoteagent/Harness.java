package com.alrivia.remoteagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alrivia.remoteagent.call.GreetingFileList;
import com.alrivia.remoteagent.call.PhoneList;
import com.alrivia.remoteagent.call.PresetCallDisposition;
import com.alrivia.remoteagent.command.AgentCommandQueue;
import com.alrivia.remoteagent.profile.AgentProfile;
import com.alrivia.remoteagent.service.SipService;
import com.alrivia.remoteagent.sip.SipClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import callcentre.CallCentreServer;

/**
 * Test and run support: the stand-in call centre on loopback, a saved account pointing at it, and
 * what Android itself would do here (start the services and activities the app asks for), since
 * Robolectric only records those requests.
 */
public final class Harness {
    public static final String USER = "1001";
    public static final String PASSWORD = "secret";
    public static final int AGENT_SIP_PORT = 35062;

    private Harness() { }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Process-wide singletons outlive Robolectric's per-test application: drop the old ones. */
    public static void reset() {
        SipClient old = SipClient.peek();
        if (old != null) old.stop();
        clearStatic(SipClient.class, "instance");
        clearStatic(AgentProfile.class, "instance");
        clearStatic(GreetingFileList.class, "INST");
        clearStatic(PresetCallDisposition.class, "INST");
        PhoneList.get().clear();
        AgentCommandQueue.get().clear();
    }

    private static void clearStatic(Class<?> c, String field) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static CallCentreServer server(int port) throws java.io.IOException {
        CallCentreServer s = new CallCentreServer(port, USER, PASSWORD);
        if (!Boolean.getBoolean("harness.verbose")) s.out = line -> { };
        return s.start();
    }

    /** Saves the agent's account, pointed at the stand-in on this machine. */
    public static void saveAccount(CallCentreServer s, String password) {
        AgentProfile p = AgentProfile.get(app());
        p.setSipUser(USER);
        p.setSipPassword(password);
        p.setSipDomain("127.0.0.1:" + s.port());
        p.setSipPort(AGENT_SIP_PORT);
    }

    /** Starts SipService the way Android would for the next start request the app made. */
    public static ServiceController<SipService> startRequestedService() {
        Intent i = shadowOf(app()).getNextStartedService();
        if (i == null) throw new AssertionError("no service start was requested");
        return Robolectric.buildService(SipService.class, i).create().startCommand(0, 1);
    }

    /**
     * A loopback STUN server: answers each binding request with an XOR-MAPPED-ADDRESS of 127.0.0.1
     * and the request's source port plus 1000, as a NAT would map it. Counts requests and keeps the
     * last source port.
     */
    public static final class StunResponder implements AutoCloseable {
        public final java.net.DatagramSocket socket;
        public volatile int requests;
        public volatile int lastSourcePort;

        public StunResponder() throws java.io.IOException {
            socket = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress());
            Thread t = new Thread(this::serve, "stun-responder");
            t.setDaemon(true);
            t.start();
        }

        public String address() {
            return "127.0.0.1:" + socket.getLocalPort();
        }

        private void serve() {
            byte[] buf = new byte[1500];
            while (!socket.isClosed()) {
                try {
                    java.net.DatagramPacket in = new java.net.DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    lastSourcePort = in.getPort();
                    requests++;
                    int port = (in.getPort() + 1000) ^ 0x2112;
                    byte[] ip = {127, 0, 0, 1};
                    byte[] cookie = {0x21, 0x12, (byte) 0xA4, 0x42};
                    byte[] out = new byte[32];
                    out[0] = 0x01; out[1] = 0x01; out[3] = 12;
                    System.arraycopy(buf, 4, out, 4, 16);
                    out[20] = 0x00; out[21] = 0x20; out[23] = 8;
                    out[25] = 1;
                    out[26] = (byte) (port >> 8); out[27] = (byte) port;
                    for (int i = 0; i < 4; i++) out[28 + i] = (byte) (ip[i] ^ cookie[i]);
                    socket.send(new java.net.DatagramPacket(out, out.length, in.getSocketAddress()));
                } catch (java.io.IOException e) {
                    return;
                }
            }
        }

        @Override
        public void close() {
            socket.close();
        }
    }

    /** Runs the main looper until the condition holds; false after timeoutMs. */
    public static boolean await(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
