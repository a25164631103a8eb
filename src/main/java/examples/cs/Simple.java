/*
 * Runs either the server or the client side of a bulk transfer test, picked from command-line
 * arguments, on port 12345 with 1444-byte packets. The client connects and prints its
 * configuration. It then sends count reliable, sequenced packets and waits for an ack before
 * closing. The server accepts one connection and passes a second accept to a background thread
 * that closes whatever it gets. It then receives count packets, sends a 100-byte ack, waits 5
 * seconds and closes. When requested, logs are held in memory and written to server.txt or
 * client.txt.
 */
package examples.cs;

import examples.Common;
import examples.utilities.configuration.CommandLineArguments;
import examples.utilities.logger.MemoryAppender;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;
import us.quadenia.jmockets.connection.ConnectResult;
import us.quadenia.jmockets.packet.send.SendParam;

/**
 * This class is used to test send and receive with different packets size.
 */
public class Simple {
    private static final Logger logger = LoggerFactory.getLogger(Simple.class);

    public static void main(String[] args) {
        MemoryAppender memoryAppender = null;
        int port = 12345;
        int size = 1444;

        CommandLineArguments cliArguments = CommandLine.populateCommand (new CommandLineArguments(), args);
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        // The root logback level comes from the arguments, so it is set before any side starts
        // logging.
        root.setLevel(cliArguments.level);
        if (cliArguments.memoryAppender) {
            // Init logger in memory
            memoryAppender = Common.initMemoryLogger();
        }

        // The cast to long comes before the multiply; with 2,000,000 packets, 1444 × 2,000,000 =
        // 2,888,000,000 would overflow int.
        long totalBytes = (long) size * cliArguments.count;
        System.out.println("Will attempt to send more than: " + totalBytes + " bytes");
        try {
            int rc = cliArguments.server?
                    server(cliArguments.ip, port, size, cliArguments.count) :
                    client(cliArguments.ip, port, size, cliArguments.count);

            // memoryAppender is still null here when the in-memory option was not given.
            Common.writeOnFile(memoryAppender, cliArguments.server? "server.txt" : "client.txt");
        } catch (Exception e){
            // Exceptions from either side are logged, and the file write above is skipped.
            logger.error("Exception", e);
        }
    }

    private static int client(String hostname, int port, int size, int numberOfPackets) throws SocketException, InterruptedException {
        JMocket mocket = JMocket.builder().build();

        System.out.println("Launching connections toward: " + hostname + ":" + port);
        long startConnect = System.currentTimeMillis();
        ConnectResult cr = mocket.connect (new InetSocketAddress(hostname, port), 30_000);
        if (cr != ConnectResult.SUCCESS) {
            return -1;
        }
        // Wall-clock milliseconds spent in connect.
        long delta = System.currentTimeMillis() - startConnect;
        logger.info("Client successfully connected to remote endpoint, took: {} ms", delta);

        System.out.println("Sleeping one second to give time to the server to boot up");
        HashMap<String, Long> confs = mocket.getConfiguration();
        for (Map.Entry<String, Long> entry : confs.entrySet()) {
            System.out.println(entry.getKey() + ": " + entry.getValue());
        }

        // Float division of the total payload bytes by the "trm" entry; for 1000 packets the
        // numerator is 1000 × 1444 = 1,444,000.
        float seconds = (float)(numberOfPackets * size) / confs.get("trm");
        System.out.println("Optimal duration: " + seconds + "/(1000/rtt_ms) if 5ms: " + seconds/200.0f + "s");

        // The one-second pause announced earlier happens here, after the configuration is printed.
        Thread.sleep(1000);

        // Sending packets
        sendPackets(mocket, numberOfPackets, size);
        // Waiting for the server's ack keeps the client from closing its mocket before the server
        // has read every packet.
        waitServerAck(mocket);

        mocket.close();
        System.out.println("Close called.");
        return 0;
    }

    private static void waitServerAck(JMocket mocket) {
        logger.info("Client waiting for server ack");
        int bufferSize = 100;
        byte[] buffer = new byte[bufferSize];
        // No timeout is passed, so this waits until data arrives or receive returns without data.
        int receivedSize = mocket.receive(buffer, bufferSize);
        if (receivedSize > 0) {
            logger.info("Received server ack of size: " + receivedSize);
        } else {
            logger.info("Ack was not received but received returned so mocket was closed...");
        }
    }

    private static void sendPackets(JMocket mocket, int numberOfPackets, int size) {
        SendParam param = SendParam.Builder.newInstance().
                setReliable(true).
                setSequenced(true).
                build();

        // One payload filled with byte value 1 is reused for every send.
        byte[] b = new byte[size];
        Arrays.fill(b, 0, b.length, (byte) 1);

        long start = System.currentTimeMillis();
        for (int i = 0; i < numberOfPackets; ++i) {
            int rc = mocket.send(b, 0, b.length, param);
            // A nonzero return code ends the send loop early.
            if (rc != 0) {
                break;
            }
        }
        long delta = System.currentTimeMillis() - start;
        logger.info("Client successfully sent {} packets of size {}B in {} ms", numberOfPackets, size, delta);
    }

    private static int server(String hostname, int port, int size, int numberOfPackets) throws IOException {
        System.out.println("Awaiting connections...");
        JMocketServer server = new JMocketServer(hostname);
        server.listen(port);

        logger.info("Accepting connections on: {}:{}", hostname, port);
        JMocket mocket = server.accept();
        if (mocket == null) {
            System.exit (-1);
        }

        // Launch another thread to accept other connections while this test
        // runs through this one
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.execute(() ->
        {
            try {
                server.accept().close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        });

        Instant start = Instant.now();
        System.out.println("Awaiting packets...");
        receivePackets(mocket, numberOfPackets, size);
        // Time measured from after the first accept until every expected packet is read or
        // receiving stops.
        System.out.println("Sending finish ack: took " + Duration.between(start, Instant.now()).toMillis());
        sendAck(mocket);
        logger.info("Sleeping 5s before closing in the hope the client will receive the ack");
        try {
            // The 5-second pause before close gives the ack time to reach the client.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        logger.info("Closing mocket");
        mocket.close();
        logger.info("Closing server");
        System.out.println("Close called.");
        server.close();
        // Stops the executor after the server is closed, interrupting its accept task if that task
        // is still running.
        executor.shutdownNow();
        return 0;
    }

    private static void sendAck(JMocket mocket) {
        SendParam param = SendParam.Builder.newInstance().
                setReliable(true).
                setSequenced(true).
                build();

        byte[] b = new byte[100];
        Arrays.fill(b, 0, b.length, (byte) 1);
        mocket.send(b, 0, b.length, param);
    }


    private static void receivePackets(JMocket mocket, int numberOfPackets, int bufferSize) {
        logger.info("Waiting for {} packets of size {}", numberOfPackets, bufferSize);
        long start = System.currentTimeMillis();
        // The buffer is a fixed 2000 bytes, while each receive asks for at most bufferSize, the
        // expected packet size.
        byte[] buffer = new byte[2000];
        int count = 0;
        int total = 0;
        // Ends after numberOfPackets receives or at the first result of zero or less.
        while (count < numberOfPackets) {
            int sizeReceived = mocket.receive(buffer, bufferSize);
            if (sizeReceived <= 0) {
                logger.info("Something went wrong in rcv phase: " + sizeReceived);
                break;
            }
            count++;
            // total sums the bytes actually received; the final log reports it alongside the
            // packet count.
            total+=sizeReceived;
            if (count % 100 == 0) {
                logger.info("Received: {} packets", count);
            }
        }
        long delta = System.currentTimeMillis() - start;
        logger.info("Server received {} packets of size {}B in {} ms", count, total, delta);
    }
}
