/*
 * Drives a client that reuses a single JMocket to connect to the reconnection server
 * `CONNECTIONS_COUNT` times. On each connection it sends one packet, waits for one in reply, and
 * closes. `main` reports a nonzero result from the loop as a failed test.
 */
package examples.reconnection;

import java.net.InetSocketAddress;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.connection.ConnectResult;

/**
 * Example of a JMocket client that repeatedly opens and closes connections
 * toward a JMocket server.
 *
 */
public class ReconnectionClient {
  private static final Logger logger = LoggerFactory.getLogger(ReconnectionClient.class);

  public static void main(String[] args) {
    Thread.currentThread().setName("JM Client");

    logger.trace("Test: ReconnectionClient");

    try {
      int rc = mocket();

      if (rc != 0) {
        logger.error("Test failed: " + rc);
      }

      logger.info("Tests terminated");
    } catch (Exception e) {
      logger.error("ReconnectionClient.main", e);
    }
  }


  /**
   * A failed connect makes `performOperation` return -1, and that stops the whole loop at once.
   * Any exception is only logged, and the next attempt follows.
   */
  private static int mocket() throws SocketException {
    JMocket mocket = JMocket.builder().build();
    InetSocketAddress isa = new InetSocketAddress(CommUtil.SERVER_HOST_NAME,
        CommUtil.SERVER_ACCEPT_PORT);

    for (int count = 0; count < CommUtil.CONNECTIONS_COUNT; count++) {
      logger.info("************************************************************************* "
           + "ATTEMPT: " + count);

      try {
        // A 100 ms pause precedes every attempt, so 10000 attempts spend at least 1000 seconds
        // sleeping alone.
        Thread.sleep(100);
        if (performOperation(mocket, isa) < 0) {
          return -1;
        }
      } catch (Exception e) {
        logger.error("ReconnectionClient.mocket", e);
      }
    }

    return 0;
  }

  /**
   * Returns -1 only when `connect` does not yield `SUCCESS`. Otherwise it returns 0 after closing
   * the connection, so the same object can connect again on the next attempt.
   */
  private static int performOperation(JMocket mocket,
                                      InetSocketAddress isa) throws InterruptedException, SocketException {
    logger.info("Launching connections toward: {}:{}", CommUtil.SERVER_HOST_NAME,
        CommUtil.SERVER_ACCEPT_PORT);

    // The start time is taken before `connect`, so the logged duration covers only the connection
    // setup.
    long startConnect = System.currentTimeMillis();
    ConnectResult cr = mocket.connect(isa, 30000);
    if (!cr.equals(ConnectResult.SUCCESS)) {
      logger.error("Connection failed with code: " + cr.toString());
      return -1;
    }
    logger.info("Client successfully connected to remote endpoint, took: {} ms",
        System.currentTimeMillis() - startConnect);

    // The client sends first and then receives, the reverse of the server's order. Neither side
    // waits on `receive` while the other does the same.
    CommUtil.sendPacket(mocket);
    CommUtil.receivePacket(mocket);

    mocket.close();

    return 0;
  }

}
