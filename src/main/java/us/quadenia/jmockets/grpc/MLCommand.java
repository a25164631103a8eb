/*
 * Immutable value of a command type and a long, made only through its Builder.
 */
package us.quadenia.jmockets.grpc;

/**
 * A command of a congestion control to its mocket
 */
public class MLCommand {

    public enum CommandType {
        /** value: the new window, in bytes */
        CONGESTION_WINDOW_UPDATE
    }

    private final CommandType commandType;
    private final long value;

    /**
     * Private, so a command can be made only through the builder.
     */
    private MLCommand(CommandType commandType, long value) {
        this.commandType = commandType;
        this.value = value;
    }

    public static Builder builder() {
        return new Builder();
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public long getValue() {
        return value;
    }

    public static class Builder {
        private CommandType commandType;
        private long value;

        public Builder commandType(CommandType commandType) {
            this.commandType = commandType;
            return this;
        }

        public Builder value(long value) {
            this.value = value;
            return this;
        }

        /**
         * Fields left unset give a null type and a value of 0; the builder can be reused, each
         * build making a new command.
         */
        public MLCommand build() {
            return new MLCommand(commandType, value);
        }
    }
}
