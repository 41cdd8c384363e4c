/*
 * Runs a Kafka-style request network layer over RDMA, driving a native library through static
 * native methods and a shared RdmaContext. The constructor opens the RDMA device and initialises
 * the context. startup then builds, for each listener, a slice of Processor threads, one Acceptor
 * thread and one Poller thread. The Acceptor exchanges endpoints, wraps each one in a
 * ServerRdmaChannel, hands it to a processor round-robin and records the processor's id in the
 * shared epIdToProcessor map. The Poller waits on that map, polls received buffers and routes them
 * to the owning processor. Each processor registers channels, writes responses taken from
 * RequestChannel and turns buffers into requests that it forwards to RequestChannel.
 */
package kafka.network;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import kafka.cluster.EndPoint;
import kafka.common.KafkaException;
import kafka.network.rdma.ServerRdmaChannel;
import kafka.security.CredentialProvider;
import kafka.server.KafkaConfig;

import org.apache.kafka.clients.rdma.RdmaBuffer;
import org.apache.kafka.clients.rdma.RdmaContext;
import org.apache.kafka.clients.rdma.RdmaEpConnection;
import org.apache.kafka.clients.rdma.RdmaUtil;
import org.apache.kafka.common.memory.MemoryPool;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.network.ChannelBuilders;
import org.apache.kafka.common.network.ChannelState;
import org.apache.kafka.common.network.KafkaChannel;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.network.MultiSend;
import org.apache.kafka.common.network.NetworkReceive;
import org.apache.kafka.common.network.NetworkSend;
import org.apache.kafka.common.network.RdmaPlaintextChannelBuilder;
import org.apache.kafka.common.network.RdmaPlaintextTransportLayer;
import org.apache.kafka.common.network.Send;
import org.apache.kafka.common.requests.RequestContext;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.utils.KafkaThread;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Function1;
import scala.collection.Iterator;
import scala.collection.JavaConversions;
import scala.collection.Seq;
import scala.collection.mutable.Map$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/**
 * Holds the broker config, the per-listener threads and the flat processor array, while the RDMA
 * context is static and shared by every instance. The ping-pong methods at the end (receiveData,
 * reply, runBenchmark) use the same native calls without the thread machinery.
 */
public class RdmaServer {

    /**
     * Endpoint that reply sends its buffer to.
     */
    RdmaEpConnection remoteEP;
    /**
     * Endpoint id recorded by the outer setUpConnection; stays -1 until that is called.
     */
    protected int connEpId = -1;
    private String hostAddress;
    private int remotePort;
    private InetAddress addr;
    /**
     * Cleared by shutdown. The Acceptor and Processor loops check it on every pass, so they exit
     * after their current iteration finishes.
     */
    private volatile boolean running = true;
    private static final Logger log = LoggerFactory.getLogger(RdmaServer.class);
    /**
     * Static, so its value is shared by every instance.
     */
    private static Integer openCounter = 0;
    private int rdmaDeviceId = -1;
    /**
     * Static and shared: the constructor replaces it with the RdmaContext singleton, and its
     * context id is passed to the native calls made by every thread.
     */
    private static RdmaContext rdmaContext = null;
    private KafkaConfig config;
    private Metrics metrics;
    private Time time;
    CredentialProvider credentialProvider;
    /**
     * Listener name to endpoint, filled in the constructor; its size sets how many processors are
     * created, and boundPort looks listeners up in it.
     */
    Map<ListenerName, EndPoint> endpoints;
    /**
     * Maps endpoint id to the global index in processors. Besides being a concurrent map, it is
     * the monitor the Acceptor notifies and the Poller waits on.
     */
    private Map<Integer, Integer> epIdToProcessor;
    private int numProcessorThreads;
    private int maxQueuedRequests;
    /**
     * numProcessorThreads times the number of listeners. For example, 3 network threads and 2
     * listeners give 6, which sizes both the processors array and the RequestChannel.
     */
    private int totalProcessorThreads;
    private int maxConnectionsPerIp;
    private scala.collection.Map<String, Object> maxConnectionsPerIpOverrides;
    private LogContext logContext;
    private RequestChannel requestChannel;
    /**
     * Flat array over all listeners. Listener k owns indices k*n up to, but not including,
     * (k+1)*n, where n is numProcessorThreads.
     */
    private Processor[] processors;
    /**
     * Scala mutable map from endpoint to its acceptor, filled by startup and read by boundPort and
     * shutdown.
     */
    private scala.collection.mutable.Map<EndPoint, Acceptor> acceptors = Map$.MODULE$.<EndPoint, Acceptor>empty();
    private List<Poller> pollers = new ArrayList<>();
    private ConnectionQuotas connectionQuotas;
    /**
     * Passed to every processor and into each Request it builds.
     */
    private MemoryPool memoryPool = MemoryPool.NONE;

    // loads the native RDMA server library from the first LD_LIBRARY_PATH entry that contains it
    static
    {
        // If the path is unset or no entry in it contains the library, nothing is loaded, and the
        // first native call throws UnsatisfiedLinkError.
        String lib = "librdmarpcserver.so";
        String ld_lib_path = System.getenv().getOrDefault("LD_LIBRARY_PATH", "");
        String[] paths = ld_lib_path.split(":");
        for (int i=0;i<paths.length;i++)
        {
            String dir = paths[i];
            File libFile = new File(dir, lib);
            if (libFile.exists())
            {
                System.load(libFile.getAbsolutePath());
                break;
            }
        }
    }



    /**
     * Opens the RDMA device by number. The constructor treats a negative result as failure.
     */
    public native static int ucrOpen(int devNum);

    /**
     * Opens the RDMA device by name, with the same negative-on-failure convention that the
     * constructor checks.
     */
    public native static int ucrOpenByName(String devName);

    public native static int ucrClose();

    /**
     * Returns the context id that the constructor stores in rdmaContext; the second argument is 1
     * when RoCE is enabled and 0 otherwise.
     */
    public native static int ucrInit(int threadId, int roceEnabled);

    /**
     * The Acceptor calls this with opcode 1, an empty address string and the listener port, and
     * gets back a new endpoint or null.
     */
    public native static RdmaEpConnection ucrExchangeEp(int opcode, int contextId, String addr_cstring, int port,
                                                        RdmaEpConnection inEp);

    /**
     * Returns a buffer received on some endpoint, tagged with its endpoint id, or null when
     * nothing is returned. Both the Poller and receiveData skip a null result.
     */
    public native static RdmaBuffer ucrEpPolling(int contextId, int numEps, RdmaBuffer inbuffer);

    public native static ByteBuffer getBuffer(int contextId, int length, int epId, int msg_size);


    public native static void freeEpBuffer(int contextId, int epId);

    /**
     * Returns a negative value on failure, which reply turns into an IOException.
     */
    public native static int ucrSend(int epId, ByteBuffer reqBuffer, int offset,
                                     int buffLen, int contextId);

    public native static int ucrBlockingSend(int epId, ByteBuffer reqBuffer, int offset,
                                             int buffLen, int contextId);


    public native static int ucrServerShutdown(int contextId);

    public native static int ucrDestroyEp(int contextId, int epId);

    public native static int ucrFinalize(int contextId);


    /**
     * Exposes the channel that carries requests from processors to handlers and responses back.
     */
    public RequestChannel requestChannel() { return this.requestChannel;}

    /**
     * Wraps the Scala listener Seq as a Java List so the constructor can iterate it with a Java
     * iterator.
     */
    List<EndPoint> convert(Seq<EndPoint> seq) {
        return JavaConversions.<EndPoint>seqAsJavaList(seq);
    }


    public int boundPort(ListenerName listenerName)  {
        try {
            // The port is the one the listener's acceptor exchanges endpoints on. Any failure,
            // including a missing listener or a server not started, becomes a KafkaException.
            return this.acceptors.get(this.endpoints.get(listenerName)).get().endPoint.port();
        } catch (Exception e) {
            throw new KafkaException("Tried to check server's port before server was started or checked for port of non-existing protocol", e);
        }
    }

    /**
     * One per listener. Its constructor starts the threads of the processors it was given, and its
     * run loop accepts endpoints and deals them out to those processors.
     */
    private class Acceptor extends AbstractServerThread {
        private ServerRdmaChannel channel;
        RdmaEpConnection remoteEP;
        private InputStream data;
        private volatile int rpcCount = 0;
        private long lastContact;
        private int dataLength;
        protected int connEpId = -1;
        private String hostAddress;
        private int remotePort;
        private InetAddress addr;
        /**
         * The listener this acceptor serves; its port is used for every endpoint exchange and
         * reported by boundPort.
         */
        private EndPoint endPoint;
        private int brokerId;
        /**
         * This listener's slice of the outer processors array, indexed from 0 here but carrying
         * the processors' global ids.
         */
        private Processor[] processors;

        Acceptor(EndPoint endPoint, int sendBufferSize, int recvBufferSize, int brokerId, Processor[] processors, ConnectionQuotas connectionQuotas) {
            super(connectionQuotas);
            this.endPoint = endPoint;
            this.brokerId = brokerId;
            this.processors = processors;

            // Thread names combine broker id, listener, protocol and the processor's global id.
            // These threads start before the acceptor thread itself is started by startup.
            synchronized(this){
                for(int i = 0; i<processors.length;i++){
                    KafkaThread.nonDaemon(
                            String.format("kafka-network-thread-%d-%s-%s-%d",brokerId,endPoint.listenerName(),endPoint.securityProtocol(),processors[i].id),
                            processors[i]
                    ).start();
                }
            }
        }

        /**
         * Records the endpoint id, builds the ServerRdmaChannel on the shared context id and
         * derives the peer address. When the client IP cannot be resolved, InetSocketAddress gives
         * a null address and hostAddress becomes "*Unknown*".
         */
        public ServerRdmaChannel setUpConnection(RdmaEpConnection ep, long lastContact) throws IOException {
            this.connEpId = ep.getEpId();
            this.channel = new ServerRdmaChannel(ep, null, null, connEpId, rdmaContext.getContextId());
            this.lastContact = lastContact;
            this.data = null;
            this.addr = new InetSocketAddress(ep.getClientIP(), ep.getClientPort()).getAddress();
            if (this.addr == null) {
                this.hostAddress = "*Unknown*";
            } else {
                this.hostAddress = this.addr.getHostAddress();
            }
            this.remotePort = ep.getClientPort();
            return this.channel;
        }


        /**
         * Keeps exchanging endpoints while running is set. Each endpoint is set up, queued on a
         * processor and then mapped to that processor's id, in that order.
         */
        public void run() {

            log.trace("Accecptor setup STARTED");
            startupComplete();
            log.trace("Accecptor setup COMPLETED");

            // Round-robin position in this acceptor's processor slice. With 3 processors,
            // successive endpoints go to slots 0, 1, 2, 0, and so on.
            int currentProcessor = 0;

            while(running) {
                RdmaEpConnection ep = null;
                try {
                    // A failed exchange is logged and retried on the next pass; a null endpoint is
                    // likewise skipped.
                    ep = ucrExchangeEp(1, rdmaContext.getContextId(), "", endPoint.port(), new RdmaEpConnection());
                } catch (Exception e) {
                    log.info("Exception in ucrExchange", e);
                    continue;
                }

                if (ep == null) {continue;}

                try {
                    // A listener with no host gets the local host's address as the server IP,
                    // which becomes part of the connection id string.
                    if (endPoint.host() == null) {
                        ep.setServerIP(java.net.InetAddress.getLocalHost().getHostAddress());
                    } else {
                        ep.setServerIP(endPoint.host());
                    }

                    ep.setServerPort(endPoint.port());
                    this.channel = setUpConnection(ep, System.currentTimeMillis());

                    // The channel is queued on the processor before the map entry exists. The
                    // Poller waits for that entry, so no buffer is routed until the processor
                    // already has the channel queued.
                    accept(channel, processors[currentProcessor]);
                    // notifyAll wakes a Poller waiting for its first endpoint or for this
                    // particular endpoint id.
                    synchronized (epIdToProcessor) {
                        epIdToProcessor.put(ep.getEpId(), processors[currentProcessor].id);

                        epIdToProcessor.notifyAll();

                    }

                    //we want to select the next processor for the next endpoint
                    currentProcessor = (currentProcessor + 1) % processors.length;

                } catch (Exception e) {
                    // After a setup failure the round-robin index is not advanced, so the next
                    // endpoint goes to the same processor.
                    log.warn("Exception in RdmaServer.Acceptor  "+e);
                }
            }
            shutdownComplete();
        }

        /**
         * Hands the channel to the processor's queue. A TooManyConnectionsException is logged, and
         * the channel is then neither queued nor handled further by this method.
         */
        void accept(ServerRdmaChannel channel, Processor processor) {
            try {
                log.debug("Accepted connection from %s on %s and assigned it to processor %d, sendBufferSize [actual|requested]: [%d|%d] recvBufferSize [actual|requested]: [%d|%d]");

                    processor.accept(channel);

            } catch (TooManyConnectionsException e) {
                log.info("Rejected connection from %s, address already has the configured maximum of %d connections.");
            }
        }

        /**
         * No-op: the loop does not block on anything that wakeup could interrupt.
         */
        @Override
        public void wakeup(){}

        /**
         * Returns the channel of the most recently set-up endpoint.
         */
        public ServerRdmaChannel getChannel() { return this.channel;}
    }

    // polls all endpoints and hands each received buffer to the processor owning its endpoint
    private class Poller extends AbstractServerThread{

        Poller(ConnectionQuotas connectionQuotas){
            super(connectionQuotas);
        }

        @Override
        public void run(){
            startupComplete();
            while(isRunning()){
                synchronized(epIdToProcessor){
                    // It blocks only while no endpoint is mapped. An interrupt restarts the loop
                    // so that isRunning is checked again.
                    if(epIdToProcessor.isEmpty() && isRunning()) {
                        try{
                            epIdToProcessor.wait();
                        } catch (InterruptedException e){
                            continue;
                        }
                    }
                }

                RdmaBuffer outEpBuffer = null;
                RdmaBuffer inEpBuffer = new RdmaBuffer();

                // The endpoint count argument is three times the number of mapped endpoints; for
                // example, 4 mapped endpoints give 12.
                outEpBuffer = ucrEpPolling(rdmaContext.getContextId(), epIdToProcessor.size()*3, inEpBuffer);

                if(outEpBuffer != null){
                    int epId = outEpBuffer.getEpId();

                    // A buffer can arrive before the Acceptor has recorded its endpoint, so the
                    // thread waits on the map until the id appears. Interrupts are swallowed and
                    // the condition is checked again.
                    synchronized(epIdToProcessor){
                        while(!epIdToProcessor.containsKey(epId)){
                            try{
                                epIdToProcessor.wait();
                            } catch(InterruptedException e){}
                        }
                    }
                    // The map holds the id of the processor chosen by the acceptor, and this thread
                    // waits until that entry exists. The acceptor queues the channel on the
                    // processor before adding the entry, so a buffer handed over here always
                    // belongs to a connection the processor already has queued.
                    Processor processor = processors[epIdToProcessor.get(epId)];
                    // The processor pulls this buffer from its concurrent queue on its own thread
                    // during poll.
                    processor.enqueueBuffer(outEpBuffer);
                }
            }
            shutdownComplete();
        }

        // wakes a poller that waits for the first endpoint, so that it sees the shutdown
        @Override
        public void wakeup() {
            synchronized (epIdToProcessor) {
                epIdToProcessor.notifyAll();
            }
        }
    }

    /**
     * One per network thread. Its channel, response and receive maps are touched only by its own
     * thread, while newConnections and bufferSet are concurrent queues fed by the Acceptor and the
     * Poller.
     */
    private class Processor extends AbstractServerThread {

        /**
         * Global index into processors; it is also the id under which RequestChannel queues this
         * processor's responses.
         */
        int id;
        Time time;
        int maxRequestSize;
        RequestChannel requestChannel;
        ConnectionQuotas connectionQuotas;
        Long connectionsMaxIdleMs;
        ListenerName listenerName;
        SecurityProtocol securityProtocol;
        KafkaConfig config;
        Metrics metrics;
        CredentialProvider credentialProvider;
        MemoryPool memoryPool;
        LogContext logContext;
        RdmaBuffer recvBuffer;

        Processor(int id, Time time, int maxRequestSize, RequestChannel requestChannel, ConnectionQuotas connectionQuotas, Long connectionsMaxIdleMs, ListenerName listenerName, SecurityProtocol securityProtocol, KafkaConfig config,
                  Metrics metrics, CredentialProvider credentialProvider, MemoryPool memoryPool, LogContext logContext) {
            super(connectionQuotas);
            this.id = id;
            this.time = time;
            this.requestChannel = requestChannel;
            this.connectionQuotas = connectionQuotas;
            this.connectionsMaxIdleMs = connectionsMaxIdleMs;
            this.listenerName = listenerName;
            this.securityProtocol = securityProtocol;
            this.config = config;
            this.metrics = metrics;
            this.credentialProvider = credentialProvider;
            this.maxRequestSize = maxRequestSize;
            this.memoryPool = memoryPool;
            this.logContext = logContext;
        }


        /**
         * Builds the connection id string "serverIP:serverPort-clientIP:epId". For server IP a,
         * port 9092, client b and endpoint 7 it gives "a:9092-b:7". Responses use this string as
         * their destination.
         */
        private class ConnectionId {
            String localHost;
            int localPort;
            String remoteHost;
            int epId;

            ConnectionId(String localHost, int localPort, String remoteHost, int epId){
                this.localHost = localHost;
                this.localPort = localPort;
                this.remoteHost = remoteHost;
                this.epId = epId;
            }


            ConnectionId fromString(String s){
                return new ConnectionId(localHost, localPort, remoteHost, epId);
            }


            public String toString(){
                return this.localHost+":"+this.localPort+"-"+this.remoteHost+":"+epId;
            }
        }

        /**
         * Written by the Acceptor thread through accept and drained by configureNewConnections.
         */
        private ConcurrentLinkedQueue<ServerRdmaChannel> newConnections = new ConcurrentLinkedQueue<ServerRdmaChannel>();
        /**
         * Keyed "connectionId/correlationId", for example "a:9092-b:7/42". Entries are added when
         * a send is set and removed when the send completes.
         */
        private Map<String, RequestChannel.Response> inflightResponses = new HashMap<String, RequestChannel.Response>();
        /**
         * Connection id to channel; response destinations and receive sources are looked up here.
         */
        private Map<String, KafkaChannel> channelMap = new HashMap<String, KafkaChannel>();
        /**
         * Endpoint id to channel. It is also the monitor that poll and configureNewConnections
         * synchronize on.
         */
        private Map<Integer, KafkaChannel> epIdToChannel = new HashMap<>();
        /**
         * Buffers routed here by the Poller, consumed by poll.
         */
        private Queue<RdmaBuffer> bufferSet = new ConcurrentLinkedQueue<>();
        private final List<NetworkReceive> completedReceives = new ArrayList<>();
        /**
         * Per-channel queues of receives that addToCompletedReceives moves, one at a time, once a
         * channel is unmuted.
         */
        private final Map<KafkaChannel, Deque<NetworkReceive>> stagedReceives = new HashMap<>();

        private final List<Send> completedSends = new ArrayList<>();
        private final Map<String, ChannelState> disconnected = new HashMap<>();
        private final SortedMap<Integer, RequestChannel.Request> outOfOrderRequests = new TreeMap<>();

        private Map<String, SortedMap> sourceToOutOfOrderMap = new HashMap<String, SortedMap>();

        private int lastProcessedCorrelationId = -1;

        @Override
        public void run() {
            RdmaServer.this.log.trace("Processor setup STARTED");
            startupComplete();
            RdmaServer.this.log.debug(" Rdma Processor thread running");

            while (RdmaServer.this.running) {
                try {
                    // setup any new connections that have been queued up
                    this.configureNewConnections();
                    this.processNewResponses();
                    this.poll();
                    this.processCompletedReceives();
                    this.processCompletedSends();
                    this.processDisconnected();
                } catch (Exception e) {
                    RdmaServer.this.log.error("Processor got uncaught exception", e);
                }
            }

            RdmaServer.this.log.debug("Closing selector - processor " + this.id);
            this.shutdownComplete();
        }

        /**
         * Called from the Poller thread; the concurrent queue makes this safe against poll
         * draining it.
         */
        public void enqueueBuffer(RdmaBuffer buffer){
            bufferSet.add(buffer);
        }


        private void processNewResponses() {
            RequestChannel.Response curr = this.requestChannel.receiveResponse(this.id);

            // The loop drains every response queued for this processor id and returns once
            // receiveResponse gives null. NoOp responses are only logged.
            while(curr != null) {
                try {
                    RequestChannel.ResponseAction action = curr.responseAction();

                    if (action.equals(RequestChannel.NoOpAction$.MODULE$)) {
                        RdmaServer.this.log.trace("Socket server received empty response to send, registering for read: " + curr);

                        // NoOp responses only produce trace output here; the channel is looked up
                        // just for its description.
                        String channelId = curr.request().context().connectionId;

                        if (this.channelMap.get(channelId) != null) {
                            RdmaServer.this.log.trace(this.channelMap.get(channelId).socketDescription() + " being UNMUTED. Destination: " + channelId);
                        }

                    } else if (action.equals(RequestChannel.SendAction$.MODULE$)) {
                        // responseSend is a Scala Option, and get extracts the Send to queue.
                        Send responseSend = curr.responseSend().get();
                        if(responseSend== null){
                            throw new IllegalStateException("responseSend must be defined for SendAction, response: " + curr);
                        }

                        this.sendResponse(curr, responseSend);

                    } else if (action.equals(RequestChannel.CloseConnectionAction$.MODULE$)) {
                        RdmaServer.this.log.trace("Closing socket connection actively according to the response code.");
                        // Closes by connection id, marking the channel LOCAL_CLOSE without
                        // recording it in disconnected.
                        this.close(curr.request().context().connectionId);
                    }
                } finally {
                    // Fetching the next response in finally keeps the drain going even when
                    // handling one response throws.
                    curr = this.requestChannel.receiveResponse(this.id);
                }
            }
        }

        /**
         * Finds the channel by the send's destination and sets the send on it under its
         * correlation id. The response is recorded in inflightResponses so processCompletedSends
         * can match it later. The actual write happens in handlePendingSends. A missing channel,
         * or an IllegalStateException from setSend, is only logged, and the response is then not
         * recorded.
         */
        void sendResponse(RequestChannel.Response response, Send responseSend) {
            RdmaServer.this.log.trace("Socket server received response to send, registering for write and sending data:" + response);
            KafkaChannel channel = this.channelMap.get(responseSend.destination());

            if (channel == null) {
                RdmaServer.this.log.warn("Attempting to send response via channel for which there is no open connection, connection id: " + this.id);

            } else {
                int correlationId = this.getCorrelationIdFromSend(responseSend);
                RdmaServer.this.log.trace("Adding ID: " + correlationId + " to write queue");
                try {
                    // An unwritten send that is already present only produces a trace line;
                    // setSend decides whether the new one is accepted.
                    if(channel.hasSend() || channel.hasMultipleSends()){
                        RdmaServer.this.log.trace("############ Attempt to overwrite an unwritten send with: "+correlationId+ " #########");
                    }
                    channel.setSend(responseSend, correlationId);// write queue
                    String inflightResponseKey = response.request().context().connectionId + "/" + correlationId;
                    inflightResponses.put(inflightResponseKey, response);
                }catch (IllegalStateException e){
                    RdmaServer.this.log.error("Attempt to overwrite an unwritten send with: " + correlationId, e);
                }
            }
        }

        private void poll() {
            // Resets the receive, send and disconnect lists from the previous pass, which run has
            // already processed by now.
            this.clear();// data structures clear

            KafkaChannel channel = null;

            // The ConcurrentLinkedQueue iterator is weakly consistent. A buffer added by the
            // Poller during this loop may be handled now or on the next pass.
            java.util.Iterator<RdmaBuffer> iter = this.bufferSet.iterator();

            try {
                while(iter.hasNext()) {
                    RdmaBuffer outEpBuffer = iter.next();
                    // The buffer is removed before it is processed, so a buffer whose handling
                    // throws is not retried.
                    iter.remove();

                    // the endpoint's channel may still be queued: only this thread registers it,
                    // so configureNewConnections runs here until it has
                    synchronized( this.epIdToChannel){
                        while(!this.epIdToChannel.containsKey(outEpBuffer.getEpId())){
                            this.configureNewConnections();

                        }
                        channel = this.epIdToChannel.get(outEpBuffer.getEpId());
                    }
                    RdmaPlaintextTransportLayer currentLayer = (RdmaPlaintextTransportLayer) channel.getTransportLayer();
                    ServerRdmaChannel rdmaChannel = (ServerRdmaChannel)currentLayer.rdmaChannel();
                    // Hands the polled buffer to the channel's transport; read then parses
                    // receives from it.
                    rdmaChannel.setRecvBuffer(outEpBuffer.getBuffer());

                    // If the channel is not ready, the buffer is attached but nothing is read from
                    // it on this pass.
                    if (channel.ready()) {
                        NetworkReceive networkReceive;

                        // Drains every complete receive available from this buffer, which may be
                        // more than one.
                        while((networkReceive = channel.read()) != null) {
                            this.completedReceives.add(networkReceive);
                        }

                        outEpBuffer = null;
                    }
                }

                // a send that fails closes its own channel in handlePendingSends, not this one
                channel = null;
                this.handlePendingSends();

            } catch (Exception e) {
                // channel is the one whose buffer failed; only that connection is closed here.
                String desc = null;
                if (channel != null) {
                    desc = channel.socketDescription();
                    close(channel, true);
                }
                if (e instanceof IOException)
                    RdmaServer.this.log.debug("Connection with {} disconnected", desc, e);
                else
                    RdmaServer.this.log.warn("Unexpected error from {}; closing connection", desc, e);
            }
        }


        /**
         * Walks every channel and removes each queued send before writing it. A non-null result
         * from write counts as a completed send. An IOException closes that channel and is
         * rethrown, so channels not yet visited wait until the next poll.
         */
        private void handlePendingSends() throws IOException{
            java.util.Iterator<KafkaChannel> channelIterator = this.channelMap.values().iterator();
            while(channelIterator.hasNext()){
                KafkaChannel channel = channelIterator.next();
                java.util.Iterator<Send> sendsIterator = channel.getSendsIterator();

                while(sendsIterator.hasNext()){
                    Send unsentSend = sendsIterator.next();
                    sendsIterator.remove();
                    Send send;
                    try {
                        send = channel.write(unsentSend);
                    } catch (IOException e) {
                        close(channel, true);
                        throw e;
                    }
                    if(send != null){
                        this.completedSends.add(send);
                    }
                }
            }
        }
        /**
         * Turns each receive into a Request tagged with this processor's id, so the response comes
         * back to this processor. The client IP comes from the endpoint and the principal from the
         * channel. An error for one receive is logged and that receive is dropped; the rest are
         * still processed.
         */
        private void processCompletedReceives() {
            java.util.Iterator<NetworkReceive> iter = completedReceives.iterator();

            while (iter.hasNext()) {
                NetworkReceive receive = iter.next();
                try {
                    KafkaChannel channel = this.channelMap.get(receive.source());
                    ServerRdmaChannel rdmaChannel = (ServerRdmaChannel) ((RdmaPlaintextTransportLayer) channel.getTransportLayer()).rdmaChannel();
                    RequestChannel.Session session = new RequestChannel.Session(new KafkaPrincipal("User", channel.principal().getName()), InetAddress.getByName(rdmaChannel.getEp().getClientIP()));

                    // Parses the request header from the receive payload, and the context is built
                    // around it.
                    RequestHeader header = RequestHeader.parse(receive.payload());
                    RequestContext context = new RequestContext(header, receive.source(), InetAddress.getByName(rdmaChannel.getEp().getClientIP()), channel.principal(), this.listenerName, this.securityProtocol);

                    RequestChannel.Request req = new RequestChannel.Request(this.id, context, time.nanoseconds(), memoryPool, receive.payload(), requestChannel.metrics());

                    if (RdmaServer.this.log.isTraceEnabled()) {
                        int currentCorrelationId = req.header().correlationId();
                        RdmaServer.this.log.trace("Request received with correlationId: " + currentCorrelationId);
                    }

                    // Enqueues the request for the request handlers; the handler's response later
                    // returns through processNewResponses.
                    this.requestChannel.sendRequest(req);   // enqueue

                    RdmaServer.this.log.trace(channel.socketDescription() + " being MUTED. Source: " + receive.source());

                } catch (Exception e) {
                    RdmaServer.this.log.error("Closing socket for :" + receive.source() + " because of error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        /**
         * Matches each completed send to its response using the same "destination/correlationId"
         * key that sendResponse stored. A send with no recorded response throws
         * IllegalStateException, and run's catch then abandons the rest of the list for this pass.
         */
        private void processCompletedSends() {
            java.util.Iterator<Send> iter = completedSends.iterator();

            while (iter.hasNext()) {
                Send send = iter.next();

                String inflightResponseKey = send.destination()+"/"+getCorrelationIdFromSend(send);
                RequestChannel.Response resp = inflightResponses.remove(inflightResponseKey);
                if (resp == null) {
                    throw new IllegalStateException("Send for " + send.destination() + " completed, but not in `inflightResponses`");
                } else {
                    this.updateRequestMetrics(resp.request());

                    RdmaServer.this.log.trace(channelMap.get(send.destination()).socketDescription() + " being UNMUTED. Destination: " + send.destination());
                }
            }
        }

        private void updateRequestMetrics(RequestChannel.Request request) {
            KafkaChannel channel = channelMap.get(request.context().connectionId);
        }

        private void processDisconnected() {}

        /**
         * Throws with the list of existing connection ids when the id is not registered.
         */
        private KafkaChannel channelOrFail(String id, boolean maybeClosing) {
            KafkaChannel channel = this.channelMap.get(id);
            if (channel == null) {
                throw new IllegalStateException(
                        "Attempt to retrieve channel for which there is no connection. Connection id " + id + " existing connections " + this.channelMap.keySet());
            } else {
                return channel;
            }
        }

        /**
         * Called on the Acceptor thread; the channel waits in the queue until this processor's
         * next configureNewConnections.
         */
        void accept(ServerRdmaChannel rdmaChannel) {
            newConnections.add(rdmaChannel);
            wakeup();
        }

        /**
         * Drains the queue, builds each connection id, registers a KafkaChannel and maps the
         * endpoint id to it. It notifies epIdToChannel so a waiter can proceed. If registration
         * throws, the error is logged and the endpoint id is not mapped.
         */
        private void configureNewConnections() {
            ServerRdmaChannel ch;
            RdmaEpConnection ep;
            while (!newConnections.isEmpty()) {

                ch = newConnections.poll();
                ep = ch.getEp();

                try {
                    RdmaServer.this.log.info("Processor: "+this.id+" listening to new connection from " + ep.toString());

                    String connectionId = (new ConnectionId(ep.getServerIP(), ep.getServerPort(), ep.getClientIP(), ep.getEpId())).toString();
                    KafkaChannel kafkaChannel = this.registerChannel(connectionId, ch);

                    synchronized (epIdToChannel) {
                        // poll holds this same monitor while it calls this method; Java monitors
                        // are reentrant, so that nested entry does not block.
                        epIdToChannel.put(ep.getEpId(), kafkaChannel);
                        epIdToChannel.notifyAll();
                    }

                } catch (Exception e) {
                    String remoteAddress = ep.getClientIP();
                    e.printStackTrace();
                    RdmaServer.this.log.error(e.getMessage() + " Processor " + this.id + " closed connection from: " + remoteAddress);
                }
            }
        }

        /**
         * Creates the channel's deque on first use, then appends the receive to its tail.
         */
        private void addToStagedReceives( KafkaChannel channel,  NetworkReceive receive) {
            if(!stagedReceives.containsKey(channel)){
                stagedReceives.put(channel, new ArrayDeque<NetworkReceive>());
            }

            Deque<NetworkReceive> deque = stagedReceives.get(channel);
            deque.add(receive);
        }


        /**
         * Moves at most one staged receive per unmuted channel on each call, and drops a channel's
         * entry once its deque is empty. For example, a channel with two staged receives gives one
         * now, one on the next call, and its entry is then removed.
         */
        private void addToCompletedReceives() {
            if (!stagedReceives.isEmpty()) {
                java.util.Iterator<Map.Entry<KafkaChannel, Deque<NetworkReceive>>> iter = stagedReceives.entrySet().iterator();

                while (iter.hasNext()) {
                    Map.Entry<KafkaChannel, Deque<NetworkReceive>> entry = iter.next();
                    KafkaChannel channel = entry.getKey();
                    if (!channel.isMute()) {
                        if (RdmaServer.this.log.isTraceEnabled()) {
                            RdmaServer.this.log.trace(channel.toString() + " is unmute now. Adding to COMPLETED.");
                        }

                        Deque<NetworkReceive> deque = entry.getValue();
                        addToCompletedReceives(channel, deque);
                        if (deque.isEmpty()) {
                            iter.remove();
                        }
                    }
                }
            }
        }

        private void addToCompletedReceives(KafkaChannel channel, Deque<NetworkReceive> stagedDeque) {
            // Takes from the head of the deque, so receives leave in the order they were staged.
            NetworkReceive networkReceive = stagedDeque.poll();
            completedReceives.add(networkReceive);
        }

        /**
         * True only when the channel has a deque holding at least one receive.
         */
        private boolean hasStagedReceives(KafkaChannel channel) {
            if (this.stagedReceives.isEmpty()) {
                return false;
            } else {
                if(this.stagedReceives.containsKey(channel)==false){
                    return false;
                } else {
                    return this.stagedReceives.get(channel).size()>0;
                }
            }
        }

        /**
         * Only NetworkSend and MultiSend carry a correlation id here. Any other Send type prints a
         * message and ends the JVM through System.exit(-1), so the final return is reached only if
         * exit does not terminate.
         */
        private int getCorrelationIdFromSend(Send responseSend) {
            if (responseSend instanceof NetworkSend) {
                return ((NetworkSend)responseSend).correlationId();
            } else if (responseSend instanceof MultiSend){
                return ((MultiSend) responseSend).correlationId();
            } else{
                System.out.println("Encountered a send with no CorrelationId");
                System.exit(-1);
            }
            return -1;
        }

        private void closeAll() {}

        /**
         * Unknown ids are ignored. The channel is marked LOCAL_CLOSE before being closed, and no
         * disconnect entry is recorded.
         */
        public void close(String connectionId) {
            KafkaChannel channel = this.channelMap.get(connectionId);
            if (channel != null) {
                if (RdmaServer.this.log.isDebugEnabled()) {
                    RdmaServer.this.log.debug("Closing selector connection $connectionId");
                }

                channel.state(ChannelState.LOCAL_CLOSE);
                close(channel, false);
            }

        }

        // The channel stays in epIdToChannel: a buffer for its endpoint that is still queued finds
        // it there, instead of waiting for a registration that never comes.
        private void close(KafkaChannel channel, boolean processOutstanding) {
            channel.disconnect();
            channelMap.remove(channel.id());
            doClose(channel, processOutstanding);
        }

        /**
         * A failure in close is logged rather than propagated. When notifyDisconnect is set, the
         * channel's final state goes into disconnected, which the next clear empties.
         */
        private void doClose(KafkaChannel channel, boolean notifyDisconnect) {
            try {
                channel.close();
            } catch (IOException e) {
                RdmaServer.this.log.error("Exception closing connection to node " + channel.id() + e);
            }
            if (notifyDisconnect){
                disconnected.put(channel.id(), channel.state());
            }

        }

        @Override
        public void wakeup() {}

        private void clear() {
            completedSends.clear();
            completedReceives.clear();
            disconnected.clear();
        }

        /**
         * Builds the KafkaChannel with this processor's maximum request size. It is stored under
         * the connection id, which is the id responses address it by.
         */
        public KafkaChannel registerChannel(String connectionId, ServerRdmaChannel ch) {
            // The server builder for this listener's protocol is an RdmaPlaintextChannelBuilder;
            // another protocol throws IllegalArgumentException.
            RdmaPlaintextChannelBuilder builder = ChannelBuilders.serverChannelBuilder(this.listenerName, this.securityProtocol, config, credentialProvider.credentialCache());
            KafkaChannel channel = builder.buildChannel(ch, connectionId, this.maxRequestSize, null);
            channelMap.put(connectionId, channel);
            return channel;
        }

    }

    /**
     * Uses socketRequestMaxBytes as the maximum request size and connectionsMaxIdleMs from the
     * config for each processor.
     */
    protected Processor newProcessor(int id, ConnectionQuotas connectionQuotas, ListenerName listenerName, SecurityProtocol securityProtocol, MemoryPool memoryPool) {
        return new Processor(id, time, this.config.socketRequestMaxBytes(), requestChannel, connectionQuotas, this.config.connectionsMaxIdleMs(), listenerName, securityProtocol, config, metrics, credentialProvider, memoryPool, logContext);
    }

    /**
     * Gives each listener the next slice of processor slots. With 3 network threads and two
     * listeners, the first gets indices 0 to 2 and the second 3 to 5, since the end index is
     * exclusive. Each acceptor is started and awaited before its poller is started.
     */
    public synchronized void startup() {
        this.connectionQuotas = new ConnectionQuotas(this.maxConnectionsPerIp, this.maxConnectionsPerIpOverrides);

        int sendBufferSize = this.config.socketSendBufferBytes();
        int recvBufferSize = this.config.socketReceiveBufferBytes();
        int brokerId = this.config.brokerId();
        int processorBeginIndex = 0;


        Iterator<EndPoint> iter = this.config.listeners().iterator();
        while(iter.hasNext()) {
            EndPoint endpoint = iter.next();
            ListenerName listenerName = endpoint.listenerName();
            SecurityProtocol securityProtocol = endpoint.securityProtocol();

            int processorEndIndex = processorBeginIndex + this.numProcessorThreads;
            for(int i = processorBeginIndex; i<processorEndIndex;i++){
                this.processors[i] = this.newProcessor(i, this.connectionQuotas, listenerName, securityProtocol, this.memoryPool);
            }

            // copyOfRange gives the acceptor its own array holding this listener's processors;
            // their ids stay global.
            Acceptor acceptor = new Acceptor(endpoint, sendBufferSize, recvBufferSize, brokerId, Arrays.copyOfRange(this.processors, processorBeginIndex, processorEndIndex), this.connectionQuotas);


            this.acceptors.put(endpoint, acceptor);
            // Each poller routes through the outer epIdToProcessor map and processors array, both
            // of which hold global ids, so a poller can route a buffer to any listener's
            // processor.
            Poller poller = new Poller(connectionQuotas);
            this.pollers.add(poller);

            KafkaThread.nonDaemon("kafka-rdma-acceptor-" + listenerName + "-" + securityProtocol + "-" + endpoint.port(), acceptor).start();

            acceptor.awaitStartup();

            KafkaThread.nonDaemon("kafka-socket-poller-"+listenerName+"-"+securityProtocol+"-"+endpoint.port(), poller).start();
            poller.awaitStartup();

            processorBeginIndex = processorEndIndex;
        }

        this.log.info("Started " + this.acceptors.size() + " acceptor threads");

    }

    /**
     * Clears running, then shuts down every acceptor, poller and processor while holding this
     * object's monitor. Acceptor and Processor loops stop on running; the Poller loop stops on
     * isRunning, and its wakeup notifies the map monitor so a waiting poller can see the shutdown.
     */
    public void shutdown() {
        this.log.info("Shutting down");
        synchronized(this) {
            this.running = false;
            Iterator<Acceptor> iter= this.acceptors.valuesIterator();
            while(iter.hasNext()) {
                Acceptor acceptor = iter.next();
                acceptor.shutdown();
            }
            for (Poller poller : this.pollers) {
                poller.shutdown();
            }
            for (Processor processor : this.processors) {
                processor.shutdown();
            }
        }
        this.log.info("Shutdown completed");
    }

    /**
     * Collects the listeners and sizes the processor array and RequestChannel as threads per
     * listener times listener count. It then opens the RDMA device and stores the native context
     * id in the shared RdmaContext. A negative return from opening the device throws
     * RuntimeException.
     */
    public RdmaServer(KafkaConfig config, Metrics metrics, Time time, CredentialProvider credentialProvider) throws IOException {
        this.config = config;
        this.metrics = metrics;
        this.time = time;
        this.credentialProvider = credentialProvider;

        java.util.Iterator<EndPoint> iter = this.convert(config.listeners()).iterator();
        endpoints = new HashMap<ListenerName, EndPoint>();
        this.epIdToProcessor = new ConcurrentHashMap<Integer, Integer>();

        while(iter.hasNext()){
            EndPoint endpoint = iter.next();
            this.endpoints.put(endpoint.listenerName(), endpoint);

        }
        this.numProcessorThreads = config.numNetworkThreads();
        this.maxQueuedRequests = config.queuedMaxRequests();
        this.totalProcessorThreads = numProcessorThreads * this.endpoints.size();

        this.maxConnectionsPerIp = config.maxConnectionsPerIp();
        this.maxConnectionsPerIpOverrides = config.maxConnectionsPerIpOverrides();

        this.requestChannel = new RequestChannel(totalProcessorThreads, maxQueuedRequests);
        // The response listener reads processors when it is called, not when it is created, so
        // assigning the array a few lines later still takes effect.
        Function1<Object, BoxedUnit> f = new AbstractFunction1<Object, BoxedUnit>() {
            public BoxedUnit apply(Object id) {
                processors[(Integer) id].wakeup();
                return null;
            }
        };
        this.requestChannel.addResponseListener(f);

        this.processors = new Processor[totalProcessorThreads];
        this.logContext = new LogContext(String.format("[SocketServer brokerId= %d]", config.brokerId()));


        // A configured rdma.dev.name selects the device by name; otherwise rdma.dev.num selects it
        // by number.
        String devName = config.getString("rdma.dev.name");
        int ret = -1;
        if(devName==null) {
            int devId = config.getInt("rdma.dev.num");
            ret = ucrOpen(devId);
        } else {
            ret = ucrOpenByName(devName);
        }

        if(ret<0)
        {
            throw new RuntimeException( "Failed to open RDMA device, ret = " + ret + "!");
        }

        rdmaContext = RdmaContext.getInstance();
        // Passes 1 for RoCE when RdmaUtil reports it enabled for this config, and 0 otherwise.
        rdmaContext.setContextId(ucrInit(Integer.MAX_VALUE, RdmaUtil.isRoCEEnabled(config) ? 1 : 0));
    }

    /**
     * Records the endpoint id, peer address and port on the server itself; an unresolved IP gives
     * "*Unknown*" as the host address.
     */
    public void setUpConnection(int epId, String remoteIP, int remotePort, long lastContact) throws IOException {
        this.connEpId = epId;
        this.addr = new InetSocketAddress(remoteIP, remotePort).getAddress();
        if (this.addr == null) {
            this.hostAddress = "*Unknown*";
        } else {
            this.hostAddress = this.addr.getHostAddress();
        }

        this.remotePort = remotePort;
    }

    /**
     * Polls the shared context once with an endpoint count of 150. It returns -1 when no buffer
     * comes back, and otherwise the byte count that bb_to_str computes for the received buffer.
     */
    public int receiveData() {
        RdmaBuffer outEpBuffer = null;
        RdmaBuffer inEpBuffer = new RdmaBuffer();
        outEpBuffer = ucrEpPolling(rdmaContext.getContextId(), 150, inEpBuffer);
        if(outEpBuffer == null)
        {
            return -1;
        }

        ByteBuffer bb =  outEpBuffer.getBuffer();

        return bb_to_str(bb, Charset.forName("UTF-8"));
    }
    /**
     * Sends size bytes from a newly allocated direct buffer, whose contents are zero, to remoteEP;
     * a negative result from ucrSend becomes an IOException.
     */
    public void reply(int size) throws Exception{
        ByteBuffer bb = ByteBuffer.allocateDirect(size);
        int value = ucrSend(remoteEP.getEpId(), bb, 0, bb.limit(), rdmaContext.getContextId());
        if(value < 0)
        {
            throw new IOException("RDMA send to ctxid " +rdmaContext.getContextId() + " epid " + remoteEP.getEpId() + " len " + bb.limit() + " failed.");
        }
    }

    /**
     * Runs ping-pong rounds with reply sizes doubling from 1 byte to 4 MiB. That is 23 sizes, 2^0
     * through 2^22 (4194304 bytes), each with 1000 receive/reply pairs.
     */
    public void runBenchmark() throws Exception{

        int MSG_SIZE = (4 * 1024 * 1024);
        int NUM_ITERS = 1000;
        int skip = 100;
        int num_pings = 0;
        //receive starter string
        //send back string
        for(int size = 1; size<=MSG_SIZE; size*=2){
            long start = 0, end = 0;

            start = System.nanoTime();
            for(;num_pings < NUM_ITERS; num_pings++){
                receiveData();
                reply(size);
            }
            end = System.nanoTime();

            // Resets the counter so the next size runs its full 1000 iterations.
            num_pings = 0;
        }


    }



    /**
     * Returns a byte count. For a heap buffer it is the length of the whole backing array,
     * whatever the position. Otherwise it copies out the remaining bytes and so advances the
     * position; for example, a direct buffer with 10 remaining gives 10 and leaves none remaining.
     */
    public static int bb_to_str(ByteBuffer buffer, Charset charset) {
        byte[] bytes;
        if (buffer.hasArray()) {
            bytes = buffer.array();
        } else {
            bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
        }
        return bytes.length;
    }

    /**
     * Keeps polling until receiveData returns 0. Both -1 (nothing polled) and any non-zero byte
     * count keep it looping, so it waits for a message that counts as zero bytes.
     */
    public void receiveAckIterationFinished()
    {
        while(true)
        {
            int ret = receiveData();
            if(ret == 0)
                break;
        }
    }



}
