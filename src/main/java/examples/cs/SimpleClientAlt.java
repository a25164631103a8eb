package examples.cs;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.connection.ConnectResult;
import us.quadenia.jmockets.packet.send.SendParam;

/**
 * This class is used to test send and receive with different packets size.
 */
public class SimpleClientAlt {
    private static final Logger logger = LoggerFactory.getLogger(SimpleClientAlt.class);

    public static void main(String[] args) {
        Thread.currentThread().setName("JM Client");
        int port = 12345;
        int size = 1200;
        int numberOfPackets = 10000;

        try {
            // Any exception from connecting or sending is caught and logged here.
            int rc = mocket(port, size, numberOfPackets);
            logger.info("Test result: " + rc);
        }
        catch (Exception e){
            logger.info("Detected exception...");
            logger.error("SimpleClient", e);
        }
        
    }

    private static int mocket(int port, int size, int numberOfPackets) throws SocketException, InterruptedException {
        JMocket mocket = JMocket.builder().build();

        String hostname = "127.0.0.1";
        logger.info("Launching connections toward: {}:{}", hostname, port);
        long startConnect = System.currentTimeMillis();
        // A failed connect returns -1 before anything is sent.
        ConnectResult cr = mocket.connect (new InetSocketAddress(hostname, port), 30_000);
        if (cr != ConnectResult.SUCCESS) {
            return -1;
        }
        long delta = System.currentTimeMillis() - startConnect;
        logger.info("Client successfully connected to remote endpoint, took: {} ms", delta);

        // Sending packets
        sendPackets(mocket, numberOfPackets, size);
        // The ack wait keeps the mocket open until the server has answered or the mocket reports
        // closed.
        waitServerAck(mocket);


        mocket.close();
        return 0;
    }

    private static void waitServerAck(JMocket mocket) {
        logger.info("Client waiting for server ack");
        int bufferSize = 100;
        byte[] buffer = new byte[bufferSize];
        // No timeout is given, so this blocks until a message arrives or receive returns without
        // one.
        int receivedSize = mocket.receive(buffer, bufferSize);
        if (receivedSize > 0) {
            logger.info("Received server ack of size: " + receivedSize);
        } else {
            logger.info("Ack was not received but received returned so mocket was closed...");
        }
    }

    private static void sendPackets(JMocket mocket, int numberOfPackets, int size) {
        SendParam param = SendParam.Builder.newInstance().
                setReliable(true).
                setSequenced(true).
                build();

        // The payload is 1200 bytes of value 1, and the same array is sent every time.
        byte[] b = new byte[size];
        Arrays.fill(b, 0, b.length, (byte) 1);

        long start = System.currentTimeMillis();
        for (int i = 0; i < numberOfPackets; ++i) {
            int rc = mocket.send(b, 0, b.length, param);
            // A nonzero code logs the zero-based index of the failing packet and stops sending the
            // rest.
            if (rc != 0) {
                logger.error("An error was detected: " + rc + "at the " + i + " packet of size " + b.length + "B");
                break;
            }
        }
        long delta = System.currentTimeMillis() - start;
        logger.info("Client successfully sent " + numberOfPackets + " packets of size " + size + "B in " + delta + "ms");
    }
}
