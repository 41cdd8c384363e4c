/*
 * Runs both modes of RdmaServerMain against StandInClient TCP connections. startBroker builds and
 * starts a server and runs handleRequests on a daemon thread; tests then send length-prefixed
 * requests and read the framed replies. The benchmark test calls awaitClient directly instead of
 * starting the server. The After method closes the client and shuts down any server still held in
 * the field. Ports come from freePort, and clients connect in the background with retries because
 * the server may not be listening yet.
 */
package kafka.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import kafka.server.KafkaConfig;

import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.ApiVersionsRequest;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.requests.ListGroupsRequest;
import org.apache.kafka.common.requests.RequestHeader;
import org.junit.After;
import org.junit.Test;

public class RdmaServerMainTest {

    private RdmaServer server;
    private StandInClient client;

    @After
    public void stop() throws Exception {
        // The client is closed before the server is shut down. A test that has already shut its
        // server down sets the field to null so shutdown is not called twice.
        if (client != null) client.close();
        if (server != null) server.shutdown();
    }

    private static Properties props(int port) {
        Properties props = new Properties();
        // broker.id and zookeeper.connect are set so KafkaConfig can parse the properties;
        // num.network.threads 1 keeps each listener to one processor thread.
        props.put("broker.id", "0");
        props.put("listeners", "PLAINTEXT://localhost:" + port);
        props.put("zookeeper.connect", "localhost:2181");
        props.put("num.network.threads", "1");
        return props;
    }

    /** Starts the broker mode as the start does, with its request loop. */
    private RdmaServer startBroker(Properties props) throws Exception {
        server = RdmaServerMain.newServer(RdmaServerMain.config(props));
        server.startup();
        RequestChannel requestChannel = server.requestChannel();
        // The thread is a daemon so the endless handleRequests loop does not keep the JVM running.
        Thread loop = new Thread(() -> RdmaServerMain.handleRequests(requestChannel));
        loop.setDaemon(true);
        loop.start();
        return server;
    }

    private static byte[] request(AbstractRequest request, ApiKeys api, int correlationId) {
        ByteBuffer body = request.serialize(new RequestHeader(api, request.version(), "test", correlationId));
        // The Kafka 4-byte size prefix is part of the message itself. StandInClient.send then adds
        // a second length for the message as a whole.
        return ByteBuffer.allocate(4 + body.remaining()).putInt(body.remaining()).put(body).array();
    }

    private static byte[] apiVersions(int correlationId) {
        return request(new ApiVersionsRequest.Builder().build((short) 0), ApiKeys.API_VERSIONS, correlationId);
    }

    /** Reads one ApiVersions response: its size, then its correlation id, then no error. */
    private static int apiVersionsAnswer(StandInClient client) throws Exception {
        ByteBuffer response = ByteBuffer.wrap(client.receive());
        // The reply starts with the Kafka size, which must equal the byte count after it; for
        // example, a 30-byte message carries the size 26.
        assertEquals(response.remaining() - 4, response.getInt());
        // A version 0 response header holds only the correlation id, so the body follows it
        // directly.
        int correlationId = response.getInt();
        // The body is parsed at version 0, the version the request was built with.
        assertEquals(Errors.NONE, ApiVersionsResponse.parse(response, (short) 0).error());
        return correlationId;
    }

    @Test
    public void brokerAnswersEachApiVersionsRequest() throws Exception {
        int port = StandInClient.freePort();
        startBroker(props(port));
        // boundPort must return the configured port, so the listener binds that exact port.
        assertEquals(port, server.boundPort(new ListenerName("PLAINTEXT")));

        client = StandInClient.connect(port).get();
        // Both requests are sent before any answer is read. The answers must come back with ids 11
        // then 12, so the connection keeps them in order.
        client.send(apiVersions(11));
        client.send(apiVersions(12));
        assertEquals(11, apiVersionsAnswer(client));
        assertEquals(12, apiVersionsAnswer(client));
    }

    @Test
    public void otherApiClosesTheConnection() throws Exception {
        int port = StandInClient.freePort();
        startBroker(props(port));
        client = StandInClient.connect(port).get();
        // ListGroups is not ApiVersions, so handleRequests answers with the close action.
        client.send(request(new ListGroupsRequest.Builder().build((short) 0), ApiKeys.LIST_GROUPS, 21));
        try {
            // Only EOFException passes. A reply fails the test, and silence ends in a
            // SocketTimeoutException after the client's 10-second timeout, which is not an
            // EOFException and so escapes as an error.
            client.receive();
            fail("answered or still open");
        } catch (EOFException expected) {
        }
    }

    @Test
    public void deviceThatCannotBeOpenedFailsTheServer() throws Exception {
        Properties negative = props(StandInClient.freePort());
        negative.put("rdma.dev.num", "-1");
        Properties emptyName = props(StandInClient.freePort());
        emptyName.put("rdma.dev.name", "");
        // Each case gets a fresh port and must make newServer itself throw with the device-open
        // message, before startup is ever called.
        for (Properties props : new Properties[] {negative, emptyName}) {
            try {
                RdmaServerMain.newServer(RdmaServerMain.config(props));
                fail("opened " + props);
            } catch (RuntimeException e) {
                // The message is passed as the assertion text, so an unexpected failure shows what
                // was thrown.
                assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to open RDMA device"));
            }
        }
    }

    @Test
    public void benchmarkReceivesAndReplies() throws Exception {
        int port = StandInClient.freePort();
        KafkaConfig config = RdmaServerMain.config(props(port));
        RdmaServer benchmark = RdmaServerMain.newServer(config);
        // Connecting starts first because awaitClient spins until an endpoint is exchanged, and it
        // would never return without a client.
        CompletableFuture<StandInClient> connecting = StandInClient.connect(port);
        RdmaServerMain.awaitClient(benchmark, config.listeners().head().port());
        client = connecting.get();

        // With nothing sent yet, receiveData must return -1 instead of waiting.
        assertEquals(-1, benchmark.receiveData());
        client.send(new byte[5]);
        // A 5-byte message is reported as 5, and reply(8) must reach the client as a message of 8
        // zero bytes.
        assertEquals(5, benchmark.receiveData());
        benchmark.reply(8);
        assertArrayEquals(new byte[8], client.receive());
        // An empty message is sent first, so receiveAckIterationFinished has something to receive
        // and the test can return.
        client.send(new byte[0]);
        benchmark.receiveAckIterationFinished();
    }

    @Test
    public void shutdownEndsTheServerThreads() throws Exception {
        int port = StandInClient.freePort();
        startBroker(props(port));
        client = StandInClient.connect(port).get();
        client.send(apiVersions(31));
        assertEquals(31, apiVersionsAnswer(client));

        server.shutdown();
        // Setting the field to null stops the After method from shutting the server down a second
        // time.
        server = null;
        // Polls every 20 ms for up to 100 rounds, about 2 seconds, because the threads may still
        // be running after shutdown returns.
        for (int i = 0; i < 100 && serverThreads() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, serverThreads());
    }

    /** The acceptor, poller and processor threads; the other tests stop theirs too. */
    private static long serverThreads() {
        // Counts live threads by name across the whole JVM, so threads still left from another
        // test's server also count here.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().matches("kafka-(rdma-acceptor|socket-poller|network-thread)-.*"))
                .count();
    }

    @Test
    public void twoListenersAnswerOnTheirOwnConnections() throws Exception {
        int port = StandInClient.freePort();
        int otherPort = StandInClient.freePort();
        Properties props = props(port);
        // OTHER is not a security protocol name, so the protocol map must give it one, and it is
        // mapped to PLAINTEXT.
        props.put("listeners", "PLAINTEXT://localhost:" + port + ",OTHER://localhost:" + otherPort);
        props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,OTHER:PLAINTEXT");
        startBroker(props);

        client = StandInClient.connect(port).get();
        try (StandInClient other = StandInClient.connect(otherPort).get()) {
            // The other connection sends first but the client's answer is read first. Each
            // listener must therefore answer on its own connection, independent of the other.
            other.send(apiVersions(42));
            client.send(apiVersions(41));
            assertEquals(41, apiVersionsAnswer(client));
            assertEquals(42, apiVersionsAnswer(other));
        }
    }
}
