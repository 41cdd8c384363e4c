/*
 * Collects outgoing response bytes in a pooled send buffer and sends them over the RDMA endpoint
 * with one ucrSend. The write methods copy into sendBuffer, take it from RdmaBufferPool4Server on
 * first use and swap in a larger pooled buffer when it runs out of room. The array write reads the
 * 4-byte size prefix of the first buffer to learn the full response length, and the flush waits
 * until that many bytes have been counted; otherwise the single-buffer write flushes on each call.
 * flush sends everything after the 4-byte header and hands the buffer back to the pool.
 * getOutputStream gives a separate stream that fills its own pooled buffer.
 */
package kafka.network.rdma;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import kafka.network.RdmaServer;

import org.apache.kafka.clients.rdma.RdmaChannel;
import org.apache.kafka.clients.rdma.RdmaEpConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerRdmaChannel extends RdmaChannel {

    /**
     * Endpoint connection used here for the client address in toString, which falls back to epid
     * when it is null.
     */
    RdmaEpConnection ep;
    /**
     * Full byte count (size prefix plus 4) of the response being written, or -1 when no response
     * is being tracked.
     */
    private int currentRequestSize =-1;
    /**
     * Bytes counted toward currentRequestSize; it is reset together with it once the count
     * matches.
     */
    private int totalWrittenPerCall = 0;

    private static final Logger log = LoggerFactory.getLogger(ServerRdmaChannel.class);
    public ServerRdmaChannel(RdmaEpConnection ep, ByteBuffer inBuffer, ByteBuffer outBuffer, int exchangedId, int cxtId){
        super(inBuffer, outBuffer, exchangedId, cxtId);
        this.ep = ep;
    }

    public RdmaEpConnection getEp() {
        return ep;
    }

    @Override
    public String toString(){
        String result = Integer.toString(epid);
        if(ep != null){
            result = ep.getClientIP() + ":" + ep.getClientPort();
        }
        return result;
    }

    /**
     * Peeks the leading 4-byte big-endian length without moving src and adds 4 for the prefix
     * itself, e.g. a prefix of 96 gives 100; it returns -1 for an empty src and throws
     * BufferUnderflowException when fewer than 4 bytes remain.
     */
    private int getRequestSize(ByteBuffer src) throws IOException{
        ByteBuffer sizeBuffer= ByteBuffer.allocate(4);
        if (src.hasRemaining()) {
            int offset = sizeBuffer.position();
            int len = sizeBuffer.remaining();
            if (len > src.remaining()) {
                throw new BufferUnderflowException();
            }
            int oldPosition = src.position();
            src.get(sizeBuffer.array(), offset, len);
            // Restores the position so the prefix is still copied out along with the rest of the
            // buffer.
            src.position(oldPosition);
            return sizeBuffer.getInt()+4;
        } else {
            return -1;
        }
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        int length;
        if(src == null)
            return  0;
        // The send buffer is taken lazily, sized from the history for the current protocol and
        // method.
        if (sendBuffer == null) {
            sendBuffer = RdmaBufferPool4Server.getOutputBufferByHistory(contextId, protocol, method);
        }

        // Array-backed buffers are copied from their backing array, from position to limit.
        if (src.hasArray()) {
            length = src.remaining();
            if (sendBuffer.remaining() < length) {
                sendBuffer = RdmaBufferPool4Server.updateOutputBuffer(contextId, protocol, method, sendBuffer,
                                                             getNewBufferSize(sendBuffer.position(), sendBuffer.limit(), length));
            }
            sendBuffer.put(src.array(), src.arrayOffset() + src.position(), length);
        } else {
            if (!src.hasRemaining()) {
                return 0;
            }
            length = src.remaining();
            if (sendBuffer.remaining() < length) {
                sendBuffer = RdmaBufferPool4Server.updateOutputBuffer(contextId, protocol, method, sendBuffer,
                                                getNewBufferSize(sendBuffer.position(), sendBuffer.limit(), length));
            }
            sendBuffer.put(src);
        }
        // Every remaining byte of src has been copied.
        src.position(src.limit());

        // Inside a tracked response the flush is held back until the counted bytes reach the full
        // size; outside one, every call flushes immediately.
        if(currentRequestSize>0){
            totalWrittenPerCall+=length;
            if(totalWrittenPerCall!=currentRequestSize){
                return length;
            }else{
                currentRequestSize = -1;
                totalWrittenPerCall = 0;
            }
        }
        this.flush();

        return length;
    }

    public long write(ByteBuffer[] b) throws IOException {
        // Only the first call of a response reads the size prefix; later calls keep adding to the
        // same count.
        if(currentRequestSize<0)
            currentRequestSize = getRequestSize(b[0]);
        // The ranged overload leaves the counters alone, so the total is added once, here.
        long length =  write(b, 0, b.length);
        totalWrittenPerCall += length;
        // Uses == so the flush happens only when the buffers written so far add up to exactly the
        // prefix size plus 4.
        if(totalWrittenPerCall == currentRequestSize){
            flush();
            currentRequestSize = -1;
            totalWrittenPerCall=0;
        }
        return length;
    }

    /**
     * Copies each buffer's remaining bytes into sendBuffer in array order, growing it as needed,
     * and returns the sum of those counts; it never flushes.
     */
    public long write(ByteBuffer[] b, int arrayOffset, int arraylength) throws IOException {
        long length = 0;
        for(int i=arrayOffset; i<arrayOffset+arraylength; i++){
            ByteBuffer bb = b[i];
            int off = bb.position();
            int len = bb.remaining();
            length += len;
            if (bb == null) {
                throw new NullPointerException();
            } else if (off < 0 || off > bb.limit() || len < 0 ||
            off + len > bb.limit() || off + len < 0) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                // An empty buffer adds nothing; the later buffers are still written.
                continue;
            }
            if (sendBuffer == null) {
                sendBuffer = RdmaBufferPool4Server.getOutputBufferByHistory(contextId, protocol, method);
            }
            // Growing through updateOutputBuffer keeps the bytes already written after the header.
            if (sendBuffer.remaining() < len) {
                sendBuffer = RdmaBufferPool4Server.updateOutputBuffer(contextId, protocol, method, sendBuffer,
                                getNewBufferSize(sendBuffer.position(), sendBuffer.limit(), len));
            }
            sendBuffer.put(bb);
            bb.position(off + len);
        }
        return length;
    }

    /**
     * Throws before touching the buffer when no endpoint id is set.
     */
    public void flush() throws IOException{
        int returnCode;
        if (epid < 0){
            throw new IOException("Write failed due to the ep id is not gotten.");
        } else {
            if( sendBuffer == null ) return; // Empty data needn't be sent
            // Position includes the 4-byte header, e.g. position 104 sends 100 payload bytes
            // starting at offset 4.
            int len = sendBuffer.position();
            if (len > 0){
                // payload starts after the 4-byte header
                returnCode = RdmaServer.ucrSend(epid, sendBuffer, 4, len-4, contextId);
                RdmaBufferPool4Server.returnOutputBuffer(sendBuffer);
                // The buffer is back in the pool, so it is let go even when the send failed.
                sendBuffer = null;
                if (returnCode == -1){
                    System.out.println("ucrSend failed at Server");
                    throw new IOException("ucrSend failed at Server");
                }
            }
        }
    }

    /**
     * Destroys the endpoint through RdmaServer; the send buffer is neither flushed nor returned
     * here.
     */
    public void close() {
        RdmaServer.ucrDestroyEp(contextId, epid);
    }

    public void setRecvBuffer(ByteBuffer buffer) {
        recvBuffer.set(buffer);
    }

    public ByteBuffer getSendBuffer(){
        return sendBuffer;
    }

    /**
     * Points the shared input stream at the current receive buffer before handing it out.
     */
    public InputStream getInputStream() {
        input.setInBuffer(recvBuffer.get());
        return input;
    }

    /**
     * Each call takes a fresh buffer sized from the history for protocol and method; because
     * growth replaces the buffer, the caller reads the filled one back through getByteBuffer.
     */
    public OutputStream getOutputStream(String protocol, String method)
    {
        ByteBuffer buffer = RdmaBufferPool4Server.getOutputBufferByHistory(contextId, protocol, method);
        return new ByteBufferOutputStream(protocol,method,buffer, contextId);
    }

    /**
     * OutputStream over one pooled buffer that swaps in a larger buffer through updateOutputBuffer
     * whenever a write would overflow; it neither sends the buffer nor returns it to the pool.
     */
    public class ByteBufferOutputStream extends OutputStream {

        private ByteBuffer byteBuffer;
        private String protocol;
        private String method;
        private int contextId;

        public ByteBufferOutputStream(String pro, String meth, ByteBuffer buffer, int ctxId) {
            this.protocol = pro;
            this.method = meth;
            this.byteBuffer = buffer;
            this.contextId = ctxId;
        }

        public ByteBuffer getByteBuffer() {
            return this.byteBuffer;
        }

        public void setByteBuffer(ByteBuffer byteBuffer) {
            this.byteBuffer = byteBuffer;
        }

        @Override
        public void write(int b) throws IOException {
            // Asks for one more byte, and the pool doubles the limit, e.g. a full 1024-byte buffer
            // becomes 2048.
            if(!byteBuffer.hasRemaining()) {
                byteBuffer = RdmaBufferPool4Server.updateOutputBuffer(contextId, protocol, method, byteBuffer, 1);
            }
            byteBuffer.put((byte)b);
        }

        @Override
        public void write(byte b[], int off, int len) throws IOException {
            // The replacement is sized so that at least len bytes fit after the copied content.
            if(byteBuffer.remaining()<len) {
                byteBuffer = RdmaBufferPool4Server.updateOutputBuffer(contextId, protocol, method, byteBuffer, len);
            }
            byteBuffer.put(b, off, len);
        }
    }
}
