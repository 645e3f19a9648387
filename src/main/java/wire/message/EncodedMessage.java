/*
 * Immutable holder for one MessageData payload, created through Builder and turned into bytes by
 * passing itself to g0_2.a.
 */
package wire.message;

import com.google.firebase.messaging.g0_2;

import j7.d_2;

public final class EncodedMessage {
    /**
     * Its payload is null, because a fresh Builder starts empty.
     */
    private static final EncodedMessage defaultInstance = new EncodedMessage.Builder().build();
    private final MessageData payload;

    EncodedMessage(MessageData payload) {
        this.payload = payload;
    }

    public static EncodedMessage.Builder builder() {
        return new EncodedMessage.Builder();
    }

    /**
     * The annotation marks the payload with tag 1.
     */
    @d_2(tag = 1)
    public MessageData getPayload() {
        return this.payload;
    }

    public byte[] encode() {
        return g0_2.a(this);
    }

    public static final class Builder {
        private MessageData payload;

        Builder() {
            this.payload = null;
        }

        public EncodedMessage.Builder setPayload(MessageData payload) {
            this.payload = payload;
            return this;
        }

        /**
         * Each call makes a new message from the current payload reference, so a Builder can be
         * reused.
         */
        public EncodedMessage build() {
            return new EncodedMessage(this.payload);
        }
    }
}
