/*
 * Loads one Ed25519 identity and a CA certificate from PEM files, then runs DTLS 1.2 handshakes
 * over a given datagram transport, as client through connect or as server through accept. load
 * must come first: it reads the three files, decrypts the key through the password callbacks, and
 * the constructor wraps the certificate as a one-entry TLS chain. Each handshake builds a fresh
 * Client or Server peer; both share this instance's crypto, identity and key, offer the same
 * single cipher suite and time-out, sign with the Ed25519 key, and pass the peer's certificate to
 * verify, which ends the handshake with a bad_certificate alert unless the CA signed it.
 */
package us.quadenia.jmockets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.bc.BcEdDSAContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DTLS 1.2 side of connections: the credentials, PEM files of the folder named by the system property
 * jmockets.dtls.dir (default conf/dtls), and the handshakes, in which each peer must show a certificate signed by
 * the folder's ca.pem.
 */
final class Dtls {
    private static final Logger logger = LoggerFactory.getLogger(Dtls.class);
    /** the TLS SignatureAlgorithm of the credentials */
    static final short ED25519 = SignatureAlgorithm.ed25519;
    /**
     * Bounds each handshake, on the client side and the server side alike, to 30 seconds.
     */
    private static final int HANDSHAKE_TIMEOUT_MILLIS = 30_000;
    /** decrypts the PKCS#8 keys, whose ciphers the JDK lacks */
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();
    /**
     * Both peers offer only this suite, so a peer without it cannot complete a handshake; this
     * ECDSA suite is the one that carries the Ed25519 signatures here.
     */
    private static final int[] CIPHER_SUITES = {CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256};

    /**
     * One random source and crypto engine for every handshake of this instance, client or server.
     */
    private final BcTlsCrypto crypto = new BcTlsCrypto(new SecureRandom());
    private final X509CertificateHolder ca;
    private final Certificate identity;
    /**
     * The identity's private key, already decrypted.
     */
    private final AsymmetricKeyParameter key;

    private Dtls(X509CertificateHolder ca, X509CertificateHolder certificate, AsymmetricKeyParameter key)
            throws IOException {
        this.ca = ca;
        // The crypto field is initialised before this body runs, so it can already parse the
        // certificate; the chain holds only the identity, not the CA.
        this.identity = new Certificate(new TlsCertificate[]{crypto.createCertificate(certificate.getEncoded())});
        this.key = key;
    }

    /**
     * Reads the credentials; an encrypted key is decrypted with the provider's password, asked again while the
     * callback answers true to a wrong one.
     * @param signatureAlgorithm the TLS SignatureAlgorithm of the identity: ed25519 (7) only
     */
    static Dtls load(short signatureAlgorithm, Function<String, String> passwordProvider,
                     Predicate<String> onWrongPassword) throws IOException {
        // Checked before any file is read, so an unsupported algorithm fails without asking for a
        // password.
        if (signatureAlgorithm != ED25519) {
            throw new IOException("Unsupported signature algorithm: " + signatureAlgorithm);
        }
        // The property is read on each call, so changing it affects later loads.
        File dir = new File(System.getProperty("jmockets.dtls.dir", "conf/dtls"));
        // Only the first PEM object of each file is read, and each certificate file is cast to a
        // certificate holder.
        return new Dtls((X509CertificateHolder) read(new File(dir, "ca.pem")),
                (X509CertificateHolder) read(new File(dir, "ed25519-cert.pem")),
                privateKey(new File(dir, "ed25519-key.pem"), passwordProvider, onWrongPassword));
    }

    private static Object read(File file) throws IOException {
        // Closing the parser closes the reader, so the file is released even when the check below
        // throws.
        try (PEMParser parser = new PEMParser(Files.newBufferedReader(file.toPath()))) {
            Object object = parser.readObject();
            // An empty file, or one with no PEM block, yields null.
            if (object == null) {
                throw new IOException("No PEM object in " + file);
            }
            return object;
        }
    }

    private static AsymmetricKeyParameter privateKey(File file, Function<String, String> passwordProvider,
                                                     Predicate<String> onWrongPassword) throws IOException {
        Object pem = read(file);
        // An unencrypted key is converted straight away, without calling the password provider.
        if (!(pem instanceof PKCS8EncryptedPrivateKeyInfo encrypted)) {
            return PrivateKeyFactory.createKey((PrivateKeyInfo) pem);
        }
        // Each pass asks for a password again; the loop ends on success, on a null provider or
        // password, or when the callback declines another try.
        while (true) {
            // The provider receives the key file's path, so it can tell which key is asked for.
            String password = passwordProvider == null ? null : passwordProvider.apply(file.getPath());
            if (password == null) {
                throw new IOException("No password for the private key " + file);
            }
            try {
                return PrivateKeyFactory.createKey(encrypted.decryptPrivateKeyInfo(
                        new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(PROVIDER)
                                .build(password.toCharArray())));
            } catch (Exception e) {
                // Any decryption failure counts as a wrong password, and with no callback the
                // first failure is final; for example, a callback answering true twice and then
                // false allows three tries before the IOException.
                if (onWrongPassword == null || !onWrongPassword.test(file.getPath())) {
                    throw new IOException("Wrong password for the private key " + file, e);
                }
            }
        }
    }

    /**
     * Runs the client handshake with a fresh Client peer and returns the secured transport once it
     * completes; a failed handshake surfaces as an IOException.
     */
    DTLSTransport connect(DatagramTransport transport) throws IOException {
        return new DTLSClientProtocol().connect(new Client(), transport);
    }

    /**
     * Server counterpart of connect, with a fresh Server peer for each handshake.
     */
    DTLSTransport accept(DatagramTransport transport) throws IOException {
        return new DTLSServerProtocol().accept(new Server(), transport);
    }

    /**
     * Built per handshake, since the signer is bound to that handshake's context; it always signs
     * with Ed25519, whatever the peer proposed.
     */
    private TlsCredentialedSigner signer(TlsContext context) {
        return new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), crypto, key, identity,
                SignatureAndHashAlgorithm.ed25519);
    }

    /** Refuses a peer whose certificate is not signed by the CA. */
    private void verify(Certificate chain) throws IOException {
        try {
            // Only the first, leaf certificate is checked; an empty chain makes this throw and so
            // ends in the alert.
            X509CertificateHolder peer = new X509CertificateHolder(chain.getCertificateAt(0).getEncoded());
            // Validity is checked against the current clock, then the signature against the CA's
            // public key with an EdDSA verifier; a CA key the verifier cannot take makes the build
            // throw, and the peer is refused.
            if (peer.isValidOn(new Date())
                    && peer.isSignatureValid(new BcEdDSAContentVerifierProviderBuilder().build(ca))) {
                return;
            }
        } catch (Exception e) {
            // Only logged at debug level; the peer still gets the alert below.
            logger.debug("Peer certificate unreadable: {}", e.toString());
        }
        // Reached for an expired, not yet valid or otherwise signed certificate as well as for an
        // unreadable one.
        throw new TlsFatalAlert(AlertDescription.bad_certificate);
    }

    /**
     * Client peer of one handshake; as an inner class it reaches the shared crypto, signer and
     * verify.
     */
    private final class Client extends DefaultTlsClient {
        Client() {
            super(crypto);
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.DTLSv12.only();
        }

        @Override
        protected int[] getSupportedCipherSuites() {
            return CIPHER_SUITES;
        }

        @Override
        public int getHandshakeTimeoutMillis() {
            return HANDSHAKE_TIMEOUT_MILLIS;
        }

        /**
         * The server's certificate goes through the CA check, and the client's credentials are
         * offered whatever the server's request lists.
         */
        @Override
        public TlsAuthentication getAuthentication() {
            return new TlsAuthentication() {
                @Override
                public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException {
                    verify(serverCertificate.getCertificate());
                }

                @Override
                public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) {
                    return signer(context);
                }
            };
        }
    }

    /**
     * Server peer of one handshake, with the same versions, suite and time-out as the client.
     */
    private final class Server extends DefaultTlsServer {
        Server() {
            super(crypto);
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.DTLSv12.only();
        }

        @Override
        protected int[] getSupportedCipherSuites() {
            return CIPHER_SUITES;
        }

        @Override
        public int getHandshakeTimeoutMillis() {
            return HANDSHAKE_TIMEOUT_MILLIS;
        }

        /**
         * The server signs its key exchange through this hook, since the chosen suite is an ECDSA
         * one; it hands over the Ed25519 signer.
         */
        @Override
        protected TlsCredentialedSigner getECDSASignerCredentials() {
            return signer(context);
        }

        /**
         * Asks every client for a certificate, accepting only the ECDSA-signing type with Ed25519
         * signatures and naming no acceptable authorities.
         */
        @Override
        public CertificateRequest getCertificateRequest() {
            Vector<SignatureAndHashAlgorithm> algorithms = new Vector<>();
            algorithms.add(SignatureAndHashAlgorithm.ed25519);
            return new CertificateRequest(new short[]{ClientCertificateType.ecdsa_sign}, algorithms, null);
        }

        @Override
        public void notifyClientCertificate(Certificate clientCertificate) throws IOException {
            // The same CA check that the client applies to the server.
            verify(clientCertificate);
        }
    }
}
