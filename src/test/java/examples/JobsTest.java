/*
 * Starts the example programs in child JVMs through Job, server first, and checks their exit codes
 * and output lines; some tests put an in-process JMocket or JMocketServer in place of one side. A
 * ResourceLock on a shared name keeps tests that bind the same fixed UDP port, or share one
 * logger, from running at the same time. Tests that pick their port with freePort need no lock.
 * receiveFrom runs a congestion client against an in-process server. underGrpcServer adds a
 * CongestionControlServer, whose log it captures in memory.
 */
package examples;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.sun.net.httpserver.HttpServer;

import examples.congestion.CCTrainingServer;
import examples.utilities.client.MocketCallable;
import examples.utilities.server.ServerThread;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.parallel.ResourceLock;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;
import us.quadenia.jmockets.connection.ConnectResult;
import us.quadenia.jmockets.grpc.CongestionControlServer;

/**
 * The example programs, each pair started as the README shows, server first.
 */
class JobsTest {
    /**
     * Lock keys are only names that tests share; they bind nothing themselves.
     */
    static final String PORT_12345 = "udp 12345";
    static final String PORT_4444 = "udp 4444";
    static final String PORT_5000 = "udp 5000";
    /**
     * Serializes the two tests that attach an appender to the same logger, whose captured list
     * would otherwise mix both streams.
     */
    static final String GRPC_LOG = "log of the CongestionControlServer";
    /**
     * System property handed to both protected DTLS examples, pointing them at the key directory
     * they read.
     */
    static final String PROTECTED = "-Djmockets.dtls.dir=conf/dtls-protected";

    @Test
    @ResourceLock(PORT_12345)
    void simpleSendsItsPacketsAndGetsTheAckWithLogsInMemory(@TempDir File dir) throws Exception {
        // Both jobs run in the same temporary directory, where the two text files read after the
        // try are expected.
        try (Job server = Job.start(dir, "examples.cs.Simple", "-s", "-c", "3000", "-m");
             Job client = Job.start(dir, "examples.cs.Simple", "-c", "3000", "-m")) {
            // The client gets the longer limit; the server then has 30 s more to end.
            assertEquals(0, client.exit(60));
            assertEquals(0, server.exit(30));
            // 65536 is the default trm of ConnectionParameters, printed once by the client.
            assertTrue(client.count("trm: 65536") == 1 && client.count("Close called.") == 1);
            assertEquals(1, server.count("Close called."));
        }
        // Read after try-with-resources has closed both jobs.
        assertTrue(Files.readString(dir.toPath().resolve("server.txt")).contains("Server received 3000 packets"));
        assertTrue(Files.readString(dir.toPath().resolve("client.txt")).contains("Received server ack of size: 100"));
    }

    @Test
    @ResourceLock(PORT_12345)
    void simpleServerEndsWhenItsClientClosesEarly() throws Exception {
        try (Job server = Job.start("examples.cs.Simple", "-s", "-c", "3000")) {
            // An in-process mocket replaces the example client: it sends one 1444-byte message and
            // closes. The server, told to expect 3000, must still exit 0 after reporting 1 packet.
            JMocket client = connected(12345);
            client.send(new byte[1444], 1444);
            client.close();
            assertEquals(0, server.exit(30));
            assertEquals(1, server.count("Server received 1 packets"));
        }
    }

    /**
     * Connects a default mocket to the loopback port and asserts SUCCESS, so callers get a
     * connected mocket or the test fails.
     */
    static JMocket connected(int port) throws Exception {
        JMocket mocket = JMocket.builder().build();
        assertEquals(ConnectResult.SUCCESS, mocket.connect(new InetSocketAddress("127.0.0.1", port)));
        return mocket;
    }

    @Test
    @ResourceLock(PORT_12345)
    void simpleAltReceivesTenThousandMessagesOfTheirSize() throws Exception {
        try (Job server = Job.start("examples.cs.SimpleServerAlt");
             Job client = Job.start("examples.cs.SimpleClientAlt")) {
            client.await("Received server ack of size: 100", 60);
            // Once the client has its ack, the server's line gets only 5 s more.
            server.await("Server received 10000 packets", 5);
            assertEquals(10000, server.count("Next message of size: 1200, rcvdSize: 1200"));
        }
    }

    @Test
    @ResourceLock(PORT_12345)
    void concurrentConnectionsExchangeAHundredMessagesEach() throws Exception {
        try (Job server = Job.start("examples.concurrent.ConcurrentServer");
             Job client = Job.start("examples.concurrent.ConcurrentClient")) {
            assertEquals(0, client.exit(60));
            assertEquals(0, server.exit(30));
            for (Job job : List.of(server, client)) {
                // Each side must show 200 small messages and 2 of 1599 bytes in its whole output.
                assertEquals(200, job.count("Received message of size: 15"));
                assertEquals(2, job.count("Received message of size: 1599"));
            }
        }
    }

    @Test
    @ResourceLock(PORT_12345)
    void concurrentExamplesEndWhenTheirPeerCloses() throws Exception {
        try (Job server = Job.start("examples.concurrent.ConcurrentServer")) {
            // Two in-process clients each wait up to 10000 ms for a message before closing; the
            // server must then end by itself.
            List<JMocket> clients = List.of(connected(12345), connected(12345));
            for (JMocket client : clients) {
                assertTrue(client.getNextMessageSize(10_000) > 0);
                client.close();
            }
            assertEquals(0, server.exit(30));
        }
        // Roles reversed: an in-process server on loopback closes each of the two connections the
        // example client opens, and the client must still exit 0.
        JMocketServer server = new JMocketServer("127.0.0.1");
        server.listen(12345);
        try (Job client = Job.start("examples.concurrent.ConcurrentClient")) {
            server.accept().close();
            server.accept().close();
            assertEquals(0, client.exit(30));
        } finally {
            // In finally, so port 12345 is released for the next test holding its lock even when
            // an assertion fails.
            server.close();
        }
    }

    @Test
    @ResourceLock(PORT_12345)
    void fileTransferSendsADownloadedFileToTheEnd(@TempDir File dir) throws Exception {
        // Seeded with 1, so the 2,000,000 bytes are the same on every run and can be compared
        // after the transfer.
        byte[] content = new byte[2_000_000];
        new Random(1).nextBytes(content);
        // Port 0 lets the system choose a free port, read back through getAddress to build the
        // url.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            exchange.getResponseBody().write(content);
            exchange.close();
        });
        http.start();
        File file = new File(dir, "downloaded.bin");
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/file";
        try (Job server = Job.start("examples.filetransfer.FileTransferServer");
             Job client = Job.start("examples.filetransfer.FileTransferClient", "-f", file.getPath(), "-url", url)) {
            assertEquals(0, client.exit(60));
            server.await("Received EOF - End Of Communication", 10);
            // The server must print two lines containing this text.
            server.await("IP address specified", 2, 10);
        } finally {
            http.stop(0);
        }
        // Compared after both jobs are closed, byte for byte against what the HTTP server sent.
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    @ResourceLock(PORT_12345)
    void longCommunicationExchangesGrowingMessages() throws Exception {
        try (Job server = Job.start("examples.longcomm.LongServer", "-pn", "20");
             Job client = Job.start("examples.longcomm.LongClient", "-pn", "20")) {
            assertEquals(0, client.exit(60));
            assertEquals(0, server.exit(30));
            // sizes(4500, 4520) gives 21 lines, 4500 through 4520 in order. lines() strips any
            // prefix, so the comparison checks the count, the sizes and their order exactly.
            assertEquals(sizes(4500, 4520), server.lines("Received packet of size"));
            assertEquals(sizes(1500, 1520), client.lines("Received packet of size"));
        }
    }

    private static List<String> sizes(int from, int to) {
        // rangeClosed includes both bounds.
        return IntStream.rangeClosed(from, to).mapToObj(size -> "Received packet of size " + size).toList();
    }

    @Test
    @ResourceLock(PORT_12345)
    void orderedMessagesArriveInTheirOrder() throws Exception {
        try (Job server = Job.start("examples.ordered.OrderedServer");
             Job client = Job.start("examples.ordered.OrderedClient")) {
            client.await("Received server ack of size: 100", 60);
            // 500 messages of sizes 2 to 501, each reported with equal expected and received size,
            // in the order they were sent.
            assertEquals(IntStream.rangeClosed(2, 501).mapToObj(size -> "Next message of size: " + size + ", rcvdSize: "
                    + size).toList(), server.lines("Next message of size"));
        }
    }

    @Test
    @ResourceLock(PORT_12345)
    void patternServerReceivesThreeSizes() throws Exception {
        try (Job server = Job.start("examples.pattern.PatternServer");
             Job client = Job.start("examples.pattern.PatternClient")) {
            server.await("Receiving: 1472", 30);
            // Exactly three lines, in this order.
            assertEquals(List.of("Receiving: 13", "Receiving: 5", "Receiving: 1472"), server.lines("Receiving: "));
        }
    }

    @Test
    @ResourceLock(PORT_12345)
    void pingPong() throws Exception {
        try (Job server = Job.start("examples.pingpong.PingServer");
             Job client = Job.start("examples.pingpong.PingClient")) {
            // Four lines containing the text on each side: the client within 30 s, then the server
            // within 5 s.
            client.await("Received: pong, 4/4", 4, 30);
            server.await("Received: ping, 4/4", 4, 5);
        }
    }

    @Test
    @ResourceLock(PORT_4444)
    void portServerAcceptsOnTheGivenPorts() throws Exception {
        try (Job server = Job.start("examples.ports.PortServer")) {
            server.await("Accepting connections on", 30);
            JMocket first = Common.mocket((short) 4444, (short) 6666);
            JMocket second = Common.mocket((short) 4444, (short) 8888);
            // The remote ports are those of the accepted connections, not the listening 4444,
            // because JMocketServer answers each handshake from a new socket on the given local
            // port.
            assertEquals(5555, first.getRemoteAddress().getPort());
            assertEquals(5556, second.getRemoteAddress().getPort());
            server.await("Second connection accepted", 5);
            first.close();
            second.close();
        }
    }

    @Test
    @ResourceLock(PORT_12345)
    void replaceClientSendsATaggedMessage() throws Exception {
        try (Job server = Job.start("examples.pattern.PatternServer");
             Job client = Job.start("us.quadenia.jmockets.examples.replace.ReplaceClient")) {
            // A client from the library's own examples package, received by PatternServer.
            server.await("Receiving: 1300", 30);
        }
    }

    /** A free port below 32768, which the examples' short port options take. */
    static int freePort() throws IOException {
        // Starts at a random port from 20000 to 31999, so the result fits in a signed short, and
        // moves upward while a bind fails. The probing socket is closed before returning, leaving
        // the port free for the caller.
        for (int port = 20000 + new Random().nextInt(12000); ; port++) {
            try (DatagramSocket socket = new DatagramSocket(port)) {
                return socket.getLocalPort();
            } catch (BindException e) {
                // the next one
            }
        }
    }

    /**
     * Only BindException counts as a failed listen; other exceptions propagate to the test.
     */
    private static boolean listens(JMocketServer server, int port) throws IOException {
        try {
            server.listen(port);
            return true;
        } catch (BindException e) {
            return false;
        }
    }

    @Test
    void serverThreadHandsOutTheConnectionOfAMocketCallable() throws Exception {
        // A random free port instead of a lock, so this test can run alongside the others.
        int port = freePort();
        ServerThread serverThread = new ServerThread(port);
        Thread thread = new Thread(serverThread);
        thread.start();
        // The same connection seen from both ends: the byte 42 sent by the client must reach the
        // accepted mocket within 5000 ms.
        JMocket client = new MocketCallable("127.0.0.1", port).call();
        JMocket accepted = serverThread.getConnection(5, TimeUnit.SECONDS);
        client.send(new byte[]{42}, 1);
        byte[] buf = new byte[1];
        assertEquals(1, accepted.receive(buf, 1, 5000));
        assertEquals(42, buf[0]);
        // After termination is requested, the thread must end within 5 s.
        serverThread.requestTermination();
        thread.join(5000);
        assertTrue(!thread.isAlive());
        client.close();
    }

    @Test
    @ResourceLock(PORT_12345)
    void serverClosesAnUnreachablePeerAndEnds() throws Exception {
        try (Job server = Job.start("examples.cb.Server");
             Job client = Job.start("examples.cb.UnreachableClient")) {
            // The client must exit 0 after one completed send; the server must then end by itself
            // within 15 s.
            assertEquals(0, client.exit(30));
            assertEquals(1, client.count("Send completed"));
            assertEquals(0, server.exit(15));
        }
    }

    @Test
    @ResourceLock(PORT_5000)
    void runtimeConfigurationChangesBetweenBatches() throws Exception {
        try (Job server = Job.start("examples.connectionParametersRuntimeEdit.Server");
             Job client = Job.start("examples.connectionParametersRuntimeEdit.Client")) {
            assertEquals(0, client.exit(60));
            // Durations appear in Duration's ISO form: PT3S is 3 s. The second batch runs with 1 s
            // and 5 s, the MTU staying 700.
            assertEquals(List.of("MTU: 700 - MaximumRTO: PT3S - LingerTime: PT10S",
                    "MTU: 700 - MaximumRTO: PT1S - LingerTime: PT5S"), client.lines("MTU: "));
            // The server's exit code is not checked, only its output.
            server.exit(10);
            // i from 0 to 49 gives i % 25 + 1 = 1..25 twice, one run per batch; trim removes
            // padding around each line.
            assertEquals(IntStream.range(0, 50).mapToObj(i -> "Received 1024 bytes - Message: Hello there " + (i % 25 + 1)
                    + "!").toList(), server.lines("Received 1024 bytes").stream().map(String::trim).toList());
            // Exactly one receive reports -1.
            assertEquals(1, server.count("Something went wrong in receive phase: -1"));
        }
    }

    @Test
    @ResourceLock(PORT_5000)
    void highPriorityMessagesOvertakeWaitingOnes() throws Exception {
        try (Job server = Job.start("examples.packetsPriority.PriorityServer");
             Job client = Job.start("examples.packetsPriority.PriorityClient")) {
            assertEquals(0, client.exit(30));
            // Waits for 52 message lines before comparing their positions.
            server.await("Message: ", 52, 10);
            List<String> messages = server.lines("Message: ");
            for (String kind : List.of("a RELIABLE", "an UNRELIABLE")) {
                // Passes when the first little message of each kind arrives before the last big
                // one of that kind.
                int high = messages.indexOf(messages.stream().filter(m -> m.contains(kind + " little")).findFirst()
                        .orElseThrow());
                // reduce keeps the last matching line, and lastIndexOf finds its position.
                int lastLow = messages.lastIndexOf(messages.stream().filter(m -> m.contains(kind + " big"))
                        .reduce((first, second) -> second).orElseThrow());
                assertTrue(high < lastLow, kind + " little message at " + high + ", last big one at " + lastLow);
            }
        }
    }

    @Test
    @ResourceLock(PORT_12345)
    void oneMocketReconnectsRoundAfterRound() throws Exception {
        try (Job server = Job.start("examples.reconnection.ReconnectionServer");
             Job client = Job.start("examples.reconnection.ReconnectionClient")) {
            // Twenty received messages on each side; the client must print no line containing
            // "failed".
            client.await("Received packet of size: 1300", 20, 60);
            server.await("Received packet of size: 1300", 20, 5);
            assertEquals(0, client.count("failed"));
        }
    }

    @Test
    @ResourceLock(PORT_4444)
    void clientPortIsReusedAfterTheCookieRecordIsCleared() throws Exception {
        try (Job server = Job.start("examples.reuse.ReuseServer");
             Job client = Job.start("examples.reuse.ReuseClient")) {
            assertEquals(0, client.exit(30));
            assertEquals(0, server.exit(10));
            // Exact sequence: a first connection, a retry, then a second connection.
            assertEquals(List.of("-- Connected1", "-- Trying again", "-- Connected2"), client.lines("-- "));
            assertEquals(1, server.count("Second connection accepted"));
        }
    }

    @Test
    void mockCcClientSendsItsFileRoundAfterRound() throws Exception {
        // The free port goes to both examples as an option, so no lock is needed.
        String port = String.valueOf(freePort());
        try (Job server = Job.start("examples.congestion.CCMocketServer", "-ip", "127.0.0.1", "-p", port);
             Job client = Job.start("examples.congestion.CCMocketClient", "-ip", "127.0.0.1", "-p", port,
                     "-f", "pom.xml")) {
            server.await("Received poison pill", 30);
            client.await("Callable returned: DONE", 5);
        }
    }

    /**
     * Starts a congestion client and receives, as examples.congestion.CCTrainingServer does, until the poison pill
     * or the end of the connection.
     */
    static Job receiveFrom(String client, String... args) throws Exception {
        JMocketServer server = new JMocketServer("127.0.0.1");
        int port = freePort();
        // Another process may bind the port between freePort and listen, so a failed listen picks
        // a new one.
        while (!listens(server, port)) {
            port = freePort();
        }
        // Connection and configuration options come first; the caller's args follow.
        List<String> all = new ArrayList<>(List.of("-ip", "127.0.0.1", "-p", String.valueOf(port),
                "--conf", "conf/"));
        all.addAll(List.of(args));
        Job job = Job.start(client, all.toArray(String[]::new));
        // Blocks until the started client connects; the exchange must end asking for the next
        // iteration.
        JMocket mocket = server.accept();
        assertEquals(CCTrainingServer.Status.NEXT_ITERATION, CCTrainingServer.exchange(mocket));
        mocket.close();
        // The server is closed before returning, so the caller only waits on the job.
        server.close();
        return job;
    }

    @Test
    void testingClientSendsAFileUnderMockCc() throws Exception {
        try (Job client = receiveFrom("examples.congestion.CCTestingClient", "-f", "pom.xml", "--example",
                "CONSTANT")) {
            assertEquals(0, client.exit(30));
        }
    }

    @Test
    void trainingClientSendsForItsDurationUnderMockCc() throws Exception {
        // Taken before the client starts, so at least 3000 ms elapsed shows the client ran for its
        // whole 3 s duration.
        long start = System.currentTimeMillis();
        try (Job client = receiveFrom("examples.congestion.CCTrainingClient", "--duration", "3", "--example",
                "CONSTANT")) {
            // The exit code is not asserted; the collected output stays readable after the exit.
            client.exit(30);
            client.await("TIMEOUT EXPIRED", 1);
            assertTrue(System.currentTimeMillis() - start >= 3000);
        }
    }

    /** The messages a CongestionControlServer of the test logs while it serves a congestion client's stream. */
    static List<String> underGrpcServer(String client, String... args) throws Exception {
        // A ListAppender on the server's logback logger keeps each event, so the messages can be
        // read after the run.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger(CongestionControlServer.class)).addAppender(log);
        int port = freePort();
        // The gRPC server runs on its own free port and is not stopped here.
        new CongestionControlServer(port).start();
        List<String> all = new ArrayList<>(List.of(args));
        // The server option is added after the caller's args, and receiveFrom then puts its own
        // options in front.
        all.addAll(List.of("--grpc-server", "127.0.0.1:" + port));
        try (Job job = receiveFrom(client, all.toArray(String[]::new))) {
            // The appender is detached only after the client has exited, so the log covers the
            // whole stream.
            job.exit(30);
        }
        ((Logger) LoggerFactory.getLogger(CongestionControlServer.class)).detachAppender(log);
        return log.list.stream().map(ILoggingEvent::getFormattedMessage).toList();
    }

    @Test
    @ResourceLock(GRPC_LOG)
    void testingClientSendsAFileUnderTheGrpcController() throws Exception {
        List<String> log = underGrpcServer("examples.congestion.CCTestingClient", "-f", "pom.xml");
        // The second logged message must announce the stream's start, and the last one its end.
        assertEquals("Stream 1 started", log.get(1));
        assertTrue(log.get(log.size() - 1).startsWith("Stream 1 ended:"), log.toString());
    }

    @Test
    @ResourceLock(GRPC_LOG)
    void trainingClientAppliesTheWindowsOfTheGrpcServer() throws Exception {
        List<String> log = underGrpcServer("examples.congestion.CCTrainingClient", "--duration", "3");
        // From a line ending "window 65536 -> 70000", the first regex keeps the number before " ->
        // " and the second everything after it, giving {65536, 70000}.
        List<long[]> answers = log.stream().filter(line -> line.contains(": window ")).map(line -> new long[]{
                Long.parseLong(line.replaceAll(".* (\\d+) -> .*", "$1")),
                Long.parseLong(line.replaceAll(".* -> ", ""))}).toList();
        // At least four answers are needed before the chaining check.
        assertTrue(answers.size() >= 4, log.toString());
        // once applied, the window each answer computes is the window the mocket reports next
        long[] last = answers.get(answers.size() - 1);
        assertEquals(answers.get(answers.size() - 2)[1], last[0], log.toString());
        assertTrue(log.get(log.size() - 1).startsWith("Stream 1 ended:"), log.toString());
    }

    @Test
    @ResourceLock(PORT_5000)
    void dtlsConnectionCarriesTheMessages() throws Exception {
        try (Job server = Job.start("examples.dtls.DTLSExampleServer", "-ip", "127.0.0.1");
             Job client = Job.start("examples.dtls.DTLSExampleClient", "-ip", "127.0.0.1")) {
            // Twenty message lines in all, ten of them the big 15360-byte ones.
            server.await("Message: I am a ", 20, 40);
            assertEquals(10, server.count("Received 15360 bytes - Message: I am a BIG message"));
        }
    }

    @Test
    @ResourceLock(PORT_5000)
    void protectedKeysAskForTheirPasswordUntilRight() throws Exception {
        try (Job server = Job.start("examples.dtls.DTLSWithProtectedPrivateKeyExampleServer", PROTECTED);
             Job client = Job.start("examples.dtls.DTLSWithProtectedPrivateKeyExampleClient", PROTECTED)) {
            for (Job job : List.of(server, client)) {
                // A wrong password first, then the right one, typed in turn into each job.
                job.type("wrong");
                // The prompt ends without a line break, so the prompt and the wrong-password
                // message fall on the same output line.
                job.await("Enter password for conf/dtls-protected/ed25519-key.pem:Wrong password provided", 30);
                job.type("jmockets");
            }
            server.await("Message: I am a ", 20, 40);
        }
    }

    @Test
    @ResourceLock("udp 7780")
    void packetTrainsGiveABandwidthEstimate() throws Exception {
        try (Job server = Job.start("examples.train.TrainServer");
             Job client = Job.start("examples.train.TrainClient", "127.0.0.1")) {
            assertEquals(0, server.exit(30));
            assertEquals(1, server.count("Received 10000K"));
            // the three packets after the first of the first train, 1448 bytes of payload each
            String estimate = server.lines("packet train 0 of 4 packets: 4416 bytes in ").get(0);
            // The regex keeps the number before " bytes/s", which must be positive.
            assertTrue(Long.parseLong(estimate.replaceAll(".*estimated bandwidth (\\d+) bytes/s", "$1")) > 0, estimate);
            // The client's exit is checked only after the server has ended.
            assertEquals(0, client.exit(10));
        }
    }
}
