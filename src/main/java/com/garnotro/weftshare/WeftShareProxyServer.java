package com.garnotro.weftshare;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * SOCKS5 proxy run by the host on port 8888. Clients' WeftShareVpnService tunnels send every TCP
 * connection here as a no-auth CONNECT by domain name or IPv4 address; the bytes relayed both
 * ways are counted and reported to the listener.
 */
public class WeftShareProxyServer {

    private static final String TAG = "WeftShare";
    public static final int PORT = 8888;

    /** Listener notified with the running byte total. */
    public interface OnBytesTransferredListener {
        void onBytes(long totalBytes);
    }

    private volatile boolean running = false;
    private volatile OnBytesTransferredListener listener;
    private ServerSocket serverSocket;
    private ExecutorService pool;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private final AtomicLong totalBytes = new AtomicLong(0);

    public void setListener(OnBytesTransferredListener l) { listener = l; }

    public boolean isRunning() { return running; }

    public long getTotalBytesTransferred() { return totalBytes.get(); }

    /** Binds the port and starts accepting on a thread of its own. */
    public synchronized void start() throws IOException {
        if (running) return;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(PORT));
        pool = Executors.newCachedThreadPool();
        running = true;
        ServerSocket server = serverSocket;
        pool.execute(() -> {
            while (running) {
                try {
                    Socket client = server.accept();
                    pool.execute(() -> handleClient(client));
                } catch (IOException e) {
                    if (running) Log.w(TAG, "Proxy: accept error: " + e.getMessage());
                }
            }
        });
    }

    public synchronized void stop() {
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {}
        for (Socket s : openSockets) closeQuietly(s);
        openSockets.clear();
        if (pool != null) pool.shutdownNow();
        Log.d(TAG, "Proxy: stopped. Total bytes relayed: " + totalBytes.get());
    }

    private void handleClient(Socket client) {
        openSockets.add(client);
        Socket target = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();

            // Greeting: VER, NMETHODS, METHODS. Only "no authentication" is offered back.
            if (in.readUnsignedByte() != 5) return;
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[]{5, 0});

            // Request: VER, CMD, RSV, ATYP, address, port
            in.readUnsignedByte();
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte();
            int atyp = in.readUnsignedByte();
            String host;
            if (atyp == 1) {
                byte[] ip = new byte[4];
                in.readFully(ip);
                host = InetAddress.getByAddress(ip).getHostAddress();
            } else if (atyp == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, "UTF-8");
            } else {
                reply(out, 8); // address type not supported
                return;
            }
            int port = in.readUnsignedShort();
            if (cmd != 1) {
                reply(out, 7); // command not supported
                return;
            }

            target = new Socket();
            try {
                target.connect(new InetSocketAddress(host, port), 10_000);
            } catch (IOException e) {
                Log.w(TAG, "Proxy: cannot reach " + host + ":" + port + " — " + e.getMessage());
                reply(out, e instanceof ConnectException ? 5 : 4); // refused, else host unreachable
                return;
            }
            openSockets.add(target);
            reply(out, 0);

            Socket upstream = target;
            pool.execute(() -> relay(upstream, client));
            relay(client, upstream);
        } catch (Exception e) {
            if (running) Log.w(TAG, "Proxy: client error: " + e.getMessage());
        } finally {
            closeQuietly(client);
            if (target != null) closeQuietly(target);
        }
    }

    /** The 10-byte reply with an IPv4 bound address of 0.0.0.0:0. */
    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[]{5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /** Copies from one socket to the other until either side closes, then closes both. */
    private void relay(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
                long total = totalBytes.addAndGet(n);
                OnBytesTransferredListener l = listener;
                if (l != null) l.onBytes(total);
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private void closeQuietly(Socket s) {
        openSockets.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {}
    }
}
