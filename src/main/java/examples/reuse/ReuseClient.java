/*
 * Connects twice to the same port pair, 4444 and 6666, through `Common.mocket`, closing the first
 * connection before trying again. A null result skips both the log line and the close for that
 * attempt.
 */
package examples.reuse;

import examples.Common;

import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;

public class ReuseClient {
  private static final Logger logger = LoggerFactory.getLogger(ReuseClient.class);

  public static void main(String[] args) throws SocketException, InterruptedException {
    Thread.currentThread().setName("JM Client");

    short ap = 4444;
    short bp = 6666;
    JMocket mocket = Common.mocket(ap, bp);
    if (mocket != null) {
      logger.info("Connected1");
      mocket.close();
    }

    logger.info("Trying again");
    // The second attempt uses the same ports as the first, which has already been closed.
    mocket = Common.mocket(ap, bp);
    if (mocket != null) {
      logger.info("Connected2");
      mocket.close();
    }
  }
}
