/*
 * Connects over DTLS to port 5000 on the host from the parsed arguments, sends ten rounds of one 1
 * KiB and one 15 KiB message, then closes the connection. main builds a plain JMocket and hands it
 * to runClient. The protected-key client calls runClient with its own configured mocket, so
 * runClient must not assume how the mocket was built.
 */
package examples.dtls;

import com.google.common.base.Charsets;

import examples.args.ArgsParser;
import examples.args.ArgsValues;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.connection.ConnectResult;
import us.quadenia.jmockets.packet.send.SendParam;

public class DTLSExampleClient
{
   private static final Logger logger = LoggerFactory.getLogger(DTLSExampleClient.class);

   public static void main(String[] args) throws SocketException
   {
      ArgsValues values = ArgsParser.parse(args);
      // A null result from the parser ends the program without connecting.
      if (values == null)
         return;

      /* USER PARAMETERS */
      String serverIP = values.remoteIP;
      int port = 5000;
      short signatureAlgorithm = 7;

      JMocket mocket = JMocket.builder().build();

      try
      {
         runClient(serverIP, port, mocket, signatureAlgorithm, logger);
      }
      catch (InterruptedException e)
      {
         logger.error("Something went wrong", e);
      }

   }
   
   static void runClient(String serverIP, int port, JMocket mocket, short signatureAlgorithm, Logger logger) throws InterruptedException, SocketException
   {
      logger.info("Launching connections toward: {}:{} ...", serverIP, port);
      ConnectResult cr = mocket.connectWithDTLS(new InetSocketAddress(serverIP, port), signatureAlgorithm);
      // Any result other than SUCCESS exits the JVM, so runClient returns normally only after
      // sending and closing.
      if (cr != ConnectResult.SUCCESS)
      {
         logger.error("Connection error");
         System.exit(-1);
      }

      sendMessages(mocket);
      logger.info("All messages sent!");
      mocket.close();
   }

   private static void sendMessages(JMocket mocket) throws InterruptedException
   {
      // Neither reliable nor sequenced. The priority is left at the builder default and is read
      // only to build the payload text.
      SendParam sendParam = SendParam.Builder.newInstance().setReliable(false).setSequenced(false).build();

      byte[] smallMsg = getSmallMessage(sendParam);
      byte[] bigMsg = getBigMessage(sendParam);

      int numberOfMessages = 10;

      for (int i = 0; i < numberOfMessages; i++)
      {
         logger.info("{} out of {}", i, numberOfMessages);

         logger.info("Sending small message...");
         // A nonzero return code is logged but the loop carries on, so a failed send never stops
         // the remaining rounds.
         int rc = mocket.send(smallMsg, 0, smallMsg.length, sendParam);
         if (rc != 0)
         {
            logger.error("An error was detected: {} at the packet of size {} bytes", rc, smallMsg.length);
         }

         logger.info("Sending big message...");
         rc = mocket.send(bigMsg, 0, bigMsg.length, sendParam);
         if (rc != 0)
         {
            logger.error("An error was detected: {} at the packet of size {} bytes", rc, bigMsg.length);
         }
         // Pauses one second between rounds, so ten rounds send twenty messages, which matches the
         // twenty receives the example server expects.
         Thread.sleep(1000);
      }

      logger.info("Send terminated");
      // Waits ten seconds before returning, which keeps the connection open that long before
      // runClient closes it.
      Thread.sleep(10000);
   }

   private static byte[] getBigMessage(SendParam sendParam)
   {
      // Build big payload
      String message = String.format("I am a BIG message with priority (%d)", sendParam.getPriority());
      // allocate gives a zeroed 15360-byte buffer and array() returns all of it, so the payload is
      // the text followed by zero padding. The text must fit, or put throws.
      ByteBuffer bigMessage = ByteBuffer.allocate(15 * 1024);
      bigMessage.put(message.getBytes(Charsets.UTF_8));
      return bigMessage.array();
   }

   private static byte[] getSmallMessage(SendParam sendParam)
   {
      // Build small payload
      String message = String.format("I am a LITTLE message with priority (%d)", sendParam.getPriority());
      ByteBuffer littleMessage = ByteBuffer.allocate(1 * 1024);
      littleMessage.put(message.getBytes(Charsets.UTF_8));
      return littleMessage.array();
   }
}
