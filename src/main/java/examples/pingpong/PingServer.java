package examples.pingpong;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;
import us.quadenia.jmockets.packet.send.SendParam;

public class PingServer {

    private static final Logger logger = LoggerFactory.getLogger(PingServer.class);

    public static void main(String[] args) throws IOException {

        Thread.currentThread().setName("JM Server");

        String hostname = "127.0.0.1";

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

    private static void exchange(JMocket mocket, int numberOfPackets, int bufferSize) {
        long start = System.currentTimeMillis();
        // 1500 bytes, well above the 4-byte pings.
        byte[] buffer = new byte[bufferSize];

        SendParam param = SendParam.Builder.newInstance()
                .setReliable(true)
                .setSequenced(true)
                .build();


        for (int i = 0; i < numberOfPackets; i++) {

            // Received ping
            int msgSize = mocket.getNextMessageSize(0);
            // The size from getNextMessageSize(0) is passed as the receive length. Math.max keeps
            // copyOfRange from throwing on a negative size, and the result is logged before it is
            // checked.
            int rcvdSize = mocket.receive(buffer, msgSize);
            String s = new String(Arrays.copyOfRange(buffer, 0, Math.max(msgSize, 0)));
            logger.info("Received: {}, {}/{}", s, msgSize, rcvdSize);
            // A negative receive result ends the exchange without replying; a zero result still
            // gets a pong.
            if (rcvdSize < 0) {
                return;
            }

            // Send pong
            byte[] pongText = "pong".getBytes(StandardCharsets.UTF_8);
            // The send result is not checked, so a failed pong does not stop the loop.
            mocket.send(pongText, 0, pongText.length, param);

        }
    }
}
