package examples.pattern;

import ch.qos.logback.classic.Level;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;

/**
 * Simple server example
 */
public class PatternServer {

    private static final Logger logger = LoggerFactory.getLogger(PatternServer.class);

    public static void main(String[] args) throws IOException {
        Thread.currentThread().setName("JM Server");

        String hostname = "127.0.0.1";

        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        rootLogger.setLevel(Level.toLevel("trace"));

        short port = 12345;
        int size = 1500;
        int numberOfPackets = 10000;
        mocket(hostname, port, size, numberOfPackets);
    }

    private static void mocket(String hostname, short port, int size, int numberOfPackets) throws IOException {
        JMocketServer server = new JMocketServer(hostname);
        server.listen(port);
        logger.info("Accepting connections on: {}:{}", hostname, port);
        final JMocket mocket = server.accept();

        if (mocket == null) {
            System.exit(-1);
        }

        // Accept one further connection in the background
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        // Runs on the executor's only thread, so this second accept does not block the exchange on
        // the main thread.
        executor.execute(() -> {
            try {
                server.accept().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });


        exchange(mocket, numberOfPackets, size);

        logger.info("Closing mocket");
        mocket.close();
        logger.info("Closing server");
        server.close();
        executor.shutdownNow();
    }

    /**
     * Each read first asks getNextMessageSize(0) for the length of the next message and passes
     * that value to receive as the length to read. The 1500-byte buffer is larger than the biggest
     * client message of 1472 bytes.
     */
    private static void exchange(JMocket mocket, int numberOfPackets, int bufferSize) {
        byte[] buffer = new byte[bufferSize];

        int msgSize = mocket.getNextMessageSize(0);
        int rcvdSize = mocket.receive(buffer, msgSize);
        logger.info("Receiving: " + rcvdSize);

        msgSize = mocket.getNextMessageSize(0);
        rcvdSize = mocket.receive(buffer, msgSize);
        logger.info("Receiving: " + rcvdSize);

        msgSize = mocket.getNextMessageSize(0);
        rcvdSize = mocket.receive(buffer, msgSize);
        logger.info("Receiving: " + rcvdSize);

    }

}
