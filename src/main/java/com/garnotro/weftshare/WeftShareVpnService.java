package com.garnotro.weftshare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

/**
 * System VPN tunnel that routes ALL device internet through the WiFi P2P
 * group-owner's SOCKS5 proxy.
 *
 *
 * Packet flow:
 * App → TUN fd → processPackets() → TCP SYN → TcpProxyConnection →
 * SOCKS5 (hotspot gateway:8888) → internet
 * ← TUN fd ← buildTcpPacket(SYN-ACK) ← proxy
 */
public class WeftShareVpnService extends VpnService {

    private static final String TAG = "WeftShare";

    public static final String ACTION_START = "com.garnotro.weftshare.VPN_START";
    public static final String ACTION_STOP = "com.garnotro.weftshare.VPN_STOP";
    public static final String EXTRA_PROXY_HOST = "proxy_host";
    public static final String EXTRA_PROXY_PORT = "proxy_port";
    public static final String PROXY_HOST = "192.168.49.1";
    public static final int PROXY_PORT = 8888;

    private static final String VPN_ADDRESS = "10.111.222.1";
    private static final int VPN_PREFIX_LEN = 0;
    private static final String VPN_ROUTE = "0.0.0.0";
    /**
     * Queries to these servers arrive on the TUN as UDP port 53 and are answered locally without
     * contacting them.
     */
    private static final String VPN_DNS = "8.8.8.8";
    private static final String VPN_DNS_ALT = "8.8.4.4";

    private static final String CHANNEL_ID = "weftshare_vpn";
    private static final int NOTIF_ID = 1001;

    private volatile boolean running = false;
    private ParcelFileDescriptor vpnInterface;
    private ExecutorService executor; // TUN read loop + connection threads
    private ExecutorService dnsExecutor; // DNS reply workers
    private Semaphore connectionSemaphore;
    private static final int MAX_CONCURRENT_CONNECTIONS = 40;
    /** Queued by a connection when the client sends FIN; writeLoop then ends the proxy's input. */
    private static final byte[] CLIENT_FIN = new byte[0];
    private final AtomicLong totalBytes = new AtomicLong(0);

    /** Listener notified with the running byte total. */
    public interface OnVpnBytesTransferredListener {
        void onBytes(long totalBytes);
    }

    private volatile OnVpnBytesTransferredListener listener;

    public void setListener(OnVpnBytesTransferredListener l) { listener = l; }

    /**
     * The listener is called on whichever thread moved the bytes: the TUN loop, a connection
     * thread or a DNS worker.
     */
    private void addBytes(long delta) {
        long total = totalBytes.addAndGet(delta);
        OnVpnBytesTransferredListener l = listener;
        if (l != null) l.onBytes(total);
    }

    // Shared TUN output — serializes all writes from connection threads.
    private FileOutputStream sharedTunOut;

    private String proxyHost = PROXY_HOST;
    private int proxyPort = PROXY_PORT;

    // Active service instance, set while the VPN is running.
    private static WeftShareVpnService instance;

    /**
     * This is null while stopped. onStartCommand sets it and stopVpn clears it.
     */
    public static WeftShareVpnService getInstance() {
        return instance;
    }

    public long getTotalBytes() {
        return totalBytes.get();
    }

    // -------------------------------------------------------------------------
    // DNS Spoofing Pool
    // -------------------------------------------------------------------------
    private static final Object dnsLock = new Object();
    /**
     * Both maps are static, so mappings outlive a stop and restart of the service within the
     * process.
     */
    private static final Map<String, String> fakeIpToHost = new HashMap<>();
    private static final Map<String, String> hostToFakeIp = new HashMap<>();
    private static int nextFakeIpIndex = 1;

    /**
     * The same host gets the same address on every call until the index wraps. Both maps are kept
     * in step under dnsLock.
     */
    private static byte[] getOrAllocateFakeIp(String host) {
        synchronized (dnsLock) {
            String fakeIp = hostToFakeIp.get(host);
            if (fakeIp == null) {
                // Allocate a new fake IP from the 10.220.0.0/16 range
                int i = nextFakeIpIndex;
                fakeIp = "10.220." + ((i >> 8) & 255) + "." + (i & 255);
                nextFakeIpIndex = i + 1;
                if (nextFakeIpIndex >= 65530) { // Wrap around before the range is exhausted
                    nextFakeIpIndex = 1;
                }

                hostToFakeIp.put(host, fakeIp);
                fakeIpToHost.put(fakeIp, host);
                Log.d(TAG, "Allocated fake IP " + fakeIp + " for host " + host);
            }

            String[] parts = fakeIp.split("\\.");
            byte[] ip = new byte[4];
            ip[0] = (byte) Integer.parseInt(parts[0]);
            ip[1] = (byte) Integer.parseInt(parts[1]);
            ip[2] = (byte) Integer.parseInt(parts[2]);
            ip[3] = (byte) Integer.parseInt(parts[3]);
            return ip;
        }
    }

    public static String getHostForFakeIp(String fakeIp) {
        synchronized (dnsLock) {
            return fakeIpToHost.get(fakeIp);
        }
    }

    /** Extracts domain name from a raw DNS query packet. */
    private String parseDnsHost(byte[] dns, int len) {
        // A DNS header is 12 bytes. The question name follows as length-prefixed labels ending in
        // a zero byte.
        if (len < 12) return null;
        try {
            StringBuilder host = new StringBuilder();
            int pos = 12;
            while (pos < len) {
                int labelLen = dns[pos] & 0xFF;
                if (labelLen == 0) break;
                pos++;
                // A label running past the packet gives null rather than a partial name.
                if (pos + labelLen > len) return null;
                if (host.length() > 0) host.append('.');
                host.append(new String(dns, pos, labelLen, "UTF-8"));
                pos += labelLen;
            }
            return host.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] buildDnsResponse(byte[] query, int qLen, byte[] fakeIp) {
        // Sixteen bytes are appended for one A record: name pointer 2, type 2, class 2, TTL 4,
        // length 2, address 4.
        byte[] resp = new byte[qLen + 16];
        System.arraycopy(query, 0, resp, 0, qLen);

        // Flags 0x8180 mark a standard response with recursion desired and available and no error.
        // The question section is kept from the query.
        resp[2] = (byte) 0x81;
        resp[3] = (byte) 0x80;
        resp[6] = 0x00;
        // The answer count is set to 1 for the record appended below.
        resp[7] = 0x01;
        // No additional records follow the answer.
        resp[10] = 0x00;
        resp[11] = 0x00;

        int pos = qLen;
        // The answer name is a compression pointer to offset 12, where the question name starts.
        resp[pos++] = (byte) 0xC0;
        resp[pos++] = 0x0C;
        resp[pos++] = 0x00;
        resp[pos++] = 0x01;
        resp[pos++] = 0x00;
        resp[pos++] = 0x01;
        // The TTL is 10 seconds, so clients ask again soon.
        resp[pos++] = 0x00;
        resp[pos++] = 0x00;
        resp[pos++] = 0x00;
        resp[pos++] = 0x0A;
        resp[pos++] = 0x00;
        resp[pos++] = 0x04;

        resp[pos++] = fakeIp[0];
        resp[pos++] = fakeIp[1];
        resp[pos++] = fakeIp[2];
        resp[pos++] = fakeIp[3];

        return resp;
    }

    private byte[] buildEmptyDnsResponse(byte[] query, int qLen) {
        byte[] resp = new byte[qLen];
        System.arraycopy(query, 0, resp, 0, qLen);

        resp[2] = (byte) 0x81;
        resp[3] = (byte) 0x80;
        resp[6] = 0x00;
        // Zero answers with no error code means the name exists but has no record of the asked
        // type.
        resp[7] = 0x00;
        resp[10] = 0x00;
        resp[11] = 0x00;

        return resp;
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopVpn();
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent, as on a sticky restart, matches neither branch and leaves the tunnel
        // down.
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            instance = this;
            totalBytes.set(0);
            // Always use the dynamic Wi-Fi gateway IP instead of the host-sent gateway IP.
            proxyHost = getWifiGatewayIp();
            proxyPort = intent.getIntExtra(EXTRA_PROXY_PORT, PROXY_PORT);
            Log.d(TAG, "VpnService: Starting up. Target proxy is " + proxyHost + ":" + proxyPort);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From Android 14 a foreground service must state its type when started.
                startForeground(NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIF_ID, buildNotification());
            }
            startVpn();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }

    // -------------------------------------------------------------------------
    // Start / Stop
    // -------------------------------------------------------------------------

    private void startVpn() {
        try {
            Builder builder = new Builder()
                    .setSession("WeftShare")
                    .addAddress(VPN_ADDRESS, 32)
                    .addRoute(VPN_ROUTE, VPN_PREFIX_LEN)
                    .addDnsServer(VPN_DNS)
                    .addDnsServer(VPN_DNS_ALT)
                    .setMtu(1500);

            vpnInterface = builder.establish();
            if (vpnInterface == null) {
                Log.e(TAG, "VpnService: failed to establish TUN interface.");
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    Toast.makeText(getApplicationContext(), "Failed to establish TUN interface (VpnService returned null)", Toast.LENGTH_LONG).show();
                });
                stopSelf();
                return;
            }

            // Wrap TUN output once so all connection threads share the same stream safely.
            sharedTunOut = new FileOutputStream(vpnInterface.getFileDescriptor());

            // This is set before the read loop is submitted, since processPackets exits on false.
            // Each open connection holds two pool threads (its read loop and writeLoop) and the
            // TUN loop holds one, so the pool has room for every permitted connection.
            running = true;
            // Pool for the TUN read loop and the TCP connection threads.
            executor = Executors.newFixedThreadPool(2 * MAX_CONCURRENT_CONNECTIONS + 4);
            // Separate bounded executor for DNS replies.
            dnsExecutor = Executors.newFixedThreadPool(12);
            // Fair semaphore limiting concurrent proxy connections.
            connectionSemaphore = new Semaphore(MAX_CONCURRENT_CONNECTIONS, true);

            Log.i(TAG, "VpnService: TUN established. Proxy=" + proxyHost + ":" + proxyPort);
            executor.submit(this::processPackets);

        } catch (Exception e) {
            Log.e(TAG, "VpnService: startVpn error: ", e);
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                Toast.makeText(getApplicationContext(), "VpnService failed to start: " + e.getMessage(), Toast.LENGTH_LONG).show();
            });
            stopSelf();
        }
    }

    private void stopVpn() {
        // running is cleared first so the read loop stops, and errors from the closing descriptor
        // are not logged.
        running = false;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        if (dnsExecutor != null) {
            dnsExecutor.shutdownNow();
            dnsExecutor = null;
        }
        // Close the shared TUN output
        try {
            if (sharedTunOut != null) sharedTunOut.close();
        } catch (Exception ignored) {
        }
        sharedTunOut = null;
        try {
            if (vpnInterface != null) vpnInterface.close();
        } catch (Exception ignored) {
        }
        vpnInterface = null;

        // Connections are closed after sharedTunOut is cleared, so their RST packets are not
        // written to the released tunnel.
        synchronized (connectionLock) {
            for (TcpProxyConnection conn : connectionMap.values()) {
                conn.close();
            }
            connectionMap.clear();
        }

        Log.d(TAG, "VpnService: stopped. Total bytes consumed: " + totalBytes.get());
        instance = null;

        // Dismiss the persistent notification and foreground status
        stopForeground(true);
        // stopVpn also runs from onDestroy. A second call finds the fields already null.
        stopSelf();
    }

    // -------------------------------------------------------------------------
    // Packet Processing — main TUN read loop
    // -------------------------------------------------------------------------

    private void processPackets() {
        FileInputStream tunIn = new FileInputStream(vpnInterface.getFileDescriptor());
        // The buffer is larger than the 1500-byte MTU, so one read holds a whole packet.
        ByteBuffer buf = ByteBuffer.allocate(32767);

        while (running) {
            try {
                buf.clear();
                byte[] packet = buf.array();
                int n = tunIn.read(packet);
                // A zero or negative read is skipped rather than treated as end of stream. The
                // loop ends only when running is cleared.
                if (n <= 0)
                    continue;
                // Every packet read counts toward the total, including ones dropped below.
                addBytes(n);

                if (n < 20)
                    continue; // too short for IPv4
                if (((packet[0] >> 4) & 0xF) != 4)
                    continue; // IPv4 only

                // IHL is in 32-bit words, so 5 gives the usual 20-byte header.
                int ipHeaderLen = (packet[0] & 0x0F) * 4;
                int protocol = packet[9] & 0xFF;

                byte[] srcIp = {packet[12], packet[13], packet[14], packet[15]};
                byte[] dstIp = {packet[16], packet[17], packet[18], packet[19]};
                String srcIpStr = ipToStr(srcIp);
                String dstIpStr = ipToStr(dstIp);

                if (protocol == 6) { // TCP
                    handleTcpPacket(packet, n, ipHeaderLen, srcIpStr, dstIpStr);
                } else if (protocol == 17) { // UDP
                    handleUdpPacket(packet, n, ipHeaderLen, srcIpStr, dstIpStr);
                }

            } catch (Exception e) {
                // A bad packet is logged and skipped so the loop keeps reading.
                if (running) Log.w(TAG, "VpnService: packet processing error: " + e.getMessage());
            }
        }

        try { tunIn.close(); } catch (Exception ignored) {}
    }


    private final Map<String, TcpProxyConnection> connectionMap = new HashMap<>();
    private final Object connectionLock = new Object();

    private void handleTcpPacket(byte[] packet, int n, int ipHeaderLen, String srcIp, String dstIp) {
        if (n < ipHeaderLen + 20) return;

        int srcPort = ((packet[ipHeaderLen] & 0xFF) << 8) | (packet[ipHeaderLen + 1] & 0xFF);
        int dstPort = ((packet[ipHeaderLen + 2] & 0xFF) << 8) | (packet[ipHeaderLen + 3] & 0xFF);
        long seqNum = (((long) (packet[ipHeaderLen + 4] & 0xFF)) << 24) |
                      (((long) (packet[ipHeaderLen + 5] & 0xFF)) << 16) |
                      (((long) (packet[ipHeaderLen + 6] & 0xFF)) << 8) |
                      ((long) (packet[ipHeaderLen + 7] & 0xFF));
        long ackNum = (((long) (packet[ipHeaderLen + 8] & 0xFF)) << 24) |
                      (((long) (packet[ipHeaderLen + 9] & 0xFF)) << 16) |
                      (((long) (packet[ipHeaderLen + 10] & 0xFF)) << 8) |
                      ((long) (packet[ipHeaderLen + 11] & 0xFF));
        // The client's window is unscaled, since the SYN-ACK sent back carries no options.
        int window = ((packet[ipHeaderLen + 14] & 0xFF) << 8) | (packet[ipHeaderLen + 15] & 0xFF);
        // The data offset is the high nibble in 32-bit words: 0x50 gives 20 bytes, and 0x80 gives
        // 32 with options.
        int tcpHlen = ((packet[ipHeaderLen + 12] & 0xFF) >> 4) * 4;

        // Flags come from a signed byte, but only low bits are tested, so sign extension does not
        // matter.
        int flags = packet[ipHeaderLen + 13];
        boolean isSyn = (flags & 0x02) != 0;
        boolean isFin = (flags & 0x01) != 0;
        boolean isRst = (flags & 0x04) != 0;
        boolean isAck = (flags & 0x10) != 0;

        // The key is the full 4-tuple, so connections that differ only in source port are separate
        // entries.
        String connKey = srcIp + ":" + srcPort + "-" + dstIp + ":" + dstPort;
        int dataOffset = ipHeaderLen + tcpHlen;
        int dataLen = n - dataOffset;

        synchronized (connectionLock) {
            TcpProxyConnection conn = connectionMap.get(connKey);

            // A repeated SYN for a known 4-tuple has no effect. A SYN over the permit limit is
            // dropped without reply, so the client retries it. tryAcquire does not block, since
            // this is the TUN read thread holding connectionLock.
            if (isSyn && conn == null) {
                // Enforce semaphore limit
                if (!connectionSemaphore.tryAcquire()) {
                    Log.w(TAG, "VPN: max connections reached, dropping SYN for " + dstIp + ":" + dstPort);
                    return;
                }

                // Map a fake DNS IP back to the hostname it was issued for
                String resolvedHost = getHostForFakeIp(dstIp);
                // A destination from the fake pool maps back to its host name, so the proxy does
                // the resolving. Any other address is passed on as dotted text.
                if (resolvedHost == null) {
                    // Fallback to raw IP if not resolved
                    resolvedHost = dstIp;
                }

                conn = new TcpProxyConnection(connKey, srcIp, srcPort, dstIp, resolvedHost, dstPort, seqNum);
                connectionMap.put(connKey, conn);
                conn.connect(proxyHost, proxyPort);
            } else if (conn != null) {
                // The connection thread's finally block also removes the entry and releases the
                // permit. Removing it here only stops further packets reaching this connection.
                if (isRst) {
                    conn.close();
                    connectionMap.remove(connKey);
                    // The permit is released by the connection thread when it finishes
                } else {
                    // An ACK, with or without payload, moves the client's window on.
                    if (isAck) conn.onAck(ackNum, window);
                    if (dataLen > 0) {
                        // Only segments with payload are forwarded.
                        byte[] data = new byte[dataLen];
                        System.arraycopy(packet, dataOffset, data, 0, dataLen);
                        conn.sendToProxy(data, seqNum);
                    }
                    // A FIN ends only the client's direction: its data still reaches the proxy,
                    // and the reply keeps coming back until the proxy closes.
                    if (isFin) conn.finishSending();
                }
            }
        }
    }

    private void handleUdpPacket(byte[] packet, int n, int ipHeaderLen, String srcIp, String dstIp) {
        int udpHlen = 8;
        if (n < ipHeaderLen + udpHlen) return;
        int dstPort = ((packet[ipHeaderLen + 2] & 0xFF) << 8) | (packet[ipHeaderLen + 3] & 0xFF);
        if (dstPort == 53) {
            int srcPort = ((packet[ipHeaderLen + 0] & 0xFF) << 8) | (packet[ipHeaderLen + 1] & 0xFF);
            int udpLen = ((packet[ipHeaderLen + 4] & 0xFF) << 8) | (packet[ipHeaderLen + 5] & 0xFF);
            int payloadOffset = ipHeaderLen + udpHlen;
            int payloadLen = udpLen - udpHlen;

            if (payloadLen > 0) {
                byte[] dnsQuery = new byte[payloadLen];
                System.arraycopy(packet, payloadOffset, dnsQuery, 0, payloadLen);

                // DNS replies are built on the separate dnsExecutor.
                dnsExecutor.submit(() -> {
                    try {
                        String host = parseDnsHost(dnsQuery, payloadLen);
                        // A query whose name cannot be parsed gets no reply.
                        if (host == null || host.isEmpty()) return;

                        int qType = 1; // A
                        // The question ends with its name's zero byte, QTYPE and QCLASS. Records
                        // after it, such as an EDNS OPT record, are not echoed in the reply.
                        int qEnd = 12;
                        while (qEnd < payloadLen && dnsQuery[qEnd] != 0) qEnd += (dnsQuery[qEnd] & 0xFF) + 1;
                        qEnd += 5;
                        if (qEnd <= payloadLen) {
                            qType = ((dnsQuery[qEnd - 4] & 0xFF) << 8) | (dnsQuery[qEnd - 3] & 0xFF);
                        }

                        byte[] dnsResp;
                        // Only IPv4 is routed into the tunnel, so AAAA gets a reply with no answer
                        // and the client uses the A record.
                        if (qType == 28) { // AAAA (IPv6): return an empty response
                            dnsResp = buildEmptyDnsResponse(dnsQuery, qEnd);
                        } else if (qType == 1) { // A (IPv4): allocate a fake IP Pool address and reply
                            byte[] fakeIp = getOrAllocateFakeIp(host);
                            dnsResp = buildDnsResponse(dnsQuery, qEnd, fakeIp);
                        } else {
                            // Other types (PTR, MX, etc.): return empty response
                            dnsResp = buildEmptyDnsResponse(dnsQuery, qEnd);
                        }

                        // The reply comes from the queried server's address and port 53 and goes
                        // to the querying address and port.
                        byte[] respPacket = buildUdpPacket(dstIp, 53, srcIp, srcPort, dnsResp, dnsResp.length);

                        synchronized (sharedTunOut) {
                            if (sharedTunOut != null) {
                                sharedTunOut.write(respPacket);
                                addBytes(respPacket.length);
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "VpnService: DNS spoofing error: " + e.getMessage());
                    }
                });
            }
        }
    }


    /** Gets the gateway IP address of the current Wi-Fi network. */
    private String getWifiGatewayIp() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return PROXY_HOST;
        Network[] networks = cm.getAllNetworks();
        if (networks == null) return PROXY_HOST;

        String foundDefaultGw = null;
        String foundWifiGw = null;

        Log.d(TAG, "VpnService: Scanning all networks for Wi-Fi gateway...");
        for (Network n : networks) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            LinkProperties lp = cm.getLinkProperties(n);
            if (nc == null || lp == null) continue;

            Log.d(TAG, "Network " + n + " Caps: " + nc.toString());
            Log.d(TAG, "Network " + n + " LinkProps: " + lp.toString());

            // Preference order: a Wi-Fi default-route gateway, with the last one seen winning.
            // Then the first 192.168.x.x gateway on another Wi-Fi route, or the DHCP gateway. Then
            // PROXY_HOST.
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                // 1. Try to find a default route (0.0.0.0/0) gateway
                for (RouteInfo ri : lp.getRoutes()) {
                    if (ri.isDefaultRoute() && ri.getGateway() != null) {
                        String gwAddr = ri.getGateway().getHostAddress();
                        Log.d(TAG, "VpnService: Found Wi-Fi gateway IP: " + gwAddr);
                        foundDefaultGw = gwAddr;
                    } else if (ri.getGateway() != null) {
                        String gwAddr = ri.getGateway().getHostAddress();
                        if (gwAddr != null && gwAddr.startsWith("192.168.")) {
                            Log.d(TAG, "VpnService: Found potential non-default gateway IP: " + gwAddr);
                            if (foundWifiGw == null) foundWifiGw = gwAddr;
                        }
                    }
                }

                // 2. Fallback to direct WifiManager DhcpInfo query
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    DhcpInfo dhcp = wm.getDhcpInfo();
                    if (dhcp != null && dhcp.gateway != 0) {
                        int gwIntAddr = dhcp.gateway;
                        // DhcpInfo.gateway holds the first octet in its lowest byte, so 0x0131A8C0
                        // reads as 192.168.49.1.
                        String dhcpGwAddr = (gwIntAddr & 0xFF) + "." + ((gwIntAddr >> 8) & 0xFF) + "." + ((gwIntAddr >> 16) & 0xFF) + "." + ((gwIntAddr >> 24) & 0xFF);
                        Log.d(TAG, "VpnService: Found DHCP gateway: " + dhcpGwAddr);
                        // This fills foundWifiGw only if no route gateway was found first. A
                        // default-route gateway still wins over it.
                        if (foundWifiGw == null) foundWifiGw = dhcpGwAddr;
                    }
                }
            }
        }

        if (foundDefaultGw != null) return foundDefaultGw;
        if (foundWifiGw != null) return foundWifiGw;

        Log.w(TAG, "VpnService: Could not find Wi-Fi gateway IP, falling back to: " + PROXY_HOST);
        return PROXY_HOST;
    }

    /** Returns the Wi-Fi network, preferring the active network if it is Wi-Fi. */
    private Network getWifiNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        // Prefer the currently active network if it is Wi-Fi
        Network active = cm.getActiveNetwork();
        if (active != null) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(active);
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return active;
            }
        }
        // Fallback: scan all networks for Wi-Fi
        Network[] networks = cm.getAllNetworks();
        if (networks == null) return null;
        for (Network n : networks) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Creates a socket bound to the Wi-Fi network so proxy connections are
     * routed over the hotspot link rather than via the TUN.
     */
    private Socket createWifiSocket() throws IOException {
        Network wifi = getWifiNetwork();
        if (wifi != null) {
            // A socket from the network's factory is bound to Wi-Fi, so proxy traffic is not
            // caught by this tunnel's default route.
            Socket s = wifi.getSocketFactory().createSocket();
            Log.d(TAG, "VpnService: socket created via WiFi network factory.");
            return s;
        }
        // Fallback: plain socket, protected from the VPN
        Log.w(TAG, "VpnService: no WiFi network found; using unprotected default socket.");
        Socket s = new Socket();
        // protect() exempts the socket from the tunnel. Without it the proxy connection would loop
        // back into the TUN.
        protect(s);
        return s;
    }

    // -------------------------------------------------------------------------
    // UDP Packet Builder (DNS responses/spoofing)
    // -------------------------------------------------------------------------

    private byte[] buildUdpPacket(String srcIp, int srcPort, String dstIp, int dstPort,
                                   byte[] payload, int payloadLen) throws Exception {
        int udpLen = 8 + payloadLen;
        int ipLen = 20 + udpLen;
        byte[] p = new byte[ipLen];

        p[0] = 0x45; p[2] = (byte)(ipLen>>8); p[3] = (byte)ipLen;
        // TTL 64, protocol 17 (UDP).
        p[8] = 64; p[9] = 17;

        byte[] src = InetAddress.getByName(srcIp).getAddress();
        byte[] dst = InetAddress.getByName(dstIp).getAddress();
        System.arraycopy(src, 0, p, 12, 4);
        System.arraycopy(dst, 0, p, 16, 4);

        putIpChecksum(p, 0, 20);

        p[20] = (byte)(srcPort>>8); p[21] = (byte)srcPort;
        p[22] = (byte)(dstPort>>8); p[23] = (byte)dstPort;
        p[24] = (byte)(udpLen>>8);  p[25] = (byte)udpLen;

        // UDP checksum is optional for IPv4, 0 means disabled.
        p[26] = 0; p[27] = 0;

        System.arraycopy(payload, 0, p, 28, payloadLen);
        return p;
    }

    // -------------------------------------------------------------------------
    // TCP Packet Builder
    // -------------------------------------------------------------------------

    /**
     * Builds a complete IPv4+TCP packet for:
     * - SYN-ACK: send to complete TCP handshake to browser
     * - PSH+ACK with data: deliver received data to browser
     * - ACK only: mark data as received
     * - RST: reset the connection
     *
     * @param flags 0x12=SYN-ACK, 0x18=PSH+ACK, 0x10=ACK, 0x04=RST, 0x11=FIN+ACK
     * @param seq   our outgoing seq (random initial value, increments by data length)
     * @param ack   = client's next expected seq number
     */
    static byte[] buildTcpPacket(String srcIp, int srcPort, String dstIp, int dstPort,
                                  long seq, long ack, int flags,
                                  byte[] data, int dataLen) throws Exception {
        int tcpHlen = 20;
        int ipLen = 20 + tcpHlen + dataLen;
        byte[] p = new byte[ipLen];

        // IP header (20 bytes, no options)
        p[0] = 0x45;                         // IPv4, IHL=5
        p[2] = (byte)(ipLen >> 8);
        p[3] = (byte)ipLen;
        p[8] = 64;                           // TTL
        p[9] = 6;                            // protocol: TCP

        byte[] src = InetAddress.getByName(srcIp).getAddress();
        byte[] dst = InetAddress.getByName(dstIp).getAddress();
        System.arraycopy(src, 0, p, 12, 4);
        System.arraycopy(dst, 0, p, 16, 4);

        // IP checksum: offset 10-11, covering bytes 0..19
        putIpChecksum(p, 0, 20);

        // TCP header (20 bytes, no options) — starts at offset 20
        int ts = 20;
        p[ts+0] = (byte)(srcPort >> 8); p[ts+1] = (byte)srcPort;
        p[ts+2] = (byte)(dstPort >> 8); p[ts+3] = (byte)dstPort;
        // Sequence numbers are written modulo 2^32, so the long counters may pass 32 bits without
        // changing the wire value.
        putUint32(p, ts+4, seq);
        putUint32(p, ts+8, ack);
        p[ts+12] = (byte)(5 << 4);          // data offset = 5 * 4 = 20 bytes
        p[ts+13] = (byte)flags;
        p[ts+14] = (byte)0xFF; p[ts+15] = (byte)0xFF; // window = 65535

        // Payload
        if (dataLen > 0) System.arraycopy(data, 0, p, ts + tcpHlen, dataLen);

        // TCP checksum: pseudo-header + TCP segment (offset 20..end)
        putTcpChecksum(p, srcIp, dstIp, ts, tcpHlen + dataLen);
        return p;
    }

    /**
     * Writes the low 32 bits in big-endian order.
     */
    private static void putUint32(byte[] p, int off, long v) {
        p[off]   = (byte)(v >> 24);
        p[off+1] = (byte)(v >> 16);
        p[off+2] = (byte)(v >> 8);
        p[off+3] = (byte) v;
    }

    /**
     * Assumes the checksum field at offset 10 is still zero and len is even, as for the fixed
     * 20-byte headers built here.
     */
    private static void putIpChecksum(byte[] p, int off, int len) {
        long sum = 0;
        for (int i = off; i < off + len - 1; i += 2)
            sum += ((p[i] & 0xFF) << 8) | (p[i+1] & 0xFF);
        while (sum >> 16 != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        long c = (~sum) & 0xFFFF;
        p[off+10] = (byte)(c >> 8);
        p[off+11] = (byte)c;
    }

    /**
     * TCP checksum using IPv4 pseudo-header.
     * @param tIdx  offset in p where TCP header starts
     * @param tLen  length of TCP header + data
     */
    private static void putTcpChecksum(byte[] p, String srcIp, String dstIp,
                                        int tIdx, int tLen) throws Exception {
        byte[] src = InetAddress.getByName(srcIp).getAddress();
        byte[] dst = InetAddress.getByName(dstIp).getAddress();
        long sum = 0;

        // Pseudo-header: src IP, dst IP, zeros+proto(6), TCP length
        // src IP
        sum += ((src[0] & 0xFF) << 8) | (src[1] & 0xFF);
        sum += ((src[2] & 0xFF) << 8) | (src[3] & 0xFF);
        // dst IP
        sum += ((dst[0] & 0xFF) << 8) | (dst[1] & 0xFF);
        sum += ((dst[2] & 0xFF) << 8) | (dst[3] & 0xFF);
        // The pseudo-header adds the zero byte and protocol 6 as one 16-bit word, then the TCP
        // length.
        sum += 6;       // protocol TCP
        sum += tLen;    // TCP segment length

        // TCP segment checksum field must be 0 during calculation
        // (it's already 0 in a freshly allocated array)
        for (int i = tIdx; i < tIdx + tLen - 1; i += 2)
            sum += ((p[i] & 0xFF) << 8) | (p[i+1] & 0xFF);
        // An odd final byte is padded with a zero low byte.
        if (tLen % 2 != 0)
            sum += (p[tIdx + tLen - 1] & 0xFF) << 8;

        while (sum >> 16 != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        long c = (~sum) & 0xFFFF;
        p[tIdx+16] = (byte)(c >> 8);
        p[tIdx+17] = (byte) c;
    }

    /** The sequence number that follows a packet built by buildTcpPacket: its own plus its payload. */
    private static long seqEnd(byte[] p) {
        return (((p[24] & 0xFFL) << 24) | ((p[25] & 0xFF) << 16) | ((p[26] & 0xFF) << 8) | (p[27] & 0xFF))
                + p.length - 40;
    }

    private static String ipToStr(byte[] ip) {
        return (ip[0]&0xFF) + "." + (ip[1]&0xFF) + "." + (ip[2]&0xFF) + "." + (ip[3]&0xFF);
    }

    /**
     * This loops because read may return fewer bytes than asked. End of stream before the buffer
     * fills is an error.
     */
    private static void readFully(InputStream in, byte[] buf) throws IOException {
        int offset = 0;
        while (offset < buf.length) {
            int n = in.read(buf, offset, buf.length - offset);
            if (n == -1) throw new IOException("Stream ended prematurely");
            offset += n;
        }
    }

    // -------------------------------------------------------------------------
    // TCP Connection State
    // -------------------------------------------------------------------------

    private class TcpProxyConnection {
        final String key, srcIp, dstIp, targetHost;
        final int srcPort, dstPort;
        long clientSeq;   // next client seq we expect (and ack)
        long serverSeq;   // seq for our next outgoing packet (random initial value)
        private boolean closed = false;
        private boolean clientFinished = false;
        // Flow control toward the client: its last acknowledgement and window, and the data
        // packets sent but not yet acknowledged, oldest first, kept for sending again.
        private long clientAck;
        private int clientWindow = 65535;
        private final ArrayDeque<byte[]> unacked = new ArrayDeque<>();
        // close() ends the client's stream with this: RST, or FIN+ACK once the proxy has closed
        // normally.
        private volatile int closeFlags = 0x04;


        Socket proxySocket;
        OutputStream proxyOut;
        volatile boolean open = false;

        // Write queue: TUN thread enqueues, write worker thread drains.
        // Keeping proxy I/O on a dedicated thread avoids blocking the TUN
        // read loop and prevents one slow connection from stalling all others.
        private final LinkedBlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<>();

        TcpProxyConnection(String key, String srcIp, int srcPort,
                           String dstIp, String targetHost, int dstPort, long clientIsn) {
            this.key = key;
            this.srcIp = srcIp;
            this.srcPort = srcPort;
            this.dstIp = dstIp;
            this.targetHost = targetHost;
            this.dstPort = dstPort;
            // The client's SYN likewise consumes one number, so its first data byte carries
            // clientIsn + 1.
            this.clientSeq = clientIsn + 1; // ack the SYN's sequence number
            // This is random in [0, 2^31 - 1). serverSeq then grows by one for the SYN and by each
            // payload length.
            this.serverSeq = (long)(Math.random() * Integer.MAX_VALUE); // Randomized server ISN
        }

        void connect(String host, int port) {
            executor.submit(() -> {
                try {
                    proxySocket = createWifiSocket(); // WiFi-bound, not TUN-captured
                    proxySocket.connect(new InetSocketAddress(host, port), 5000);
                    // A read blocked for 30 seconds throws, which ends the connection through the
                    // catch below.
                    proxySocket.setSoTimeout(30_000);

                    InputStream proxyIn = proxySocket.getInputStream();
                    proxyOut = proxySocket.getOutputStream();

                    // SOCKS5 handshake — auth handshake
                    proxyOut.write(new byte[]{5, 1, 0});
                    // The method-selection reply is read to keep the stream aligned, but its
                    // contents are not checked.
                    readFully(proxyIn, new byte[2]);

                    // SOCKS5 CONNECT using hostname — let proxy resolve DNS
                    byte[] hostBytes = targetHost.getBytes("UTF-8");
                    byte[] socksReq = new byte[7 + hostBytes.length];
                    socksReq[0] = 5;   // VER
                    socksReq[1] = 1;   // CMD: CONNECT
                    socksReq[2] = 0;   // RSV
                    socksReq[3] = 3;   // ATYP: domain name
                    // The domain length is a single byte, so the host name must be at most 255
                    // UTF-8 bytes.
                    socksReq[4] = (byte) hostBytes.length;
                    System.arraycopy(hostBytes, 0, socksReq, 5, hostBytes.length);
                    socksReq[5 + hostBytes.length] = (byte)(dstPort >> 8);
                    socksReq[6 + hostBytes.length] = (byte) dstPort;
                    proxyOut.write(socksReq);

                    // Read SOCKS5 response (10 bytes for IPv4 reply)
                    byte[] connResp = new byte[10];
                    // Ten bytes fits a reply whose bound address is IPv4: 4 header bytes, 4
                    // address bytes and 2 port bytes.
                    readFully(proxyIn, connResp);
                    // Byte 1 is the reply code, and any value other than 0 is a refusal.
                    if (connResp[1] != 0) {
                        Log.w(TAG, "SOCKS5 connect failed → " + targetHost + ":" + dstPort + " code=" + connResp[1]);
                        close();
                        return;
                    }

                    // The SYN-ACK below is sent only after the proxy accepted CONNECT, so a failed
                    // upstream connection reaches the app as the RST from close().
                    open = true;
                    Log.d(TAG, "VPN: SOCKS5 open → " + targetHost + " (" + dstIp + "):" + dstPort);

                    // Start the write worker thread before the read loop so both
                    // directions are independent.
                    executor.submit(this::writeLoop);

                    // Send SYN-ACK: complete TCP three-way handshake
                    byte[] synAck = buildTcpPacket(
                        dstIp, dstPort, srcIp, srcPort,
                        serverSeq, clientSeq,
                        0x12, new byte[0], 0  // SYN-ACK
                    );
                    // A SYN occupies one sequence number, so the first data byte follows it.
                    serverSeq++; // SYN consumed 1 seq number
                    clientAck = serverSeq;
                    synchronized (sharedTunOut) {
                        if (sharedTunOut != null) {
                            sharedTunOut.write(synAck);
                            addBytes(synAck.length);
                        }
                    }

                    // Read from proxy, deliver to browser via TUN, no more than the client's
                    // window has room for
                    byte[] buf = new byte[4096];
                    while (open) {
                        long room = awaitAcks(false);
                        if (!open) break;
                        int n = proxyIn.read(buf, 0, (int) Math.min(buf.length, room));
                        if (n == -1) { // proxy closed
                            // Once the client has every byte, close() ends its stream with FIN.
                            awaitAcks(true);
                            closeFlags = 0x11;
                            break;
                        }

                        byte[] dataPacket = buildTcpPacket(
                            dstIp, dstPort, srcIp, srcPort,
                            serverSeq, clientSeq,
                            0x18, buf, n  // PSH+ACK
                        );
                        synchronized (this) {
                            unacked.add(dataPacket);
                        }
                        // serverSeq advances by the bytes delivered, so the next packet follows
                        // this one in the client's stream.
                        serverSeq += n;
                        synchronized (sharedTunOut) {
                            if (sharedTunOut != null) {
                                sharedTunOut.write(dataPacket);
                                addBytes(dataPacket.length);
                            }
                        }
                    }

                    close();

                } catch (Exception e) {
                    Log.w(TAG, "VPN: proxy error → " + targetHost + ":" + dstPort + " — " + e.getMessage());
                    close();
                } catch (Throwable t) {
                    Log.e(TAG, "VPN: proxy critical error → " + targetHost + ":" + dstPort, t);
                    close();
                } finally {
                    // This runs once per connection whatever the outcome, returning the permit
                    // taken when handleTcpPacket accepted the SYN.
                    synchronized (connectionLock) {
                        connectionMap.remove(key);
                    }
                    connectionSemaphore.release();
                }
            });
        }

        /** Bytes sent to the client and not yet acknowledged, counted modulo 2^32 as on the wire. */
        private long inFlight() {
            return (serverSeq - clientAck) & 0xFFFFFFFFL;
        }

        /**
         * Waits while the client's window is full or, with all set, until the client has
         * acknowledged every byte. The oldest unacknowledged packet is sent again after a second
         * in which the acknowledgement did not move on. Returns the room left in the window.
         */
        private synchronized long awaitAcks(boolean all) throws Exception {
            long ackSeen = clientAck;
            long since = System.currentTimeMillis();
            while (open && (all ? !unacked.isEmpty() : inFlight() >= clientWindow)) {
                wait(250);
                if (clientAck != ackSeen) {
                    ackSeen = clientAck;
                    since = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - since >= 1000 && !unacked.isEmpty()) {
                    synchronized (sharedTunOut) {
                        if (sharedTunOut != null) sharedTunOut.write(unacked.peek());
                    }
                    since = System.currentTimeMillis();
                }
            }
            return clientWindow - inFlight();
        }

        /** Takes the client's acknowledgement and window, and drops the packets that it covers. */
        synchronized void onAck(long ack, int window) {
            clientAck = ack;
            clientWindow = window;
            // Sequence numbers wrap at 32 bits, so a packet is covered once the ACK minus the
            // packet's end is not negative as an int.
            while (!unacked.isEmpty() && (int) (ack - seqEnd(unacked.peek())) >= 0) unacked.poll();
            notifyAll();
        }

        /**
         * Write worker: drains the write queue and forwards data to the proxy socket.
         * Runs on its own thread so the TUN read loop never blocks on a slow proxy write.
         */
        private void writeLoop() {
            try {
                while (open) {
                    byte[] data = writeQueue.take();
                    // The client's FIN: the proxy reads end of stream after the data before it.
                    if (data == CLIENT_FIN) {
                        proxySocket.shutdownOutput();
                        break;
                    }
                    // Otherwise only close() queues a zero-length array, and sendToProxy never
                    // queues an empty payload, so it cannot be mistaken for data.
                    if (data.length == 0) break; // sentinel: close signal
                    if (proxyOut != null) {
                        proxyOut.write(data);
                        proxyOut.flush();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "VPN: write error in loop: " + e.getMessage());
                close();
            }
        }

        /**
         * Enqueues packet data for the write worker and generates a TCP ACK back
         * to the client. Trims duplicate bytes (retransmits) before enqueuing.
         */
        void sendToProxy(byte[] data, long incomingSeq) {
            // Data arriving before the proxy handshake completes, or after close, is dropped
            // without an ACK, so the client sends it again.
            if (!open) return;

            // Handle partial retransmits: cut off portions already ACK-ed
            int offset = (int) (incomingSeq - clientSeq);
            // offset is the distance from the next byte expected to the segment's start. Example:
            // clientSeq 1000 and a 30-byte segment at seq 990 skip 10 bytes, queue 20 and move
            // clientSeq to 1020.
            if (offset < 0) {
                int skipBytes = -offset;
                // A segment lying wholly below clientSeq carries nothing new, so only the ACK is
                // repeated to stop the client retransmitting.
                if (skipBytes >= data.length) {
                    sendAckToClient();
                    return; // Entirely a duplicate retransmit
                }
                byte[] trimmed = new byte[data.length - skipBytes];
                System.arraycopy(data, skipBytes, trimmed, 0, trimmed.length);
                writeQueue.offer(trimmed);
                clientSeq += trimmed.length;
            } else {
                writeQueue.offer(data);
                // clientSeq moves to the end of this segment, and the ACK sent below acknowledges
                // it.
                clientSeq = incomingSeq + data.length;
            }
            sendAckToClient();
        }

        /**
         * Takes the client's FIN, which takes one sequence number. The proxy socket's output is
         * shut down once the data queued before it is written.
         */
        void finishSending() {
            // As with data, a FIN before the proxy handshake completes is dropped without an ACK.
            if (!open) return;
            if (!clientFinished) {
                clientFinished = true;
                clientSeq++;
                writeQueue.offer(CLIENT_FIN);
            }
            sendAckToClient();
        }

        private void sendAckToClient() {
            try {
                byte[] ackPkt = buildTcpPacket(
                    dstIp, dstPort, srcIp, srcPort,
                    serverSeq, clientSeq,
                    0x10, new byte[0], 0  // ACK
                );
                synchronized (sharedTunOut) {
                    if (sharedTunOut != null) {
                        sharedTunOut.write(ackPkt);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "VPN: failed to send ACK to client: " + e.getMessage());
            }
        }

        /** Sends RST (FIN+ACK after the proxy's normal end) to browser and closes the proxy socket. */
        void close() {
            // Only the first call goes on. close() is reached from the read loop, writeLoop,
            // handleTcpPacket and stopVpn, possibly at the same time.
            synchronized (this) {
                if (closed) return;
                closed = true;
            }
            // The empty array queued next unblocks writeLoop if it is waiting in take(), so its
            // thread returns to the pool.
            open = false;
            // Sentinel causes writeLoop to exit cleanly
            writeQueue.offer(new byte[0]);
            try {
                if (proxySocket != null) proxySocket.close();
            } catch (Exception ignored) {}
            try {
                byte[] rstPkt = buildTcpPacket(
                    dstIp, dstPort, srcIp, srcPort,
                    serverSeq, clientSeq,
                    closeFlags, new byte[0], 0  // RST, or FIN+ACK
                );
                synchronized (sharedTunOut) {
                    if (sharedTunOut != null) sharedTunOut.write(rstPkt);
                }
            } catch (Exception ignored) {}
        }
    }

    // -------------------------------------------------------------------------
    // Persistent Foreground Notification
    // -------------------------------------------------------------------------

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "WeftShare VPN",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("WeftShare internet sharing tunnel");
            if (nm != null) nm.createNotificationChannel(ch);
        }

        // Stop action
        Intent stopIntent = new Intent(this, WeftShareVpnService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent piStop = PendingIntent.getService(this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("WeftShare Connected")
                .setContentText("Internet sharing active via host proxy")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .addAction(android.R.drawable.ic_delete, "Disconnect", piStop)
                .setOngoing(true)
                .build();
    }
}
