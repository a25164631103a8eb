/*
 * Parses the port option (default 50051) with picocli, starts a CongestionControlServer on that
 * port and keeps the main thread blocked until that server shuts down.
 */
package examples.congestion;

import picocli.CommandLine;

import us.quadenia.jmockets.grpc.CongestionControlServer;

public class CCGrpcServer {

    /**
     * Main launches the server from the command line.
     */
    public static void main(String[] args) throws Exception {

        CCGrpcServerParameters params = CommandLine.populateCommand(
                new CCGrpcServerParameters(), args);

        final CongestionControlServer server = new CongestionControlServer(params.port);
        server.start();
        server.blockUntilShutdown();
    }

}
