package examples.pingpong;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.connection.ConnectResult;
import us.quadenia.jmockets.packet.send.SendParam;

public class PingClient {

    private static final Logger logger = LoggerFactory.getLogger(PingClient.class);

    public static void main(String[] args) {

        Thread.currentThread().setName("JM Client");

        int port = 12345;
        int size = 1500;
        int numberOfPackets = 10000;

        try {
            int rc = mocket(port, size, numberOfPackets);
            logger.info("Test result: " + rc);
        } catch (Exception e) {
            logger.info("Detected exception...");
            logger.error("SimpleClient", e);
        }

    }

    private static int mocket(int port, int size, int numberOfPackets) throws SocketException, InterruptedException {
        JMocket mocket = JMocket.builder().build();

        String hostname = "127.0.0.1";
        logger.info("Launching connections toward: {}:{}", hostname, port);
        long startConnect = System.currentTimeMillis();

        ConnectResult cr = mocket.connect(new InetSocketAddress(hostname, port), 30000);
        if (cr != ConnectResult.SUCCESS) {
            return -1;
        }

        long delta = System.currentTimeMillis() - startConnect;
        logger.info("Client successfully connected to remote endpoint, took: {} ms", delta);
        exchange(mocket, numberOfPackets, size);
        mocket.close();
        return 0;
    }

    private static void exchange(JMocket mocket, int numberOfPackets, int size) {
        SendParam param = SendParam.Builder.newInstance()
                .setReliable(true)
                .setSequenced(true)
                .build();

        // The elapsed time covers every iteration including the 100 ms sleeps, so 10000 round
        // trips take at least 1000 seconds.
        long start = System.currentTimeMillis();
        for (int i = 0; i < numberOfPackets; i++) {

            byte[] pingText = "ping".getBytes(StandardCharsets.UTF_8);
            int rc = mocket.send(pingText, 0, pingText.length, param);
            // A non-zero send code stops the loop, and no further pings are sent.
            if (rc != 0) {
                logger.error("An error was detected: " + rc + "at the " + i + " packet of size " + pingText.length + "B");
                break;
            }

            // Receive pong
            byte[] buffer = new byte[20_000];
            // getNextMessageSize(0) supplies the length passed to receive. Math.max clamps a
            // negative size to 0, so copyOfRange returns an empty array instead of throwing
            // IllegalArgumentException. The bytes are then decoded with the platform default
            // charset.
            final int msgSize = mocket.getNextMessageSize(0);
            int rcvdSize = mocket.receive(buffer, msgSize);
            String s = new String(Arrays.copyOfRange(buffer, 0, Math.max(msgSize, 0)));
            logger.info("Received: {}, {}/{}", s, msgSize, rcvdSize);

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        long delta = System.currentTimeMillis() - start;

        logger.info("Client successfully sent " + numberOfPackets + " packets of size " + size + "B in " + delta + "ms");
    }
}
