/*
 * Replaces VpnService.Builder under Robolectric so WeftShareVpnService gets a working tunnel
 * descriptor. The address, route and DNS setters do nothing and return the builder so chained
 * calls keep working. establish connects a Unix-domain socket pair, gives the service one end as a
 * ParcelFileDescriptor and keeps the other in the static device field. Tests then push bytes in
 * with write and pull whole IPv4 packets out with read, so establish must have run first.
 */
package com.garnotro.weftshare;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The test's stand-in for the TUN device: VpnService.Builder hands the service one end of a Unix
 * socket pair, and the test reads and writes IPv4 packets at the other end. (Robolectric's Builder
 * cannot parse addresses.)
 */
@Implements(VpnService.Builder.class)
public class FakeTun {

    /**
     * Static, so test code can reach the socket of the latest established tunnel; each establish
     * call replaces it.
     */
    static SocketChannel device;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) { return builder; }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) { return builder; }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) { return builder; }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        // A fresh temporary directory gives each tunnel its own socket path, so repeated establish
        // calls cannot collide on a bound path.
        Path path = Files.createTempDirectory("tun").resolve("s");
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        SocketChannel serviceSide = SocketChannel.open(UnixDomainSocketAddress.of(path));
        device = server.accept();
        // Non-blocking, so a read with nothing pending returns 0 and fill can poll against its
        // deadline instead of hanging.
        device.configureBlocking(false);
        // The two ends are already connected, so the listening socket is no longer needed.
        server.close();
        // Reads the service-side channel's private fd field by reflection, because
        // ParcelFileDescriptor needs a FileDescriptor and SocketChannel offers none.
        Field fd = serviceSide.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) fd.get(serviceSide));
    }

    static void write(byte[] packet) throws IOException {
        device.write(ByteBuffer.wrap(packet));
    }

    /** Reads the next whole IPv4 packet from the service, waiting at most five seconds. */
    static byte[] read() throws Exception {
        ByteBuffer head = ByteBuffer.allocate(4);
        fill(head);
        // Bytes 2 and 3 of an IPv4 header are its total length, big-endian; for example 0x00 and
        // 0x3C give a 60-byte packet. The four bytes already read are copied in first, then the
        // remainder is filled.
        ByteBuffer packet = ByteBuffer.allocate(((head.get(2) & 0xFF) << 8) | (head.get(3) & 0xFF));
        packet.put(head.array());
        fill(packet);
        return packet.array();
    }

    private static void fill(ByteBuffer buf) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (buf.hasRemaining()) {
            // A read of 0 means nothing is pending yet; the loop sleeps 5 ms and retries until the
            // five-second deadline passes.
            if (device.read(buf) == 0) {
                if (System.currentTimeMillis() > deadline) throw new AssertionError("No packet from the tunnel");
                Thread.sleep(5);
            }
        }
    }
}
