/*
 * Sends one file over a JMockets connection under a chosen congestion controller, with a time
 * limit on the whole transfer. The constructor fetches the file if it is missing, picks a MockCC
 * mode or a gRPC-backed controller, loads mocket.yaml from the configured directory and retries
 * connecting until it succeeds. main runs call on a worker thread and waits up to 500 seconds.
 * call streams the file in 1444-byte chunks, sends the poison pill and tells a gRPC controller
 * that the transmission ended. On timeout, main sends that same report itself and closes the
 * connection, and every path that reaches the end of main exits with 0.
 */
package examples.congestion;

import ch.qos.logback.classic.Level;

import examples.Common;
import examples.congestion.mock.MockCC;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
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

/**
 * Load a file and Send it using JMockets
 */
public class CCTestingClient implements Callable<CCTestingClient.Status> {

    private static final Logger logger = LoggerFactory.getLogger(CCTestingClient.class);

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

        // start was taken before construction, so the connect retries made here count toward the
        // elapsed seconds logged on timeout.
        CCTestingClient ccClient = new CCTestingClient(ccParams);
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<Status> taskStatus = executor.submit(ccClient);

        try {
            // Waits at most 500 seconds for call. The returned status only goes to the info log,
            // which the warn level set above suppresses.
            r = taskStatus.get(500, java.util.concurrent.TimeUnit.SECONDS);
            logger.info("Callable returned: " + r);
        } catch (java.util.concurrent.TimeoutException e) {
            logger.warn("TIMEOUT EXPIRED: {}"  , Duration.between(start, Instant.now()).toSeconds());
            logger.info("Closing communications");

            // Only the gRPC controller is notified, and MockCC controllers get no report.
            if (ccClient.cc instanceof GRPCCongestionController) {
                ((GRPCCongestionController) ccClient.cc).reportFinishedTransmission();
            }
            logger.warn("SECONDS TAKEN: {}"  , Duration.between(start, Instant.now()).toSeconds());
            // After the connection is closed, shutdownNow below interrupts the worker, which may
            // still be sending.
            ccClient.jmocket.close();
        } catch (Exception e) {
            logger.error("Unexpected Exception Will cause termination: ", e);
        }
        executor.shutdownNow();
        // Exits with 0 whether the transfer finished, timed out or threw.
        System.exit(0);
    }

    public enum Status {START, NEXT_ITERATION, DONE}

    @Override
    public Status call () {

        Instant startLog = Instant.now();
        Instant start = Instant.now();

        SendParam param = SendParam.Builder.newInstance()
                .setReliable(true)
                .setSequenced(true)
                .build();

        // The length is read only to show the total size in progress lines.
        long fileLen = new File(filePath.toString()).length();
        try (FileInputStream fis = new FileInputStream(filePath.toString())) {
            byte[] buffer = new byte[1444];
            int len, rc;
            int counter = 0;
            while ((len = fis.read(buffer)) > 0) {

                rc = jmocket.send(buffer, 0, len, param);
                if (rc != 0) {
                    logger.error("Error detected while sending the file");
                    System.exit(-1);
                }
                counter += len;
                // Progress is logged at most every 10 seconds, for example "Sent 14440/1000000
                // Bytes" after ten full chunks.
                if (Duration.between(startLog, Instant.now()).compareTo(Duration.ofSeconds(10)) > 0) {
                    logger.info("Sent {}/{} Bytes", counter, fileLen);
                    startLog = Instant.now();
                }

            }

            /* Send the poison pill */
            jmocket.send(Common.poisonPill, 0, Common.poisonPill.length, param);

            /* Close the communications */
            if (cc instanceof GRPCCongestionController) {
                ((GRPCCongestionController) cc).reportFinishedTransmission();
            }

            // NEXT_ITERATION marks a completed transfer, and DONE is returned only when an
            // exception escaped.
            return Status.NEXT_ITERATION;
        } catch (Exception e) {
            logger.error("Unexpected exception: ", e);
            return Status.DONE;
        }
    }


    CCTestingClient (CCParameters params) throws SocketException, InterruptedException {

        filePath = Paths.get(params.file);

        if(!Files.exists(filePath)) {
            try {
                Common.downloadFile(params.url, params.file);
            } catch (IOException e) {
                logger.error("File cannot be downloaded: " + e);
                System.exit(-1);
            }
        }

        // --example NONE, the default, selects the gRPC controller at --grpc-server, and any other
        // mode uses MockCC with that mode.
        cc = params.mode != MockCC.Mode.NONE ?
                new MockCC(params.mode) : new GRPCCongestionController(params.grpcServerAddress);

        jmocket = JMocket.builder()
                .congestionControl(cc)
                .pathToConfigurationFile(params.confPath + "mocket.yaml")
                .build();

        ConnectResult cr = jmocket.connect(new InetSocketAddress(params.ip, params.port), 30000);

        // Retries with no limit and no pause beyond each attempt's own timeout, so construction
        // blocks until the receiver accepts.
        while (!cr.equals(ConnectResult.SUCCESS)) {
            logger.error("Connection process failed - Retrying");
            cr = jmocket.connect(new InetSocketAddress(params.ip, params.port), 30000);

        }
    }

}
