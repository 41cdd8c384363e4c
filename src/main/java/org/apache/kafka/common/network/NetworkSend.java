package org.apache.kafka.common.network;

import java.nio.ByteBuffer;

/**
 * A size-delimited send: a 4-byte size, then the buffer.
 */
public class NetworkSend extends ByteBufferSend {

    public NetworkSend(String destination, ByteBuffer buffer) {
        super(destination, (ByteBuffer) ByteBuffer.allocate(4).putInt(buffer.remaining()).flip(), buffer);
    }

    /**
     * The correlation id of the response header at the start of the buffer; written or not.
     */
    public int correlationId() {
        return buffers[1].getInt(0);
    }
}
