package examples.cb;

import examples.utilities.logger.MemoryAppender;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;

/**
 * Simple JMocket Server: instantiate a JMocketServer, accepts a JMocket connection
 * and waits for the peer unreachable callback and the end of the receive phase
 */
public class Server {

    private final static Logger logger = LoggerFactory.getLogger(Server.class);
    /**
     * Written by the callback thread and the receiver thread, read by the main thread; each event
     * adds one token.
     */
    static LinkedBlockingDeque<Integer> eventQueue = new LinkedBlockingDeque<>();

    public static void main(String[] args) throws IOException {
        // Same setup as Common.initMemoryLogger; the console appender is removed so output is kept
        // only in memory.
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger("ROOT");
        //the default appender "console", must be removed
        //otherwise everything is logged on the console
        root.detachAppender("console");
        MemoryAppender memoryAppender = new MemoryAppender();
        root.addAppender(memoryAppender);
        memoryAppender.setName("Memory Appender");
        memoryAppender.start(); // this is very important!

        Thread.currentThread().setName("JM Server");
        String hostname = "127.0.0.1";
        short port = 12345;
        int size = 10000;
        int numberOfPackets = 1000;

        mocket(hostname, port, size, numberOfPackets);
    }

    private static void mocket(String hostname, short port, int size, int numberOfPackets) throws IOException {
        JMocketServer server = new JMocketServer(hostname);
        try {
            // If listening fails the process exits with -1 instead of going on to accept.
            server.listen(port);
        } catch (SocketException e) {
            e.printStackTrace();
            System.exit(-1);
        }

        logger.info("Accepting connections on: {}:{}", hostname, port);
        JMocket mocket = server.accept();
        mocket.registerPeerUnreachableWarningCB(
                (arg, uiElapsedTime) -> {
                    logger.info("Peer Unreachable"
                            + "happened after " + uiElapsedTime);
                    // Adds the first of the two tokens the main thread waits for; the callback
                    // returns true.
                    eventQueue.add(1);
                    return true;
                }
                , null);
        logger.info("connection established");
        // This thread blocks on one more accept; any exception, including one from server.close()
        // ending the wait, is logged and the thread ends.
        Thread serverThread = new Thread(()->{
            try {
                server.accept().close();
            } catch (Exception e) {
                logger.warn("Server accept exception caught, terminating " + e.toString());
            }
        });
        serverThread.start();
        Thread newMocketThread = new Thread(()->{receive(mocket, numberOfPackets, size);});
        newMocketThread.start();
        logger.info("Waiting for evants...");
        try {
            // Blocks until two events have arrived, one from the callback and one from the
            // receiver.
            eventQueue.take();
            logger.info("First event triggered");
            eventQueue.take();
            logger.info("Second event triggered");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //exit gracefully
        logger.info("Closing servers");
        server.close();
    }


    private static void receive(JMocket mocket, int numberOfPackets, int size) {
        try{
            byte[] buffer = new byte[size];
            for (int i = 0; i < numberOfPackets; i++) {
                logger.info("Waiting for next message size...");
                //get next message size from mocket
                //to avoid locks we use a timeout
                int msgSize = mocket.getNextMessageSize(100);
                logger.info("Got a message size");
                if(msgSize<0){
                    //timeout expired.... terminate
                    logger.info("Time to terminated.....");
                    break;
                }else {
                    // The buffer of size bytes is reused for every message.
                    int rcvdSize = mocket.receive(buffer, msgSize);
                    // A failed receive is only logged, and the loop goes on to the next message.
                    if (rcvdSize <= 0) {
                        logger.info("Something went wrong in rcv phase: " + rcvdSize);
                    }
                }
            }
            logger.info("Receive completed");
        }catch (Exception e){
            logger.error("WEIRD EXCEPTION", e);
        }
        //notify receive completed
        eventQueue.add(1);
    }


}
