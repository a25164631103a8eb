/*
 * Sends a local file to a server as reliable, sequenced 1 KiB packets, followed by an end marker.
 * If the file is absent, it is first downloaded from the configured URL. mocket connects and runs
 * exchange on a pool thread. exchange then signals through the static eventQueue, which releases
 * the waiting thread so it can close the connection.
 */
package examples.filetransfer;

import ch.qos.logback.classic.Level;

import examples.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.connection.ConnectResult;
import us.quadenia.jmockets.packet.send.SendParam;

// This class sends a huge payload reliably
public class FileTransferClient {
  private static final Logger logger = LoggerFactory.getLogger(FileTransferClient.class);
  /**
   * Shared between the sending task and the thread blocked in mocket; any element added means the
   * send has ended.
   */
  static LinkedBlockingDeque<Integer> eventQueue = new LinkedBlockingDeque<>();

  private static int sendPacket(JMocket mocket, SendParam param, byte[] data, int len)
      throws IOException {
    // Send data
    return mocket.send(data, 0, len, param);
  }

  private static void exchange(JMocket mocket, FileTransferCLI cli, Path file_path) {
    try {
      // Defines the type of the packets we are sending
      SendParam param =
          SendParam.Builder.newInstance().setReliable(true).setSequenced(true).build();

      // Used only for the progress log. A missing file gives 0 here, and the FileInputStream below
      // then throws.
      long file_length = new File(file_path.toString()).length();
      try (FileInputStream fis = new FileInputStream(file_path.toString())) {

        byte[] buffer = new byte[1024];
        int len;
        int counter = 0;
        // read returns -1 at end of file. Each send carries only len bytes, so a 2500-byte file
        // goes out as 1024, 1024 and 452 bytes, and counter ends at 2500.
        while ((len = fis.read(buffer)) > 0) {
          if (sendPacket(mocket, param, buffer, len) != 0) {
            logger.error("Error detected while sending the file");
            System.exit(-1);
          }

          counter += len;
          logger.debug("Sent {}/{} Bytes", counter, file_length);
        }
        Charset charset = StandardCharsets.UTF_8;
        String endCommString = "\032";
        // Encoded the same way the server builds its own copy, which it compares the received
        // bytes against.
        byte[] endComm = charset.encode(endCommString).array();
        sendPacket(mocket, param, endComm, endComm.length);
        logger.info("Client completed...");
      }

    } catch (IOException e) {
      logger.error("Couldn't read file to send", e);
      System.exit(-1);
    } catch (Exception e) {
      logger.error("Unexpected exception: ", e);
    }

    logger.info("Send completed");
    eventQueue.add(1);
    return;
  }

  private static void mocket(FileTransferCLI cli, Path file_path)
      throws SocketException, InterruptedException {
    logger.info("Launching connections toward: {}:{}", cli.ip, cli.port);
    JMocket mocket = JMocket.builder().build();
    // Any result other than SUCCESS exits the process before any task is started.
    ConnectResult cr = mocket.connect(new InetSocketAddress(cli.ip, cli.port), 30000);
    if (cr != ConnectResult.SUCCESS) System.exit(-1);

    logger.info("Mocket connected");

    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);
    executor.execute(() -> exchange(mocket, cli, file_path));

    try {
      // Blocks until exchange signals; then the connection is closed and the pool shut down.
      eventQueue.take();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    logger.info("Closing mocket");
    mocket.close();
    executor.shutdownNow();
  }

  public static void main(String[] args) {
    ch.qos.logback.classic.Logger rootLogger =
        (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    rootLogger.setLevel(Level.toLevel("debug"));
    Thread.currentThread().setName("JM Client");

    FileTransferCLI cli = CommandLine.populateCommand(new FileTransferCLI(), args);
    Path file_path = Paths.get(cli.file);
    if (!Files.exists(file_path)) {
      try {
        Common.downloadFile(cli.url, cli.file);
      } catch (IOException e) {
        logger.error("File cannot be downloaded: ", e);
        System.exit(-1);
      }
    }
    try {
      mocket(cli, file_path);
    } catch (Exception e) {
      logger.error("Unexpected exception: ", e);
    }
  }
}
