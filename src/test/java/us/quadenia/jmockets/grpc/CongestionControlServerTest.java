/*
 * Starts a `CongestionControlServer` on a free port and drives its bidirectional gRPC `control`
 * stream. The test sends a report and then the current window for each interval, and after each
 * pair it waits for a `CONGESTION_WINDOW_UPDATE` command. Every reply, error or completion lands
 * in one queue, which the test reads in order.
 */
package us.quadenia.jmockets.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import us.quadenia.jmockets.grpc.proto.Command;
import us.quadenia.jmockets.grpc.proto.CongestionControlServiceGrpc;
import us.quadenia.jmockets.grpc.proto.Report;

class CongestionControlServerTest {

    @Test
    void windowGrowsByAPacketOrHalvesAfterLossUntilTheStreamEnds() throws Exception {
        // The port is found by binding a `ServerSocket` to port 0 and closing it, then handed to
        // the server.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new CongestionControlServer(port).start();
        ManagedChannel channel = ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        // All answers go through one queue, so a server error shows up as a failed comparison
        // instead of a hang.
        StreamObserver<Report> reports = CongestionControlServiceGrpc.newStub(channel).control(new StreamObserver<>() {
            @Override
            public void onNext(Command command) {
                assertEquals("CONGESTION_WINDOW_UPDATE", command.getType());
                answers.add(command.getValue());
            }

            @Override
            public void onError(Throwable t) {
                answers.add(t);
            }

            @Override
            public void onCompleted() {
                answers.add("ended");
            }
        });
        // per interval: a report, its value, the window reported, the window answered
        Object[][] intervals = {
                {"RETRANSMISSIONS", 0L, 10_000L, 10_000L + CongestionControlServer.PACKET_BYTES},
                {"RETRANSMISSIONS", 2L, 10_000L, 5_000L},
                {"CUMULATIVE_PACKET_LOSS", 1L, 8_000L, 4_000L},
                {"SENT_BYTES", 9_000L, 4_000L, 4_000L + CongestionControlServer.PACKET_BYTES}};
        // For example, 2 retransmissions with a 10000-byte window must be answered with 5000,
        // while a clean interval grows the window by `PACKET_BYTES`.
        for (Object[] interval : intervals) {
            reports.onNext(Report.newBuilder().setType((String) interval[0]).setValue((long) interval[1]).build());
            reports.onNext(Report.newBuilder().setType("CURR_WINDOW_SIZE").setValue((long) interval[2]).build());
            assertEquals(interval[3], answers.poll(5, TimeUnit.SECONDS));
        }
        // Closing the request side must make the server complete its side, which the observer
        // records as "ended".
        reports.onCompleted();
        assertEquals("ended", answers.poll(5, TimeUnit.SECONDS));
        channel.shutdown();
    }
}
