package examples.congestion;

import examples.congestion.mock.MockCC;

import picocli.CommandLine;

/**
 * Options shared by the congestion clients and servers; each program reads only some of them.
 */
public class CCParameters {

    /**
     * Get the IP address from system arguments
     */
    @CommandLine.Option(names = {"-ip", "--ip-address"}, description = "Connect to this address")
    String ip = "0.0.0.0";


    /**
     * Get the port from system arguments
     */
    @CommandLine.Option(names = {"-p", "--port"}, description = "Connect to this port")
    short port = 12345;


    /* Default download URL of the test file */
    @CommandLine.Option(names = {"-url", "--url"}, description = "File URL")
    String url = "https://drive.google.com/uc?export=download&id=16YPfBIvv63rm7Yu1zsKwA8zp9ZVeYxvG";

    /**
     * If this path does not exist, the clients download it from --url.
     */
    @CommandLine.Option(names = {"-f", "--file"}, description = "Path of file")
    String file = "test_file.iso";

    /**
     * Get the gRPC server address from system arguments
     */
    @CommandLine.Option(names = "--grpc-server", description = "GRPC Server Address")
    String grpcServerAddress = "localhost:50051";

    /**
     * NONE makes the testing and training clients use GRPCCongestionController; any other mode
     * uses MockCC.
     */
    @CommandLine.Option(names = "--example", description = "Example")
    MockCC.Mode mode = MockCC.Mode.NONE;

    /**
     * Needs a trailing separator, because the clients append "mocket.yaml" directly.
     */
    @CommandLine.Option(names = "--conf", description = "Config Path")
    String confPath = "/code/marlin/mockets_distributions/conf/";

    /**
     * Only CCTrainingClient reads this, as its run time limit.
     */
    @CommandLine.Option(names = "--duration", description = "Experiment Duration in Seconds")
    int seconds = 100;


}
