package us.quadenia.jmockets.connection;

/**
 * Outcome of a connection attempt
 */
public enum ConnectResult {
    SUCCESS,
    /** the peer did not answer the handshake before the time-out */
    TIMEOUT,
    /** the socket or the DTLS handshake failed */
    ERROR
}
