/*
 * Runs a JMocketServer accept loop on its own thread and passes each accepted connection to other
 * threads through a blocking queue. Consumers call getConnection to wait for a queued connection
 * up to a timeout. requestTermination sets the stop flag, which is checked before each accept, and
 * closes the server; an InterruptedIOException thrown from the loop is reported as the server
 * closing.
 */
package examples.utilities.server;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.JMocketServer;

public class ServerThread implements Runnable {
    private final BlockingQueue<JMocket> connectionQueue = new LinkedBlockingQueue<>();
    private final int port;
    private final AtomicBoolean terminationRequested = new AtomicBoolean(false);
    private final JMocketServer server = new JMocketServer();

    public ServerThread(int port) {
        this.port = port;
    }

    @Override
    public void run() {
        try {
            server.listen(port);

            while (!terminationRequested.get()) {
                JMocket connection = server.accept();
                // A null from accept is skipped, and the loop re-checks the stop flag before
                // accepting again.
                if (connection != null) {
                    connectionQueue.put(connection);
                }
            }
        } catch (InterruptedIOException e) {
            System.out.println("Server was closed");
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        System.out.println("Server terminated");
    }

    /**
     * Returns null if no connection is queued before the timeout ends.
     */
    public JMocket getConnection(long timeout, TimeUnit timeunit) throws InterruptedException {
        return connectionQueue.poll(timeout, timeunit);
    }

    public void requestTermination() {
        terminationRequested.set(true);
        server.close();
    }
}
