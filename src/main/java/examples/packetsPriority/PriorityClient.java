package examples.packetsPriority;

import ch.qos.logback.classic.Level;

import com.google.common.base.Charsets;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.connection.ConnectResult;
import us.quadenia.jmockets.packet.send.SendParam;

/**
 * Simple socket client example
 */
public class PriorityClient {

    private static final Logger logger = LoggerFactory.getLogger(PriorityClient.class);

    public static void main(String[] args) throws SocketException, InterruptedException {

        // Sets the logback root logger to DEBUG so debug-level messages from every logger are
        // printed; the cast requires logback to be the SLF4J backend.
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.DEBUG);

        String serverIP = "127.0.0.1";
        int port = 5000;
        JMocket mocket = JMocket.builder().build();

        logger.info("Launching connections toward: {}:{} ...", serverIP, port);
        // The second argument is the connect timeout, passed as 30000; any result other than
        // SUCCESS ends the process before a send is tried.
        ConnectResult cr = mocket.connect(new InetSocketAddress(serverIP, port), 30000);

        if (cr != ConnectResult.SUCCESS) {
            logger.error("Connection error");
            System.exit(-1);
        }
        logger.info("Connection success!");

        sendReliableMessages(mocket);
        sendUnreliableMessages(mocket);

        logger.info("All messages sent!");
        mocket.close();
    }

    /**
     * Both parameter sets are reliable and unsequenced and differ in nothing but the priority
     * byte, 1 versus 10.
     */
    private static void sendReliableMessages(JMocket mocket) {
        SendParam lowPriorityParam = SendParam.Builder
                .newInstance()
                .setReliable(true)
                .setSequenced(false)
                .setPriority((byte) 1)
                .build();

        SendParam highPriorityParam = SendParam.Builder
                .newInstance()
                .setReliable(true)
                .setSequenced(false)
                .setPriority((byte) 10)
                .build();

        sendMessages(mocket, lowPriorityParam, highPriorityParam);
    }

    /**
     * Same pair as sendReliableMessages with reliability turned off, so the second round repeats
     * the priority test with unreliable sends.
     */
    private static void sendUnreliableMessages(JMocket mocket) {
        SendParam lowPriorityParam = SendParam.Builder
                .newInstance()
                .setReliable(false)
                .setSequenced(false)
                .setPriority((byte) 1)
                .build();

        SendParam highPriorityParam = SendParam.Builder
                .newInstance()
                .setReliable(false)
                .setSequenced(false)
                .setPriority((byte) 10)
                .build();

        sendMessages(mocket, lowPriorityParam, highPriorityParam);
    }

    /**
     * Each message is built once and reused: all 25 low-priority sends pass the same 15360-byte
     * array, and the 1024-byte high-priority message goes out only after that loop ends or breaks.
     */
    private static void sendMessages(JMocket mocket, SendParam lowPriorityParam, SendParam highPriorityParam) {
        byte[] highPriorityMessage = getLittleMessage(highPriorityParam);
        byte[] lowPriorityMessage = getBigMessage(lowPriorityParam);

        // send big message (low priority)
        for (int i = 0; i < 25; i++) {
            if (lowPriorityParam.isReliable())
                logger.info("Sending RELIABLE message with LOW priority - Priority: {}", lowPriorityParam.getPriority());
            else
                logger.info("Sending UNRELIABLE message with LOW priority - Priority: {}", lowPriorityParam.getPriority());

            // A non-zero result code stops the loop early without a log line, and the
            // high-priority message is still sent afterwards.
            int resultCode = mocket.send(lowPriorityMessage, 0, lowPriorityMessage.length, lowPriorityParam);
            if (resultCode != 0)
                break;
        }

        // send little message (high)
        if (highPriorityParam.isReliable())
            logger.info("Sending RELIABLE message with HIGH priority - Priority: {}", highPriorityParam.getPriority());
        else
            logger.info("Sending UNRELIABLE message with HIGH priority - Priority: {}", highPriorityParam.getPriority());

        // Only this final send's result code is logged as an error.
        int resultCode = mocket.send(highPriorityMessage, 0, highPriorityMessage.length, highPriorityParam);
        if (resultCode != 0) {
            logger.error("An error was detected: {} at the last packet of size {} bytes",
                    resultCode, highPriorityMessage.length);
        }
    }

    /**
     * Returns the whole 15*1024 = 15360-byte backing array, not just the text. The formatted
     * string is written at offset 0 and the remaining bytes stay zero, so every big message has
     * the same length whatever its text. A string longer than 15360 bytes would make put throw
     * BufferOverflowException.
     */
    private static byte[] getBigMessage(SendParam sendParam) {
        String message;
        if (sendParam.isReliable())
            message = String.format("I am a RELIABLE big message with priority (%d)", sendParam.getPriority());
        else
            message = String.format("I am an UNRELIABLE big message with priority (%d)", sendParam.getPriority());

        ByteBuffer bigMessage = ByteBuffer.allocate(15*1024);
        bigMessage.put(message.getBytes(Charsets.UTF_8));
        return bigMessage.array();
    }

    /**
     * Same layout as getBigMessage with a 1024-byte array, so the little message is always 1024
     * bytes with zero padding after its text.
     */
    private static byte[] getLittleMessage(SendParam sendParam) {
        String message;
        if (sendParam.isReliable())
            message = String.format("I am a RELIABLE little message with priority (%d)", sendParam.getPriority());
        else
            message = String.format("I am an UNRELIABLE little message with priority (%d)", sendParam.getPriority());

        ByteBuffer littleMessage = ByteBuffer.allocate(1024);
        littleMessage.put(message.getBytes(Charsets.UTF_8));
        return littleMessage.array();
    }
}
