package examples.dtls;

import java.net.SocketException;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;

/**
 * DTLS client for a password-protected private key. It follows DTLSExampleClient, but adds
 * password callbacks and uses a fixed loopback address instead of parsed arguments.
 */
public class DTLSWithProtectedPrivateKeyExampleClient
{
    private static final Logger logger = LoggerFactory.getLogger(DTLSWithProtectedPrivateKeyExampleClient.class);

    public static void main(String[] args) throws SocketException
    {
        // USER PARAMETERS //
        String serverIP = "127.0.0.1";
        int port = 5000;   // Arbitrary
        short signatureAlgorithm = 7;
        // END USER PARAMETERS //

        JMocket mocket = JMocket.builder().build();

        // If a private key has a password, set password provider callback. The user could either
        // choose to use the command line to give the password, or use a security tool such as KeePass
        // which the user could select a key and type the password to.
        mocket.registerPrivateKeyPasswordProvider(privateKeyFilename ->
                                                  {
                                                      // Opens a new Scanner on System.in on each call. The
                                                      // callback blocks until a line is typed.
                                                      Scanner userIn = new Scanner(System.in);
                                                      System.out.print("\nEnter password for " + privateKeyFilename + ":");
                                                      String password = userIn.nextLine();
                                                      return password;
                                                  });

        // If the callback returns true, then the caller can ask for the password again.
        // The user could simply type password again or decide to use the GUI selector again
        // to select another key. The code logic would be implemented by the caller.
        mocket.registerOnWrongPrivateKeyPasswordProvidedCallback(privateKeyFilename ->
                                                      {
                                                          System.out.println("Wrong password provided for " + privateKeyFilename + ", please insert it again.");
                                                          // Always true, so every wrong password leads to a
                                                          // new prompt.
                                                          return true;
                                                      });

        try
        {
            // Both callbacks are registered above, before the connection is opened here.
            DTLSExampleClient.runClient(serverIP, port, mocket, signatureAlgorithm, logger);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

    }
}
