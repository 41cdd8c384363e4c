package org.apache.kafka.clients.rdma;

/**
 * The process's one RDMA context, holding the id that the native library gave it.
 */
public class RdmaContext {

    private static final RdmaContext INSTANCE = new RdmaContext();

    private volatile int contextId = -1;

    public static RdmaContext getInstance() {
        return INSTANCE;
    }

    public int getContextId() {
        return contextId;
    }

    public void setContextId(int contextId) {
        this.contextId = contextId;
    }
}
