/*
 * Listens on port 7780 and accepts a single client. It reads one `receive` call into a 10000-byte
 * buffer, the size the train client sends, then closes and exits. Exceptions are printed, and the
 * process still exits with status 0.
 */
package examples.train;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;

public class TrainServer {
  private static final Logger logger = LoggerFactory.getLogger(TrainServer.class);

  public static void main(String[] args) {
    try {
      JMocketServer server = new JMocketServer();

      server.listen(7780);
      JMocket serverMocket = server.accept();

      if (serverMocket != null) {
        logger.info("Server accepted new client");
      }

      byte[] message = new byte[10000];
      // Only one `receive` call is made, and its return value is not checked against the 10000
      // bytes expected.
      serverMocket.receive(message, message.length);
      serverMocket.close();
      logger.info("Received 10000K");
      System.exit(0);
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.exit(0);
  }
}
