/*
 * Checks congestion control of a JMocket: a MockCC window in CONSTANT mode must cap the data sent
 * to a peer that acknowledges nothing, a custom CongestionControl gets reports of bytes sent and
 * window size and changes the window through the command queue handed to init, and a YAML file
 * sets parameters or makes build throw.
 */
package us.quadenia.jmockets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static us.quadenia.jmockets.Peers.accept;
import static us.quadenia.jmockets.Peers.loopback;

import examples.congestion.mock.MockCC;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import us.quadenia.jmockets.congestion.CongestionControl;
import us.quadenia.jmockets.congestion.CongestionReport;
import us.quadenia.jmockets.congestion.CongestionReport.ReportType;
import us.quadenia.jmockets.congestion.CongestionReport2;
import us.quadenia.jmockets.grpc.MLCommand;

class CongestionTest {

    @Test
    void mockCcWindowBoundsTheBytesInFlight() throws Exception {
        try (DatagramSocket silentPeer = new DatagramSocket(loopback(0))) {
            // 4 << 20 = 4,194,304 bytes holds the whole burst of about 800 KB, so none of it is
            // dropped before being counted.
            silentPeer.setReceiveBufferSize(4 << 20);
            JMocket client = Peers.connectTo(
                    JMocket.builder().congestionControl(new MockCC(MockCC.Mode.CONSTANT)).build(), silentPeer);
            Future<Long> received = Peers.POOL.submit(() -> {
                byte[] buf = new byte[2000];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                // the data packets that arrive before the sender's first retransmission time-out, none acknowledged
                long bytes = 0;
                // After 300 ms without a packet, receive throws SocketTimeoutException and the
                // count so far is returned.
                silentPeer.setSoTimeout(300);
                try {
                    while (true) {
                        // Resets the packet length to the full 2000 bytes; otherwise each receive
                        // would be cut to the previous packet's size.
                        packet.setData(buf);
                        silentPeer.receive(packet);
                        // Counts only datagrams whose first byte is DATA, with their header bytes
                        // included.
                        bytes += buf[0] == Connection.DATA ? packet.getLength() : 0;
                    }
                } catch (SocketTimeoutException e) {
                    return bytes;
                }
            });
            // 1000 × 1000 bytes = 1,000,000, more than the window, so the window alone bounds the
            // data sent.
            for (int i = 0; i < 1000; i++) {
                client.send(new byte[1000], 1000);
            }
            long inFlight = received.get(10, TimeUnit.SECONDS);
            // Passes for 798,977 to 800,000 bytes: at most the window, and short of it by under
            // 1024.
            assertTrue(inFlight <= 800_000 && inFlight > 800_000 - 1024, "in flight: " + inFlight);
            client.changeConfiguration(parameters -> parameters.setConnLingerTime(Duration.ZERO));
            client.close();
        }
    }

    @Test
    void reportsTellTheBytesSentAndTheWindowInForce() throws Exception {
        BlockingQueue<CongestionReport> seen = new LinkedBlockingQueue<>();
        BlockingQueue<BlockingQueue<MLCommand>> commandQueue = new LinkedBlockingQueue<>();
        // init keeps the command queue for the test and drains reports into seen on a pool thread;
        // the other methods do nothing.
        CongestionControl recorder = new CongestionControl() {
            @Override
            public void init(BlockingQueue<CongestionReport> reports, BlockingQueue<MLCommand> commands) {
                commandQueue.add(commands);
                Peers.POOL.submit(() -> {
                    while (true) {
                        seen.add(reports.take());
                    }
                });
            }

            @Override
            public void init(CongestionReport2 congestionReport2, BlockingQueue<MLCommand> commands) {
            }

            @Override
            public void close() {
            }
        };
        JMocket client = JMocket.builder().congestionControl(recorder).build();
        accept(client);
        for (int i = 0; i < 100; i++) {
            client.send(new byte[1000], 1000);
        }
        long good = 0;
        long sent = 0;
        // 100 messages of 1000 bytes make 100,000 good bytes; poll returns null after 5 s without
        // a report, and the call on it then fails the test.
        while (good < 100_000) {
            CongestionReport report = seen.poll(5, TimeUnit.SECONDS);
            good += report.getType() == ReportType.SENT_GOOD_BYTES ? report.getValue() : 0;
            sent += report.getType() == ReportType.SENT_BYTES ? report.getValue() : 0;
            if (report.getType() == ReportType.CURR_WINDOW_SIZE) {
                // Until the command is sent, every window report must show 65536.
                assertEquals(65536, report.getValue());
            }
        }
        assertEquals(100_000, good);
        // SENT_BYTES counts headers too, so it is at least 100 × (1000 + HEADER_SIZE).
        assertTrue(sent >= 100 * (1000 + Connection.HEADER_SIZE), "sent " + sent);

        // take waits until init has handed over the command queue.
        commandQueue.take().add(MLCommand.builder().commandType(MLCommand.CommandType.CONGESTION_WINDOW_UPDATE)
                .value(12345).build());
        CongestionReport window;
        // Skips other report types and window reports still at 65536 until the new window appears.
        do {
            window = seen.poll(5, TimeUnit.SECONDS);
        } while (window.getType() != ReportType.CURR_WINDOW_SIZE || window.getValue() == 65536);
        assertEquals(12345, window.getValue());
        client.close();
    }

    @Test
    void configurationFileSetsTheParametersOrFailsTheBuild(@TempDir File dir) throws Exception {
        File file = new File(dir, "mocket.yaml");
        // connLingerTime is absent from the file, so it keeps its default of 10,000.
        Files.writeString(file.toPath(), "mtu: 900\nmaximumRTO: 1500\ntrm: 5000\n");
        JMocket mocket = JMocket.builder().pathToConfigurationFile(file.getPath()).build();
        assertEquals(900L, mocket.getConfiguration().get("mtu"));
        assertEquals(1500L, mocket.getConfiguration().get("maximumRTO"));
        assertEquals(5000L, mocket.getConfiguration().get("trm"));
        assertEquals(10_000L, mocket.getConfiguration().get("connLingerTime"));
        mocket.close();

        String missing = new File(dir, "missing.yaml").getPath();
        // A file that was never written makes build throw, with its path in the message.
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> JMocket.builder().pathToConfigurationFile(missing).build());
        assertTrue(e.getMessage().contains(missing), e.getMessage());
    }
}
