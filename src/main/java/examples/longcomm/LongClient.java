/*
 * Connects a JMocket client to the address and port given on the command line and runs a
 * request-reply loop on a pool thread. Each round sends a reliable, sequenced packet one byte
 * larger than the last and then waits for the server's reply. The main thread blocks on the shared
 * event queue until the loop signals that it is done, then exits the process. A failed send or a
 * missing or empty reply inside the loop ends the process at once with a nonzero status.
 */
package examples.longcomm;

import ch.qos.logback.classic.Level;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.connection.ConnectResult;
import us.quadenia.jmockets.packet.send.SendParam;

public class LongClient {

    private static final Logger logger = LoggerFactory.getLogger(LongClient.class);
    /**
     * Completion signal between the exchange thread and main: exchange adds one element when it
     * finishes, and mocket blocks taking it.
     */
    static LinkedBlockingDeque<Integer> eventQueue = new LinkedBlockingDeque<>();

    public static void main(String[] args) {
        Thread.currentThread().setName("JM Client");
        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
        rootLogger.setLevel(Level.toLevel("info"));
        LongCLI cli = CommandLine.populateCommand(new LongCLI(), args);

        try {
            mocket(cli);
        } catch (Exception e) {
            logger.info("Detected exception...");
            logger.error("SimpleClient", e);
        }
    }



    private static int mocket(LongCLI cli) throws SocketException, InterruptedException {
        logger.info("Launching connections toward: {}:{}", cli.ip, cli.port);
        JMocket mocket1 = JMocket.builder()
                .build();

        // Waits up to 30 seconds for the handshake; any result other than SUCCESS returns -1
        // without starting the exchange, and main does not look at the return value.
        ConnectResult cr = mocket1.connect(new InetSocketAddress(cli.ip, cli.port), 30_000L);
        if (cr != ConnectResult.SUCCESS) return -1;
        logger.info("Mocket1 connected");


        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);
        executor.execute(() -> {
            exchange(mocket1, cli);
        });
        try {
            // Blocks until exchange reports completion; System.exit is then needed because the
            // pool's worker threads are non-daemon and would otherwise keep the JVM alive.
            eventQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.exit(0);
        return 0;
    }

    private static void exchange(JMocket mocket, LongCLI cli) {
        try {

            SendParam param = SendParam.Builder
                    .newInstance()
                    .setReliable(true)
                    .setSequenced(true)
                    .build();
            // The bound is inclusive, so numberOfPackets + 1 packets go out: with the default of
            // 10000, sizes run from 4500 up to 14500 bytes.
            for (int i = 0; i <= cli.numberOfPackets; i += 1) {
                byte[] b = new byte[ 4500 + i];
                logger.info("Sending packet of size " + b.length);
                Arrays.fill(b, 0, b.length, (byte) 1);
                int rc = mocket.send(b, 0, b.length, param);
                if (rc != 0) System.exit(-1);

                // Polls for the next message size twice, each call waiting up to one second; only
                // the second result is checked.
                int msgSize = mocket.getNextMessageSize(1_000L);
                msgSize = mocket.getNextMessageSize(1_000L);
                // A non-positive size means no reply was available, and the process exits with
                // status -1.
                if (msgSize <= 0) {
                    logger.error("A message was not received aftter 500ms");
                    System.exit(-1);
                }
                byte[] buffer = new byte[msgSize];
                int rcvdSize = mocket.receive(buffer, msgSize);
                logger.info("Received packet of size " + rcvdSize);
                if (rcvdSize <= 0) {
                    logger.error("Message was not received correctly");
                    System.exit(-2);
                }

            }
        } catch (Exception e) {
            // An exception is only logged and then falls through to the completion signal below,
            // so main still exits with status 0.
            logger.error("Unexpected exception: " + e.toString());
        }
        logger.info("Send completed");
        // Releases the take in mocket so the process can exit.
        eventQueue.add(1);
    }
}
