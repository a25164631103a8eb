/*
 * Logback appender that gathers every event it receives into one in-memory string, which getResult
 * returns.
 */
package examples.utilities.logger;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

public class MemoryAppender extends AppenderBase<ILoggingEvent> {
    private final StringBuilder builder = new StringBuilder();

    @Override
    public void start() {
        super.start();
    }

    public String getResult() {
        return builder.toString();
    }

    @Override
    protected void append(ILoggingEvent event) {
        // Each event becomes one line: the event's timestamp in epoch milliseconds, its level and
        // its formatted message, separated by dashes.
        builder.append(event.getTimeStamp())
                .append(" - ")
                .append(event.getLevel())
                .append(" - ")
                .append(event.getFormattedMessage())
                .append(System.lineSeparator());
    }
}
