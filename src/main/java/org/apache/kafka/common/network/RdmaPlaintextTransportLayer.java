/*
 * Adapts an RdmaChannel to the transport interface that the channel code calls. Reads copy from
 * the RdmaChannel's input stream into the array behind the destination buffer, and writes go
 * straight to the RdmaChannel. The selector members (interest ops, selection key, socket channel,
 * handshake, mute) return fixed values or do nothing. The only state is an open flag, which close
 * clears before it closes the RdmaChannel.
 */
package org.apache.kafka.common.network;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.Principal;

import org.apache.kafka.clients.rdma.RdmaChannel;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * A plaintext transport over an RdmaChannel: reads come from the channel's current receive
 * buffer and writes go to the channel. There is no socket or selector under it.
 */
public class RdmaPlaintextTransportLayer implements TransportLayer {

    private final RdmaChannel rdmaChannel;
    private boolean open = true;

    public RdmaPlaintextTransportLayer(RdmaChannel rdmaChannel) {
        this.rdmaChannel = rdmaChannel;
    }

    public RdmaChannel rdmaChannel() {
        return rdmaChannel;
    }

    /**
     * Returns 0, not -1, once the receive buffer is used up: the next buffer may bring more.
     */
    @Override
    public int read(ByteBuffer dst) throws IOException {
        // Uses dst.array(), so dst must be a writable heap buffer; a direct buffer or a read-only
        // buffer throws. Adding arrayOffset to the position places bytes correctly in slices.
        int n = rdmaChannel.getInputStream().read(dst.array(), dst.arrayOffset() + dst.position(), dst.remaining());
        // End of stream and an empty read both come back as 0. The caller therefore treats a
        // used-up receive buffer as no data yet, not as a closed peer.
        if (n <= 0)
            return 0;
        dst.position(dst.position() + n);
        return n;
    }

    @Override
    public long read(ByteBuffer[] dsts) throws IOException {
        return read(dsts, 0, dsts.length);
    }

    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        long total = 0;
        // Fills each buffer in turn and keeps going after a short read, so later buffers may get
        // 0. The sum of all reads is returned.
        for (int i = offset; i < offset + length; i++)
            total += read(dsts[i]);
        return total;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        return rdmaChannel.write(src);
    }

    @Override
    public long write(ByteBuffer[] srcs) throws IOException {
        return rdmaChannel.write(srcs);
    }

    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        return rdmaChannel.write(srcs, offset, length);
    }

    @Override
    public long transferFrom(FileChannel fileChannel, long position, long count) throws IOException {
        // FileChannel.transferTo writes into this layer as a WritableByteChannel, so file data
        // reaches the RdmaChannel through write(ByteBuffer).
        return fileChannel.transferTo(position, count, this);
    }

    @Override
    public boolean ready() {
        // There is no handshake to wait for, so the transport is ready exactly while it is open.
        return open;
    }

    @Override
    public boolean finishConnect() {
        return true;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public SocketChannel socketChannel() {
        // Returns null because no socket exists under this transport.
        return null;
    }

    @Override
    public SelectionKey selectionKey() {
        return null;
    }

    @Override
    public void handshake() {
    }

    @Override
    public boolean hasPendingWrites() {
        return false;
    }

    @Override
    public Principal peerPrincipal() {
        return KafkaPrincipal.ANONYMOUS;
    }

    @Override
    public void addInterestOps(int ops) {
    }

    @Override
    public void removeInterestOps(int ops) {
    }

    @Override
    public boolean isMute() {
        return false;
    }

    @Override
    public boolean hasBytesBuffered() {
        return false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() throws IOException {
        // The flag is cleared first, so ready and isOpen report false even when closing the
        // RdmaChannel throws.
        open = false;
        rdmaChannel.close();
    }
}
