package examples.cb;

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
 * Simple JMocket Client: instantiate a JMocket connection with the JMocketServer
 * It transmits numberOfPackets to the peer, then exits after a fixed delay
 */
public class UnreachableClient {

    private final static Logger logger = LoggerFactory.getLogger(UnreachableClient.class);
    //signal termination of async tasks
    static LinkedBlockingDeque<Integer> eventQueue = new LinkedBlockingDeque<>();

    public static void main(String[] args) {
        Thread.currentThread().setName("JM Client");
        //set default values
        int port = 12345;
        int size = 10000;
        int numberOfPackets = 100;

        // configure logger
        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT");
        rootLogger.setLevel(Level.toLevel("trace"));

        try {
            mocket(port, size, numberOfPackets);
        } catch (Exception e) {
            logger.info("Detected exception...");
            logger.error("SimpleClient", e);
        }
    }

    /**
     * Returns -1 if connect fails within the 30000 timeout. Otherwise sending runs in the
     * background and the process ends after 5000 ms, whether or not sending has finished.
     */
    private static int mocket(int port, int size, int numberOfPackets) throws SocketException, InterruptedException {

        String hostname = "127.0.0.1";

        // launch a connection toward the JMocketServer and send packets, then exit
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
        // The pool threads are not daemons, so the System.exit below is what ends the process.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);

        executor.execute(()->{send(mocket1, numberOfPackets, size);});

        //exit gracefully
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.exit(0);
        return 0;
    }

    /**
     * The loop bound is inclusive, so numberOfPackets + 1 messages are sent, sized 1500 to
     * 1500+numberOfPackets bytes (1500..1600 for 100).
     */
    private static void send(JMocket mocket, int numberOfPackets, int size) {
        //Set packet param flags
        SendParam param = SendParam.Builder.newInstance()
                .setReliable(true)
                .setSequenced(true)
                .build();

        //send numberOfPackets packets
        for (int i = 0; i <= numberOfPackets; i++) {
            byte[] b = new byte[1500+i];
            Arrays.fill( b, 0, b.length, (byte)0x01 );
            // A nonzero rc stops sending. The 10 ms pause spaces the sends apart.
            int rc = mocket.send(b, 0, b.length, param);
            //Sending can fail: e.g. connection with the peer is failed
            if(rc!=0){
                logger.error("An error was detected: "+ rc + "at the "+i+" packet of size "+b.length +"B");
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                logger.info(e.toString());
            }
        }
        logger.info("Send completed");
        //notify send completed
        eventQueue.add(1);
    }


}
