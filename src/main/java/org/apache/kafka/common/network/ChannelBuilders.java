/*
 * Picks the builder for a server listener. It accepts only the PLAINTEXT protocol and rejects
 * every other one before anything is built.
 */
package org.apache.kafka.common.network;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.authenticator.CredentialCache;

/**
 * The project's server side channel builders: RDMA listeners serve PLAINTEXT only.
 */
public class ChannelBuilders {

    public static RdmaPlaintextChannelBuilder serverChannelBuilder(ListenerName listenerName, SecurityProtocol securityProtocol,
                                                                   AbstractConfig config, CredentialCache credentialCache) {
        // SSL and SASL listeners fail here with IllegalArgumentException naming the protocol and
        // the listener. The config and the credential cache are not used on this path.
        if (securityProtocol != SecurityProtocol.PLAINTEXT)
            throw new IllegalArgumentException("Unsupported security protocol over RDMA: " + securityProtocol
                    + " (listener " + listenerName + ")");
        return new RdmaPlaintextChannelBuilder();
    }
}
