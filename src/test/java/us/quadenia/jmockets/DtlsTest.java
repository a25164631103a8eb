/*
 * Runs DTLS connections with credentials read from the folder in the jmockets.dtls.dir property: a
 * password provider is asked again after a wrong password when the callback returns true, data
 * crosses a relay unreadable, a certificate from another CA is refused, and a callback returning
 * false ends the connect with ERROR.
 */
package us.quadenia.jmockets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static us.quadenia.jmockets.Peers.freePort;
import static us.quadenia.jmockets.Peers.loopback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.ResourceLock;
import org.junit.jupiter.api.parallel.Resources;

import us.quadenia.jmockets.connection.ConnectResult;

/** The credentials' folder is a system property, which these tests set. */
@ResourceLock(Resources.SYSTEM_PROPERTIES)
class DtlsTest {

    @AfterEach
    void defaultCredentials() {
        // Clears the folder so later tests get the default credentials.
        System.clearProperty("jmockets.dtls.dir");
    }

    @Test
    void aWrongPasswordIsAskedAgainAndOnlyPeersSignedByTheCaConnectUnreadable() throws Exception {
        System.setProperty("jmockets.dtls.dir", "conf/dtls-protected");
        int port = freePort();
        JMocketServer server = Peers.listening(port);
        server.registerPrivateKeyPasswordProvider(file -> "jmockets");
        // acceptWithDTLS blocks until a client connects, so it runs on a pool thread.
        Future<JMocket> accepted = Peers.POOL.submit(() -> server.acceptWithDTLS(Dtls.ED25519, null));
        List<byte[]> wire = Collections.synchronizedList(new ArrayList<>());
        // The relay copies every datagram into wire in either direction; add on the list returns
        // true, so each one is passed on.
        try (Relay relay = new Relay(loopback(port), (packet, fromClient) ->
                wire.add(Arrays.copyOf(packet.getData(), packet.getLength())))) {
            JMocket client = JMocket.builder().build();
            // The client's provider gives a wrong password first, then the right one.
            Iterator<String> passwords = List.of("wrong", "jmockets").iterator();
            AtomicInteger wrongPasswords = new AtomicInteger();
            client.registerPrivateKeyPasswordProvider(file -> passwords.next());
            // The callback's result decides whether to ask again; incrementAndGet gives at least 1
            // here, so it is always true.
            client.registerOnWrongPrivateKeyPasswordProvidedCallback(file -> wrongPasswords.incrementAndGet() > 0);
            assertEquals(ConnectResult.SUCCESS, client.connectWithDTLS(relay.address(), Dtls.ED25519));
            assertEquals(1, wrongPasswords.get());

            JMocket peer = accepted.get(10, TimeUnit.SECONDS);
            byte[] secret = "a payload that only the peers can read".getBytes(StandardCharsets.US_ASCII);
            client.send(secret, secret.length);
            byte[] buf = new byte[100];
            assertEquals(secret.length, peer.receive(buf, buf.length, 5000));
            assertArrayEquals(secret, Arrays.copyOf(buf, secret.length));
            // No datagram seen on the wire may contain the plaintext.
            for (byte[] datagram : wire) {
                assertFalse(new String(datagram, StandardCharsets.US_ASCII).contains("only the peers"));
            }
            client.close();
        }

        Future<JMocket> refused = Peers.POOL.submit(() -> server.acceptWithDTLS(Dtls.ED25519, null));
        // trusts the server, but shows a certificate of another CA
        System.setProperty("jmockets.dtls.dir", "src/test/resources/dtls-foreign");
        // A new client built after the change uses the foreign credentials; the server refuses it
        // and connect reports ERROR.
        assertEquals(ConnectResult.ERROR, JMocket.builder().build().connectWithDTLS(loopback(port), Dtls.ED25519));
        // The server's failed accept surfaces as ExecutionException from get.
        assertThrows(ExecutionException.class, () -> refused.get(10, TimeUnit.SECONDS));
        server.close();
    }

    @Test
    void givingUpAfterAWrongPasswordConnectsNothing() throws Exception {
        System.setProperty("jmockets.dtls.dir", "conf/dtls-protected");
        JMocket client = JMocket.builder().build();
        AtomicInteger wrongPasswords = new AtomicInteger();
        client.registerPrivateKeyPasswordProvider(file -> "wrong");
        // After the first wrong password incrementAndGet gives 1, so the callback returns false
        // and the client gives up.
        client.registerOnWrongPrivateKeyPasswordProvidedCallback(file -> wrongPasswords.incrementAndGet() == 0);
        // ERROR follows with exactly one wrong password; nothing listens on that free port anyway.
        assertEquals(ConnectResult.ERROR, client.connectWithDTLS(loopback(freePort()), Dtls.ED25519));
        assertEquals(1, wrongPasswords.get());
    }
}
