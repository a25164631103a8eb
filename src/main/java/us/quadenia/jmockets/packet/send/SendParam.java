package us.quadenia.jmockets.packet.send;

/**
 * How a message is sent: reliably (retransmitted until acknowledged) or not, sequenced (delivered in the order it
 * was sent) or not, its priority in the outgoing queue and a tag that travels with it.
 */
public class SendParam {
    public static final byte DEFAULT_PRIORITY = 5;

    private final boolean reliable;
    private final boolean sequenced;
    private final byte priority;
    private final short tag;

    private SendParam(Builder builder) {
        this.reliable = builder.reliable;
        this.sequenced = builder.sequenced;
        this.priority = builder.priority;
        this.tag = builder.tag;
    }

    public boolean isReliable() {
        return reliable;
    }

    public boolean isSequenced() {
        return sequenced;
    }

    public byte getPriority() {
        return priority;
    }

    public short getTag() {
        return tag;
    }

    public static class Builder {
        private boolean reliable = true;
        private boolean sequenced = true;
        private byte priority = DEFAULT_PRIORITY;
        private short tag;

        public static Builder newInstance() {
            return new Builder();
        }

        public Builder setReliable(boolean reliable) {
            this.reliable = reliable;
            return this;
        }

        public Builder setSequenced(boolean sequenced) {
            this.sequenced = sequenced;
            return this;
        }

        public Builder setPriority(byte priority) {
            this.priority = priority;
            return this;
        }

        public Builder setTag(short tag) {
            this.tag = tag;
            return this;
        }

        public SendParam build() {
            return new SendParam(this);
        }
    }
}
