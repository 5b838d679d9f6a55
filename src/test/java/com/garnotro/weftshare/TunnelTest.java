package com.garnotro.weftshare;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

/** The client tunnel: DNS from the pool, TCP carried over SOCKS5 to the host's proxy. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeTun.class)
public class TunnelTest {

    /**
     * Source address of every packet the tests write, so the tunnel addresses its replies to it.
     */
    private static final String CLIENT = "10.111.222.1";

    private WeftShareProxyServer proxy;
    private ServiceController<WeftShareVpnService> vpn;

    /** Joins a Wi-Fi network whose gateway (where the host's proxy runs) is this machine. */
    static void joinWifiWithLocalGateway(Context app) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Network handle 42 is registered as a connected, available Wi-Fi network with Wi-Fi
        // transport capabilities and empty link properties.
        Network wifi = ShadowNetwork.newInstance(42);
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        shadowOf(cm).setLinkProperties(wifi, new LinkProperties());
        DhcpInfo dhcp = new DhcpInfo();
        // The bytes, lowest first, are 0x7F, 0x00, 0x00, 0x01.
        dhcp.gateway = 0x0100007F; // 127.0.0.1, first octet in the lowest byte
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
    }

    @Before
    public void startTunnel() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        joinWifiWithLocalGateway(app);
        // The proxy starts before the service, so WeftShareProxyServer.PORT is already listening
        // when the tunnel is set up; startCommand uses start id 1, and the Disconnect test later
        // sends id 2.
        proxy = new WeftShareProxyServer();
        proxy.start();
        Intent start = new Intent(app, WeftShareVpnService.class).setAction(WeftShareVpnService.ACTION_START)
                .putExtra(WeftShareVpnService.EXTRA_PROXY_PORT, WeftShareProxyServer.PORT);
        vpn = Robolectric.buildService(WeftShareVpnService.class, start).create().startCommand(0, 1);
    }

    @After
    public void stopTunnel() {
        // Torn down in reverse order: the tunnel first, then the proxy it forwards to.
        vpn.destroy();
        proxy.stop();
    }

    @Test
    public void answersDnsFromPoolAndCarriesTcpThroughHostProxy() throws Exception {
        // One-shot echo on an ephemeral loopback port: it reads up to 4 bytes and writes back as
        // many as arrived, since readNBytes returns fewer at end of stream and copyOf trims the
        // buffer to them.
        ServerSocket echo = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = echo.accept()) {
                InputStream in = s.getInputStream();
                byte[] buf = new byte[4];
                int n = in.readNBytes(buf, 0, 4);
                s.getOutputStream().write(Arrays.copyOf(buf, n));
            } catch (Exception ignored) { }
        }).start();
        try {
            // DNS: an A query for "localhost" is answered with an address from 10.220.0.0/16.
            FakeTun.write(udp("8.8.8.8", 5353, 53, dnsQuery("localhost")));
            byte[] reply = FakeTun.read();
            // Byte 9 is the IPv4 protocol field, and 17 is UDP.
            assertEquals(17, reply[9]);
            // The A record's 4-byte address ends the reply; the second octet is masked because 220
            // is -36 as a signed byte.
            byte[] fakeIp = Arrays.copyOfRange(reply, reply.length - 4, reply.length);
            assertEquals(10, fakeIp[0]);
            assertEquals(220, fakeIp[1] & 0xFF);
            String dst = InetAddress.getByAddress(fakeIp).getHostAddress();

            // A query to the second server, with an EDNS OPT record after the question, is answered
            // from that server, with the A record right after the question.
            byte[] edns = Arrays.copyOf(dnsQuery("localhost"), 27 + 11);
            edns[11] = 1; // one additional record
            edns[27 + 2] = 41; // OPT
            // Class 0x1000, the advertised UDP payload size of 4096.
            edns[27 + 3] = 0x10;
            FakeTun.write(udp("8.8.4.4", 5354, 53, edns));
            byte[] alt = FakeTun.read();
            // Bytes 12–15 are the reply's IPv4 source, so the answer comes from the server that
            // was queried.
            assertEquals("8.8.4.4", InetAddress.getByAddress(Arrays.copyOfRange(alt, 12, 16)).getHostAddress());
            // 28 bytes of IP and UDP headers, the 27-byte header and question, and a 16-byte A
            // record (2-byte name pointer, type, class, 4-byte TTL, length, 4-byte address), so
            // the OPT record is not echoed.
            assertEquals(28 + 27 + 16, alt.length);
            // The additional-record count's low byte is 0 in the reply.
            assertEquals(0, alt[28 + 11]);
            assertArrayEquals(fakeIp, Arrays.copyOfRange(alt, alt.length - 4, alt.length));

            // TCP: the SYN is answered once the proxy has connected to the server by name.
            int port = echo.getLocalPort();
            // SYN (flags 0x02) at sequence 1000 to the pool address, which the tunnel resolves
            // back to "localhost" for the proxy.
            FakeTun.write(WeftShareVpnService.buildTcpPacket(CLIENT, 40000, dst, port, 1000, 0, 0x02, new byte[0], 0));
            byte[] synAck = FakeTun.read();
            // Byte 33 holds the TCP flags; 0x12 is SYN+ACK.
            assertEquals(0x12, synAck[33]);
            // The SYN takes up one sequence number, so the server's first data byte is its ISN
            // plus one.
            long serverSeq = word(synAck, 24) + 1;

            byte[] ping = "ping".getBytes(StandardCharsets.US_ASCII);
            // PSH+ACK (0x18) at 1001, the byte after the client's SYN, acknowledging the server's
            // SYN.
            FakeTun.write(WeftShareVpnService.buildTcpPacket(CLIENT, 40000, dst, port, 1001, serverSeq, 0x18, ping, 4));
            byte[] packet;
            do {
                packet = FakeTun.read();
            } while (packet.length == 40);
            assertEquals("ping", new String(packet, 40, packet.length - 40, StandardCharsets.US_ASCII));
            assertEquals(serverSeq, word(packet, 24));

            // The service's byte counter includes at least the three packets it delivered to the
            // client.
            assertTrue(vpn.get().getTotalBytes() >= reply.length + synAck.length + packet.length);
            // At least the 4 bytes sent plus the 4 echoed back.
            assertTrue(proxy.getTotalBytesTransferred() >= 8);

            // The notification's Disconnect action stops the tunnel.
            Notification.Action disconnect = shadowOf(vpn.get()).getLastForegroundNotification().actions[0];
            assertEquals("Disconnect", disconnect.title.toString());
            // The Disconnect action's saved intent is delivered to the same service as start id 2,
            // after which no instance is registered.
            vpn.withIntent(shadowOf(disconnect.actionIntent).getSavedIntent()).startCommand(0, 2);
            assertNull(WeftShareVpnService.getInstance());
        } finally {
            echo.close();
        }
    }

    @Test
    public void carriesEveryPermittedConnectionAtOnce() throws Exception {
        // Echoes every accepted connection on its own thread until end of stream; closing the
        // socket ends the accept loop with an IOException.
        ServerSocket echo = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = echo.accept();
                    new Thread(() -> {
                        try {
                            s.getInputStream().transferTo(s.getOutputStream());
                        } catch (IOException ignored) { }
                    }).start();
                }
            } catch (IOException ignored) { }
        }).start();
        try {
            long serverSeq = 0;
            // 25 handshakes from ports 40100 to 40124; only the last one's sequence number is
            // kept, and data on that connection shows it is carried while the other 24 stay open.
            for (int i = 0; i < 25; i++) serverSeq = handshake(40100 + i, echo.getLocalPort());
            FakeTun.write(tcp(40124, echo.getLocalPort(), 1001, serverSeq, 0x18, "ping"));
            byte[] packet = nextData();
            assertEquals("ping", new String(packet, 40, packet.length - 40, US_ASCII));
        } finally {
            echo.close();
        }
    }

    @Test
    public void keepsToClientWindowResendsAndEndsStreamsInOrder() throws Exception {
        byte[] download = new byte[20_000];
        // Values cycle through 0 to 250, so a repeated, dropped or misplaced segment changes the
        // received bytes.
        for (int i = 0; i < download.length; i++) download[i] = (byte) (i % 251);
        CompletableFuture<String> upload = new CompletableFuture<>();
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                // The server accepts two connections in turn; the first closes after writing,
                // which the tunnel must turn into a FIN to the client.
                try (Socket s = server.accept()) { // answers "ping" with the download, then closes
                    s.getInputStream().readNBytes(4);
                    s.getOutputStream().write(download);
                }
                try (Socket s = server.accept()) { // reads an upload to its end
                    // readAllBytes returns only at end of stream, so the future completes only
                    // once the client's FIN has been passed upstream.
                    upload.complete(new String(s.getInputStream().readAllBytes(), US_ASCII));
                }
            } catch (IOException e) {
                upload.completeExceptionally(e);
            }
        }).start();
        int port = server.getLocalPort();
        try {
            // With 8192 bytes of window, no more is sent until the client acknowledges it, and the
            // first packet is sent again when no acknowledgement comes.
            long first = handshake(40200, port);
            byte[] ping = tcp(40200, port, 1001, first, 0x18, "ping");
            // Bytes 34–35 are the TCP window; 0x2000 gives the client's advertised window of 8192.
            ping[34] = 0x20;
            ping[35] = 0;
            FakeTun.write(ping);
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            long next = receive(first, 8192, got);
            // With the window full, the next data packet repeats the first segment's sequence
            // number, which is the resend.
            assertEquals(first, word(nextData(), 24));
            // Acknowledges everything received (client seq 1005 = 1001 + 4 bytes of "ping"),
            // letting the remaining 11808 bytes through.
            FakeTun.write(tcp(40200, port, 1005, next, 0x10, ""));
            next = receive(next, download.length - 8192, got);
            assertArrayEquals(download, got.toByteArray());
            // The server's close reaches the client as FIN once it has every byte.
            FakeTun.write(tcp(40200, port, 1005, next, 0x10, ""));
            byte[] end = nextEnd();
            // FIN+ACK whose sequence number follows the last data byte.
            assertEquals(0x11, end[33]);
            assertEquals(next, word(end, 24));

            // A FIN carrying the last data: the upstream reads the data, then the end of stream.
            long serverSeq = handshake(40201, port);
            // 0x19 is FIN+PSH+ACK, so the data and the end of stream arrive in one packet.
            FakeTun.write(tcp(40201, port, 1001, serverSeq, 0x19, "data"));
            assertEquals("data", upload.get(5, SECONDS));
            end = nextEnd();
            assertEquals(0x11, end[33]);
            // 1001 + 4 data bytes + 1 for the FIN.
            assertEquals(1006, word(end, 28));
        } finally {
            server.close();
        }
    }

    private static byte[] tcp(int srcPort, int port, long seq, long ack, int flags, String data) throws Exception {
        byte[] bytes = data.getBytes(US_ASCII);
        return WeftShareVpnService.buildTcpPacket(CLIENT, srcPort, "127.0.0.1", port, seq, ack, flags, bytes, bytes.length);
    }

    /** Opens a connection to 127.0.0.1 from the client port, returning the tunnel's next sequence number. */
    private static long handshake(int srcPort, int port) throws Exception {
        // The SYN is at sequence 1000, so callers send their first data byte at 1001.
        FakeTun.write(tcp(srcPort, port, 1000, 0, 0x02, ""));
        byte[] synAck = FakeTun.read();
        assertEquals(0x12, synAck[33]);
        return word(synAck, 24) + 1;
    }

    private static byte[] nextData() throws Exception {
        byte[] packet;
        do {
            packet = FakeTun.read();
        } while (packet.length == 40);
        return packet;
    }

    private static byte[] nextEnd() throws Exception {
        byte[] packet;
        do {
            // Mask 0x05 is FIN or RST; packets carrying neither are passed over.
            packet = FakeTun.read();
        } while ((packet[33] & 0x05) == 0);
        return packet;
    }

    /** Takes count bytes of the stream from seq on, passing over repeated packets; returns the next seq. */
    private static long receive(long seq, int count, ByteArrayOutputStream out) throws Exception {
        for (long end = seq + count; seq < end; ) {
            byte[] packet = nextData();
            // A packet that does not start at the expected byte, such as a resend, is skipped, so
            // the output stays in stream order.
            if (word(packet, 24) != seq) continue;
            out.write(packet, 40, packet.length - 40);
            seq += packet.length - 40;
        }
        return seq;
    }

    private static long word(byte[] p, int off) {
        // Big-endian unsigned 32-bit read; the first byte is widened to long so that, for example,
        // 0x80 00 00 00 gives 2147483648 rather than a negative int.
        return ((p[off] & 0xFFL) << 24) | ((p[off + 1] & 0xFF) << 16) | ((p[off + 2] & 0xFF) << 8) | (p[off + 3] & 0xFF);
    }

    static byte[] dnsQuery(String name) {
        // The name takes its length plus 2 bytes, since each dot becomes a length byte and there
        // is also a leading length and a trailing zero: "localhost" takes 11.
        byte[] q = new byte[12 + name.length() + 2 + 4];
        // ID 0x1234, the recursion-desired bit in the flags, and a question count of 1.
        q[0] = 0x12; q[1] = 0x34; q[2] = 0x01; q[5] = 1;
        int pos = 12;
        for (String label : name.split("\\.")) {
            q[pos++] = (byte) label.length();
            for (char c : label.toCharArray()) q[pos++] = (byte) c;
        }
        // pos is at the name's zero terminator, so the type's low byte is at pos+2 and the class's
        // low byte at pos+4.
        q[pos + 2] = 1; // QTYPE A
        q[pos + 4] = 1; // QCLASS IN
        return q;
    }

    static byte[] udp(String dst, int srcPort, int dstPort, byte[] payload) throws Exception {
        byte[] p = new byte[28 + payload.length];
        // 0x45 is IPv4 with a 5-word header; bytes 2–3 are the total length, 64 is the TTL and 17
        // is UDP.
        p[0] = 0x45; p[2] = (byte) (p.length >> 8); p[3] = (byte) p.length; p[8] = 64; p[9] = 17;
        System.arraycopy(InetAddress.getByName(CLIENT).getAddress(), 0, p, 12, 4);
        System.arraycopy(InetAddress.getByName(dst).getAddress(), 0, p, 16, 4);
        p[20] = (byte) (srcPort >> 8); p[21] = (byte) srcPort; p[22] = (byte) (dstPort >> 8); p[23] = (byte) dstPort;
        // The UDP length covers its 8-byte header plus the payload.
        p[24] = (byte) ((8 + payload.length) >> 8); p[25] = (byte) (8 + payload.length);
        System.arraycopy(payload, 0, p, 28, payload.length);
        return p;
    }
}
