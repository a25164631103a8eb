/*
 * Exercises JMocket end to end over loopback: one side is built with `JMocket.builder()` and
 * paired through `Peers` with a second JMocket, a bare `DatagramSocket` that never answers, or a
 * `Relay` whose filter drops chosen packets. The tests cover reliable ordering under loss, receive
 * and size queries, send blocking on a full queue, delivery of queued messages after close,
 * priority, MTU changes, unreachable-peer callbacks and packet-train estimation. Each test closes
 * the client, and tests that use a relay run inside try-with-resources.
 */
package us.quadenia.jmockets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static us.quadenia.jmockets.Peers.accept;
import static us.quadenia.jmockets.Peers.freePort;
import static us.quadenia.jmockets.Peers.loopback;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.packet.send.SendParam;

class TransportTest {

    /**
     * Shared by the loss and blocking tests: messages are sent reliably and kept in order.
     */
    private static final SendParam RELIABLE_SEQUENCED = SendParam.Builder.newInstance()
            .setReliable(true).setSequenced(true).build();

    @Test
    void reliableSequencedMessagesArriveOnceWholeAndInOrderThroughLoss() throws Exception {
        // The fixed seed makes the message sizes, the contents and which packets the relay drops
        // the same on every run.
        Random random = new Random(7);
        int port = freePort();
        // a tenth of the data packets and acknowledgements is lost
        try (Relay relay = new Relay(loopback(port), (packet, fromClient) ->
                packet.getData()[0] != Connection.DATA && packet.getData()[0] != Connection.ACK
                        || random.nextInt(10) > 0)) {
            JMocket client = JMocket.builder().build();
            JMocket peer = accept(client, port, relay.address());
            List<byte[]> sent = new ArrayList<>();
            for (int i = 0; i < 200; i++) {
                // Sizes run from 1 to 5000 bytes, so the 5000-byte receive buffer below holds the
                // largest message.
                byte[] message = new byte[1 + random.nextInt(5000)];
                random.nextBytes(message);
                sent.add(message);
                assertEquals(0, client.send(message, 0, message.length, RELIABLE_SEQUENCED));
            }
            byte[] buf = new byte[5000];
            for (byte[] message : sent) {
                // The 10-second timeout leaves room for the retransmissions the relay's losses
                // force.
                int size = peer.receive(buf, buf.length, 10_000);
                assertArrayEquals(message, Arrays.copyOf(buf, size));
            }
            // Once all 200 messages are read, nothing more arrives within 300 ms, so no message
            // was delivered twice.
            assertEquals(0, peer.getNextMessageSize(300));
            client.close();
        }
    }

    @Test
    void nextMessageSizeAndReceiveTellTimeOutTooSmallBufferAndClose() throws Exception {
        JMocket client = JMocket.builder().build();
        JMocket peer = accept(client);
        byte[] buf = new byte[10];
        // With nothing sent yet, both calls return 0 when their 100 ms timeout runs out.
        assertEquals(0, peer.getNextMessageSize(100));
        assertEquals(0, peer.receive(buf, buf.length, 100));

        client.send(new byte[]{1, 2, 3}, 3);
        client.send(new byte[]{4, 5, 6, 7}, 4);
        assertEquals(3, peer.getNextMessageSize(5000));
        // A zero timeout still reports the waiting 3-byte message, and asking twice does not
        // consume it.
        assertEquals(3, peer.getNextMessageSize(0));
        // A 2-byte buffer is too small for the 3-byte message: the call returns a negative value
        // and leaves the message queued, as the next receive shows.
        assertTrue(peer.receive(buf, 2) < 0);
        assertEquals(3, peer.receive(buf, 3));
        assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOf(buf, 3));

        client.close();
        assertTrue(client.send(buf, 1) < 0);
        // The 4-byte message queued before close is still delivered, and only after that do the
        // calls below return negative values.
        assertEquals(4, peer.receive(buf, buf.length, 5000));
        assertTrue(peer.getNextMessageSize(5000) < 0);
        assertTrue(peer.receive(buf, buf.length) < 0);
    }

    @Test
    void sendBlocksWhileTheQueueIsFullAndWakesOnClose() throws Exception {
        // The silent peer never acknowledges, so reliable data piles up in the client's queue
        // until send blocks.
        try (DatagramSocket silentPeer = new DatagramSocket(loopback(0))) {
            JMocket client = Peers.connectTo(JMocket.builder().build(), silentPeer);
            // A short linger keeps close from waiting long on data that can never be acknowledged.
            client.changeConfiguration(parameters -> parameters.setConnLingerTime(Duration.ofMillis(100)));
            Future<Integer> sends = Peers.POOL.submit(() -> {
                // The index returned is the count of sends that returned 0 before a send stopped
                // returning 0.
                for (int i = 0; ; i++) {
                    if (client.send(new byte[1000], 0, 1000, RELIABLE_SEQUENCED) != 0) {
                        return i;
                    }
                }
            });
            // One second without a result shows that a send is blocked rather than failing.
            assertThrows(TimeoutException.class, () -> sends.get(1, TimeUnit.SECONDS));
            client.close();
            int accepted = sends.get(2, TimeUnit.SECONDS);
            // The queue must hold at least as many messages as fit when each one costs its 1000
            // payload bytes plus a header.
            assertTrue(accepted >= Connection.QUEUE_LIMIT / (1000 + Connection.HEADER_SIZE), "accepted " + accepted);
        }
    }

    @Test
    void closeDeliversWhatWasQueued() throws Exception {
        JMocket client = JMocket.builder().build();
        JMocket peer = accept(client);
        byte[] message = new byte[3000];
        for (int i = 0; i < 300; i++) {
            // The first byte tags each message with its index; from 128 on the cast wraps, for
            // example 200 becomes -56, and the check below casts the same way.
            message[0] = (byte) i;
            assertEquals(0, client.send(message, message.length));
        }
        // The client closes right after queuing 300 messages of 3000 bytes, and the peer must
        // still receive every one of them in order.
        client.close();
        byte[] buf = new byte[message.length];
        for (int i = 0; i < 300; i++) {
            assertEquals(message.length, peer.receive(buf, buf.length, 5000));
            assertEquals((byte) i, buf[0]);
        }
        assertTrue(peer.receive(buf, buf.length, 5000) < 0);
    }

    @Test
    void theHighestPriorityLeavesTheQueueFirst() throws Exception {
        int port = freePort();
        AtomicBoolean acknowledge = new AtomicBoolean();
        // Everything from the client passes; acknowledgements from the peer are dropped until the
        // flag is set, so the client's queue fills first.
        try (Relay relay = new Relay(loopback(port), (packet, fromClient) ->
                fromClient || packet.getData()[0] != Connection.ACK || acknowledge.get())) {
            JMocket client = JMocket.builder().build();
            JMocket peer = accept(client, port, relay.address());
            // one packet in flight at a time, unacknowledged until every message is queued
            client.changeConfiguration(parameters -> parameters.set("trm", 1500));
            // Five messages with priority 1 are followed by one with priority 10, and each message
            // carries its priority in its first byte.
            for (byte priority : new byte[]{1, 1, 1, 1, 1, 10}) {
                byte[] message = new byte[1000];
                message[0] = priority;
                client.send(message, 0, message.length, SendParam.Builder.newInstance().setSequenced(false)
                        .setPriority(priority).build());
            }
            acknowledge.set(true);
            byte[] buf = new byte[1000];
            List<Byte> received = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                peer.receive(buf, buf.length, 5000);
                received.add(buf[0]);
            }
            // at most the first message left before the others were queued
            assertTrue(received.indexOf((byte) 10) <= 1, received.toString());
            client.close();
        }
    }

    @Test
    void messagesArriveWholeAcrossAnMtuChange() throws Exception {
        JMocket client = JMocket.builder().build();
        JMocket peer = accept(client);
        byte[] message = new byte[5000];
        new Random(3).nextBytes(message);
        byte[] buf = new byte[message.length];
        // The same 5000-byte message is sent once at each MTU, so it is split into different
        // packet sizes each time.
        for (int mtu : new int[]{1472, 600}) {
            client.changeConfiguration(parameters -> parameters.setMtu(mtu));
            client.send(message, message.length);
            assertEquals(message.length, peer.receive(buf, buf.length, 5000));
            assertArrayEquals(message, buf);
        }
        client.close();
    }

    @Test
    void peerUnreachableCallbackKeepsOrClosesTheConnection() throws Exception {
        try (DatagramSocket silentPeer = new DatagramSocket(loopback(0))) {
            JMocket client = Peers.connectTo(JMocket.builder().build(), silentPeer);
            BlockingQueue<Long> warnings = new LinkedBlockingQueue<>();
            // The first call returns false and keeps the connection open; the second returns true,
            // and afterwards receive fails.
            client.registerPeerUnreachableWarningCB((arg, millis) -> {
                assertEquals("arg", arg);
                warnings.add(millis);
                return warnings.size() == 2;
            }, "arg");
            assertTrue(warnings.poll(10, TimeUnit.SECONDS) >= Connection.UNREACHABLE_TIMEOUT_MILLIS);
            // A plain 100 ms timeout returning 0 shows that the connection survived the first
            // warning.
            assertEquals(0, client.receive(new byte[1], 1, 100));
            // The second warning comes at least one keep-alive interval later, with 100 ms of
            // slack.
            assertTrue(warnings.poll(5, TimeUnit.SECONDS) >= Connection.UNREACHABLE_TIMEOUT_MILLIS
                    + Connection.KEEP_ALIVE_INTERVAL_MILLIS - 100);
            assertTrue(client.receive(new byte[1], 1, 5000) < 0);
        }
    }

    @Test
    void aTrainWithALostPacketGivesNoEstimate() throws Exception {
        // The appender captures the Connection logger's events so the test can check that no
        // packet-train message was logged.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger(Connection.class)).addAppender(log);
        int port = freePort();
        AtomicInteger dataPackets = new AtomicInteger();
        try (Relay relay = new Relay(loopback(port), (packet, fromClient) ->
                packet.getData()[0] != Connection.DATA || dataPackets.incrementAndGet() != 2)) {
            JMocket client = JMocket.builder().build();
            JMocket peer = accept(client, port, relay.address());
            // Estimation uses a short value of 4 with 0 as the second argument; the 5000-byte
            // message spans more than 4 data packets.
            client.setPacketTrainEstimation((short) 4, 0);
            byte[] message = new byte[5000];
            new Random(5).nextBytes(message);
            client.send(message, message.length);
            byte[] buf = new byte[message.length];
            assertEquals(message.length, peer.receive(buf, buf.length, 5000));
            assertArrayEquals(message, buf);
            client.close();
        } finally {
            ((Logger) LoggerFactory.getLogger(Connection.class)).detachAppender(log);
        }
        assertTrue(dataPackets.get() > 4);
        assertTrue(log.list.stream().noneMatch(event -> event.getFormattedMessage().contains("packet train")));
    }
}
