package us.quadenia.jmockets.grpc;

public class CongestionControlServer {

    public CongestionControlServer(int port) {
        throw new UnsupportedOperationException("gRPC congestion control");
    }

    public void start() {
        throw new UnsupportedOperationException("gRPC congestion control");
    }

    public void blockUntilShutdown() {
        throw new UnsupportedOperationException("gRPC congestion control");
    }
}
