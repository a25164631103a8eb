package examples.cs;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;
import us.quadenia.jmockets.packet.send.SendParam;

/**
 * This class is used to test send and receive with different packets size.
 */
public class SimpleServerAlt {
    private static final Logger logger = LoggerFactory.getLogger(SimpleServerAlt.class);


    public static void main(String[] args) throws IOException {
        Thread.currentThread().setName("JM Server");
        String hostname = "127.0.0.1";
        short port = 12345;
        int size = 1300;
        int numberOfPackets = 10000;

        mocket(hostname, port, size, numberOfPackets);
    }

    private static void mocket(String hostname, short port, int size, int numberOfPackets) throws IOException {
        JMocketServer server = new JMocketServer(hostname);
        server.listen(port);

        logger.info("Accepting connections on: {}:{}", hostname, port);
        // Only this first connection is used for the test.
        JMocket mocket = server.accept();
        if (mocket == null) {
            System.exit (-1);
        }

        // Launch another thread to accept other connections while this test
        // runs through this one
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        // Runs once: the next incoming connection is accepted and closed at once.
        executor.execute(() ->
        {
            try {
                server.accept().close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        });

        receivePackets(mocket, numberOfPackets, size);
        logger.info("Sending finish ack");
        sendAck(mocket);
        logger.info("Sleeping 5s before closing in the hope the client will receive the ack");
        try {
            // The pause keeps the mocket open long enough for the client to read the ack before
            // close.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        logger.info("Closing mocket");
        mocket.close();
        logger.info("Closing server");
        server.close();
        // The executor is stopped last, after the server socket is closed.
        executor.shutdownNow();
    }

    private static void sendAck(JMocket mocket) {
        SendParam param = SendParam.Builder.newInstance().
                setReliable(true).
                setSequenced(true).
                build();

        byte[] b = new byte[100];
        Arrays.fill(b, 0, b.length, (byte) 1);
        mocket.send(b, 0, b.length, param);
    }

    private static void receivePackets(JMocket mocket, int numberOfPackets, int bufferSize) {
        logger.info("Waiting for {} packets of size {}", numberOfPackets, bufferSize);
        long start = System.currentTimeMillis();
        // The buffer is 1300 bytes, the size passed from main.
        byte[] buffer = new byte[bufferSize];
        int i = 0;
        for (; i < numberOfPackets; i++) {
            // The size of the next message is requested before each receive and used as the
            // receive length.
            int msgSize = mocket.getNextMessageSize(0);
            int rcvdSize = mocket.receive(buffer, msgSize);
            logger.info("Next message of size: " + msgSize + ", rcvdSize: " + rcvdSize);
            // A result of zero or less stops reading; i then counts the successful receives, so a
            // failure on the third attempt leaves i at 2.
            if (rcvdSize <= 0) {
                logger.info("Something went wrong in rcv phase: " + rcvdSize);
                break;
            }
        }
        long delta = System.currentTimeMillis() - start;
        // i is the number of messages received before stopping, at most numberOfPackets.
        logger.info("Server received {} packets in {} ms", i, delta);
    }
}
