package us.quadenia.jmockets;

import java.io.IOException;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bouncycastle.tls.DatagramTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

import us.quadenia.jmockets.congestion.CongestionControl;
import us.quadenia.jmockets.congestion.CongestionReport;
import us.quadenia.jmockets.connection.ConnectResult;
import us.quadenia.jmockets.connection.ConnectionParameters;
import us.quadenia.jmockets.grpc.MLCommand;
import us.quadenia.jmockets.packet.send.SendParam;

/**
 * A message-oriented connection over UDP: messages are sent reliably or not, sequenced or not, with a priority,
 * fragmented to the MTU and reassembled.
 */
public class JMocket {
    private static final Logger logger = LoggerFactory.getLogger(JMocket.class);

    public static final long DEFAULT_CONNECT_TIMEOUT_MILLIS = 30_000;
    private static final SendParam DEFAULT_SEND_PARAM = SendParam.Builder.newInstance().build();

    /**
     * Called while nothing has been heard from the peer past the unreachable time-out, again at each keep-alive
     * interval; returning true closes the mocket.
     */
    @FunctionalInterface
    public interface PeerUnreachableWarningCallback {
        boolean peerUnreachableWarning(Object arg, long millisSinceLastContact);
    }

    private final ConnectionParameters params;
    private final CongestionControl congestionControl;
    private final InetSocketAddress localAddress;
    private DatagramSocket socket;
    private volatile Connection connection;
    private volatile InetSocketAddress remoteAddress;
    private BlockingQueue<CongestionReport> reports;
    private BlockingQueue<MLCommand> commands;
    private volatile PeerUnreachableWarningCallback callback;
    private volatile Object callbackArg;
    private volatile short trainLength;
    private volatile int trainIntervalMillis;
    private Function<String, String> passwordProvider;
    private Predicate<String> onWrongPassword;

    JMocket(ConnectionParameters params, CongestionControl congestionControl, InetSocketAddress localAddress,
            DatagramSocket socket) {
        this.params = params;
        this.congestionControl = congestionControl;
        this.localAddress = localAddress;
        this.socket = socket;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private CongestionControl congestionControl;
        private String configurationFile;

        public Builder congestionControl(CongestionControl congestionControl) {
            this.congestionControl = congestionControl;
            return this;
        }

        /** A YAML file of connection parameters, by the names of {@link JMocket#getConfiguration()}. */
        public Builder pathToConfigurationFile(String path) {
            this.configurationFile = path;
            return this;
        }

        /** Builds a mocket on an ephemeral UDP port. */
        public JMocket build() throws SocketException {
            return build(null);
        }

        /** Builds a mocket bound to the given local address. */
        public JMocket build(InetSocketAddress localAddress) throws SocketException {
            ConnectionParameters params = new ConnectionParameters();
            if (configurationFile != null) {
                try (Reader reader = Files.newBufferedReader(Path.of(configurationFile))) {
                    Map<String, Object> values = new Yaml().load(reader);
                    // Every value must be a number; any other value raises an error, reported with
                    // the file name.
                    values.forEach((name, value) -> params.set(name, ((Number) value).longValue()));
                } catch (IOException | RuntimeException e) {
                    throw new IllegalArgumentException("Cannot read the configuration file " + configurationFile
                            + ": " + e, e);
                }
            }
            // The socket is bound at build, so the local port is known before connecting.
            return new JMocket(params, congestionControl, localAddress, Connection.openSocket(localAddress));
        }
    }

    public ConnectResult connect(InetSocketAddress address) {
        return connect(address, DEFAULT_CONNECT_TIMEOUT_MILLIS);
    }

    /**
     * Sends the handshake to a {@link JMocketServer}, again until it answers or the time-out runs out, and confirms
     * the answer.
     */
    public ConnectResult connect(InetSocketAddress address, long timeoutMillis) {
        return connect(address, timeoutMillis, null);
    }

    /**
     * Connects, then runs a DTLS 1.2 handshake over the connection, whose packets then all travel in DTLS records.
     * The credentials are PEM files in the folder of the system property jmockets.dtls.dir (default conf/dtls):
     * ca.pem, which the peer's certificate must be signed by, and ed25519-cert.pem with its key ed25519-key.pem.
     * @param signatureAlgorithm the TLS SignatureAlgorithm of the credentials: ed25519 (7)
     */
    public ConnectResult connectWithDTLS(InetSocketAddress address, short signatureAlgorithm) {
        Dtls dtls;
        try {
            dtls = Dtls.load(signatureAlgorithm, passwordProvider, onWrongPassword);
        } catch (IOException e) {
            logger.error("Cannot read the DTLS credentials: {}", e.getMessage());
            return ConnectResult.ERROR;
        }
        return connect(address, DEFAULT_CONNECT_TIMEOUT_MILLIS, dtls);
    }

    private synchronized ConnectResult connect(InetSocketAddress address, long timeoutMillis, Dtls dtls) {
        // One connection at a time; a closed one can be replaced.
        if (connection != null && !connection.isClosed()) {
            return ConnectResult.ERROR;
        }
        try {
            // A close releases the socket, so a later connect opens a new one on the same local
            // address.
            if (socket == null || socket.isClosed()) {
                socket = Connection.openSocket(localAddress);
            }
            long deadline = System.currentTimeMillis() + timeoutMillis;
            // Only the first byte of the answer matters; longer datagrams are cut to this size.
            byte[] buf = new byte[Connection.HEADER_SIZE];
            DatagramPacket reply = new DatagramPacket(buf, buf.length);
            while (true) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    return ConnectResult.TIMEOUT;
                }
                socket.send(new DatagramPacket(new byte[]{Connection.HELLO}, 1, address));
                // At most the retry interval and at least 1 ms, since remaining is positive here;
                // 0 would mean no time-out.
                socket.setSoTimeout((int) Math.min(remaining, Connection.HANDSHAKE_RETRY_MILLIS));
                try {
                    socket.receive(reply);
                    // Other datagrams are ignored and the handshake goes out again.
                    if (reply.getLength() > 0 && buf[0] == Connection.WELCOME) {
                        break;
                    }
                } catch (SocketTimeoutException e) {
                    // the handshake is sent again
                }
            }
            // confirms the answer from where the connection talks
            socket.send(new DatagramPacket(new byte[]{Connection.KEEP_ALIVE}, 1, reply.getSocketAddress()));
            // The peer is the answer's sender, which can differ from the address the handshake
            // went to.
            start((InetSocketAddress) reply.getSocketAddress(), dtls, true);
            return ConnectResult.SUCCESS;
        } catch (IOException e) {
            logger.error("Connection to {} failed", address, e);
            // Closed so that the next connect opens a fresh socket.
            socket.close();
            return ConnectResult.ERROR;
        }
    }

    /** Starts the connection with the peer over this mocket's socket, after a DTLS handshake when dtls is given. */
    void start(InetSocketAddress remote, Dtls dtls, boolean client) throws IOException {
        DatagramTransport transport = new UdpLink(socket, remote, params);
        if (dtls != null) {
            transport = client ? dtls.connect(transport) : dtls.accept(transport);
        }
        // The congestion control is initialised once per mocket; its report queue holds 1000
        // reports, and further ones are dropped while it is full.
        if (congestionControl != null && reports == null) {
            reports = new LinkedBlockingQueue<>(1000);
            commands = new LinkedBlockingQueue<>();
            congestionControl.init(reports, commands);
        }
        Connection c = new Connection("JMocket-" + socket.getLocalPort(), transport, params, congestionControl,
                reports, commands);
        // The callback and train settings registered before connecting apply to the new
        // connection.
        c.setCallback(callback, callbackArg);
        c.setPacketTrain(trainLength, trainIntervalMillis);
        // Set before the connection is published, so a caller who sees a connection also sees its
        // peer.
        remoteAddress = remote;
        connection = c;
        c.start();
    }

    /** Answers a repeated handshake of the peer with the same answer, while the connection is open. */
    void welcome(InetSocketAddress client) throws IOException {
        Connection c = connection;
        if (c != null && !c.isClosed()) {
            socket.send(new DatagramPacket(new byte[]{Connection.WELCOME}, 1, client));
        }
    }

    /**
     * Queues a message; blocks while the outgoing queue is full.
     * @return 0 once queued, negative when not connected or closed
     */
    public int send(byte[] buf, int offset, int length, SendParam param) {
        Connection c = connection;
        // -1 before any connection.
        return c == null ? -1 : c.send(buf, offset, length, param);
    }

    /** Sends a reliable, sequenced message of default priority. */
    public int send(byte[] buf, int length) {
        return send(buf, 0, length, DEFAULT_SEND_PARAM);
    }

    /**
     * @param timeoutMillis how long to wait for a message; <= 0 waits until one arrives or the connection ends
     * @return the size of the next message, left queued; 0 on time-out; negative when closed and nothing is left
     */
    public int getNextMessageSize(long timeoutMillis) {
        Connection c = connection;
        return c == null ? -1 : c.getNextMessageSize(timeoutMillis);
    }

    public int receive(byte[] buf, int length) {
        return receive(buf, length, 0);
    }

    /**
     * Copies the next message into buf.
     * @return its size; 0 on time-out; negative when closed and nothing is left, or when the message does not fit
     * in length (it stays queued)
     */
    public int receive(byte[] buf, int length, long timeoutMillis) {
        Connection c = connection;
        return c == null ? -1 : c.receive(buf, length, timeoutMillis);
    }

    /**
     * Waits, at most the linger time, until the queued reliable data is acknowledged, tells the peer and releases
     * the socket, the threads and the congestion control.
     */
    public void close() {
        Connection c = connection;
        if (c != null) {
            c.close(true, true);
            // Waits also when another thread's close is in progress, since that makes this close
            // return early.
            c.awaitReleased();
        } else if (socket != null) {
            socket.close();
        }
    }

    public void registerPeerUnreachableWarningCB(PeerUnreachableWarningCallback callback, Object arg) {
        // Kept so the callback also applies to later connections.
        this.callback = callback;
        this.callbackArg = arg;
        Connection c = connection;
        if (c != null) {
            c.setCallback(callback, arg);
        }
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    /** Runs the consumer on this mocket's live parameters: the changes apply to what follows. */
    public void changeConfiguration(Consumer<ConnectionParameters> change) {
        // Changes run under the parameters' monitor, one consumer at a time.
        synchronized (params) {
            change.accept(params);
        }
    }

    /** Every connection parameter by its name, durations in milliseconds. */
    public HashMap<String, Long> getConfiguration() {
        return params.toMap();
    }

    /**
     * From now on data packets leave in marked trains of trainLength packets, with intervalMillis between trains;
     * the receiving mocket logs the bandwidth each whole train shows.
     */
    public void setPacketTrainEstimation(short trainLength, int intervalMillis) {
        // Kept so the trains also apply to later connections.
        this.trainLength = trainLength;
        this.trainIntervalMillis = intervalMillis;
        Connection c = connection;
        if (c != null) {
            c.setPacketTrain(trainLength, intervalMillis);
        }
    }

    /** Asked, with the key's file name, for the password of an encrypted DTLS private key. */
    public void registerPrivateKeyPasswordProvider(Function<String, String> passwordProvider) {
        this.passwordProvider = passwordProvider;
    }

    /** Called, with the key's file name, when the password was wrong: true asks the provider again. */
    public void registerOnWrongPrivateKeyPasswordProvidedCallback(Predicate<String> onWrongPassword) {
        this.onWrongPassword = onWrongPassword;
    }
}
