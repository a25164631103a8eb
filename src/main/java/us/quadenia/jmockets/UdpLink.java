/*
 * Adapts the mocket's UDP socket to Bouncy Castle's DatagramTransport: send always addresses the
 * fixed peer, and receive drops datagrams from any other address until one from the peer arrives
 * or the wait ends.
 */
package us.quadenia.jmockets;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.bouncycastle.tls.DatagramTransport;

import us.quadenia.jmockets.connection.ConnectionParameters;

/**
 * The UDP path of a connection: the mocket's socket and its peer, whose datagrams alone it receives. A connection
 * runs over it directly, or over the DTLS transport built on it.
 */
final class UdpLink implements DatagramTransport {
    private final DatagramSocket socket;
    private final InetSocketAddress remote;
    private final ConnectionParameters params;

    UdpLink(DatagramSocket socket, InetSocketAddress remote, ConnectionParameters params) {
        this.socket = socket;
        this.remote = remote;
        this.params = params;
    }

    @Override
    public int getReceiveLimit() {
        // Largest UDP payload over IPv4: 65535 less 20 bytes of IP header and 8 of UDP header.
        return 65507;
    }

    @Override
    public int getSendLimit() {
        // Read on each call, so an mtu changed while the mocket runs applies to later sends.
        return params.getMtu();
    }

    @Override
    public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException {
        DatagramPacket packet = new DatagramPacket(buf, off, len);
        // A wait of 0 means the socket waits with no time-out.
        socket.setSoTimeout(waitMillis);
        try {
            do {
                // Reset on each pass, since receive shrinks the packet's length to the datagram
                // just read.
                packet.setData(buf, off, len);
                socket.receive(packet);
            } while (!remote.equals(packet.getSocketAddress()));
            return packet.getLength();
        } catch (SocketTimeoutException e) {
            // A time-out is reported as -1 rather than thrown.
            return -1;
        }
    }

    @Override
    public void send(byte[] buf, int off, int len) throws IOException {
        socket.send(new DatagramPacket(buf, off, len, remote));
    }

    @Override
    public void close() {
        // Closes the mocket's own socket, not a copy.
        socket.close();
    }
}
