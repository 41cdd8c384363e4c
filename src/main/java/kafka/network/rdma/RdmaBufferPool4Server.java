/*
 * Pools native-order RDMA response buffers by capacity and remembers, for each protocol-and-method
 * key, how large the last response buffer had to be. getOutputBufferByHistory picks a size from
 * that history, and getOutputBufferBySize reuses an idle pooled buffer or allocates one through
 * RdmaServer. Every buffer handed out starts with a 4-byte USED header, so its payload begins at
 * position 4. updateOutputBuffer moves a payload into a larger buffer, and returnOutputBuffer
 * files buffers by capacity; the public methods synchronize on the class around the two shared
 * static maps.
 */
package kafka.network.rdma;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedList;

import kafka.network.RdmaServer;

import org.apache.kafka.clients.rdma.RdmaConstants;

public class RdmaBufferPool4Server {

    /**
     * Values of the int header at offset 0; a pooled buffer is reused only when its header reads
     * IDLE.
     */
    protected static final int IDLE = 0;
    protected static final int USED = -1;

    /**
     * Keyed by protocolName + methodName concatenated; the value is the capacity to request next
     * for that key.
     */
    private static HashMap<String, Integer> responseSizeHistory = new HashMap<>();
    private static HashMap<Integer, LinkedList<ByteBuffer>> responseBufferPool = new HashMap<>();

    /**
     * Doubles limit until the space from pos to the new size fits length, e.g. pos 100, limit 128,
     * length 200 gives 256 (156 is too small), then 512.
     */
    private static int getNewBufferSize(int pos, int limit, int length) {
        int bufferLengthAtLeast = limit;
        while (bufferLengthAtLeast - pos < length) {
            bufferLengthAtLeast = bufferLengthAtLeast << 1;
        }
        return bufferLengthAtLeast;
    }

    private static ByteBuffer getOutputBufferBySize(int contextId, String protocolName, String methodName, Integer size) {
        LinkedList<ByteBuffer> bufferPool = responseBufferPool.get(size);
        if (bufferPool != null && bufferPool.size() > 0) {
            int oldSize = bufferPool.size();
            // Visits each entry present at the start once; busy buffers are rotated to the tail,
            // so the loop ends even when none is idle.
            while (oldSize > 0) {
                ByteBuffer ret = bufferPool.removeFirst();
                oldSize--;
                if (ret.getInt(0) == IDLE) {
                    ret.clear();
                    ret.putInt(USED);
                    return ret;
                } else {
                    ret.clear();
                    bufferPool.addLast(ret);
                }
            }
        }
        // No idle buffer of this capacity exists, so a new one is obtained; its header is written
        // in native order, the same order the getInt(0) check reads.
        ByteBuffer ret = RdmaServer.getBuffer(contextId, 1, 0, size);
        ret.order(ByteOrder.nativeOrder());
        ret.clear();
        ret.putInt(USED);   // in-use marker
        return ret;
    }

    public synchronized static ByteBuffer getOutputBufferByHistory(int contextId, String protocolName, String methodName) {
        String key = protocolName + methodName;
        if (responseSizeHistory.containsKey(key)) {
            Integer size = responseSizeHistory.get(key);
            return getOutputBufferBySize(contextId, protocolName, methodName, size);
        } else {
            responseSizeHistory.put(key, RdmaConstants.DEFAULT_SEND_BUFFER_SIZE);
            return getOutputBufferBySize(contextId, protocolName, methodName, RdmaConstants.DEFAULT_SEND_BUFFER_SIZE);
        }
    }

    public synchronized static ByteBuffer updateOutputBuffer(int contextId, String protocolName, String methodName, ByteBuffer srcBuffer, int requiredLen) {
        // Get new Buffer
        int newlen = getNewBufferSize(srcBuffer.position(), srcBuffer.limit(), requiredLen);

        //update the history
        String key = protocolName + methodName;
        // Recorded before allocating so the next response for this key starts at the larger size.
        responseSizeHistory.put(key, newlen);
        ByteBuffer newbuf = getOutputBufferBySize(contextId, protocolName, methodName, newlen);

        //copy old buffer, skipping its 4-byte header
        srcBuffer.flip();
        srcBuffer.position(4);
        newbuf.put(srcBuffer);

        //Return old Buffer
        srcBuffer.putInt(0, IDLE);
        // The header is set to IDLE first so getOutputBufferBySize can hand this buffer out again.
        returnOutputBuffer(srcBuffer);
        return newbuf;
    }

    public synchronized static void returnOutputBuffer(ByteBuffer sendBuffer) {
        if (sendBuffer == null)
            return;

        sendBuffer.clear();
        // Buffers are filed by capacity, not by key, and the header is left as it is, so a buffer
        // is reused only if its header already reads IDLE.
        LinkedList<ByteBuffer> bufferPool = responseBufferPool.get(sendBuffer.capacity());
        if (bufferPool == null) {
            bufferPool = new LinkedList<>();
            responseBufferPool.put(sendBuffer.capacity(), bufferPool);
        }
        bufferPool.addLast(sendBuffer);
    }

}
