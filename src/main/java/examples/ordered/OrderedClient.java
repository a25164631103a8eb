/*
 * Connects a JMocket client to a fixed local server and sends a run of reliable, sequenced packets
 * whose sizes grow by one byte each. It then waits for a single acknowledgement from the server
 * before closing. Settings are fixed in main rather than read from the arguments; the port
 * variable there is only logged, while connect always targets port 12345. mocket sets the order of
 * connect, sendPackets, waitServerAck and close, returning 0, or -1 if the connection did not
 * succeed.
 */
package examples.ordered;

import ch.qos.logback.classic.Level;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.connection.ConnectResult;
import us.quadenia.jmockets.packet.send.SendParam;

public class OrderedClient {

    private static final Logger logger = LoggerFactory.getLogger(OrderedClient.class);


    public static void main(String[] args) {

            ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
            root.setLevel(Level.DEBUG);
            Thread.currentThread().setName("JM Client");
            int port = 4444;
        int numberOfPackets = 500;

        int rc;
            try {
                rc = mocket(port, numberOfPackets);
                // The result is only logged; it does not change the process exit status.
                logger.info("Test result: " + rc );
            } catch (Exception e) {
                logger.info("Detected exception...");
                logger.error("SimpleClient", e);
            }

        }

        private static int mocket(int port, int numberOfPackets) throws SocketException, InterruptedException {
            JMocket mocket = JMocket.builder()
                    .build();

            String hostname = "127.0.0.1";
            logger.info("Launching connections toward: {}:{}", hostname, port);
            long startConnect = System.currentTimeMillis();
            // Waits up to 30 seconds; the measured delta covers only this handshake.
            ConnectResult cr = mocket.connect(new InetSocketAddress(hostname, 12345), 30_000L);
            if (cr != ConnectResult.SUCCESS) return -1;
            long delta = System.currentTimeMillis() - startConnect;

            logger.info("Client successfully connected to remote endpoint, took: {} ms", delta);

            sendPackets(mocket, numberOfPackets);

            waitServerAck(mocket);

            mocket.close();
            return 0;
        }

    private static void waitServerAck(JMocket mocket) {
        logger.info("Client waiting for server ack");
        int bufferSize = 100;
        byte[] buffer = new byte[bufferSize];
        // Reads one message into a 100-byte buffer, which matches the size of the acknowledgement
        // the server sends.
        int receivedSize = mocket.receive(buffer, bufferSize);
        if (receivedSize > 0) {
            logger.info("Received server ack of size: " + receivedSize);
        } else {
            logger.info("Ack was not received but received returned so mocket was closed...");
        }
    }

    private static void sendPackets(JMocket mocket, int numberOfPackets) {
            SendParam param = SendParam.Builder
                    .newInstance()
                    .setReliable(true)
                    .setSequenced(true)
                    .build();

            long start = System.currentTimeMillis();
            // size starts at 1 and is incremented before each allocation, so packets are 2 to
            // numberOfPackets + 1 bytes: 2 to 501 with the default of 500.
            int size = 1;
            for (int i = 0; i < numberOfPackets; i++) {

                size++;
                byte[] b = new byte[size];
                Arrays.fill(b, 0, b.length, (byte) 1);
                int rc = mocket.send(b, 0, b.length, param);
                // On a send error the loop stops and the remaining packets are not sent; the
                // caller still goes on to wait for the acknowledgement.
                if (rc != 0) {
                    logger.error("An error was detected: " + rc + "at the " + i + " packet of size " + b.length + "B");
                    break;
                }

                try {
                    // A 10 ms pause between sends, so 500 packets take at least about five
                    // seconds.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            long delta = System.currentTimeMillis() - start;
        // At this point size holds the size of the last packet sent, which is the largest one, not
        // a size shared by all the packets.
        logger.info("Client successfully sent " + numberOfPackets + " packets of size " + size  + "B in " + delta + "ms");


    }

}
