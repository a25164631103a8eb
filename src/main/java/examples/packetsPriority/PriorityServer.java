package examples.packetsPriority;

import com.google.common.base.Charsets;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;

/**
 * Simple server example
 */
public class PriorityServer {

    private static final Logger logger = LoggerFactory.getLogger(PriorityServer.class);

    public static void main(String[] args) throws IOException {
        String IP = "127.0.0.1";
        short port = 5000;
        JMocketServer server = new JMocketServer(IP);
        server.listen(port);

        while (true) {
            logger.info("Accepting connections on: {}:{}", IP, port);
            JMocket mocket = server.accept();

            if (mocket == null) {
                System.exit(-1);
            }

            logger.info("Waiting for messages...");
            // 15360 bytes, the same length as PriorityClient's big messages.
            byte[] buffer = new byte[15*1024];
            while (true) {
                int receivedBytes = mocket.receive(buffer, buffer.length, 5000);
                // Zero or a negative result ends only this connection; the outer loop keeps the
                // server accepting.
                if (receivedBytes <= 0) {
                    logger.error("Something went wrong in receive phase: {}", receivedBytes);
                    mocket.close();
                    break;
                }

                // Decodes exactly receivedBytes bytes, so the zero padding that PriorityClient
                // appends appears in the logged text.
                String message = new String(buffer, 0, receivedBytes, Charsets.UTF_8);
                logger.info("Received {} bytes - Message: {}", receivedBytes, message);
            }
        }

    }
}
