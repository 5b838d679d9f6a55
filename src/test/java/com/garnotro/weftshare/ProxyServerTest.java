/*
 * Runs WeftShareProxyServer directly, without the app, and talks SOCKS5 to it over real loopback
 * sockets. A fresh proxy is started before each test and stopped after; its listener stores each
 * reported byte total in reported. One test relays traffic through it to a local echo server by
 * IPv4 address and by domain name and checks the byte count. The other checks that a target with
 * nothing listening is refused and nothing is counted.
 */
package com.garnotro.weftshare;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

/** The host's SOCKS5 proxy on port 8888: relaying, byte counting and refusals. */
public class ProxyServerTest extends AppTestBase {

    private final WeftShareProxyServer proxy = new WeftShareProxyServer();
    private final AtomicLong reported = new AtomicLong();

    @Before
    public void startProxy() throws IOException {
        // set keeps only the latest total the proxy reports, not a sum of reports.
        proxy.setListener(reported::set);
        proxy.start();
    }

    @After
    public void stopProxy() {
        proxy.stop();
    }

    @Test
    public void relaysToIpv4AndDomainTargetsAndReportsBytes() throws Exception {
        try (ServerSocket echo = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread server = new Thread(() -> {
                // Echoes each accepted connection until its client closes; closing echo makes
                // accept throw, which ends the thread.
                while (true) {
                    try (Socket s = echo.accept()) {
                        s.getInputStream().transferTo(s.getOutputStream());
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            // A daemon thread, so a blocked accept cannot keep the JVM alive.
            server.setDaemon(true);
            server.start();
            int port = echo.getLocalPort();

            // Address type 1 (IPv4) followed by the four bytes of 127.0.0.1.
            byte[] ipv4 = {1, 127, 0, 0, 1};
            assertEquals("hello", exchange(connect(ipv4, port), "hello"));
            byte[] name = "localhost".getBytes(UTF_8);
            byte[] domain = new byte[name.length + 2];
            // Address type 3 (domain name), then its length byte, then the name's bytes.
            domain[0] = 3;
            domain[1] = (byte) name.length;
            System.arraycopy(name, 0, domain, 2, name.length);
            assertEquals("weft-share", exchange(connect(domain, port), "weft-share"));
            // Each exchange sends its text and gets it back: hello is 5 bytes and weft-share is
            // 10, so 2 × (5 + 10) = 30 bytes in all.
            idleUntil("byte report", () -> reported.get() == 2 * (5 + 10));
            assertEquals(30, proxy.getTotalBytesTransferred());
        }
    }

    @Test
    public void refusesTargetThatCannotBeReached() throws Exception {
        int closed;
        // Binds an ephemeral port and closes it at once, so nothing is listening there when the
        // proxy tries to connect.
        try (ServerSocket gone = new ServerSocket(0)) {
            closed = gone.getLocalPort();
        }
        try (Socket socket = new Socket("127.0.0.1", WeftShareProxyServer.PORT)) {
            // Reply code 5 is SOCKS5's connection refused.
            assertEquals(5, request(socket, new byte[]{1, 127, 0, 0, 1}, closed)[1]);
            // After refusing, the proxy closes the client connection, so the next read is end of
            // stream.
            assertEquals(-1, socket.getInputStream().read());
        }
        assertEquals(0, reported.get());
    }

    /** Opens a SOCKS5 CONNECT to the address (ATYP and address bytes) and port; checks success. */
    private static Socket connect(byte[] address, int port) throws IOException {
        Socket socket = new Socket("127.0.0.1", WeftShareProxyServer.PORT);
        assertEquals(0, request(socket, address, port)[1]);
        return socket;
    }

    /** Sends the greeting and the CONNECT request, and returns the 10-byte reply. */
    private static byte[] request(Socket socket, byte[] address, int port) throws IOException {
        socket.setSoTimeout(5000);
        OutputStream out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        out.write(new byte[]{5, 1, 0});
        byte[] method = new byte[2];
        in.readFully(method);
        // The proxy must choose version 5 and method 0 (no authentication).
        assertArrayEquals(new byte[]{5, 0}, method);
        // CONNECT request header: version 5, command 1 (CONNECT), reserved 0, then the address
        // bytes.
        out.write(new byte[]{5, 1, 0});
        out.write(address);
        // Port in network byte order: high byte, then low byte.
        out.write(new byte[]{(byte) (port >> 8), (byte) port});
        // The reply is read as 10 bytes, the length of a SOCKS5 reply with an IPv4 bound address.
        byte[] reply = new byte[10];
        in.readFully(reply);
        return reply;
    }

    private static String exchange(Socket socket, String text) throws IOException {
        try (socket) {
            byte[] bytes = text.getBytes(UTF_8);
            socket.getOutputStream().write(bytes);
            // The echo is read back into the same array, so the returned text is exactly what came
            // back; the socket is closed on return.
            new DataInputStream(socket.getInputStream()).readFully(bytes);
            return new String(bytes, UTF_8);
        }
    }
}
