/*
 * Serves file transfers one connection per pass of main's loop. Each pass opens a new
 * JMocketServer and reads packets from one accepted connection until the end marker arrives, then
 * closes both. The static eventQueue is released either by exchange ending or by the
 * peer-unreachable callback, whichever comes first.
 */
package examples.filetransfer;

import ch.qos.logback.classic.Level;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;

public class FileTransferServer {
  private static final Logger logger = LoggerFactory.getLogger(FileTransferServer.class);
  static LinkedBlockingDeque<Integer> eventQueue = new LinkedBlockingDeque<>();

  private static int receivePacket(JMocket mocket, byte[] endComm) {
    // Gets the message size of the waiting message
    int msgSize = mocket.getNextMessageSize(500);
    while (msgSize == 0) {
      logger.error("A message was not received after 500ms");
      msgSize = mocket.getNextMessageSize(500);
    }
    // Sized exactly to the pending message, so the marker check compares whole packets.
    byte[] buffer = new byte[msgSize];

    // Receives the payload
    int rcvdSize = mocket.receive(buffer, msgSize);
    if (logger.isTraceEnabled()) {
      logger.trace("Received packet of size " + rcvdSize);
    }
    // Arrays.equals also requires equal lengths, so only a packet made of exactly the marker's
    // bytes ends the transfer.
    if (Arrays.equals(buffer, endComm)) {
      // If the file is received correctly

      logger.info("Received EOF - End Of Communication");
      return 0;
    }

    // A failed receive exits the whole process with -2 instead of returning.
    if (rcvdSize <= 0) {
      logger.error("Message was not received correctly");
      System.exit(-2);
    }
    return 1;
  }

  private static void exchange(JMocket mocket, FileTransferCLI cli) {

    Charset charset = StandardCharsets.UTF_8;
    String endCommString = "\032";
    byte[] endComm = charset.encode(endCommString).array();

    try {
      // Repeats until you get all the packets
      while (receivePacket(mocket, endComm) == 1) {

      }
    } catch (Exception e) {
      logger.error("Unexpected exception: ", e);
    }
    eventQueue.add(1);
    return;
  }

  private static void mocket(FileTransferCLI cli) throws IOException {
    JMocketServer server = new JMocketServer(cli.ip);
    server.listen(cli.port);

    logger.info("IP address specified: {}", cli.ip);

    JMocket mocket = server.accept();
    eventQueue.clear(); // a late signal of the previous connection
    mocket.registerPeerUnreachableWarningCB(
        (arg, uiElapsedTime) -> {
          logger.info("Peer Unreachablehappened after " + uiElapsedTime);
          // Releases the waiting thread so the pass ends even if no marker arrives.
          eventQueue.add(1);
          return true;
        },
        null);

    logger.info("Mocket connected");

    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);

    executor.execute(
        () -> {
          try {
            // Accepts one more connection and closes it at once, so each pass serves only the
            // first client. An IOException here is logged as the server being closed.
            server.accept().close();
          } catch (IOException e) {
            logger.info("Server was closed.");
          }
        });

    executor.execute(() -> exchange(mocket, cli));
    try {
      eventQueue.take();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    logger.info("Closing mocket");
    mocket.close();
    // shutdownNow interrupts tasks still running before the server is closed.
    executor.shutdownNow();

    logger.info("Closing server");
    server.close();
  }

  public static void main(String[] args) {
    ch.qos.logback.classic.Logger rootLogger =
        (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    rootLogger.setLevel(Level.toLevel("debug"));

    Thread.currentThread().setName("JM Server");

    FileTransferCLI cli = CommandLine.populateCommand(new FileTransferCLI(), args);

    try {
      // Starts a new pass after each one, until an exception escapes mocket and ends main.
      while (true) {
        mocket(cli);
      }
    } catch (Exception e) {
      logger.info("Detected exception...");
      logger.error("FileTransferClient-", e);
    }
  }
}
