/*
 * Connects to port 12345 on the local host and sends one 1300-byte packet filled with ones as a
 * reliable, sequenced message tagged 30.
 */
package us.quadenia.jmockets.examples.replace;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.connection.ConnectResult;
import us.quadenia.jmockets.packet.send.SendParam;

public class ReplaceClient {
   private static final Logger logger = LoggerFactory.getLogger(ReplaceClient.class);

   public static void main(String[] args) throws SocketException, InterruptedException {
      JMocket mocket = JMocket.builder().build();
      String hostname = "127.0.0.1";
      // Passes a 30000 timeout to connect; on any result other than SUCCESS, the error is logged
      // and the process exits with status -1.
      ConnectResult cr = mocket.connect(new InetSocketAddress(hostname, 12345), 30000);

      if (cr != ConnectResult.SUCCESS) {
         logger.error("Connection failed: " + cr);
         System.exit(-1);
      }

      sendPackets(mocket);
   }

   private static void sendPackets(JMocket mocket) {
      SendParam param = SendParam.Builder.newInstance().setReliable(true).setSequenced(true).setTag((short) 30).build();

      byte[] b = new byte[1300];
      Arrays.fill(b, 0, b.length, (byte) 1);

      // Main returns right after this send, without closing the mocket.
      mocket.send(b, 0, b.length, param);
   }
}
