package examples.ports;

import ch.qos.logback.classic.Level;

import java.io.IOException;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;

public class PortServer {
  private static final Logger logger = LoggerFactory.getLogger(PortServer.class);

  public static void main(String[] args) throws IOException, InterruptedException {
    Thread.currentThread().setName("JM Server");

    ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory
        .getLogger("ROOT");
    root.setLevel(Level.INFO);

    short port = 4444;
    String hostname = "127.0.0.1";
    JMocketServer server = new JMocketServer(hostname);
    logger.info("About to listen...");
    // `listen` must succeed before any `accept` call. Its failure is logged along with the port,
    // and then the process ends.
    try {
      server.listen(port);
    } catch (SocketException e) {
      logger.info("Listen: " + e.toString());
      logger.info("Port: " + port);
      System.exit(-1);
    }

    logger.info("Accepting connections on: {}:{}", hostname, port);
    short p1 = 5555;
    short p2 = 5556;
    // The accepts run one after another on this thread, so the second connection is only accepted
    // once the first has returned.
    JMocket mocket1 = server.accept(p1);
    if (mocket1 == null) {
      System.exit(-1);
    }
    logger.info("First connection accepted");

    JMocket mocket2 = server.accept(p2);
    logger.info("Second connection accepted");

    // The 2000 ms pause keeps both connections open briefly before they are closed.
    Thread.sleep(2000);

    mocket1.close();
    mocket2.close();
  }
}
