package us.quadenia.jmockets.connection;

import java.time.Duration;
import java.util.HashMap;

/**
 * The values a mocket's transport reads; each mocket has its own copy, which may be changed while it runs.
 * Their names are those of mocket.yaml and of {@link #toMap()}, where durations are in milliseconds.
 */
public class ConnectionParameters {
    /** largest UDP payload of one packet, in bytes: messages are fragmented to fit */
    private volatile int mtu = 1472;
    /** cap of the retransmission time-out */
    private volatile Duration maximumRTO = Duration.ofSeconds(3);
    /** how long close() waits for the queued reliable data to be acknowledged */
    private volatile Duration connLingerTime = Duration.ofSeconds(10);
    /** transmit window: bytes in flight at most, until a congestion control sets another window */
    private volatile long trm = 65536;

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public Duration getMaximumRTO() {
        return maximumRTO;
    }

    public void setMaximumRTO(Duration maximumRTO) {
        this.maximumRTO = maximumRTO;
    }

    public Duration getConnLingerTime() {
        return connLingerTime;
    }

    public void setConnLingerTime(Duration connLingerTime) {
        this.connLingerTime = connLingerTime;
    }

    public long getTrm() {
        return trm;
    }

    /**
     * Sets a parameter by its name; durations are in milliseconds.
     */
    public void set(String name, long value) {
        switch (name) {
            case "mtu" -> mtu = (int) value;
            case "maximumRTO" -> maximumRTO = Duration.ofMillis(value);
            case "connLingerTime" -> connLingerTime = Duration.ofMillis(value);
            case "trm" -> trm = value;
            default -> throw new IllegalArgumentException("Unknown connection parameter: " + name);
        }
    }

    public HashMap<String, Long> toMap() {
        HashMap<String, Long> map = new HashMap<>();
        map.put("mtu", (long) mtu);
        map.put("maximumRTO", maximumRTO.toMillis());
        map.put("connLingerTime", connLingerTime.toMillis());
        map.put("trm", trm);
        return map;
    }
}
