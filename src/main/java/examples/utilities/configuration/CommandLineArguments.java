/*
 * Holds the options picocli parses from the command line for the example programs. Each public
 * field keeps its default when its option is absent.
 */
package examples.utilities.configuration;

import ch.qos.logback.classic.Level;

import picocli.CommandLine;

public class CommandLineArguments {

    @CommandLine.Option(names = {"-ip", "--ip-address"}, description = "Client will connect to this address")
    public String ip = "127.0.0.1";

    @CommandLine.Option(names = {"-s", "--server"}, description = "Set true to start in server mode")
    public boolean server = false;

    /**
     * The option description requires the client and the server to be given the same value.
     */
    @CommandLine.Option(names = {"-c", "--count"}, description = "Number of packets exchanged, must be the same in client and server")
    public int count = 100000;

    @CommandLine.Option(names = {"-m", "--memory-appender"}, description = "If set, store logs in memory until the experiment finishes.")
    public boolean memoryAppender = false;

    @CommandLine.Option(names = {"-l", "--log-level"}, description = "Set the log level {TRACE, DEBUG, INFO, ERROR, WARNING}")
    public Level level = Level.INFO;
}
