package org.apache.kafka.clients.rdma;

public class RdmaConstants {

    /**
     * The size a pooled send buffer starts at; a power of two, so that doubling keeps it one.
     */
    public static final int DEFAULT_SEND_BUFFER_SIZE = 4096;
}
