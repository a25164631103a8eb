package examples.args;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

/**
 * Fills an {@link ArgsValues} from the command line
 */
public class ArgsParser {

    /**
     * @return the values of the arguments, or null (after printing the error and the usage) on a bad argument
     */
    public static ArgsValues parse(String[] args) {
        ArgsValues values = new ArgsValues();
        CmdLineParser parser = new CmdLineParser(values);
        try {
            parser.parseArgument(args);
            return values;
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            parser.printUsage(System.err);
            return null;
        }
    }
}
