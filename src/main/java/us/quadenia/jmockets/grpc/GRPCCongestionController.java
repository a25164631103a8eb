package us.quadenia.jmockets.grpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.congestion.CongestionControl;
import us.quadenia.jmockets.congestion.CongestionReport;
import us.quadenia.jmockets.congestion.CongestionReport2;
import us.quadenia.jmockets.grpc.proto.Command;
import us.quadenia.jmockets.grpc.proto.CongestionControlServiceGrpc;
import us.quadenia.jmockets.grpc.proto.Report;

/**
 * A congestion control driven by a {@link CongestionControlServer}: it forwards the mocket's reports over one gRPC
 * stream and puts each command that comes back into the mocket's command queue.
 */
public class GRPCCongestionController implements CongestionControl {
    private static final Logger logger = LoggerFactory.getLogger(GRPCCongestionController.class);

    private final ManagedChannel channel;
    private final CountDownLatch ended = new CountDownLatch(1);
    private StreamObserver<Report> stream;
    private Thread forwarder;
    private boolean finished;

    /** @param hostAndPort the server, as host:port */
    public GRPCCongestionController(String hostAndPort) {
        channel = ManagedChannelBuilder.forTarget(hostAndPort).usePlaintext().build();
    }

    @Override
    public void init(BlockingQueue<CongestionReport> reports, BlockingQueue<MLCommand> commands) {
        open(commands);
        forwarder = new Thread(() -> {
            try {
                while (true) {
                    CongestionReport report = reports.take();
                    synchronized (this) {
                        if (finished) {
                            return;
                        }
                        stream.onNext(Report.newBuilder().setType(report.getType().name()).setValue(report.getValue())
                                .build());
                    }
                }
            } catch (InterruptedException e) {
                // the stream has ended
            }
        }, "GRPCCongestionController");
        forwarder.setDaemon(true);
        forwarder.start();
    }

    /** Opens the stream without reports to forward: the server's commands still reach the mocket. */
    @Override
    public void init(CongestionReport2 congestionReport2, BlockingQueue<MLCommand> commands) {
        open(commands);
    }

    private synchronized void open(BlockingQueue<MLCommand> commands) {
        stream = CongestionControlServiceGrpc.newStub(channel).control(new StreamObserver<>() {
            @Override
            public void onNext(Command command) {
                commands.offer(MLCommand.builder().commandType(MLCommand.CommandType.valueOf(command.getType()))
                        .value(command.getValue()).build());
            }

            @Override
            public void onError(Throwable t) {
                logger.warn("Congestion control stream failed: {}", t.toString());
                ended.countDown();
            }

            @Override
            public void onCompleted() {
                ended.countDown();
            }
        });
    }

    /** Ends the stream, and waits a little for the server to end its side. */
    public void reportFinishedTransmission() {
        synchronized (this) {
            if (finished || stream == null) {
                return;
            }
            finished = true;
            stream.onCompleted();
        }
        if (forwarder != null) {
            forwarder.interrupt();
        }
        try {
            ended.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Ends the stream if it is open and shuts the channel down. */
    @Override
    public void close() {
        reportFinishedTransmission();
        channel.shutdown();
    }
}
