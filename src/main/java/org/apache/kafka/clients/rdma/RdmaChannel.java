/*
 * Abstract base for one RDMA endpoint connection, holding the endpoint and context ids, a receive
 * buffer that can be replaced atomically, a send buffer and a stream that reads from a buffer.
 * Subclasses supply the write paths, close and the input stream, and can use getNewBufferSize to
 * pick a larger send buffer capacity.
 */
package org.apache.kafka.clients.rdma;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One RDMA connection: the endpoint id, the context it belongs to, the current receive buffer and
 * the send buffer that writes gather into.
 */
public abstract class RdmaChannel {

    protected int epid;
    protected int contextId;
    protected String protocol;
    protected String method;
    protected ByteBuffer sendBuffer;
    protected AtomicReference<ByteBuffer> recvBuffer;
    /**
     * One stream serves the channel for its whole life; setInBuffer points it at each new receive
     * buffer.
     */
    protected ByteBufferInputStream input = new ByteBufferInputStream();

    public RdmaChannel(ByteBuffer inBuffer, ByteBuffer outBuffer, int exchangedId, int cxtId) {
        this.recvBuffer = new AtomicReference<>(inBuffer);
        this.sendBuffer = outBuffer;
        this.epid = exchangedId;
        this.contextId = cxtId;
    }

    /**
     * Doubles limit until the space after pos fits length.
     */
    protected int getNewBufferSize(int pos, int limit, int length) {
        // Example: pos 4000, limit 4096, length 300 leaves 96 free, so size doubles to 8192,
        // leaving 4192, and stops. limit must be positive, or the loop never ends for a positive
        // length.
        int size = limit;
        while (size - pos < length) {
            size = size << 1;
        }
        return size;
    }

    public abstract int write(ByteBuffer src) throws IOException;

    public abstract long write(ByteBuffer[] srcs) throws IOException;

    public abstract long write(ByteBuffer[] srcs, int offset, int length) throws IOException;

    public abstract InputStream getInputStream();

    public abstract void close() throws IOException;

    /**
     * Reads from a ByteBuffer, moving its position.
     */
    public static class ByteBufferInputStream extends InputStream {

        private ByteBuffer inBuffer;

        public void setInBuffer(ByteBuffer inBuffer) {
            this.inBuffer = inBuffer;
        }

        @Override
        public int read() {
            // The & 0xff mask maps the signed byte to 0 through 255, keeping -1 free to mean end
            // of stream; a buffer that is null or empty also reads as end.
            return inBuffer != null && inBuffer.hasRemaining() ? inBuffer.get() & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            // A zero-length request returns 0 even at the end, as InputStream requires; otherwise
            // a buffer that is unset or used up gives -1.
            if (inBuffer == null || !inBuffer.hasRemaining())
                return len == 0 ? 0 : -1;
            // At most what remains is copied, so a short count means the buffer ran out. The
            // buffer's position moves by that count.
            len = Math.min(len, inBuffer.remaining());
            inBuffer.get(b, off, len);
            return len;
        }
    }
}
