/*
 * Holds the connection settings that picocli fills from the command line for the long-exchange
 * client and server; any option left out keeps its default.
 */
package examples.longcomm;

import picocli.CommandLine;

public class LongCLI {

    @CommandLine.Option(names = {"-ip", "--ip-address" }, description = "Connect to this address")
    String ip = "127.0.0.1";

    @CommandLine.Option(names = {"-p", "--port" }, description = "Connect to this port")
    short port = 12345;

    @CommandLine.Option(names = { "-pn", "--number-of-packets" }, description = "How many packets will be sent")
    int numberOfPackets = 10000;

}
