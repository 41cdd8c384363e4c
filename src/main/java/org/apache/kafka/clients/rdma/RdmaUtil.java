/*
 * Holds the key of the RoCE switch and reads it from a config, whose definition must declare it as
 * a boolean.
 */
package org.apache.kafka.clients.rdma;

import org.apache.kafka.common.config.AbstractConfig;

public class RdmaUtil {

    public static final String ROCE_ENABLED_CONFIG = "rdma.roce.enabled";

    public static boolean isRoCEEnabled(AbstractConfig config) {
        return config.getBoolean(ROCE_ENABLED_CONFIG);
    }
}
