package examples.connectionParametersRuntimeEdit;

import com.google.common.base.Charsets;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;

public class Server {
    private static final Logger logger = LoggerFactory.getLogger(Server.class);

	public static void main(String[] args) throws IOException {
    	
        // Default parameters:
        String IP = "127.0.0.1";
        short port = 5000;
        
        // Creation of socket  
        JMocketServer server = new JMocketServer(IP);
        // listen must come before accept.
        server.listen(port);
        
        while (true) {
            logger.info("Accepting connections on: {}:{}", IP, port);
            JMocket mocket = server.accept();
            // A null accept ends the process with status -1.
            if (mocket == null) {
                System.exit (-1);
            }
            
            logger.info("Waiting for messages...");
            // Receive buffer of 15 × 1024 = 15360 bytes, reused for every message.
            byte []rcvBuf = new byte[15*1024];
            while(true) {
                // Each receive waits at most 5000 ms.
                int rcvdSize = mocket.receive(rcvBuf, rcvBuf.length, 5000 /*5000 ms timeout*/);
                if (rcvdSize > 0) {
                    String message = new String(rcvBuf, 0, rcvdSize, Charsets.UTF_8);
                    logger.info("Received {} bytes - Message: {}", rcvdSize, message);
                } else {
                    // A zero or negative result, including a timeout, closes both sockets and
                    // returns, so the outer loop never accepts another connection.
                    logger.error("Something went wrong in receive phase: {}", rcvdSize);
                    mocket.close();
                    server.close();
                    return;
                }
            }

        }
    }
	
}
