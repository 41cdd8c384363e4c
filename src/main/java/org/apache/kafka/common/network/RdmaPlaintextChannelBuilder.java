/*
 * Builds a channel for one RDMA connection, with a plaintext transport and an authenticator that
 * is complete from the start and reports the anonymous principal.
 */
package org.apache.kafka.common.network;

import org.apache.kafka.clients.rdma.RdmaChannel;
import org.apache.kafka.common.memory.MemoryPool;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Builds a KafkaChannel over an RdmaChannel; a plaintext connection needs no authentication.
 */
public class RdmaPlaintextChannelBuilder {

    public KafkaChannel buildChannel(RdmaChannel rdmaChannel, String id, int maxReceiveSize, MemoryPool memoryPool) {
        // A null pool becomes MemoryPool.NONE, so receives are then allocated without any pool
        // limit.
        return new KafkaChannel(id, new RdmaPlaintextTransportLayer(rdmaChannel), new PlaintextAuthenticator(),
                maxReceiveSize, memoryPool == null ? MemoryPool.NONE : memoryPool);
    }

    private static class PlaintextAuthenticator implements Authenticator {

        @Override
        public void authenticate() {
        }

        @Override
        public KafkaPrincipal principal() {
            return KafkaPrincipal.ANONYMOUS;
        }

        @Override
        public boolean complete() {
            // Because authentication is always complete, KafkaChannel.ready depends only on the
            // transport being open.
            return true;
        }

        @Override
        public void close() {
        }
    }
}
