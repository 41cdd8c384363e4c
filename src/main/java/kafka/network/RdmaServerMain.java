/*
 * Reads the broker properties file named by the first argument, builds a KafkaConfig and an
 * RdmaServer from it, then runs one of two modes. The RDMA device keys are added to the shared
 * config definition by the static block, which runs when the class is loaded, so they are known
 * before config parses anything. With benchmark as the second argument, main waits for one client
 * on the first listener's port, runs the benchmark, waits for the final acknowledgement and
 * returns without calling startup. Otherwise it starts the server, registers shutdown for JVM exit
 * and answers requests in the calling thread, which never returns.
 */
package kafka.network;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kafka.security.CredentialProvider;
import kafka.server.KafkaConfig;
import kafka.server.KafkaConfig$;

import org.apache.kafka.clients.rdma.RdmaContext;
import org.apache.kafka.clients.rdma.RdmaEpConnection;
import org.apache.kafka.clients.rdma.RdmaUtil;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.network.Send;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.utils.Time;

import scala.Option;

/**
 * Starts RdmaServer. {@code RdmaServerMain <server.properties>} runs it as a broker's network
 * server; {@code RdmaServerMain <server.properties> benchmark} runs its ping-pong benchmark with
 * one client.
 */
public class RdmaServerMain {

    // The broker's config class does not define the RDMA settings; they are added to it once.
    static {
        // Defining on the shared configDef changes what every later KafkaConfig parse in this JVM
        // accepts and validates, including configs built by other code.
        ConfigDef configDef = KafkaConfig$.MODULE$.kafka$server$KafkaConfig$$configDef();
        // A null default leaves the device name unset when the properties do not give one.
        configDef.define("rdma.dev.name", ConfigDef.Type.STRING, null, ConfigDef.Importance.HIGH,
                "The RDMA device to open by name; when unset, rdma.dev.num chooses it.");
        configDef.define("rdma.dev.num", ConfigDef.Type.INT, 0, ConfigDef.Importance.HIGH,
                "The number of the RDMA device to open.");
        configDef.define(RdmaUtil.ROCE_ENABLED_CONFIG, ConfigDef.Type.BOOLEAN, false, ConfigDef.Importance.LOW,
                "Whether the RDMA device runs over converged Ethernet.");
    }

    static KafkaConfig config(Properties props) {
        return KafkaConfig.fromProps(props);
    }

    /**
     * Each call creates its own Metrics registry. The test expects a RuntimeException whose
     * message starts with Failed to open RDMA device when the configured device cannot be opened,
     * so building the server already opens the device.
     */
    static RdmaServer newServer(KafkaConfig config) throws IOException {
        return new RdmaServer(config, new Metrics(), Time.SYSTEM, new CredentialProvider(config.saslEnabledMechanisms()));
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        // args[0] must name a readable properties file. With no arguments this throws
        // ArrayIndexOutOfBoundsException before any server exists.
        try (InputStream in = new FileInputStream(args[0])) {
            props.load(in);
        }
        KafkaConfig config = config(props);
        RdmaServer server = newServer(config);

        // Any second argument other than benchmark, and any further argument, is ignored, and
        // broker mode runs.
        if (args.length > 1 && args[1].equals("benchmark")) {
            // head() is the first configured listener, so with several listeners only that port is
            // used to meet the benchmark client.
            awaitClient(server, config.listeners().head().port());
            server.runBenchmark();
            // The order is required: the benchmark runs only after awaitClient has set the peer,
            // and the final acknowledgement is awaited before main returns.
            server.receiveAckIterationFinished();
            return;
        }

        // The hook is added only after startup returns, so a startup that throws leaves no
        // shutdown hook behind.
        server.startup();
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        handleRequests(server.requestChannel());
    }

    /**
     * Waits for one client on the port and makes it the benchmark's peer.
     */
    static RdmaEpConnection awaitClient(RdmaServer server, int port) throws IOException {
        RdmaEpConnection ep = null;
        while (ep == null) {
            // A null result means no client has been exchanged yet, so this retries at once, with
            // no delay and no limit.
            ep = RdmaServer.ucrExchangeEp(1, RdmaContext.getInstance().getContextId(), "", port, new RdmaEpConnection());
        }
        // The server keeps the endpoint as its benchmark peer, then registers the connection with
        // the client's address and the current time.
        server.remoteEP = ep;
        server.setUpConnection(ep.getEpId(), ep.getClientIP(), ep.getClientPort(), System.currentTimeMillis());
        return ep;
    }

    /**
     * A stand-in for the broker's request handlers: it answers ApiVersions and, since it serves
     * no other API, closes the connection for any other request.
     */
    static void handleRequests(RequestChannel requestChannel) {
        // Runs forever in one thread. The next request is taken only after the response to the
        // previous one has been queued.
        while (true) {
            RequestChannel.Request request = (RequestChannel.Request) requestChannel.receiveRequest();
            if (request.header().apiKey() == ApiKeys.API_VERSIONS) {
                // ApiVersions is answered with throttle time 0 and the current record batch magic
                // value; the tests check the reply's correlation id and error NONE.
                Send send = request.context().buildResponse(
                        ApiVersionsResponse.apiVersionsResponse(0, RecordBatch.CURRENT_MAGIC_VALUE));
                requestChannel.sendResponse(new RequestChannel.Response(request, Option.apply(send),
                        RequestChannel.SendAction$.MODULE$, Option.empty()));
            } else {
                // No body and a close action: the client sees its connection end without a reply,
                // which the test reads as EOF.
                requestChannel.sendResponse(new RequestChannel.Response(request, Option.empty(),
                        RequestChannel.CloseConnectionAction$.MODULE$, Option.empty()));
            }
        }
    }
}
