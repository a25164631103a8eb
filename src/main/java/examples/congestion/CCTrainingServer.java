/*
 * Receives successive training runs on one listening port, serving one connection at a time on the
 * main thread. main accepts a connection, passes it to exchange and closes it, then accepts the
 * next one for as long as exchange reports NEXT_ITERATION.
 */
package examples.congestion;

import ch.qos.logback.classic.Level;

import examples.Common;

import java.io.IOException;
import java.net.SocketException;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;

public class CCTrainingServer {
    private static final Logger logger = LoggerFactory.getLogger(CCTrainingServer.class);
    public static void main(String[] args) throws IOException {
        ch.qos.logback.classic.Logger rootLogger =
                (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        rootLogger.setLevel(Level.WARN);


        CCParameters ccp = CommandLine.populateCommand(new CCParameters(), args);

        Status s = null;
        JMocketServer server = new JMocketServer(ccp.ip);
        try {
            server.listen(ccp.port);
        } catch (SocketException e) {
            logger.error("Could not bind port: " + ccp.port);
            System.exit(-1);
        }
        // If exchange throws, s keeps its previous value: on the first connection it is still null
        // and the loop ends, and later it stays NEXT_ITERATION so serving continues.
        do {
            JMocket mocket = server.accept();
            try {
                s  = exchange(mocket);
            } catch (Exception e) {
                logger.error("Unexpected exception ", e);
            } finally {
                mocket.close();
            }
        } while (s == Status.NEXT_ITERATION);
        // Reached only when the loop ends, since an IOException from accept leaves through main's
        // throws clause instead.
        server.close();
    }
    public enum Status {START, NEXT_ITERATION, DONE, ERROR}


    public static Status exchange (JMocket mocket) {

        byte[] b = new byte[1600];
        int messageSize;
        int pktCount = 0;
        int bytesCount = 0;
        Instant startLog = Instant.now();


        // Counts and logs like the file receiver in this package, but either a poison pill or a
        // negative size ends the run with NEXT_ITERATION.
        while (true) {
            messageSize = mocket.getNextMessageSize(-1);
            if (messageSize > 0) {
                mocket.receive(b, messageSize);
                pktCount++;
                bytesCount += messageSize;

                if (Duration.between(startLog, Instant.now()).compareTo(Duration.ofSeconds(10)) > 0) {
                    logger.info("Received: {}pkt {}bytes", pktCount, bytesCount);
                    startLog = Instant.now();
                }

                if (Common.isPoisonPill(b, messageSize)) {
                    logger.info("Received poison pill - Launching Next Iteration...");
                    return Status.NEXT_ITERATION;
                }
            } else if (messageSize < 0) {
                logger.info("Closing connection - Launching Next Iteration...");
                return Status.NEXT_ITERATION;
            } else {
                logger.error("getNextMessageSize rc: " + messageSize);
            }
        }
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
