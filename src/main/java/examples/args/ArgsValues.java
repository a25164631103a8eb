package examples.args;

import org.kohsuke.args4j.Option;

/**
 * Class managing all arguments useful to setup each run
 */
public class ArgsValues {

    /**
     * Remote IP where client to connect to a JMocketServer
     */
    @Option(name = "-ip", usage="Set remote IP (default: ${DEFAULT-VALUE}")
    public String remoteIP = "127.0.0.1";
}
