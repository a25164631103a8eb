/*
 * Provides the shared constants and the fixed-size packet exchange used by both the reconnection
 * client and the reconnection server. Each side calls `sendPacket` and `receivePacket` in opposite
 * orders on every connection. Both loops are bounded by `CONNECTIONS_COUNT`, and both use the same
 * host and port.
 */
package examples.reconnection;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.packet.send.SendParam;

/**
 * Utility methods for exchanging and receiving packets.
 *
 */
class CommUtil {
  private static final Logger logger = LoggerFactory.getLogger(CommUtil.class);

  /**
   * Both the client and the server loop this many times, so the two counts stay matched only while
   * both read this one field.
   */
  static int CONNECTIONS_COUNT = 10000;
  static short SERVER_ACCEPT_PORT = 12345;
  static String SERVER_HOST_NAME = "127.0.0.1";

  static void sendPacket(JMocket mocket) {
    // Create parameters indicating that the packet should be
    // reliably and sequenced delivered
    SendParam param = SendParam.Builder.newInstance()
        .setReliable(true)
        .setSequenced(true)
        .build();

    int MESSAGE_SIZE = 1300;
    // Create the packet to send
    byte[] b1 = new byte[MESSAGE_SIZE];
    // The 1300 bytes are all set to 1, so the content is fixed and only the size matters.
    Arrays.fill(b1, 0, b1.length, (byte) 1);

    // Send the packet
    logger.info("Sending packet");
    // A nonzero return code is logged as an error, but the method still returns normally and the
    // caller carries on.
    int rc1 = mocket.send(b1, 0, b1.length, param);
    if (rc1 != 0) {
      logger.error("An error was detected: {}; packet of size {} B", rc1, b1.length);
    }
    logger.trace("Successfully sent a packet of size {}B", MESSAGE_SIZE);
  }

  static void receivePacket(JMocket mocket) {
    int MESSAGE_SIZE = 1300;

    logger.info("Waiting for packet");
    byte[] buffer = new byte[MESSAGE_SIZE];
    int receivedSize;
    // `receive` is retried until it returns a positive size, so this call blocks the thread until
    // at least one byte arrives. The buffer holds at most 1300 bytes, the size the sender uses.
    do {
      receivedSize = mocket.receive(buffer, MESSAGE_SIZE);
    } while (receivedSize <= 0);
    logger.info("Received packet of size: " + receivedSize);

  }
}
