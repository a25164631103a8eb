package examples.congestion;

import picocli.CommandLine;

/**
 * Command-line options for CCGrpcServer; the port is 50051 when -p is not given.
 */
public class CCGrpcServerParameters {

    /**
     * Get the port from system arguments
     */
    @CommandLine.Option(names = {"-p", "--port"}, description = "Connect to this port")
    int port = 50051;
}
