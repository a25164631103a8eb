/*
 * Connects to port 7780 on the host named by the first argument and calls
 * `setPacketTrainEstimation` with 4 and 0. It then sends one 10000-byte message, waits a second
 * and closes. Any exception, including one from a missing argument, is printed and ends `main`.
 */
package examples.train;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.connection.ConnectResult;

public class TrainClient {
  private static final Logger logger = LoggerFactory.getLogger(TrainClient.class);

  public static void main(String[] args) {
    try {
      JMocket client = JMocket.builder().build();
      // `args[0]` names the host, and the port is fixed at 7780 to match the train server.
      ConnectResult result = client.connect(new InetSocketAddress(args[0], 7780));

      // Any result other than `SUCCESS` exits with -1 before anything is sent.
      if (result.equals(ConnectResult.SUCCESS)) {
        logger.info("Client connected, terminating");
      } else {
        System.exit(-1);
      }

      client.setPacketTrainEstimation((short) 4, 0);

      byte[] message = new byte[10000];
      Arrays.fill(message, (byte) 1);
      logger.info("Sending message");
      client.send(message, message.length);

      // The one-second pause gives the send time before `close` and the exit with status 0.
      Thread.sleep(1000);
      client.close();

      System.exit(0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
