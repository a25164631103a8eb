/*
 * Drives a JMocketServer by hand from a plain DatagramSocket: the handshake helper sends HELLO,
 * expects WELCOME and answers KEEP_ALIVE to the connection's address, then one test sends raw data
 * packets and another repeats the handshake to see the server's cookie record at work. Each test
 * closes the server in finally.
 */
package us.quadenia.jmockets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static us.quadenia.jmockets.Peers.freePort;
import static us.quadenia.jmockets.Peers.loopback;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** A socket of the test speaks the protocol to a JMocketServer, packet by packet. */
class ProtocolTest {

    @Test
    void anUnreliableSequencedMessageOlderThanOneDeliveredIsDropped() throws Exception {
        int port = freePort();
        JMocketServer server = Peers.listening(port);
        try (DatagramSocket client = new DatagramSocket(loopback(0))) {
            Future<JMocket> accepted = Peers.POOL.submit(() -> server.accept());
            SocketAddress connection = handshake(client, loopback(port));
            JMocket peer = accepted.get(5, TimeUnit.SECONDS);
            // Message 1 goes first, so message 0 arrives older than one already delivered.
            for (int messageId : new int[]{1, 0}) {
                // unreliable, sequenced, a single fragment whose payload is its message id
                byte[] packet = ByteBuffer.allocate(Connection.HEADER_SIZE + 1).put(Connection.DATA).put((byte) 2)
                        .putShort((short) 0).putInt(messageId).putInt(0).putInt(messageId)
                        .putShort((short) 0).putShort((short) 1).putInt(0).put((byte) messageId).array();
                client.send(new DatagramPacket(packet, packet.length, connection));
            }
            byte[] buf = new byte[1];
            // Message 1 is delivered.
            assertEquals(1, peer.receive(buf, 1, 5000));
            assertEquals(1, buf[0]);
            // No further message arrives within 300 ms: message 0 was dropped, not queued.
            assertEquals(0, peer.getNextMessageSize(300));
            peer.close();
        } finally {
            server.close();
        }
    }

    @Test
    void aRepeatedHandshakeGetsTheSameAnswerUntilTheCookieRecordIsCleared() throws Exception {
        int port = freePort();
        JMocketServer server = Peers.listening(port);
        try (DatagramSocket client = new DatagramSocket(loopback(0))) {
            Future<JMocket> first = Peers.POOL.submit(() -> server.accept());
            SocketAddress answer = handshake(client, loopback(port));
            first.get(5, TimeUnit.SECONDS);

            Future<JMocket> second = Peers.POOL.submit(() -> server.accept());
            // Repeating the handshake from the same client port gets the same connection address,
            // and the second accept does not complete.
            assertEquals(answer, handshake(client, loopback(port)));
            assertFalse(second.isDone());

            // Clearing the record for this client address lets the next handshake open a new
            // connection, which completes the second accept.
            server.clearCookieRecord((InetSocketAddress) client.getLocalSocketAddress());
            assertNotEquals(answer, handshake(client, loopback(port)));
            second.get(5, TimeUnit.SECONDS);
        } finally {
            server.close();
        }
    }

    /** Sends a handshake, confirms the answer and returns the address it came from: that of the connection. */
    private static SocketAddress handshake(DatagramSocket client, InetSocketAddress server) throws Exception {
        client.send(new DatagramPacket(new byte[]{Connection.HELLO}, 1, server));
        DatagramPacket welcome = new DatagramPacket(new byte[1], 1);
        // A missing answer fails after 5 s instead of blocking forever.
        client.setSoTimeout(5000);
        client.receive(welcome);
        assertEquals(Connection.WELCOME, welcome.getData()[0]);
        // KEEP_ALIVE goes to the address WELCOME came from, not to the listening port; the tests
        // expect accept to finish after this.
        client.send(new DatagramPacket(new byte[]{Connection.KEEP_ALIVE}, 1, welcome.getSocketAddress()));
        return welcome.getSocketAddress();
    }
}
