/*
 * Listens on a fixed local address, accepts one JMocket peer and reads a fixed number of messages
 * from it. It then answers with a single 100-byte acknowledgement and closes after a five-second
 * pause. The receive loop reuses one 20,000-byte buffer, so every incoming message must fit in it,
 * and a mismatch between the reported and received length throws and ends the run. A single pool
 * thread accepts one further connection and closes it at once; the pool is shut down after the
 * main connection and the listener are closed.
 */
package examples.ordered;

import ch.qos.logback.classic.Level;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;
import us.quadenia.jmockets.packet.send.SendParam;

public class OrderedServer {

    private static final Logger logger = LoggerFactory.getLogger(OrderedServer.class);

    public static void main(String[] args) throws IOException {

        Thread.currentThread().setName("JM Server");
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.DEBUG);
        String hostname = "127.0.0.1";
        short port = 12345;
        int size = 20_000;
        int numberOfPackets = 500;

        mocket(hostname, port, size, numberOfPackets);

    }


    private static void mocket(String hostname, short port, int size, int numberOfPackets) throws IOException {
        JMocketServer server = new JMocketServer(hostname);
        server.listen(port);
        logger.info("Accepting connections on: {}:{}", hostname, port);

        JMocket mocket = server.accept();
        // A null peer ends the process with status -1 before any other work starts.
        if (mocket == null) System.exit(-1);


        // One thread is enough, because the pool only runs the task that turns away the next
        // connection.
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.execute(() -> {
            try {
                server.accept().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        receivePackets(mocket, numberOfPackets, size);
        logger.info("Sending finish ack");
        sendAck(mocket);
        logger.info("Sleeping 5s before closing in the hope the client will receive the ack");
        try {
            Thread.sleep(5_000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mocket.close();
        server.close();

        executor.shutdownNow();
    }

    private static void sendAck(JMocket mocket) {
        SendParam param = SendParam.Builder
                .newInstance()
                .setReliable(true)
                .setSequenced(true)
                .build();
            byte[] b = new byte[100];
        Arrays.fill(b, 0, b.length, (byte) 1);
        // The 100 bytes match the size of the client's receive buffer; the return code of send is
        // not used.
        mocket.send(b, 0, b.length, param);
    }

    private static void receivePackets(JMocket mocket, int numberOfPackets, int bufferSize) {
        logger.info("Waiting for {} packets of size {}", numberOfPackets, bufferSize);
        long start = System.currentTimeMillis();

        byte[] buffer = new byte[bufferSize];
        for (int i=0; i<numberOfPackets; i++) {
            // The reported size is also the length passed to receive, so each message is read
            // whole into the shared buffer; the client's sizes of 2 to 501 bytes all fit within
            // 20,000.
            int msgSize = mocket.getNextMessageSize(0);
            int rcvdSize = mocket.receive(buffer, msgSize);
            // Any difference between the reported and the received length throws a
            // RuntimeException that propagates out of main.
            if (msgSize != rcvdSize) throw new RuntimeException("Testtest:" + msgSize + ", " + rcvdSize);
            logger.info("Next message of size: " + msgSize + ", rcvdSize: " + rcvdSize);
            // Because a mismatch has already thrown, this branch is reached only when both lengths
            // are equal and non-positive.
            if (rcvdSize <= 0) {
                logger.info("Something went wrong in rcv phase: " + rcvdSize);
            }

        }
        long delta = System.currentTimeMillis() - start;
        logger.info("Server received {} packets in {} ms", numberOfPackets, delta);
    }



}
