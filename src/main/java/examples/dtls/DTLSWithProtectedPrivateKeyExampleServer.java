package examples.dtls;

import java.io.IOException;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocketServer;

/**
 * DTLS server for a password-protected private key. It reuses DTLSExampleServer.runServer, so it
 * serves one connection for up to 20 messages.
 */
public class DTLSWithProtectedPrivateKeyExampleServer
{
    private static final Logger logger = LoggerFactory.getLogger(DTLSWithProtectedPrivateKeyExampleServer.class);

    public static void main(String[] args) throws IOException
    {
        logger.info("Starting server...");

        // USER PARAMETERS
        String ip = "127.0.0.1";  // Address of the local interface to use the server, remote client has to connect to this ip, 127.0.0.1 for test on loopback.
        // Must match the client's port 5000. As a short it can hold at most 32767.
        short port = 5000;   // Arbitrary
        // Same value as the DTLS client examples.
        short signatureAlgorithm = 7;
        // END USER PARAMETERS //

        JMocketServer server = new JMocketServer(ip);

        // If a private key has a password, set password provider callback. The user could either
        // choose to use the command line to give the password, or use a security tool such as KeePass
        // which the user could select a key and type the password to.
        server.registerPrivateKeyPasswordProvider(privateKeyFilename ->
                                                      {
                                                          // Reads the password from standard input, blocking
                                                          // until a line is entered.
                                                          Scanner userIn = new Scanner(System.in);
                                                          System.out.print("\nEnter password for " + privateKeyFilename + ":");
                                                          String password = userIn.nextLine();
                                                          return password;
                                                      });

        // If the callback returns true, then the caller can ask for the password again.
        // The user could simply type password again or decide to use the GUI selector again
        // to select another key. The code logic would be implemented by the caller.
        server.registerOnWrongPrivateKeyPasswordProvidedCallback(privateKeyFilename ->
                                                                     {
                                                                         System.out.println("Wrong password provided for " + privateKeyFilename + ", please insert it again.");
                                                                         return true;  // Return true if you want to ask for retry
                                                                     });

        try
        {
            // Both callbacks are registered before runServer starts listening and accepting.
            DTLSExampleServer.runServer(ip, port, server, signatureAlgorithm);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
