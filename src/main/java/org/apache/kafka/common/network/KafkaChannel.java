/*
 * Wraps one transport and one authenticator as the channel a processor reads from and writes to.
 * read builds up a size-delimited request in a single NetworkReceive across calls until it is
 * complete. Responses queued by setSend are kept by correlation id in insertion order and are
 * written through write. The channel is ready when the transport is open and authentication is
 * complete. socketDescription casts the transport to RdmaPlaintextTransportLayer.
 */
package org.apache.kafka.common.network;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.common.memory.MemoryPool;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * One connection of a processor over an RDMA transport: reads requests from it and keeps the
 * responses that wait to be written, by correlation id.
 */
public class KafkaChannel {

    private final String id;
    private final TransportLayer transportLayer;
    private final Authenticator authenticator;
    private final int maxReceiveSize;
    private final MemoryPool memoryPool;
    /**
     * LinkedHashMap keeps responses in the order they were first set. A second send under the same
     * correlation id replaces the first but keeps its place.
     */
    private final Map<Integer, Send> sends = new LinkedHashMap<>();
    private NetworkReceive receive;
    /**
     * Starts READY because there is no connect or handshake phase; callers change it through
     * state(ChannelState).
     */
    private ChannelState state = ChannelState.READY;

    public KafkaChannel(String id, TransportLayer transportLayer, Authenticator authenticator, int maxReceiveSize, MemoryPool memoryPool) {
        this.id = id;
        this.transportLayer = transportLayer;
        this.authenticator = authenticator;
        this.maxReceiveSize = maxReceiveSize;
        this.memoryPool = memoryPool;
    }

    public String id() {
        return id;
    }

    public KafkaPrincipal principal() {
        return authenticator.principal();
    }

    public boolean ready() {
        return transportLayer.ready() && authenticator.complete();
    }

    public TransportLayer getTransportLayer() {
        return transportLayer;
    }

    /**
     * The request read so far is kept for the next buffer; a complete one is returned rewound.
     */
    public NetworkReceive read() throws IOException {
        // A new receive is made only when none is in progress. A request split across receive
        // buffers therefore keeps its partial bytes between calls.
        if (receive == null)
            receive = new NetworkReceive(maxReceiveSize, id, memoryPool);
        receive.readFrom(transportLayer);
        if (!receive.complete())
            return null;
        NetworkReceive result = receive;
        receive = null;
        // Rewinding sets the payload position to 0, so the caller parses from the first byte of
        // the request.
        result.payload().rewind();
        return result;
    }

    public void setSend(Send send, int correlationId) {
        sends.put(correlationId, send);
    }

    public boolean hasSend() {
        return !sends.isEmpty();
    }

    public boolean hasMultipleSends() {
        return sends.size() > 1;
    }

    public Iterator<Send> getSendsIterator() {
        return sends.values().iterator();
    }

    public Send write(Send send) throws IOException {
        send.writeTo(transportLayer);
        // Returns the send only once every byte of it is written. null means part of it is still
        // pending, and write must be called again with the same send.
        return send.completed() ? send : null;
    }

    public String socketDescription() {
        // Throws ClassCastException for any other transport type; the description is the
        // RdmaChannel's toString.
        return ((RdmaPlaintextTransportLayer) transportLayer).rdmaChannel().toString();
    }

    public boolean isMute() {
        // Always false: this channel does not track muting, so it never pauses reads.
        return false;
    }

    public void state(ChannelState state) {
        this.state = state;
    }

    public ChannelState state() {
        return state;
    }

    public void disconnect() {
        // The RDMA plaintext transport's disconnect does nothing, so the connection ends only
        // through close.
        transportLayer.disconnect();
    }

    public void close() throws IOException {
        // The transport is closed first, and that also closes its RdmaChannel; the authenticator
        // is closed after it.
        transportLayer.close();
        authenticator.close();
    }
}
