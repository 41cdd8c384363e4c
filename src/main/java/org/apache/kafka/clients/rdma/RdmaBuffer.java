package org.apache.kafka.clients.rdma;

import java.nio.ByteBuffer;

/**
 * One received message as the native poll returns it: the endpoint it came from and its bytes.
 */
public class RdmaBuffer {

    private int epId = -1;
    private ByteBuffer buffer;

    public RdmaBuffer() {
    }

    public int getEpId() {
        return epId;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }
}
