package com.alrivia.remoteagent.sip;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;

/**
 * Tiny RFC 5389 STUN client used to discover the public address:port of this
 * device, which sits behind a NAT and cannot otherwise know its own public
 * address. Runs synchronously — call it off the main thread.
 */
public final class StunClient {

    /**
     * Sent in bytes 4-7 of every request and used to undo the XOR on XOR-MAPPED-ADDRESS.
     */
    private static final int MAGIC_COOKIE = 0x2112A442;

    private StunClient() {
    }

    /**
     * Returns the public IP string (XOR-MAPPED-ADDRESS / MAPPED-ADDRESS) or
     * {@code null} if the STUN server did not answer within timeout or the
     * request failed.
     */
    public static String discover(String server) {
        Mapping mapping = discoverMapping(server);
        return mapping == null ? null : mapping.ip;
    }

    public static Mapping discoverMapping(String server) {
        DatagramSocket socket = null;
        try {
            // Throwaway socket, closed in finally, so the returned port belongs to a socket that
            // no longer exists; discover keeps only the IP.
            socket = new DatagramSocket();
            socket.setSoTimeout(1500);
            return performBinding(socket, server);
        } catch (Exception e) {
            return null;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Uses the caller's socket and leaves it open, so the mapped port corresponds to that socket's
     * own local port.
     */
    public static Mapping discoverOnSocket(DatagramSocket socket, String server) {
        if (socket == null) {
            return null;
        }
        return performBinding(socket, server);
    }

    private static Mapping performBinding(DatagramSocket socket, String server) {
        if (server == null || server.trim().isEmpty()) {
            return null;
        }
        String host = server.trim();
        // 3478 is the default STUN port, also used when the port text does not parse.
        int port = 3478;
        int colon = host.indexOf(':');
        // Requires colon > 0: a leading colon leaves the whole string as the host.
        if (colon > 0) {
            try {
                port = Integer.parseInt(host.substring(colon + 1).trim());
            } catch (Exception ignored) {
                port = 3478;
            }
            host = host.substring(0, colon).trim();
        }
        // Restored whether or not a reply arrives; 500 is used only if the current timeout cannot
        // be read.
        int oldTimeout = 500;
        try {
            oldTimeout = socket.getSoTimeout();
        } catch (Exception ignored) {
        }

        try {
            socket.setSoTimeout(1500);

            byte[] txId = new byte[12];
            new SecureRandom().nextBytes(txId);

            // STUN Binding Request (type 0x0001) with no attributes.
            byte[] req = new byte[20];
            // Bytes 2-3 (message length) stay zero because the request carries no attributes.
            req[0] = 0x00;
            req[1] = 0x01;
            req[4] = (byte) ((MAGIC_COOKIE >>> 24) & 0xFF);
            req[5] = (byte) ((MAGIC_COOKIE >>> 16) & 0xFF);
            req[6] = (byte) ((MAGIC_COOKIE >>> 8) & 0xFF);
            req[7] = (byte) (MAGIC_COOKIE & 0xFF);
            System.arraycopy(txId, 0, req, 8, 12);

            InetAddress addr = InetAddress.getByName(host);
            DatagramPacket outPkt = new DatagramPacket(req, req.length, addr, port);
            socket.send(outPkt);

            // A longer datagram is cut to 1500 bytes; parsing uses the received length, not the
            // buffer size.
            byte[] buf = new byte[1500];
            DatagramPacket inPkt = new DatagramPacket(buf, buf.length);
            socket.receive(inPkt);

            return parseResponse(buf, inPkt.getLength());
        } catch (Exception e) {
            return null;
        } finally {
            try {
                socket.setSoTimeout(oldTimeout);
            } catch (Exception ignored) {
            }
        }
    }

    private static Mapping parseResponse(byte[] data, int len) {
        // Shorter than the 20-byte STUN header.
        if (len < 20) {
            return null;
        }
        int msgType = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        if (msgType != 0x0101) { // success response
            return null;
        }
        int idx = 20;
        while (idx + 4 <= len) {
            int attrType = ((data[idx] & 0xFF) << 8) | (data[idx + 1] & 0xFF);
            int attrLen = ((data[idx + 2] & 0xFF) << 8) | (data[idx + 3] & 0xFF);
            idx += 4;
            // An attribute running past the received length abandons the whole response.
            if (idx + attrLen > len) {
                return null;
            }
            // Only IPv4 (family 0x01) mapped addresses are accepted.
            if ((attrType == 0x0020 || attrType == 0x0001) && attrLen >= 8
                    && (data[idx + 1] & 0xFF) == 1) {
                // Value layout: one reserved byte, family, 16-bit port, four IPv4 bytes.
                int port = ((data[idx + 2] & 0xFF) << 8) | (data[idx + 3] & 0xFF);
                int ip0 = data[idx + 4] & 0xFF;
                int ip1 = data[idx + 5] & 0xFF;
                int ip2 = data[idx + 6] & 0xFF;
                int ip3 = data[idx + 7] & 0xFF;
                // The port is XORed with the cookie's high 16 bits (0x2112): wire port 0xE1BA
                // gives 0xC0A8.
                if (attrType == 0x0020) {
                    // XOR-MAPPED-ADDRESS: de-obfuscate with the magic cookie.
                    port ^= (MAGIC_COOKIE >>> 16) & 0xFFFF;
                    ip0 ^= (MAGIC_COOKIE >>> 24) & 0xFF;
                    ip1 ^= (MAGIC_COOKIE >>> 16) & 0xFF;
                    ip2 ^= (MAGIC_COOKIE >>> 8) & 0xFF;
                    ip3 ^= MAGIC_COOKIE & 0xFF;
                }
                // The first IPv4 mapped attribute wins, XOR or plain, whichever comes first.
                Mapping mapping = new Mapping();
                mapping.ip = ip0 + "." + ip1 + "." + ip2 + "." + ip3;
                mapping.port = port;
                return mapping;
            }
            // Attribute values are 32-bit aligned.
            idx += (attrLen + 3) & ~3;
        }
        // No IPv4 mapped address was found.
        return null;
    }

    public static class Mapping {
        public String ip;
        public int port;
    }
}
