/*
 * Runs a gRPC server whose one bidirectional method gives each mocket stream its own observer, so
 * counters and the congestion flag are never shared between streams. Reports of an interval
 * accumulate until a CURR_WINDOW_SIZE report arrives, which is answered at once with a
 * CONGESTION_WINDOW_UPDATE command and clears the flag. start must be called for the server to
 * listen; blockUntilShutdown then waits until it terminates.
 */
package us.quadenia.jmockets.grpc;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.congestion.CongestionReport.ReportType;
import us.quadenia.jmockets.grpc.proto.Command;
import us.quadenia.jmockets.grpc.proto.CongestionControlServiceGrpc;
import us.quadenia.jmockets.grpc.proto.Report;

/**
 * Serves the congestion control of any number of mockets, one stream each: it answers each report of the window in
 * force with a new window, computed from the reports of that stream since its last answer: half the window after a
 * retransmission or a loss, else the window and one packet more.
 */
public class CongestionControlServer {
    private static final Logger logger = LoggerFactory.getLogger(CongestionControlServer.class);
    /** growth of the window after an interval without loss */
    static final long PACKET_BYTES = 1472;

    private final int port;
    private final Server server;
    /**
     * Numbers the streams in the order they start, only for the log lines; the first stream gets
     * 1.
     */
    private final AtomicInteger streams = new AtomicInteger();

    public CongestionControlServer(int port) {
        this.port = port;
        // Built here but not bound to the port until start.
        this.server = ServerBuilder.forPort(port).addService(new Service()).build();
    }

    public void start() throws IOException {
        server.start();
        logger.info("Congestion control server listening on port {}", port);
    }

    /** Returns once the server is shut down. */
    public void blockUntilShutdown() throws InterruptedException {
        server.awaitTermination();
    }

    private class Service extends CongestionControlServiceGrpc.CongestionControlServiceImplBase {
        @Override
        public StreamObserver<Report> control(StreamObserver<Command> commands) {
            int id = streams.incrementAndGet();
            logger.info("Stream {} started", id);
            return new StreamObserver<>() {
                long reports;
                long answers;
                long sentBytes;
                long retransmissions;
                long losses;
                // Set by any retransmission or loss since the last answer, and cleared after each
                // answer.
                boolean congested;

                @Override
                public void onNext(Report report) {
                    // Counts every report, whatever its type, for the end-of-stream log.
                    reports++;
                    long value = report.getValue();
                    // A type name outside ReportType makes valueOf throw.
                    switch (ReportType.valueOf(report.getType())) {
                        case SENT_BYTES -> sentBytes += value;
                        case RETRANSMISSIONS -> {
                            retransmissions += value;
                            congested |= value > 0;
                        }
                        case CUMULATIVE_PACKET_LOSS -> {
                            losses += value;
                            congested |= value > 0;
                        }
                        case CURR_WINDOW_SIZE -> {
                            // Example: a window of 20000 after an interval with 3 retransmissions
                            // becomes 10000; after an interval without any, it becomes 21472.
                            long window = congested ? value / 2 : value + PACKET_BYTES;
                            congested = false;
                            answers++;
                            logger.info("Stream {}: window {} -> {}", id, value, window);
                            // The answer carries the command name as text and the window as its
                            // value.
                            commands.onNext(Command.newBuilder()
                                    .setType(MLCommand.CommandType.CONGESTION_WINDOW_UPDATE.name())
                                    .setValue(window).build());
                        }
                        // Other types, such as the RTTs or the unacknowledged bytes, count only
                        // towards the report total.
                        default -> {
                            // not used by the rule
                        }
                    }
                }

                @Override
                public void onError(Throwable t) {
                    // Logs the totals only; the reply stream is not completed here.
                    end("failed (" + Status.fromThrowable(t).getCode() + ")");
                }

                @Override
                public void onCompleted() {
                    end("ended");
                    // The reply stream is closed only when the mocket ends its side normally.
                    commands.onCompleted();
                }

                private void end(String how) {
                    logger.info("Stream {} {}: {} reports, {} answers, {} bytes sent, {} retransmissions, {} losses",
                            id, how, reports, answers, sentBytes, retransmissions, losses);
                }
            };
        }
    }
}
