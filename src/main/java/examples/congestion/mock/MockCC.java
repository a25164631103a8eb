/*
 * Runs a demonstration congestion controller on its own thread. init stores a report queue and a
 * command queue, then starts the thread. The run loop first offers an initial window update of
 * 800000. It then polls reports and folds each one into a per-interval ReportPojo. Roughly every
 * ten seconds it logs that summary, starts a fresh one and offers a window-update command chosen
 * by the mode. close clears the volatile flag the loop checks, so the thread finishes after its
 * current poll.
 */
package examples.congestion.mock;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.congestion.CongestionControl;
import us.quadenia.jmockets.congestion.CongestionReport;
import us.quadenia.jmockets.congestion.CongestionReport2;
import us.quadenia.jmockets.grpc.MLCommand;

public class MockCC extends Thread implements CongestionControl {

    /**
     * Both queues are assigned by init before the thread starts; run only reads reports from this
     * one and only writes commands to the other.
     */
    BlockingQueue<CongestionReport> reportQueue;
    BlockingQueue<MLCommand> commandQueue;
    private static final Logger logger = LoggerFactory.getLogger(MockCC.class);

    // Settings for the example
    public enum Mode {
        CONSTANT, // maintain a constant window size
        INCREASING, // increase the window size by 1000 bytes each time
        NONE // does nothing
    }
    /**
     * Set once in the constructor and read only in run, where it decides which command is offered
     * at the end of each interval.
     */
    private Mode mode;

    /**
     * Instantiate an example CC in the specified mode (to tune behavior).
     * @param mode the mode to operate by.
     */
    public MockCC(Mode mode) {
        logger.info("Creating a new CC in mode: " + mode);
        this.mode = mode;
    }

    public void init(BlockingQueue<CongestionReport> reportQueue,
                     BlockingQueue<MLCommand> commandQueue) {
        this.reportQueue = reportQueue;
        this.commandQueue = commandQueue;
        // Starting the thread here means init may run only once per instance, because Thread.start
        // throws IllegalThreadStateException on a second call.
        this.start();
    }

    @Override
    public void init(CongestionReport2 congestionReport2,
                     BlockingQueue<MLCommand> commandQueue) {
        throw new RuntimeException("This method must be implemented to support new cc");
    };

    /**
     * Volatile so that the false written by close on another thread is seen by the run loop on its
     * next check.
     */
    volatile boolean keepGoing = true;

    /**
     * Holds one interval's statistics. chunkRTT, minAckTime and ws keep the latest value received.
     * The other fields add up every value of their type seen in the interval.
     */
    private static class ReportPojo {
        long chunkRTT = 0;
        long minAckTime = 0;
        long sentBytes = 0;
        long rcvBytes = 0;
        long gbytes = 0;
        long ws = 0;
        long una = 0;
        long retr = 0;
        long cumPL = 0;

        public void print() {
            logger.info("New Report:");
            logger.info("\trtt:                 " + chunkRTT);
            logger.info("\tmin Ack Time:        " + minAckTime);
            logger.info("\tsent Bytes:          " + sentBytes);
            logger.info("\trcv Bytes:           " + rcvBytes);
            logger.info("\tgood bytes:          " + gbytes);
            logger.info("\twindow size:         " + ws);
            logger.info("\tunack packets:       " + una);
            logger.info("\tretr:                " + retr);
            logger.info("\tcumul packet loss:   " + cumPL);
        }
    }

    public void close() {
        this.keepGoing = false;
    }

	/**
	 * Offers the starting window before any report is read. offer does not wait, so on a bounded
	 * queue that is full the command is not queued.
	 */
	private void initWS(int windowSize) {
        MLCommand ml = MLCommand.builder().
                commandType(MLCommand.CommandType.CONGESTION_WINDOW_UPDATE)
                .value(windowSize).build();
        commandQueue.offer(ml);
    }

    public void run() {
        logger.info("CCExample started...");

        Instant startCommand = Instant.now();
        Instant startRun = Instant.now();
        int windowSize = 800000;
        initWS(windowSize);
        ReportPojo rp = new ReportPojo();

        while (keepGoing) {
            try {
                // The 100 ms timeout limits how long a cleared keepGoing goes unnoticed and lets
                // the interval check run even when no reports arrive; a timeout yields null, which
                // manageReport ignores.
                CongestionReport report = reportQueue.poll(100, TimeUnit.MILLISECONDS);
                manageReport(rp, report);

                // Elapsed time is tested after every poll, so an interval lasts just over 10
                // seconds, late by at most one poll wait plus processing.
                if (Duration.between(startCommand, Instant.now()).
                        compareTo(Duration.ofSeconds(10)) > 0) {
                    // Print stats about this 10 second interval
                    rp.print();
                    // A new instance replaces the old one, so every sum for the next interval
                    // starts from zero.
                    rp = new ReportPojo();
                    // dispatch a command to the connection
                    MLCommand ml = null;
                    switch (mode) {
                        case CONSTANT:
                            ml = MLCommand.builder().
                                    commandType(MLCommand.CommandType.CONGESTION_WINDOW_UPDATE)
                                    .value(windowSize).build();
                            break;
                        // The current size is sent before the increment: starting from 800000, the
                        // first interval sends 800000, the second 801000, the third 802000.
                        case INCREASING:
                            ml = MLCommand.builder().
                                    commandType(MLCommand.CommandType.CONGESTION_WINDOW_UPDATE)
                                    .value(windowSize).build();
                            windowSize += 1000;
                            break;
                        case NONE:
                            break;
                        default: break;
                    }
                    startCommand = Instant.now();
                    commandQueue.offer(ml);
                }
            } catch (Exception e) {
                // Any exception in an iteration is logged and the loop continues, so only close
                // ends the thread.
                logger.error("Unexpected exception", e);
            }
        }
        // Reports whole seconds, truncated, from the start of run to the loop's exit.
        logger.info("SECONDS TAKEN: {}", Duration.between(startRun, Instant.now()).toSeconds());
    }

    void manageReport(ReportPojo rp, CongestionReport report) {
        // A null report comes from a poll that timed out, so there is nothing to record.
        if (report == null) return;

        // Report types not listed here fall to default and are ignored.
        switch (report.getType()) {
            case CHUNK_RTT_MICRO: {
                rp.chunkRTT = report.getValue();
                break;
            }
            case MIN_ACK_TIME_MICRO:{
                rp.minAckTime = report.getValue();
                break;
            }
            case SENT_BYTES:{
                rp.sentBytes += report.getValue();
                break;
            }
            case RCV_BYTES: {
                rp.rcvBytes += report.getValue();
                break;
            }
            case SENT_GOOD_BYTES: {
                rp.gbytes += report.getValue();
                break;
            }
            case CURR_WINDOW_SIZE: {
                rp.ws = report.getValue();
                break;
            }
            case UNACK_BYTES: {
                rp.una += report.getValue();
                break;
            }
            case RETRANSMISSIONS: {
                rp.retr += report.getValue();
                break;
            }
            case CUMULATIVE_PACKET_LOSS: {
                rp.cumPL += report.getValue();
                break;
            }
            default: {
                break;
            }
        }
    }
}
