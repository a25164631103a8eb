package us.quadenia.jmockets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.function.BiPredicate;

/**
 * A UDP relay between a client and a JMocketServer: the client connects to the relay, which passes its packets on
 * from its own back socket, to the server's listening port and then to the port the server answers from. A filter
 * decides, per packet and direction, whether it passes.
 */
final class Relay implements AutoCloseable {
    /**
     * Both sockets take ephemeral loopback ports. Clients send to front, and back talks to the
     * server.
     */
    private final DatagramSocket front = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
    private final DatagramSocket back = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
    /**
     * These are volatile because each is written by one relay thread and read by the other.
     */
    private volatile InetSocketAddress client;
    private volatile InetSocketAddress server;

    /** @param pass (packet, fromClient) -> whether it is passed on */
    Relay(InetSocketAddress server, BiPredicate<DatagramPacket, Boolean> pass) throws IOException {
        // This starts as the listening port. The first server packet replaces it with the port the
        // server answers from.
        this.server = server;
        start(front, true, pass);
        start(back, false, pass);
    }

    InetSocketAddress address() {
        return (InetSocketAddress) front.getLocalSocketAddress();
    }

    private void start(DatagramSocket from, boolean fromClient, BiPredicate<DatagramPacket, Boolean> pass) {
        Thread thread = new Thread(() -> {
            // 65536 bytes hold any UDP datagram.
            byte[] buf = new byte[65536];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                while (true) {
                    // setData resets the length to the whole buffer. Otherwise receive would
                    // truncate to the previous packet's length.
                    packet.setData(buf);
                    from.receive(packet);
                    if (fromClient) {
                        client = (InetSocketAddress) packet.getSocketAddress();
                    } else {
                        server = (InetSocketAddress) packet.getSocketAddress();
                    }
                    // The sender's address is updated even when the filter drops the packet.
                    if (pass.test(packet, fromClient)) {
                        packet.setSocketAddress(fromClient ? server : client);
                        (fromClient ? back : front).send(packet);
                    }
                }
            } catch (IOException e) {
                // Closing a socket makes receive throw, which ends the thread quietly. Any other
                // IOException escapes the thread.
                if (!from.isClosed()) {
                    throw new UncheckedIOException(e);
                }
            }
        });
        // A daemon thread does not keep the JVM alive if a relay is left open.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        front.close();
        back.close();
    }
}
