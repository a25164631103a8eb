/*
 * Listens on port 5000 at the address from the parsed arguments and accepts DTLS connections on a
 * background thread. It reads up to twenty messages from the first connection, then shuts
 * everything down. The accept thread and runServer share two static fields. One is a queue that
 * the thread fills and runServer takes from. The other is a flag that stops the accept loop.
 */
package examples.dtls;

import com.google.common.base.Charsets;

import examples.args.ArgsParser;
import examples.args.ArgsValues;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;

public class DTLSExampleServer
{
   /**
    * Never reset to false, so a second runServer call in the same JVM starts an accept thread that
    * exits at once.
    */
   private static final AtomicBoolean terminatesAccept = new AtomicBoolean(false);
   private static final LinkedBlockingQueue<JMocket> connectionsQueue = new LinkedBlockingQueue<>();

   private static final Logger logger = LoggerFactory.getLogger(DTLSExampleServer.class);

   public static void main(String[] args) throws IOException
   {
      ArgsValues values = ArgsParser.parse(args);
      if (values == null)
         throw new RuntimeException("ArgsParser failed?");

      /* USER PARAMETERS */
      String localIP = values.remoteIP; // NOTE! remoteIP it's used as local IP
      short port = 5000;
      short signatureAlgorithm = 7;

      JMocketServer server = new JMocketServer(localIP); // TODO Why does the server bind to the localIP rather than remote?
      
      try
      {
         runServer(localIP, port, server, signatureAlgorithm);
      }
      catch (InterruptedException e)
      {
         logger.error("Received an interrupted exception, terminating thread", e);
      }

      logger.info("Main terminated");
   }
   
   static void runServer(String ip, short port, JMocketServer server, short signatureAlgorithm) throws IOException, InterruptedException
   {
      server.listen(port);

      // Keeps accepting until the flag is set. Only the first queued connection is ever read, and
      // later ones stay in the queue.
      Thread acceptThread = new Thread(() ->
      {
         while(!terminatesAccept.get())
         {
            logger.info("Accepting connections on: {}:{}", ip, port);

            /* listens for incoming connection requests */
            JMocket newMocket = null;
            try
            {
               newMocket = server.acceptWithDTLS(signatureAlgorithm, null);
               // A null result is skipped and the loop tries again.
               if (newMocket != null)
               {
                  try
                  {
                     connectionsQueue.put(newMocket);
                  }
                  catch (InterruptedException e)
                  {
                     e.printStackTrace();
                  }
               }
            }
            catch (IOException e)
            {
               logger.error("acceptWithDTLS propagated: ", e);
            }
         }
         logger.info("Server accept terminated");
      });
      acceptThread.start();
      
      // Blocks until the accept thread queues its first connection.
      JMocket mocket = connectionsQueue.take();

      logger.info("Connection established, waiting for messages...");

      int maxBuffSize = 15 * 1024;
      // 15 * 1024 = 15360 bytes, the full size of the example client's padded big message.
      byte[] buffer = new byte[maxBuffSize];
      
      int numberOfMessages = 20;
      
      // Twenty iterations match the client's ten rounds of two messages. A non-positive receive
      // result, or a message reading exactly stop, ends the loop early.
      for (int i = 0; i < numberOfMessages; i++)
      {
         logger.info("{} out of {}", i, numberOfMessages);

         int receivedBytes = mocket.receive(buffer, buffer.length);
  
         if (receivedBytes <= 0)
         {
            logger.error("Something went wrong in receive phase: {}", receivedBytes);
            break;
         }
         else
         {
            String message = new String(buffer, 0, receivedBytes, Charsets.UTF_8);
            logger.info("Received {} bytes - Message: {}", receivedBytes, message);
            if (message.equals("stop"))
            {
               break;
            }
         }
      }

      logger.info("All messages received");

      Thread.sleep(1000);

      mocket.close();
      // The flag is set before server.close(), so once the pending accept returns, the loop sees
      // it and the thread stops instead of accepting again.
      terminatesAccept.set(true);
      server.close();
      Thread.sleep(5000);
   }
}
