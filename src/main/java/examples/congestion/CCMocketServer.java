/*
 * Receives streams from JMockets senders one connection at a time, each until its poison pill
 * arrives. main binds the listener and lets a single worker thread block in accept through
 * Connector. Each accepted connection goes to exchange on the main thread and is closed
 * afterwards. exchange reads messages, keeps packet and byte counts and logs them periodically.
 */
package examples.congestion;

import ch.qos.logback.classic.Level;

import examples.Common;

import java.net.SocketException;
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
import us.quadenia.jmockets.JMocketServer;

/**
 * Receive a file sent using JMockets
 */
public class CCMocketServer {

    private static final Logger logger = LoggerFactory.getLogger(CCMocketServer.class);

    public static void main(String[] args) {

        ch.qos.logback.classic.Logger rootLogger =
                (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        rootLogger.setLevel(Level.toLevel("debug"));

        CCParameters ccp = CommandLine.populateCommand(new CCParameters(), args);

        JMocketServer server = new JMocketServer(ccp.ip);

        try {
            server.listen(ccp.port);
        } catch (SocketException e) {
            logger.error("Could not bind port: " + ccp.port);
            System.exit(-1);
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<JMocket> connectorFuture = executor.submit(new Connector(server));

        try {
            do {
                JMocket mocket = connectorFuture.get();
                // The next accept is queued before this connection is served, so a new sender can
                // be accepted in the background while exchange runs.
                connectorFuture = executor.submit(new Connector(server));
                try {
                    exchange(mocket);
                } finally {
                    mocket.close();
                }
            } while (true);
        } catch (Exception e) {
            // The loop only ends through an exception, after which the listener is closed and the
            // worker is interrupted.
            logger.error("Unexpected exception ", e);
        } finally {
            server.close();
            executor.shutdownNow();
        }
    }


    public static void exchange (JMocket mocket) {

        // Sized above the 1300- and 1444-byte chunks that the senders in this package use.
        byte[] b = new byte[1600];
        int messageSize;
        int pktCount = 0;
        int lastCount = 0;
        int bytesCount = 0;
        Instant startLog = Instant.now();

        do {
            messageSize = mocket.getNextMessageSize(-1);
            // A non-positive size ends the exchange without the poison-pill log line.
            if (messageSize > 0) {
                mocket.receive(b, messageSize);
                pktCount++;
                bytesCount += messageSize;

                // Delta is the bytes received since the previous progress line, which is logged at
                // most every 10 seconds.
                if (Duration.between(startLog, Instant.now()).compareTo(Duration.ofSeconds(10)) > 0) {
                    logger.info("Received: {}pkt {}bytes Delta: {}", pktCount, bytesCount, bytesCount - lastCount);
                    lastCount = bytesCount;
                    startLog = Instant.now();
                }
            } else {
                logger.error("getNextMessageSize rc: " + messageSize);
                return;
            }
        } while (!Common.isPoisonPill(b, messageSize));
        logger.info("Received poison pill");
    }


    public static class Connector implements Callable<JMocket> {
        private final JMocketServer server;

        public Connector (JMocketServer server) {
            this.server = server;
        }

        @Override
        public JMocket call () throws Exception {
            return server.accept();
        }
    }

}
