/*
 * Runs a server that accepts `CONNECTIONS_COUNT` connections on the main thread and hands each one
 * through a blocking queue to a single worker thread. The worker receives a packet, sends one
 * back, closes the connection and clears the cookie record for that remote address. When the
 * worker finishes its loop it clears `notTerminated`, and the main thread, polling that flag every
 * second, then shuts the executor down.
 */
package examples.reconnection;

import java.net.SocketException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;

/**
 * Example of a JMocket server that accepts repeated connections by a JMocket client.
 *
 */
public class ReconnectionServer {
  private static final Logger logger = LoggerFactory.getLogger(ReconnectionServer.class);

  /**
   * The queue is unbounded, so `put` in the accept loop never waits for the worker to catch up.
   */
  private static final LinkedBlockingQueue<JMocket> acceptedConnections =
      new LinkedBlockingQueue<>();

  /**
   * The worker thread writes this flag and the main thread reads it. The atomic type makes the
   * worker's final write visible to the polling loop.
   */
  private static AtomicBoolean notTerminated = new AtomicBoolean(true);

  public static void main(String[] args) throws SocketException {
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    JMocketServer server = new JMocketServer(CommUtil.SERVER_HOST_NAME);

    // The worker is started before accepting begins, so connections are consumed while later ones
    // are still being accepted.
    communicate(server, executor);

    // If listening or any accept fails, `System.exit` ends the process, including the worker,
    // which may still be blocked on `take`.
    if (accept(server) < 0) {
      System.exit(-1);
    }
    while (notTerminated.get()) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        //NOP
      }
    }

    executor.shutdownNow();

    logger.info("Tests terminated");
  }

  private static void communicate(JMocketServer server,
                                  ScheduledThreadPoolExecutor executor) {

    executor.execute(() -> {
      for (int i = 0; i < CommUtil.CONNECTIONS_COUNT; i++) {
        logger.info("****************************** Attempt " + i);

        try {
          // `take` blocks until the accept loop queues a connection. If it is interrupted, the
          // error is logged and that iteration still counts toward the total.
          JMocket jMocket = acceptedConnections.take();

          // The server receives before it sends, matching the client, which sends first.
          CommUtil.receivePacket(jMocket);
          CommUtil.sendPacket(jMocket);

          jMocket.close();
          // The remote address is read after `close`, and the cookie record for it is cleared
          // before the next queued connection is taken.
          server.clearCookieRecord(jMocket.getRemoteAddress());

        } catch (InterruptedException e) {
          logger.error("ReconnectionServer.communicate", e);
        }
      }

      notTerminated.set(false);
    });
  }

  /**
   * Returns -1 if `listen` throws, if `accept` returns null, or on any exception. Otherwise it
   * returns 0 after queueing exactly `CONNECTIONS_COUNT` connections.
   */
  private static int accept(JMocketServer server) throws SocketException {
    Thread.currentThread().setName("JM Server");
    try {
      server.listen(CommUtil.SERVER_ACCEPT_PORT);
    } catch (SocketException e) {
      logger.error("ReconnectionServer.accept", e);
      return -1;
    }

    for (int i = 0; i < CommUtil.CONNECTIONS_COUNT; i++) {
      JMocket mocket;
      try {
        logger.info("Accepting connections on: {}:{}", CommUtil.SERVER_HOST_NAME,
            CommUtil.SERVER_ACCEPT_PORT);
        mocket = server.accept();
        if (mocket == null) {
          logger.info("A connection was not received");
          return -1;
        }
        acceptedConnections.put(mocket);
      } catch (Exception e) {
        logger.error("ReconnectionServer.accept", e);
        return -1;
      }
    }

    return 0;
  }
}
