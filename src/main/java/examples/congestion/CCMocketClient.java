/*
 * Repeatedly connects to a JMockets receiver and streams one file to it, using a fresh connection
 * each round. main parses the options and builds a client; the client's constructor fetches the
 * file if it is absent and connects. main then runs call on a single worker thread and waits for
 * it. call reads the file in 1300-byte chunks, sends each chunk reliably and in sequence, logs
 * progress, ends with the poison pill the receiver watches for and closes the connection. A send
 * error, a failed download or a failed connect ends the whole process with System.exit(-1).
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
import us.quadenia.jmockets.packet.send.SendParam;

/**
 * Load a file and Send it using JMockets
 */
public class CCMocketClient implements Callable<CCMocketClient.Result> {

    private static final Logger logger = LoggerFactory.getLogger (CCMocketClient.class);

    final JMocket jmocket;
    CongestionControl cc;
    Path filePath;

    public static void main (String[] args) {
        ch.qos.logback.classic.Logger rootLogger =
                (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        rootLogger.setLevel(Level.toLevel("info"));

        // One worker thread runs each client, and main blocks on get, so rounds never overlap.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            do {
                try {
                    CCParameters ccParams =
                            CommandLine.populateCommand(new CCParameters(), args);

                    // Options are parsed again and a new client is built each round because call
                    // closes its connection when it finishes.
                    CCMocketClient ccClient = new CCMocketClient(ccParams);
                    Future<CCMocketClient.Result> taskResult = executor.submit(ccClient);
                    Result r = taskResult.get();
                    logger.info("Callable returned: " + r);
                } catch (Exception e) {
                    logger.error("Unexpected Exception Will cause termination: ", e);
                    System.exit(-1);
                }
            } while (true);
        } finally {
            executor.shutdownNow();
        }
    }

    public enum Result {DONE, ERROR}

    @Override
    public Result call () throws InterruptedException {
        logger.info("Waiting 10s to give time to the first command to arrive");
        Thread.sleep(10000);

        Instant startLog = Instant.now();

        SendParam param = SendParam.Builder.newInstance()
                .setReliable(true)
                .setSequenced(true)
                .build();

        long fileLen = new File(filePath.toString()).length();
        try (FileInputStream fis = new FileInputStream(filePath.toString())) {
            // Each send carries at most 1300 bytes, which is below the 1600-byte buffer the
            // receiver reads into.
            byte[] buffer = new byte[1300];
            int len, rc;
            int lastSent = 0;
            int counter = 0;
            while ((len = fis.read(buffer)) > 0) {
                rc = jmocket.send(buffer, 0, len, param);
                if (rc != 0) {
                    logger.error("Error detected while sending the file");
                    System.exit(-1);
                }

                counter += len;
                // Progress is logged at most once every 15 seconds. Delta is the bytes sent since
                // the previous log line: a total of 2,600,000 after 1,300,000 at the last line
                // gives 1,300,000.
                if (Duration.between(startLog, Instant.now()).compareTo(Duration.ofSeconds(15)) > 0) {
                    logger.info("Sent {}/{} Bytes/ Delta {}", counter, fileLen, counter - lastSent);
                    lastSent = counter;
                    startLog = Instant.now();
                }

            }

            /* Send the poison pill */
            jmocket.send(Common.poisonPill, 0, Common.poisonPill.length, param);

        } catch (Exception e) {
            logger.error("Unexpected exception: ", e);
            return Result.ERROR;
        } finally {
            // Runs on success and on error, so the connection is released before the round result
            // is reported.
            jmocket.close();
        }
        return Result.DONE;

    }


    CCMocketClient (CCParameters params) throws SocketException, InterruptedException {

        filePath = Paths.get(params.file);

        if(!Files.exists(filePath)) {
            try {
                Common.downloadFile(params.url, params.file);
            } catch (IOException e) {
                logger.error("File cannot be downloaded: " + e);
                System.exit(-1);
            }
        }

        // The congestion controller here is always MockCC in CONSTANT mode, and the --example
        // option is not consulted.
        jmocket = JMocket.builder()
                .congestionControl(new MockCC(MockCC.Mode.CONSTANT))
                .build();

        // Makes a single connect attempt with a timeout argument of 30000, and any result other
        // than SUCCESS stops the process.
        ConnectResult cr = jmocket.connect(new InetSocketAddress(params.ip, params.port), 30000);
        if (!cr.equals(ConnectResult.SUCCESS)) {
            logger.error("Connection process failed");
            System.exit(-1);
        }
    }

}
