/*
 * Listens on the command-line address and port, accepts one JMocket peer and runs the server side
 * of the long exchange on a pool thread. Each round waits for a client packet, replies with a
 * packet one byte larger than the last, and then pauses for half a second. A second pool task
 * accepts one further connection and closes it at once. The main thread blocks on the event queue,
 * which is fed either when the exchange loop finishes or when the peer-unreachable callback fires;
 * it then shuts down the pool and closes the connection and the server.
 */
package examples.longcomm;

import ch.qos.logback.classic.Level;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;
import us.quadenia.jmockets.packet.send.SendParam;

public class LongServer {

    private static final Logger logger = LoggerFactory.getLogger(LongServer.class);
    /**
     * Shared by the exchange loop and the peer-unreachable callback; whichever adds an element
     * first releases the shutdown in mocket.
     */
    static LinkedBlockingDeque<Integer> eventQueue = new LinkedBlockingDeque<>();


    public static void main(String[] args) throws IOException {

        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
        rootLogger.setLevel(Level.toLevel("info"));
        Thread.currentThread().setName("JM Server");
        LongCLI cli = CommandLine.populateCommand(new LongCLI(), args);

        mocket(cli);
    }

    private static void mocket(LongCLI cli) throws IOException {
        JMocketServer server = new JMocketServer(cli.ip);
        server.listen(cli.port);

        logger.info("Accepting connections on: {}:{}", cli.ip, cli.port);

        JMocket mocket1 = server.accept();

        // Registered before the exchange starts, so losing the peer during the loop also ends the
        // main thread's wait; the callback logs the elapsed time it is given.
        mocket1.registerPeerUnreachableWarningCB(
                (arg, uiElapsedTime) -> {
                    logger.info("Peer Unreachable" +
                           "happened after " + uiElapsedTime);
                    eventQueue.add(1);
                    return true;
                },
                null

        );


        logger.info("connection established");
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);
        // Takes the next incoming connection and closes it straight away, so only mocket1 takes
        // part in the exchange.
        executor.execute(() -> {
            try {
                server.accept().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        executor.execute(() -> {
            exchange(mocket1, cli);
        });

        try {
            eventQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // shutdownNow interrupts the pool threads, including an exchange that is still running,
        // before the connection and the listener are closed.
        executor.shutdownNow();
        mocket1.close();
        server.close();
    }

    private static void exchange(JMocket mocket, LongCLI cli) {

        SendParam param = SendParam.Builder
                .newInstance()
                .setReliable(true)
                .setSequenced(true)
                .build();
        // The inclusive bound gives numberOfPackets + 1 rounds, the same as the client's loop, so
        // each client packet gets one reply; replies grow from 1500 bytes, reaching 11500 with the
        // default of 10000.
        for (int i = 0; i <= cli.numberOfPackets; i += 1) {
            // Waits up to 500 ms and then up to 1 s for the next message size; only the second
            // value is checked, and a non-positive one exits the process.
            int msgSize = mocket.getNextMessageSize(500L);
            msgSize = mocket.getNextMessageSize(1_000L);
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
            byte[] b = new byte[1500 + i];
            logger.info("Sending packet of size " + b.length);
            Arrays.fill(b, 0, b.length, (byte) 1);
            int rc = mocket.send(b, 0, b.length, param);
            if (rc != 0) System.exit(-1);
            try {
                // Paces the rounds; an interrupt here, for example from shutdownNow, is only
                // printed, and the loop carries on.
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Signals main to shut down once every round has finished.
        eventQueue.add(1);
    }
}
