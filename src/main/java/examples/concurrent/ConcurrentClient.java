package examples.concurrent;

import ch.qos.logback.classic.Level;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.connection.ConnectResult;
import us.quadenia.jmockets.packet.send.SendParam;

/**
 * Simple JMocket Client: instantiate a couple of JMocket connections with the JMocketServer
 * It exchanges numberOfPackets with the peer on each connection
 */
public class ConcurrentClient {

    private final static Logger logger = LoggerFactory.getLogger(ConcurrentClient.class);
    //signal termination of async tasks
    static LinkedBlockingDeque<Integer> eventQueue = new LinkedBlockingDeque<>();

    public static void main(String[] args) {
        Thread.currentThread().setName("JM Client");
        //set default values
        int port = 12345;
        int numberOfPackets = 100;

        // configure logger
        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT");
        // Trace level lets every per-message log line through.
        rootLogger.setLevel(Level.toLevel("trace"));

        try {
            // The -1 that mocket returns on a failed connect is ignored; main simply ends.
            mocket(port, numberOfPackets);
        } catch (Exception e) {
            logger.info("Detected exception...");
            logger.error("SimpleClient", e);
        }
    }

    private static int mocket(int port, int numberOfPackets) throws SocketException, InterruptedException {

        String hostname = "127.0.0.1";

        // launch two parallel connections toward the JMocketServer and exchange few packets, then close
        logger.info("Launching connections toward: {}:{}", hostname, port);
        // Build mocket1 w/ default configuration options
        JMocket mocket1 = JMocket.builder()
                .build();
        // Establish connection
        ConnectResult cr = mocket1.connect(new InetSocketAddress(hostname, port), 30000);
        if(cr!=ConnectResult.SUCCESS){
            return -1;
        }
        logger.info("Mocket1 connected");

        //Build second Mocket
        JMocket mocket2 = JMocket.builder()
                .build();
        cr = mocket2.connect(new InetSocketAddress(hostname, port), 30000);
        if(cr!=ConnectResult.SUCCESS){
            // The first connection is closed when the second fails, so nothing is left open on the
            // early return.
            mocket1.close();
            return -1;
        }
        logger.info("Mocket2 connected");

        // The pool has three threads, so both exchange tasks start at once instead of one waiting
        // in the queue.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);
        executor.execute(()->{exchange(mocket1, numberOfPackets);});
        executor.execute(()->{exchange(mocket2, numberOfPackets);});
        // Blocks until both exchange tasks have added a token; the order in which they finish does
        // not matter.
        try{
            //sender finished
            eventQueue.take();
            eventQueue.take();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        // Both tasks have already finished, so shutdownNow only releases the pool threads before
        // the connections close.
        executor.shutdownNow();
        mocket1.close();
        mocket2.close();
        return 0;
    }

    private static void exchange(JMocket mocket, int numberOfPackets) {
        //Set packet param flags
        SendParam param = SendParam.Builder.newInstance()
                .setReliable(true)
                .setSequenced(true)
                .build();

        // The server sends first, so the client must receive first; if both sides sent or both
        // received first they would wait on each other.
        for (int i = 0; i < numberOfPackets; i++) {

            //first receive
            int msgSize = mocket.getNextMessageSize(0);
            if (msgSize < 0) {
                logger.info("Something went wrong in rcv phase: " + msgSize);
                break;
            }
            // The buffer is sized from the reported message size, so each message fits exactly.
            byte[] rcvBuff = new byte[msgSize];
            int rcvdSize = mocket.receive(rcvBuff, msgSize);
            logger.info("Received message of size: {}", rcvdSize);
            // A failed receive is only logged; the loop still sends its reply.
            if (rcvdSize <= 0) {
                logger.info("Something went wrong in rcv phase: " + rcvdSize);
            }

            //then send
            byte[] sendBuff = new byte[1500+i];
            // Round 0 sends 1500 bytes of 0x01 and round 99 sends 1599, so each reply is one byte
            // longer than the last.
            Arrays.fill( sendBuff, 0, sendBuff.length, (byte)0x01 );
            int rc = mocket.send(sendBuff, 0, sendBuff.length, param);
            //Sending can fail: e.g. connection with the peer is failed
            if (rc != 0) {
                logger.error("send got error: " + rc);
                break;
            }
        }
        // Reached on every way out of the loop, normal end or break, so the token below is always
        // added.
        logger.info("Receive completed");
        //notify receive completed
        eventQueue.add(1);
    }

}
