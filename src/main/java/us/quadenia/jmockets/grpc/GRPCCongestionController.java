package us.quadenia.jmockets.grpc;

import java.util.concurrent.BlockingQueue;

import us.quadenia.jmockets.congestion.CongestionControl;
import us.quadenia.jmockets.congestion.CongestionReport;
import us.quadenia.jmockets.congestion.CongestionReport2;

public class GRPCCongestionController implements CongestionControl {

    public GRPCCongestionController(String hostAndPort) {
        throw new UnsupportedOperationException("gRPC congestion control");
    }

    @Override
    public void init(BlockingQueue<CongestionReport> reports, BlockingQueue<MLCommand> commands) {
        throw new UnsupportedOperationException("gRPC congestion control");
    }

    @Override
    public void init(CongestionReport2 congestionReport2, BlockingQueue<MLCommand> commands) {
        throw new UnsupportedOperationException("gRPC congestion control");
    }

    public void reportFinishedTransmission() {
        throw new UnsupportedOperationException("gRPC congestion control");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("gRPC congestion control");
    }
}
