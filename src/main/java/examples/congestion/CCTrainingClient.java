/*
 * Floods a JMockets connection with random payloads for a fixed number of seconds, so the
 * congestion controller is driven by traffic rather than by a file. The constructor selects MockCC
 * or the gRPC controller and retries connecting until it succeeds. main runs call on a worker
 * thread and waits --duration seconds, 100 by default. When that time runs out, main reports the
 * finished transmission to a gRPC controller, interrupts the worker and closes the connection,
 * then exits with 0.
 */
package examples.congestion;

import ch.qos.logback.classic.Level;

import examples.congestion.mock.MockCC;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.congestion.CongestionControl;
import us.quadenia.jmockets.connection.ConnectResult;
import us.quadenia.jmockets.grpc.GRPCCongestionController;
import us.quadenia.jmockets.packet.send.SendParam;

public class CCTrainingClient implements Callable<CCTrainingClient.Status> {
    private static final Logger logger = LoggerFactory.getLogger(CCTrainingClient.class);

    final JMocket jmocket;
    CongestionControl cc;
    Path filePath;

    public static void main(String[] args) throws SocketException, InterruptedException {
        ch.qos.logback.classic.Logger rootLogger =
                (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        rootLogger.setLevel(Level.toLevel("warn"));

        Instant start = Instant.now();
        Status r = Status.START;

        SendParam param = SendParam.Builder.newInstance()
                .setReliable(true)
                .setSequenced(true)
                .build();

        CCParameters ccParams =
                CommandLine.populateCommand(new CCParameters(), args);

        CCTrainingClient ccClient = new CCTrainingClient(ccParams);
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<Status> taskStatus = executor.submit(ccClient);

        try {
            // call only returns when a send fails, so this wait normally ends in the timeout
            // branch.
            r = taskStatus.get(ccParams.seconds, java.util.concurrent.TimeUnit.SECONDS);
            logger.info("Callable returned: " + r);
        } catch (java.util.concurrent.TimeoutException e) {
            logger.warn("TIMEOUT EXPIRED: {}"  , Duration.between(start, Instant.now()).toSeconds());
            logger.info("Closing communications");

            if (ccClient.cc instanceof GRPCCongestionController) {
                ((GRPCCongestionController) ccClient.cc).reportFinishedTransmission();
            }
            logger.info("SECONDS TAKEN: {}"  , Duration.between(start, Instant.now()).toSeconds());
            // The worker is interrupted before the connection is closed, so if a send then fails,
            // the worker sees its interrupt flag and returns DONE instead of calling
            // System.exit(-1).
            executor.shutdownNow();
            ccClient.jmocket.close();
        } catch (Exception e) {
            logger.error("Unexpected Exception Will cause termination: ", e);
        }
        executor.shutdownNow();
        System.exit(0);
    }

    public enum Status {START, NEXT_ITERATION, DONE, ERROR}

    @Override
    public Status call () {

        // Fresh random bytes fill the same 1444-byte buffer before every send, so each message is
        // full-sized.
        Random rd = new Random();
        SendParam param = SendParam.Builder.newInstance()
                .setReliable(true)
                .setSequenced(true)
                .build();

        int len, rc;
        len = 1444;
        byte [] buffer = new byte[len];
        // Keep sending random payloads until the task is stopped
        while (true) {
            rd.nextBytes(buffer);

            rc = jmocket.send(buffer, 0, len, param);
            if (rc != 0) {
                // A failed send on an interrupted thread is the expected end of a run, and any
                // other failure kills the process.
                if (Thread.currentThread().isInterrupted()) {
                    return Status.DONE; // stopped by main when the duration is over
                }
                logger.error("Error detected while sending the file");
                System.exit(-1);
            }
        }

    }


    CCTrainingClient (CCParameters params) throws SocketException, InterruptedException {

        // NONE picks the gRPC controller at --grpc-server, and any other mode picks a MockCC with
        // that mode.
        cc = params.mode != MockCC.Mode.NONE ?
                new MockCC(params.mode) : new GRPCCongestionController(params.grpcServerAddress);

        jmocket = JMocket.builder()
                .congestionControl(cc)
                .pathToConfigurationFile(params.confPath + "mocket.yaml")
                .build();

        ConnectResult cr = jmocket.connect(new InetSocketAddress(params.ip, params.port), 30000);

        // Retries with no limit, and each attempt is bounded only by its own timeout argument of
        // 30000.
        while (!cr.equals(ConnectResult.SUCCESS)) {
            logger.error("Connection process failed - Retrying");
            cr = jmocket.connect(new InetSocketAddress(params.ip, params.port), 30000);
        }
    }

}
