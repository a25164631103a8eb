package us.quadenia.jmockets.congestion;

/**
 * One figure of a report interval of a mocket
 */
public class CongestionReport {

    public enum ReportType {
        /** RTT of the latest packet acknowledged, in microseconds */
        CHUNK_RTT_MICRO,
        /** smallest RTT seen, in microseconds */
        MIN_ACK_TIME_MICRO,
        /** bytes sent in the interval, retransmissions and control packets included */
        SENT_BYTES,
        /** bytes received in the interval */
        RCV_BYTES,
        /** new payload bytes sent in the interval */
        SENT_GOOD_BYTES,
        /** window in force, in bytes */
        CURR_WINDOW_SIZE,
        /** bytes sent and not acknowledged yet */
        UNACK_BYTES,
        /** packets retransmitted in the interval */
        RETRANSMISSIONS,
        /** packets found lost (not acknowledged within the retransmission time-out) in the interval */
        CUMULATIVE_PACKET_LOSS
    }

    private final ReportType type;
    private final long value;

    public CongestionReport(ReportType type, long value) {
        this.type = type;
        this.value = value;
    }

    public ReportType getType() {
        return type;
    }

    public long getValue() {
        return value;
    }
}
