package examples.pattern;

import ch.qos.logback.classic.Level;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.connection.ConnectResult;
import us.quadenia.jmockets.packet.send.SendParam;

public class PatternClient {

    private static final Logger logger = LoggerFactory.getLogger(PatternClient.class);

    public static void main(String[] args) {

        Thread.currentThread().setName("JM Client");

        int port = 12345;
        int size = 1500;
        int numberOfPackets = 10000;

        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        rootLogger.setLevel(Level.toLevel("trace"));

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
        // The timing covers only the connect call, which may wait up to the 30000 timeout
        // argument.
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
        // Reliable and sequenced; the same parameters are used for all three sends.
        SendParam param = SendParam.Builder.newInstance()
                .setReliable(true)
                .setSequenced(true)
                .build();

        byte[] b;

        // Each message gets a new array of its own length filled with 1s, so the messages differ
        // only in size.
        b = new byte[13];
        Arrays.fill(b, 0, b.length, (byte) 1);
        int rc = mocket.send(b, 0, b.length, param);
        logger.info("Sent: " + b.length);

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        b = new byte[5];
        Arrays.fill(b, 0, b.length, (byte) 1);
        rc = mocket.send(b, 0, b.length, param);
        logger.info("Sent: " + b.length);

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // 1472 bytes, which still fits in PatternServer's 1500-byte receive buffer.
        b = new byte[1472];
        Arrays.fill(b, 0, b.length, (byte) 1);
        rc = mocket.send(b, 0, b.length, param);
        logger.info("Sent: " + b.length);

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A further 10-second wait before returning keeps the connection open after the last send,
        // because the caller closes the mocket as soon as exchange returns.
        try {
            Thread.sleep(10000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
