/*
 * Carries messages between two peers over a datagram transport, each sent reliably or not,
 * sequenced or not, and with a priority. send() splits a message into fragments that fit the
 * transport's send limit, each behind a 24-byte header, and queues them by priority. A sender
 * thread moves queued packets into flight within the congestion window, re-queues reliable ones
 * whose acknowledgement comes too late, sends keep-alives and feeds an optional congestion
 * controller with reports. A receiver thread acknowledges data, drops repeats, reassembles
 * fragments and queues complete messages for receive() and getNextMessageSize(). One lock guards
 * this shared state, and its wait and notifyAll calls also make application calls and both threads
 * block and wake each other; start() must follow construction, and close() moves through the
 * closing, closed and released states.
 */
package us.quadenia.jmockets;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.tls.DatagramTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.congestion.CongestionControl;
import us.quadenia.jmockets.congestion.CongestionReport;
import us.quadenia.jmockets.congestion.CongestionReport.ReportType;
import us.quadenia.jmockets.connection.ConnectionParameters;
import us.quadenia.jmockets.grpc.MLCommand;
import us.quadenia.jmockets.packet.send.SendParam;

/**
 * One connection of a mocket: the queue of what is to be sent, what is in flight, what was received, and the two
 * daemon threads that move them over the connection's transport (plain UDP or DTLS).
 */
final class Connection {
    private static final Logger logger = LoggerFactory.getLogger(Connection.class);

    // packet types: the first byte of every packet
    static final byte HELLO = 1;
    static final byte WELCOME = 2;
    static final byte DATA = 3;
    static final byte ACK = 4;
    static final byte KEEP_ALIVE = 5;
    /**
     * DATA, ACK and CLOSE are the only types that change state on arrival; every packet refreshes
     * lastHeard, which is all a KEEP_ALIVE does at the peer.
     */
    static final byte CLOSE = 6;

    // DATA header: type, flags, tag, packet sequence number (new at each transmission, acknowledged), reliable
    // sequence number (kept by retransmissions), message id, fragment index, fragment count, train id, train index,
    // train length; then the payload
    static final int HEADER_SIZE = 24;
    /**
     * Flag bits of the header's second byte; RELIABLE and SEQUENCED together, values 0 to 3, index
     * nextMessageId and form the receiver's channel.
     */
    private static final int RELIABLE = 1;
    private static final int SEQUENCED = 2;
    /**
     * Set by next() on packets that leave in a train and cleared otherwise, since a retransmitted
     * packet keeps the flags byte of its earlier sending.
     */
    private static final int TRAIN = 4;

    /** interval of the handshake's retransmissions */
    static final int HANDSHAKE_RETRY_MILLIS = 500;
    /**
     * Keep-alive after 1 s without sending, warning callback after 3 s without hearing from the
     * peer, and a report every 500 ms.
     */
    static final long KEEP_ALIVE_INTERVAL_MILLIS = 1000;
    static final long UNREACHABLE_TIMEOUT_MILLIS = 3000;
    static final long REPORT_INTERVAL_MILLIS = 500;
    /** bytes waiting in the outgoing queue above which send() blocks */
    static final int QUEUE_LIMIT = 1 << 20;
    /**
     * A requested size for the socket's kernel buffers; the operating system may grant less.
     */
    private static final int SOCKET_BUFFER_SIZE = 4 << 20;
    /**
     * Lower bound of the time-out computed from RTT samples.
     */
    private static final long MIN_RTO_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    /** connections whose accepted reliable data is delivered at JVM exit */
    private static final Set<Connection> OPEN = ConcurrentHashMap.newKeySet();

    static {
        // The sender and receiver threads are daemons and would stop at exit with data still
        // queued; the hook gives each open connection, one after another, its linger time.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> OPEN.forEach(Connection::flush), "JMocket-shutdown"));
    }

    private final String name;
    private final DatagramTransport transport;
    private final ConnectionParameters params;
    private final CongestionControl congestionControl;
    private final BlockingQueue<CongestionReport> reports;
    private final BlockingQueue<MLCommand> commands;
    /**
     * Guards all state below except the volatile fields and the rx train fields.
     */
    private final Object lock = new Object();

    // sending side
    private final PriorityQueue<OutPacket> queue = new PriorityQueue<>();
    /**
     * Keyed by packet sequence number; insertion order is sending order and sentAt grows with it,
     * so expire() can stop at the first packet still within time.
     */
    private final LinkedHashMap<Integer, OutPacket> inFlight = new LinkedHashMap<>();
    /**
     * Indexed by the RELIABLE|SEQUENCED flags, so each of the four channels numbers its messages
     * 0, 1, 2 and so on independently.
     */
    private final int[] nextMessageId = new int[4];
    /**
     * Bytes of the queued packets, headers included; send() blocks on it.
     */
    private int queuedBytes;
    private int inFlightBytes;
    /**
     * nextPsn is fresh at each transmission, so an acknowledgement names one transmission; nextRsn
     * is shared by all reliable fragments and kept by their retransmissions.
     */
    private int nextPsn;
    private int nextRsn;
    /**
     * Tie-break that keeps packets of equal priority in the order send() queued them.
     */
    private long order;
    /**
     * -1 until a congestion controller sends a window; from then on its latest value replaces the
     * Trm parameter.
     */
    private long windowCommand = -1;
    /**
     * -1 means no RTT sample yet; until the first acknowledgement rto stays at its initial 1 s.
     */
    private long srtt = -1;
    private long rttVar;
    private long rto = TimeUnit.SECONDS.toNanos(1);
    /**
     * A trainLength of 0 or 1 sends no trains; trainPos is the index of the next packet within the
     * current train.
     */
    private int trainLength;
    private long trainIntervalNanos;
    private short trainId;
    private int trainPos;
    private long nextTrainAt;
    /**
     * Written by both threads through transmit() and read by the sender thread to time
     * keep-alives.
     */
    private volatile long lastSent;

    // receiving side
    private final ArrayDeque<byte[]> delivered = new ArrayDeque<>();
    /**
     * Partial messages keyed by channel in the high 32 bits and message id in the low 32.
     */
    private final HashMap<Long, Assembly> assemblies = new HashMap<>();
    /**
     * Reliable sequenced messages waiting for every lower id; nextInOrder is the id due next.
     */
    private final HashMap<Integer, byte[]> outOfOrder = new HashMap<>();
    /**
     * Reliable sequence numbers seen at or above rsnFloor, the lowest number not yet seen;
     * together they tell first arrivals from repeats.
     */
    private final HashSet<Integer> rsnAbove = new HashSet<>();
    private int rsnFloor;
    private int nextInOrder;
    /**
     * Id of the last unreliable sequenced message delivered; -1 lets id 0 through.
     */
    private int lastUnreliableSequenced = -1;
    /**
     * Only the receiver thread touches these, so they live outside the lock.
     */
    private short rxTrainId;
    private int rxTrainNext = -1;
    private long rxTrainStart;
    private long rxTrainBytes;
    /**
     * Refreshed by any received packet and read by the sender thread for the unreachable warning.
     */
    private volatile long lastHeard;

    // figures of the current report interval
    private long nextReport;
    private long sentBytes;
    private long goodBytes;
    private long rcvBytes;
    private long retransmissions;
    private long losses;
    private long lastRtt;
    private long minRtt;

    private volatile JMocket.PeerUnreachableWarningCallback callback;
    private volatile Object callbackArg;
    /**
     * Earliest time of the next unreachable warning; only the sender thread uses it.
     */
    private long warnAt;

    private Thread receiver;
    /**
     * closing makes send() refuse and wakes its blocked callers, closed stops both threads, and
     * released marks the transport and congestion control as closed.
     */
    private boolean closing;
    private volatile boolean closed;
    private boolean released;

    Connection(String name, DatagramTransport transport, ConnectionParameters params, CongestionControl congestionControl,
               BlockingQueue<CongestionReport> reports, BlockingQueue<MLCommand> commands) {
        this.name = name;
        this.transport = transport;
        this.params = params;
        this.congestionControl = congestionControl;
        this.reports = reports;
        this.commands = commands;
        // The first keep-alive is due after 1 s of silence and the first warning after 3 s, while
        // the first train may start at once.
        long now = System.nanoTime();
        lastHeard = lastSent = warnAt = nextTrainAt = now;
        nextReport = now + TimeUnit.MILLISECONDS.toNanos(REPORT_INTERVAL_MILLIS);
    }

    static DatagramSocket openSocket(InetSocketAddress localAddress) throws SocketException {
        // A null address binds an ephemeral port.
        DatagramSocket socket = localAddress == null ? new DatagramSocket() : new DatagramSocket(localAddress);
        socket.setReceiveBufferSize(SOCKET_BUFFER_SIZE);
        socket.setSendBufferSize(SOCKET_BUFFER_SIZE);
        return socket;
    }

    void start() {
        // Registered before the threads start, so the shutdown hook covers data queued from the
        // first send.
        OPEN.add(this);
        Thread sender = daemon(name + "-sender", this::sendLoop);
        receiver = daemon(name + "-receiver", this::receiveLoop);
        sender.start();
        receiver.start();
    }

    private static Thread daemon(String name, Runnable loop) {
        Thread thread = new Thread(loop, name);
        thread.setDaemon(true);
        return thread;
    }

    boolean isClosed() {
        return closed;
    }

    void setCallback(JMocket.PeerUnreachableWarningCallback callback, Object arg) {
        this.callbackArg = arg;
        this.callback = callback;
    }

    /**
     * Position 0 makes the next packet open a new train and cuts short a train being sent.
     */
    void setPacketTrain(short length, int intervalMillis) {
        synchronized (lock) {
            trainLength = length;
            trainIntervalNanos = TimeUnit.MILLISECONDS.toNanos(intervalMillis);
            trainPos = 0;
        }
    }

    int send(byte[] buf, int offset, int length, SendParam param) {
        int payload;
        try {
            // Each fragment carries at most the transport's current send limit less the header.
            payload = transport.getSendLimit() - HEADER_SIZE;
        } catch (IOException e) {
            return -1;
        }
        // Ceiling division, at least 1 so an empty message still travels: a send limit of 1400
        // gives 1376 bytes of payload, and 3000 bytes give (3000 + 1375) / 1376 = 3 fragments of
        // 1376, 1376 and 248 bytes.
        int count = Math.max(1, (length + payload - 1) / payload);
        if (count > 0xffff) {
            return -1; // the fragment index and count travel in 16 bits
        }
        int flags = (param.isReliable() ? RELIABLE : 0) | (param.isSequenced() ? SEQUENCED : 0);
        synchronized (lock) {
            try {
                // An empty queue admits a message of any size, so one larger than QUEUE_LIMIT is
                // not blocked forever; next() and close() end this wait.
                while (!closing && queuedBytes > 0 && queuedBytes + length > QUEUE_LIMIT) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
            // A close that began during the wait refuses the message.
            if (closing) {
                return -1;
            }
            // All fragments share the channel's message id, by which the receiver reassembles
            // them.
            int messageId = nextMessageId[flags]++;
            for (int i = 0; i < count; i++) {
                int from = offset + i * payload;
                int size = Math.min(payload, offset + length - from);
                // The PSN and the train field stay 0 here and are written by next() at each
                // transmission; each reliable fragment takes its own RSN.
                ByteBuffer packet = ByteBuffer.allocate(HEADER_SIZE + size)
                        .put(DATA).put((byte) flags).putShort(param.getTag())
                        .putInt(0).putInt(param.isReliable() ? nextRsn++ : 0).putInt(messageId)
                        .putShort((short) i).putShort((short) count).putInt(0)
                        .put(buf, from, size);
                queue.add(new OutPacket(packet.array(), param.isReliable(), param.getPriority(), order++));
                queuedBytes += packet.capacity();
            }
            // Wakes the sender thread from its 10 ms wait.
            lock.notifyAll();
        }
        return 0;
    }

    int getNextMessageSize(long timeoutMillis) {
        synchronized (lock) {
            byte[] message = awaitMessage(timeoutMillis);
            // -1 only when closed with nothing left, since messages delivered before the close can
            // still be read.
            return message != null ? message.length : closed ? -1 : 0;
        }
    }

    int receive(byte[] buf, int length, long timeoutMillis) {
        synchronized (lock) {
            byte[] message = awaitMessage(timeoutMillis);
            if (message == null) {
                return closed ? -1 : 0;
            }
            if (message.length > length) {
                // The message stays at the head, so the caller can try again with a larger buffer.
                return -2;
            }
            delivered.poll();
            System.arraycopy(message, 0, buf, 0, message.length);
            return message.length;
        }
    }

    /**
     * Closes the connection: waits, at most the linger time, until the queued reliable data is acknowledged, tells
     * the peer, then releases the transport and the congestion control.
     */
    void close(boolean linger, boolean tellPeer) {
        synchronized (lock) {
            // With closing set, send() refuses new messages while the sender thread keeps draining
            // the queue during the linger.
            closing = true;
            lock.notifyAll();
            if (linger) {
                // Returns once everything is acknowledged, another close sets closed, or the
                // linger time runs out.
                awaitFlushed(params.getConnLingerTime().toNanos(), false);
            }
            // A concurrent close got here first; JMocket.close() then waits for its end through
            // awaitReleased().
            if (closed) {
                return;
            }
            // Wakes the sender thread, which then returns, and readers waiting in awaitMessage().
            closed = true;
            lock.notifyAll();
        }
        if (tellPeer) {
            // Sent outside the lock; the peer closes on it without answering.
            transmit(new byte[]{CLOSE});
        }
        OPEN.remove(this);
        try {
            transport.close();
            // the socket's port is free once its reader has left
            if (Thread.currentThread() != receiver) {
                receiver.join();
            }
        } catch (IOException e) {
            logger.debug("{}: closing the transport failed: {}", name, e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (congestionControl != null) {
            congestionControl.close();
        }
        synchronized (lock) {
            // Wakes awaitReleased() and a shutdown flush waiting for this close.
            released = true;
            lock.notifyAll();
        }
        logger.debug("{}: closed", name);
    }

    /** Waits until a close, of this or another thread, has released the connection. */
    void awaitReleased() {
        synchronized (lock) {
            try {
                while (!released) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * At JVM exit: waits, at most the linger time, until the queued reliable data is acknowledged, or until a close
     * in progress ends, without closing the connection.
     */
    private void flush() {
        synchronized (lock) {
            // Flush mode: a close in progress is waited for until release, not interrupted.
            awaitFlushed(params.getConnLingerTime().toNanos(), true);
        }
    }

    private void awaitFlushed(long timeoutNanos, boolean untilReleased) {
        long deadline = System.nanoTime() + timeoutNanos;
        try {
            // In close mode the wait ends when closed is set or all is flushed; in flush mode it
            // ends at release, and during a close flushed queues do not end it, so the JVM does
            // not exit mid-close.
            while (untilReleased ? !released && (closing || !flushed()) : !closed && !flushed()) {
                // Whole milliseconds: less than 1 ms left counts as expired, since wait(0) would
                // wait without limit.
                long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (remaining <= 0) {
                    return;
                }
                lock.wait(remaining);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whether all that was queued has been acknowledged, or given up for unreliable packets. */
    private boolean flushed() {
        // Unreliable packets stay in flight until acknowledged or expired, so they also delay
        // this.
        return queue.isEmpty() && inFlight.isEmpty();
    }

    private byte[] awaitMessage(long timeoutMillis) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        try {
            // Stops as soon as a message is there, even after closed, so leftovers stay readable.
            while (delivered.isEmpty() && !closed) {
                // A time-out of 0 or less waits until a message arrives or the close wakes it.
                if (timeoutMillis <= 0) {
                    lock.wait();
                } else {
                    long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                    if (remaining <= 0) {
                        break;
                    }
                    lock.wait(remaining);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return delivered.peek();
    }

    private void sendLoop() {
        long keepAlive = TimeUnit.MILLISECONDS.toNanos(KEEP_ALIVE_INTERVAL_MILLIS);
        long unreachable = TimeUnit.MILLISECONDS.toNanos(UNREACHABLE_TIMEOUT_MILLIS);
        while (true) {
            byte[] packet = null;
            long silence = -1;
            // Read once per round; the callback itself runs after the lock is released.
            JMocket.PeerUnreachableWarningCallback warning = callback;
            synchronized (lock) {
                if (closed) {
                    return;
                }
                long now = System.nanoTime();
                // Commands, expiry and the report come before picking a packet, so a new window
                // and re-queued retransmissions take effect in the same round.
                applyCommands();
                expire(now);
                report(now);
                OutPacket next = next(now);
                if (next != null) {
                    packet = next.bytes;
                } else if (now - lastSent >= keepAlive) {
                    packet = new byte[]{KEEP_ALIVE};
                }
                // now - warnAt >= 0 limits warnings to one per keep-alive interval: silent since t
                // = 0, the callback runs at about 3 s, 4 s, 5 s, each time with the silence in
                // milliseconds.
                if (warning != null && now - lastHeard >= unreachable && now - warnAt >= 0) {
                    warnAt = now + keepAlive;
                    silence = TimeUnit.NANOSECONDS.toMillis(now - lastHeard);
                }
                // Sleeps only when idle; notifyAll from send(), acknowledgements or close ends the
                // sleep early.
                if (packet == null && silence < 0) {
                    try {
                        lock.wait(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            // Sent outside the lock so the receiver thread can handle acknowledgements meanwhile.
            if (packet != null) {
                transmit(packet);
            }
            if (silence >= 0 && warning.peerUnreachableWarning(callbackArg, silence)) {
                logger.info("{}: peer unreachable for {} ms, closing", name, silence);
                // The next round sees closed and ends this thread.
                close(false, true);
            }
        }
    }

    /** Takes the next packet to send, if the window and the packet train allow it, and puts it in flight. */
    private OutPacket next(long now) {
        OutPacket p = queue.peek();
        // With nothing in flight one packet always goes, even a packet larger than the window;
        // otherwise window 10000, 9000 bytes in flight and a 1400-byte packet give 10400 > 10000
        // and it waits. A train's first packet also waits for nextTrainAt.
        if (p == null || inFlightBytes > 0 && inFlightBytes + p.bytes.length > window()
                || trainLength > 1 && trainPos == 0 && now - nextTrainAt < 0) {
            return null;
        }
        queue.poll();
        queuedBytes -= p.bytes.length;
        int psn = nextPsn++;
        ByteBuffer header = ByteBuffer.wrap(p.bytes).putInt(4, psn);
        if (trainLength > 1) {
            p.bytes[1] |= TRAIN;
            // Train id at 20, index at 22 and length at 23, in the field send() left zero.
            header.putShort(20, trainId).put(22, (byte) trainPos).put(23, (byte) trainLength);
            // After a train's last packet the next train takes a new id and waits
            // trainIntervalNanos.
            if (++trainPos == trainLength) {
                trainPos = 0;
                trainId++;
                nextTrainAt = now + trainIntervalNanos;
            }
        } else {
            p.bytes[1] &= ~TRAIN;
        }
        p.sentAt = now;
        inFlight.put(psn, p);
        inFlightBytes += p.bytes.length;
        sentBytes += p.bytes.length;
        // goodBytes counts the payload of first transmissions only; retransmissions count in
        // sentBytes and retransmissions.
        if (p.retransmission) {
            retransmissions++;
        } else {
            goodBytes += p.bytes.length - HEADER_SIZE;
        }
        // queuedBytes fell, so send() callers blocked on the limit may go on.
        lock.notifyAll();
        return p;
    }

    private long window() {
        return windowCommand >= 0 ? windowCommand : params.getTrm();
    }

    private long rto() {
        return Math.min(rto, params.getMaximumRTO().toNanos());
    }

    /** Packets not acknowledged within the retransmission time-out are lost: the reliable ones are queued again. */
    private void expire(long now) {
        long timeout = rto();
        boolean lost = false;
        for (Iterator<OutPacket> it = inFlight.values().iterator(); it.hasNext(); ) {
            OutPacket p = it.next();
            // In sending order, the first packet still within time ends the scan.
            if (now - p.sentAt < timeout) {
                break;
            }
            it.remove();
            inFlightBytes -= p.bytes.length;
            losses++;
            lost = true;
            if (p.reliable) {
                p.retransmission = true;
                // As a retransmission it sorts ahead of all new data; it keeps its RSN so the
                // receiver can drop a repeat.
                queue.add(p);
                queuedBytes += p.bytes.length;
            }
        }
        if (lost) {
            // Doubles once per round with a loss, up to the maximum, so 200 ms becomes 400 ms; the
            // next acknowledgement recomputes it from the RTT estimates.
            rto = Math.min(2 * timeout, params.getMaximumRTO().toNanos());
        }
    }

    private void applyCommands() {
        if (commands == null) {
            return;
        }
        // Drains every pending command; the last window update wins and other command types are
        // ignored.
        for (MLCommand command; (command = commands.poll()) != null; ) {
            if (command.getCommandType() == MLCommand.CommandType.CONGESTION_WINDOW_UPDATE) {
                windowCommand = command.getValue();
            }
        }
    }

    private void report(long now) {
        if (reports == null || now - nextReport < 0) {
            return;
        }
        nextReport = now + TimeUnit.MILLISECONDS.toNanos(REPORT_INTERVAL_MILLIS);
        // RTTs are kept in nanoseconds and reported in microseconds.
        offer(ReportType.CHUNK_RTT_MICRO, lastRtt / 1000);
        offer(ReportType.MIN_ACK_TIME_MICRO, minRtt / 1000);
        offer(ReportType.SENT_BYTES, sentBytes);
        offer(ReportType.RCV_BYTES, rcvBytes);
        offer(ReportType.SENT_GOOD_BYTES, goodBytes);
        offer(ReportType.UNACK_BYTES, inFlightBytes);
        offer(ReportType.RETRANSMISSIONS, retransmissions);
        offer(ReportType.CUMULATIVE_PACKET_LOSS, losses);
        // last, so that a controller answering it knows the whole interval
        offer(ReportType.CURR_WINDOW_SIZE, window());
        sentBytes = goodBytes = rcvBytes = retransmissions = losses = 0;
    }

    private void offer(ReportType type, long value) {
        // offer drops the report when the queue is full rather than block the sender thread.
        reports.offer(new CongestionReport(type, value));
    }

    private void transmit(byte[] packet) {
        try {
            // The sender thread and the receiver thread, with its acknowledgements, both send, so
            // calls on the transport are serialized.
            synchronized (transport) {
                transport.send(packet, 0, packet.length);
            }
            // Only a successful send postpones the next keep-alive.
            lastSent = System.nanoTime();
        } catch (IOException e) {
            logger.debug("{}: send failed: {}", name, e.toString());
        }
    }

    private void receiveLoop() {
        // Large enough for any UDP datagram.
        byte[] buf = new byte[65536];
        try {
            while (!closed) {
                // The 1 s time-out lets the loop notice closed.
                int n = transport.receive(buf, 0, buf.length, 1000);
                if (n > 0) {
                    handle(buf, n, System.nanoTime());
                }
            }
        } catch (IOException e) {
            // An error once closed is set is ignored; before that it closes the connection without
            // telling the peer.
            if (!closed) {
                logger.warn("{}: receive failed, closing: {}", name, e.toString());
                close(false, false);
            }
        }
    }

    private void handle(byte[] buf, int n, long now) {
        lastHeard = now;
        switch (buf[0]) {
            case DATA -> {
                // A packet too short for the header is dropped unacknowledged.
                if (n < HEADER_SIZE) {
                    return;
                }
                ByteBuffer packet = ByteBuffer.wrap(buf, 0, n);
                // Each data packet is acknowledged by its PSN before repeats are dropped, so a
                // repeat caused by a lost acknowledgement is acknowledged again and the sender
                // stops resending it.
                transmit(ByteBuffer.allocate(5).put(ACK).putInt(packet.getInt(4)).array());
                // Outside the lock, since only this thread uses the train fields.
                timeTrain(packet, n, now);
                synchronized (lock) {
                    rcvBytes += n;
                    onData(packet, n, now);
                }
            }
            case ACK -> {
                synchronized (lock) {
                    onAck(ByteBuffer.wrap(buf).getInt(1), now);
                }
            }
            case CLOSE -> {
                logger.debug("{}: closed by the peer", name);
                close(false, false);
            }
            default -> {
                // keep-alives and repeated handshakes only tell that the peer is there
            }
        }
    }

    private void onAck(int psn, long now) {
        OutPacket p = inFlight.remove(psn);
        // An unknown PSN is a repeated acknowledgement or one for an expired packet, and gives no
        // RTT sample.
        if (p == null) {
            return;
        }
        inFlightBytes -= p.bytes.length;
        long rtt = now - p.sentAt;
        // A first RTT of 100 ms gives srtt 100 ms, rttVar 50 ms and an RTO of 300 ms; a next one
        // of 60 ms gives rttVar (150 + 40) / 4 = 47.5 ms, srtt (700 + 60) / 8 = 95 ms and an RTO
        // of 285 ms.
        if (srtt < 0) {
            srtt = rtt;
            rttVar = rtt / 2;
        } else {
            rttVar = (3 * rttVar + Math.abs(srtt - rtt)) / 4;
            srtt = (7 * srtt + rtt) / 8;
        }
        // Replaces any backoff from expire().
        rto = Math.max(MIN_RTO_NANOS, srtt + 4 * rttVar);
        lastRtt = rtt;
        // 0 stands for no sample yet.
        minRtt = minRtt == 0 ? rtt : Math.min(minRtt, rtt);
        // Wakes the sender thread waiting on the window and close or flush waiting for
        // acknowledgements.
        lock.notifyAll();
    }

    private void onData(ByteBuffer packet, int n, long now) {
        int flags = packet.get(1);
        // Reliable repeats are dropped by RSN before any state changes.
        if ((flags & RELIABLE) != 0 && !firstArrival(packet.getInt(8))) {
            return;
        }
        int channel = flags & (RELIABLE | SEQUENCED);
        int messageId = packet.getInt(12);
        // Checked per fragment, so a late fragment of a message older than the last delivered one
        // is never assembled.
        if (channel == SEQUENCED && messageId <= lastUnreliableSequenced) {
            return;
        }
        // Read as unsigned 16 bits, like the index at 16.
        int count = packet.getChar(18);
        // Copied out because the receive buffer is reused for the next datagram.
        byte[] payload = Arrays.copyOfRange(packet.array(), HEADER_SIZE, n);
        byte[] message = payload;
        if (count > 1) {
            // Channel 3 and id 5 give the key 0x0000000300000005.
            long key = (long) channel << 32 | messageId & 0xffffffffL;
            // the lost fragments of an unreliable message are not sent again: one that stopped coming is given up
            assemblies.entrySet().removeIf(e -> (e.getKey() >>> 32 & RELIABLE) == 0
                    && now - e.getValue().lastArrival > TimeUnit.MILLISECONDS.toNanos(UNREACHABLE_TIMEOUT_MILLIS));
            // The first fragment to arrive fixes the fragment count.
            Assembly assembly = assemblies.computeIfAbsent(key, k -> new Assembly(count));
            assembly.lastArrival = now;
            if (!assembly.add(packet.getChar(16), payload)) {
                return;
            }
            assemblies.remove(key);
            message = assembly.join();
        }
        if (channel == (RELIABLE | SEQUENCED)) {
            // With nextInOrder 4, messages 6 and 5 wait here; when 4 arrives, 4, 5 and 6 are
            // delivered and nextInOrder becomes 7.
            outOfOrder.put(messageId, message);
            for (byte[] next; (next = outOfOrder.remove(nextInOrder)) != null; nextInOrder++) {
                delivered.add(next);
            }
        } else {
            if (channel == SEQUENCED) {
                lastUnreliableSequenced = messageId;
            }
            // Channels 0 and 1 deliver in order of completion.
            delivered.add(message);
        }
        lock.notifyAll();
    }

    /** Whether a reliable packet arrives for the first time (its retransmissions keep its number). */
    private boolean firstArrival(int rsn) {
        // With floor 10, 12 is recorded and 10 then moves the floor to 11; 11 later moves it past
        // 12 to 13, and a repeat of 12 is below the floor.
        if (rsn < rsnFloor || !rsnAbove.add(rsn)) {
            return false;
        }
        while (rsnAbove.remove(rsnFloor)) {
            rsnFloor++;
        }
        return true;
    }

    /**
     * Times the marked packet trains that arrive whole and in order, and logs the bandwidth each one shows: the bytes
     * after its first packet over the time from its first to its last packet.
     */
    private void timeTrain(ByteBuffer packet, int n, long now) {
        if ((packet.get(1) & TRAIN) == 0) {
            rxTrainNext = -1;
            return;
        }
        short id = packet.getShort(20);
        int index = packet.get(22) & 0xff;
        int length = packet.get(23) & 0xff;
        // Timing starts at the arrival of index 0, so its own bytes are not counted; a new index 0
        // also abandons any train in progress.
        if (index == 0) {
            rxTrainId = id;
            rxTrainNext = 1;
            rxTrainStart = now;
            rxTrainBytes = 0;
            return;
        }
        // A packet of another train, or out of turn, abandons the train until the next index 0.
        if (id != rxTrainId || index != rxTrainNext) {
            rxTrainNext = -1;
            return;
        }
        rxTrainBytes += n;
        if (++rxTrainNext == length) {
            // At least 1 ns avoids dividing by zero; two further 1000-byte packets over 2 ms give
            // 2000 * 10^9 / 2,000,000 = 1,000,000 bytes/s.
            long nanos = Math.max(1, now - rxTrainStart);
            logger.info("{}: packet train {} of {} packets: {} bytes in {} us, estimated bandwidth {} bytes/s",
                    name, id, length, rxTrainBytes, nanos / 1000, rxTrainBytes * 1_000_000_000L / nanos);
            rxTrainNext = -1;
        }
    }

    /**
     * bytes are the packet as sent, rewritten by next() at each transmission; retransmission and
     * sentAt change under the connection's lock.
     */
    private static final class OutPacket implements Comparable<OutPacket> {
        final byte[] bytes;
        final boolean reliable;
        final int priority;
        final long order;
        boolean retransmission;
        long sentAt;

        OutPacket(byte[] bytes, boolean reliable, int priority, long order) {
            this.bytes = bytes;
            this.reliable = reliable;
            this.priority = priority;
            this.order = order;
        }

        /** Retransmissions first, then the highest priority, then the oldest. */
        @Override
        public int compareTo(OutPacket o) {
            if (retransmission != o.retransmission) {
                return retransmission ? -1 : 1;
            }
            if (priority != o.priority) {
                // The queue takes the least element, so priority 5 goes before 2.
                return Integer.compare(o.priority, priority);
            }
            return Long.compare(order, o.order);
        }
    }

    /** The fragments of a message received so far. */
    private static final class Assembly {
        /**
         * A slot stays null until its fragment arrives; missing counts the empty slots and size
         * sums the arrived payloads.
         */
        final byte[][] parts;
        int missing;
        int size;
        long lastArrival;

        Assembly(int count) {
            parts = new byte[count][];
            missing = count;
        }

        /** @return whether the message is now complete */
        boolean add(int index, byte[] payload) {
            // Out-of-range or repeated indexes leave the assembly unchanged.
            if (index < parts.length && parts[index] == null) {
                parts[index] = payload;
                size += payload.length;
                missing--;
            }
            return missing == 0;
        }

        /**
         * Called only once missing is 0, so no slot is null.
         */
        byte[] join() {
            byte[] message = new byte[size];
            int at = 0;
            for (byte[] part : parts) {
                System.arraycopy(part, 0, message, at, part.length);
                at += part.length;
            }
            return message;
        }
    }
}
