package examples.concurrent;

import ch.qos.logback.classic.Level;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;
import us.quadenia.jmockets.packet.send.SendParam;

/**
 * Simple JMocket Server: instantiate a JMocketServer and expects couple of JMocket connections
 */
public class ConcurrentServer {

    private final static Logger logger = LoggerFactory.getLogger(ConcurrentServer.class);
    static LinkedBlockingDeque<Integer> eventQueue = new LinkedBlockingDeque<>();

    public static void main(String[] args) throws IOException {
        Thread.currentThread().setName("JM Server");
        //set default values
        String hostname = "127.0.0.1";
        short port = 12345;
        int size = 10000;
        int numberOfPackets = 100;

        // configure logger
        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT");
        // Trace level lets every per-message log line through.
        rootLogger.setLevel(Level.toLevel("trace"));

        mocket(hostname, port, numberOfPackets);
    }

    private static void mocket(String hostname, short port, int numberOfPackets) throws IOException {
        JMocketServer server = new JMocketServer(hostname);
        // Unlike Server, a listen failure is not caught here; the IOException propagates out of
        // main.
        server.listen(port);

        logger.info("Accepting connections on: {}:{}", hostname, port);
        JMocket mocket1 = server.accept();
        // If accept returns null the process exits with -1 before any exchange starts.
        if(mocket1==null){
            System.exit(-1);
        }
        logger.info("First connection established");
        JMocket mocket2 = server.accept();
        if(mocket2==null){
            System.exit(-1);
        }
        logger.info("Second connection established");

        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);
        // This task holds one of the three pool threads while blocked in accept; with only two
        // threads, one exchange would wait queued until that accept returned.
        executor.execute(()->{
            try {
                server.accept().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // Each exchange gets its own connection, so the two run independently.
        executor.execute(()->{exchange(mocket1, numberOfPackets);});
        executor.execute(()->{exchange(mocket2, numberOfPackets);});

        try{
            //sender finished
            eventQueue.take();
            eventQueue.take();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        // Interrupts any pool task still running, such as the extra accept.
        executor.shutdownNow();
        logger.info("Closing mockets");
        mocket1.close();
        mocket2.close();
        logger.info("Closing servers");
        // Closing the server ends the listening socket that the extra accept task may still be
        // blocked on.
        server.close();
        executor.shutdownNow();
    }

    private static void exchange(JMocket mocket, int numberOfPackets) {
        //Set packet param flags
        SendParam param = SendParam.Builder.newInstance()
                .setReliable(true)
                .setSequenced(true)
                .build();

        //send numberOfPackets packets
        for (int i = 0; i < numberOfPackets; i++) {

            //first send
            byte[] sendBuff = new byte[1500+i];
            // Round 0 sends 1500 bytes and round 99 sends 1599, each filled with 0x01.
            Arrays.fill( sendBuff, 0, sendBuff.length, (byte)0x01 );
            int rc = mocket.send(sendBuff, 0, sendBuff.length, param);
            //Sending can fail: e.g. connection with the peer is failed
            if(rc!=0){
                logger.error("send got error: "+ rc);
                // A send failure ends this connection's loop; the token is still added below.
                break;
            }
            //then receive
            int msgSize = mocket.getNextMessageSize(0);
            // A negative size ends the loop without reading.
            if (msgSize < 0) {
                logger.info("Something went wrong in rcv phase: " + msgSize);
                break;
            }
            byte[] rcvBuff = new byte[msgSize];
            // The buffer is sized from the reported message size, so the whole message fits.
            int rcvdSize = mocket.receive(rcvBuff, msgSize);
            logger.info("Received message of size: {}", rcvdSize);
            if (rcvdSize <= 0) {
                logger.info("Something went wrong in rcv phase: " + rcvdSize);
            }
        }
        // Reached on every way out of the loop, so the main thread always receives this task's
        // token.
        logger.info("Receive completed");
        //notify receive completed
        eventQueue.add(1);
    }


}
