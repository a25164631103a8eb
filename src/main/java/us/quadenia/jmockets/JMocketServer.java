package us.quadenia.jmockets;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import us.quadenia.jmockets.connection.ConnectionParameters;

/**
 * Listens on a UDP port for the handshakes of clients; each accepted connection talks over its own new socket, from
 * which it answers the handshake.
 */
public class JMocketServer {
    private final String localAddress;
    /** per client address, the connection that answered its handshake */
    private final Map<InetSocketAddress, JMocket> cookieRecord = new ConcurrentHashMap<>();
    private volatile DatagramSocket socket;
    private volatile boolean closed;
    private final Object receiving = new Object();
    private Function<String, String> passwordProvider;
    private Predicate<String> onWrongPassword;
    /** the DTLS credentials, read at the first acceptWithDTLS */
    private Dtls dtls;

    /** A server on all interfaces. */
    public JMocketServer() {
        this(null);
    }

    public JMocketServer(String localAddress) {
        this.localAddress = localAddress;
    }

    public void listen(int port) throws SocketException {
        socket = Connection.openSocket(address(port));
    }

    private InetSocketAddress address(int port) {
        return localAddress == null ? new InetSocketAddress(port) : new InetSocketAddress(localAddress, port);
    }

    /**
     * Waits for a client's handshake.
     * @return the connected mocket, on a new socket of an ephemeral port
     * @throws InterruptedIOException once the server is closed
     */
    public JMocket accept() throws IOException {
        return accept(null, null);
    }

    /** As {@link #accept()}, the connection on the given local port. */
    public JMocket accept(short port) throws IOException {
        return accept(port, null);
    }

    /**
     * As {@link #accept(short)} (ephemeral port when null), then a DTLS handshake with the client: see
     * {@link JMocket#connectWithDTLS}. The credentials are read at the first call.
     */
    public JMocket acceptWithDTLS(short signatureAlgorithm, Short port) throws IOException {
        synchronized (this) {
            if (dtls == null || signatureAlgorithm != Dtls.ED25519) {
                dtls = Dtls.load(signatureAlgorithm, passwordProvider, onWrongPassword);
            }
        }
        return accept(port, dtls);
    }

    private JMocket accept(Short port, Dtls dtls) throws IOException {
        byte[] buf = new byte[Connection.HEADER_SIZE];
        DatagramPacket hello = new DatagramPacket(buf, buf.length);
        while (true) {
            try {
                synchronized (receiving) {
                    socket.receive(hello);
                }
            } catch (SocketException e) {
                if (closed) {
                    throw new InterruptedIOException("JMocketServer closed");
                }
                throw e;
            }
            if (hello.getLength() < 1 || buf[0] != Connection.HELLO) {
                continue;
            }
            InetSocketAddress client = (InetSocketAddress) hello.getSocketAddress();
            JMocket known = cookieRecord.get(client);
            if (known != null) {
                known.welcome(client);
                continue;
            }
            DatagramSocket connectionSocket = Connection.openSocket(address(port == null ? 0 : Short.toUnsignedInt(port)));
            try {
                if (!confirmed(connectionSocket, client)) {
                    connectionSocket.close();
                    continue;
                }
                JMocket mocket = new JMocket(new ConnectionParameters(), null, null, connectionSocket);
                cookieRecord.put(client, mocket);
                mocket.start(client, dtls, false);
                return mocket;
            } catch (IOException e) {
                cookieRecord.remove(client);
                connectionSocket.close();
                throw e;
            }
        }
    }

    /**
     * Answers the handshake from the connection's socket, again until the client confirms it from its own: a stale
     * handshake, whose client has gone, opens nothing.
     */
    private static boolean confirmed(DatagramSocket connectionSocket, InetSocketAddress client) throws IOException {
        DatagramPacket reply = new DatagramPacket(new byte[1], 1);
        connectionSocket.setSoTimeout(Connection.HANDSHAKE_RETRY_MILLIS);
        for (int i = 0; i < 5; i++) {
            connectionSocket.send(new DatagramPacket(new byte[]{Connection.WELCOME}, 1, client));
            try {
                do {
                    connectionSocket.receive(reply);
                } while (!client.equals(reply.getSocketAddress()));
                return true;
            } catch (SocketTimeoutException e) {
                // the answer is sent again
            }
        }
        return false;
    }

    /** Forgets the answer given to that client address, so that it can open a new connection. */
    public void clearCookieRecord(InetSocketAddress client) {
        cookieRecord.remove(client);
    }

    /** Stops listening: a waiting or later accept throws an InterruptedIOException. */
    public void close() {
        closed = true;
        if (socket != null) {
            socket.close();
            synchronized (receiving) {
                // entered once the accepting thread has left the socket, whose port is then free
            }
        }
    }

    public void registerPrivateKeyPasswordProvider(Function<String, String> passwordProvider) {
        this.passwordProvider = passwordProvider;
    }

    public void registerOnWrongPrivateKeyPasswordProvidedCallback(Predicate<String> onWrongPassword) {
        this.onWrongPassword = onWrongPassword;
    }
}
