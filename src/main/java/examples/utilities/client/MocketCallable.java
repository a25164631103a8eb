/*
 * Builds a JMocket, connects it to the configured host and port, and returns it once connected;
 * otherwise it throws an IOException.
 */
package examples.utilities.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.connection.ConnectResult;

public class MocketCallable implements Callable<JMocket> {
    final String remoteAddress;
    final int remotePort;

    public MocketCallable(String remoteAddress, int remotePort) {
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
    }

    @Override
    public JMocket call() throws Exception {
        try {
            JMocket mocket = JMocket.builder().build();
            ConnectResult result = mocket.connect(new InetSocketAddress(remoteAddress, remotePort));
            if (result == ConnectResult.SUCCESS) {
                return mocket;
            }
            // Any result other than SUCCESS closes the mocket. Exceptions from build, connect or
            // close are printed. Both cases then reach the same IOException.
            mocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        throw new IOException("Connector was not able to reach remote endpoint");
    }
}
