package com.garnotro.weftshare;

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

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The client tunnel: DNS from the pool, TCP carried over SOCKS5 to the host's proxy. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeTun.class)
public class TunnelTest {

    private static final String CLIENT = "10.111.222.1";

    /** Joins a Wi-Fi network whose gateway (where the host's proxy runs) is this machine. */
    static void joinWifiWithLocalGateway(Context app) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network wifi = ShadowNetwork.newInstance(42);
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        shadowOf(cm).setLinkProperties(wifi, new LinkProperties());
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1, first octet in the lowest byte
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
    }

    @Test
    public void answersDnsFromPoolAndCarriesTcpThroughHostProxy() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        joinWifiWithLocalGateway(app);
        WeftShareProxyServer proxy = new WeftShareProxyServer();
        proxy.start();
        ServerSocket echo = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = echo.accept()) {
                InputStream in = s.getInputStream();
                byte[] buf = new byte[4];
                int n = in.readNBytes(buf, 0, 4);
                s.getOutputStream().write(Arrays.copyOf(buf, n));
            } catch (Exception ignored) { }
        }).start();

        Intent start = new Intent(app, WeftShareVpnService.class).setAction(WeftShareVpnService.ACTION_START)
                .putExtra(WeftShareVpnService.EXTRA_PROXY_PORT, 8888);
        ServiceController<WeftShareVpnService> vpn = Robolectric.buildService(WeftShareVpnService.class, start)
                .create().startCommand(0, 1);
        try {
            // DNS: an A query for "localhost" is answered with an address from 10.220.0.0/16.
            FakeTun.write(udp("8.8.8.8", 5353, 53, dnsQuery("localhost")));
            byte[] reply = FakeTun.read();
            assertEquals(17, reply[9]);
            byte[] fakeIp = Arrays.copyOfRange(reply, reply.length - 4, reply.length);
            assertEquals(10, fakeIp[0]);
            assertEquals(220, fakeIp[1] & 0xFF);
            String dst = InetAddress.getByAddress(fakeIp).getHostAddress();

            // TCP: the SYN is answered once the proxy has connected to the server by name.
            int port = echo.getLocalPort();
            FakeTun.write(WeftShareVpnService.buildTcpPacket(CLIENT, 40000, dst, port, 1000, 0, 0x02, new byte[0], 0));
            byte[] synAck = FakeTun.read();
            assertEquals(0x12, synAck[33]);
            long serverSeq = seq(synAck) + 1;

            byte[] ping = "ping".getBytes(StandardCharsets.US_ASCII);
            FakeTun.write(WeftShareVpnService.buildTcpPacket(CLIENT, 40000, dst, port, 1001, serverSeq, 0x18, ping, 4));
            byte[] packet;
            do {
                packet = FakeTun.read();
            } while (packet.length == 40);
            assertEquals("ping", new String(packet, 40, packet.length - 40, StandardCharsets.US_ASCII));
            assertEquals(serverSeq, seq(packet));

            assertTrue(vpn.get().getTotalBytes() >= reply.length + synAck.length + packet.length);
            assertTrue(proxy.getTotalBytesTransferred() >= 8);

            // The notification's Disconnect action stops the tunnel.
            Notification.Action disconnect = shadowOf(vpn.get()).getLastForegroundNotification().actions[0];
            assertEquals("Disconnect", disconnect.title.toString());
            vpn.withIntent(shadowOf(disconnect.actionIntent).getSavedIntent()).startCommand(0, 2);
            assertNull(WeftShareVpnService.getInstance());
        } finally {
            vpn.destroy();
            proxy.stop();
            echo.close();
        }
    }

    private static long seq(byte[] p) {
        return ((p[24] & 0xFFL) << 24) | ((p[25] & 0xFF) << 16) | ((p[26] & 0xFF) << 8) | (p[27] & 0xFF);
    }

    static byte[] dnsQuery(String name) {
        byte[] q = new byte[12 + name.length() + 2 + 4];
        q[0] = 0x12; q[1] = 0x34; q[2] = 0x01; q[5] = 1;
        int pos = 12;
        for (String label : name.split("\\.")) {
            q[pos++] = (byte) label.length();
            for (char c : label.toCharArray()) q[pos++] = (byte) c;
        }
        q[pos + 2] = 1; // QTYPE A
        q[pos + 4] = 1; // QCLASS IN
        return q;
    }

    static byte[] udp(String dst, int srcPort, int dstPort, byte[] payload) throws Exception {
        byte[] p = new byte[28 + payload.length];
        p[0] = 0x45; p[2] = (byte) (p.length >> 8); p[3] = (byte) p.length; p[8] = 64; p[9] = 17;
        System.arraycopy(InetAddress.getByName(CLIENT).getAddress(), 0, p, 12, 4);
        System.arraycopy(InetAddress.getByName(dst).getAddress(), 0, p, 16, 4);
        p[20] = (byte) (srcPort >> 8); p[21] = (byte) srcPort; p[22] = (byte) (dstPort >> 8); p[23] = (byte) dstPort;
        p[24] = (byte) ((8 + payload.length) >> 8); p[25] = (byte) (8 + payload.length);
        System.arraycopy(payload, 0, p, 28, payload.length);
        return p;
    }
}
