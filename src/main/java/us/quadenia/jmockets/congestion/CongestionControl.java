package us.quadenia.jmockets.congestion;

import java.util.concurrent.BlockingQueue;

import us.quadenia.jmockets.grpc.MLCommand;

/**
 * A congestion control handed to a mocket: once connected, the mocket offers its reports to {@code reports} and
 * applies every command it takes from {@code commands}; the mocket's close() closes it.
 */
public interface CongestionControl {

    void init(BlockingQueue<CongestionReport> reports, BlockingQueue<MLCommand> commands);

    void init(CongestionReport2 congestionReport2, BlockingQueue<MLCommand> commands);

    void close();
}
