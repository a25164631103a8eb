package us.quadenia.jmockets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import us.quadenia.jmockets.connection.ConnectResult;

/** Connections between mockets of the test, on the loopback interface. */
final class Peers {
    /**
     * A cached pool gives each blocking accept or handshake its own thread.
     */
    static final ExecutorService POOL = Executors.newCachedThreadPool();

    /**
     * Port 0 lets the OS pick a free UDP port. The socket is closed before return, so the caller
     * can bind that port.
     */
    static int freePort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static InetSocketAddress loopback(int port) {
        return new InetSocketAddress("127.0.0.1", port);
    }

    static JMocketServer listening(int port) throws IOException {
        // The server binds to loopback only.
        JMocketServer server = new JMocketServer("127.0.0.1");
        server.listen(port);
        return server;
    }

    /** Connects the client to a new server. */
    static JMocket accept(JMocket client) throws Exception {
        int port = freePort();
        return accept(client, port, loopback(port));
    }

    /**
     * Listens on port, connects the client to connectTo (the server, or a relay to it) and returns the accepted peer.
     */
    static JMocket accept(JMocket client, int port, InetSocketAddress connectTo) throws Exception {
        JMocketServer server = listening(port);
        try {
            // The accept is submitted before the connect, which waits up to 5000 ms for the
            // server's answer.
            Future<JMocket> accepted = POOL.submit(() -> server.accept());
            assertEquals(ConnectResult.SUCCESS, client.connect(connectTo, 5000));
            return accepted.get(5, TimeUnit.SECONDS);
        } finally {
            // The server serves a single accept. The accepted peer is returned and used after the
            // server is closed.
            server.close();
        }
    }

    /** Connects the client to a socket of the test that answers the handshake, then acknowledges nothing. */
    static JMocket connectTo(JMocket client, DatagramSocket silentPeer) throws Exception {
        Future<?> handshake = POOL.submit(() -> {
            // The one-byte buffer keeps only the first byte of the hello.
            DatagramPacket hello = new DatagramPacket(new byte[1], 1);
            silentPeer.receive(hello);
            // The packet keeps the sender's address from receive, so WELCOME goes back to the
            // client's port.
            hello.setData(new byte[]{Connection.WELCOME});
            silentPeer.send(hello);
            return null;
        });
        assertEquals(ConnectResult.SUCCESS, client.connect(loopback(silentPeer.getLocalPort()), 5000));
        // Rethrows any failure of the silent peer's side.
        handshake.get();
        return client;
    }
}
