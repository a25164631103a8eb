/*
 * Starts a client that opens two connections with `Common.mocket`, both with 4444 as the first
 * port and 6666 or 8888 as the second, holds them for a long time and then closes them. The root
 * logback logger is set to INFO before any connection is made.
 */
package examples.ports;

import ch.qos.logback.classic.Level;

import examples.Common;

import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;

public class PortClient {
  private static final Logger logger = LoggerFactory.getLogger(PortClient.class);

  public static void main(String[] args) throws SocketException, InterruptedException {
    Thread.currentThread().setName("JM Client");

    ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory
        .getLogger("ROOT");
    root.setLevel(Level.INFO);

    short ap = 4444;
    short bp1 = 6666;
    short bp2 = 8888;
    JMocket mocket1 = Common.mocket(ap, bp1);
    JMocket mocket2 = Common.mocket(ap, bp2);

    // 2,000,000 ms is about 33 minutes, which keeps both connections open while the server side
    // runs.
    Thread.sleep(2000000);

    // Each result is null-checked on its own, so a connection that did come up is still closed if
    // the other did not.
    if (mocket1 != null) {
      mocket1.close();
    }

    if (mocket2 != null) {
      mocket2.close();
    }
  }
}
