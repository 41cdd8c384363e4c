package kafka.network.rdma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import kafka.network.RdmaServer;
import kafka.network.StandInClient;

import org.apache.kafka.clients.rdma.RdmaConstants;
import org.apache.kafka.clients.rdma.RdmaEpConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerRdmaChannelTest {

    private StandInClient client;
    private RdmaEpConnection ep;
    private ServerRdmaChannel channel;

    @Before
    public void connect() throws Exception {
        int port = StandInClient.freePort();
        CompletableFuture<StandInClient> connecting = StandInClient.connect(port);
        while (ep == null) {
            ep = RdmaServer.ucrExchangeEp(1, 0, "", port, new RdmaEpConnection());
        }
        client = connecting.get();
        channel = new ServerRdmaChannel(ep, null, null, ep.getEpId(), 0);
    }

    @After
    public void close() throws Exception {
        client.close();
    }

    @Test
    public void poolStartsAtDefaultSizeAndRemembersGrowth() {
        ByteBuffer first = RdmaBufferPool4Server.getOutputBufferByHistory(0, "growth", "test");
        assertEquals(RdmaConstants.DEFAULT_SEND_BUFFER_SIZE, first.capacity());
        assertEquals(RdmaBufferPool4Server.USED, first.getInt(0));
        first.put(new byte[] {1, 2, 3});

        ByteBuffer grown = RdmaBufferPool4Server.updateOutputBuffer(0, "growth", "test", first, 1 << 16);
        assertEquals(1 << 17, grown.capacity());
        assertEquals(7, grown.position());
        assertEquals(RdmaBufferPool4Server.USED, grown.getInt(0));
        assertEquals(3, grown.get(6));
        assertEquals(1 << 17, RdmaBufferPool4Server.getOutputBufferByHistory(0, "growth", "test").capacity());
    }

    @Test
    public void poolReusesOnlyBuffersThatWereSent() {
        ByteBuffer start = RdmaBufferPool4Server.getOutputBufferByHistory(0, "reuse", "test");
        ByteBuffer used = RdmaBufferPool4Server.updateOutputBuffer(0, "reuse", "test", start, 1 << 18);
        RdmaBufferPool4Server.returnOutputBuffer(used);
        ByteBuffer sent = RdmaBufferPool4Server.getOutputBufferByHistory(0, "reuse", "test");
        assertNotSame(used, sent);

        assertEquals(0, RdmaServer.ucrSend(ep.getEpId(), sent, 4, 10, 0));
        assertEquals(RdmaBufferPool4Server.IDLE, sent.getInt(0));
        RdmaBufferPool4Server.returnOutputBuffer(sent);
        assertSame(sent, RdmaBufferPool4Server.getOutputBufferByHistory(0, "reuse", "test"));
    }

    @Test
    public void framedResponseIsHeldUntilWhole() throws Exception {
        ByteBuffer size = ByteBuffer.allocate(4).putInt(0, 6);
        channel.write(new ByteBuffer[] {size, ByteBuffer.wrap(new byte[] {1, 2})});
        assertEquals(0, client.available());

        channel.write(new ByteBuffer[] {ByteBuffer.wrap(new byte[] {3, 4, 5, 6})});
        assertArrayEquals(new byte[] {0, 0, 0, 6, 1, 2, 3, 4, 5, 6}, client.receive());
    }

    @Test
    public void unframedWriteIsSentAtOnce() throws Exception {
        channel.write(ByteBuffer.wrap(new byte[] {9, 8, 7}));
        assertArrayEquals(new byte[] {9, 8, 7}, client.receive());
    }

    @Test
    public void outputStreamGrowsAndKeepsEveryByte() throws Exception {
        byte[] data = new byte[RdmaConstants.DEFAULT_SEND_BUFFER_SIZE + 100];
        Arrays.fill(data, (byte) 5);
        ServerRdmaChannel.ByteBufferOutputStream out =
                (ServerRdmaChannel.ByteBufferOutputStream) channel.getOutputStream("stream", "test");
        out.write(1);
        out.write(data, 0, data.length);

        ByteBuffer buffer = out.getByteBuffer();
        assertEquals(4 + 1 + data.length, buffer.position());
        assertEquals(1, buffer.get(4));
        byte[] kept = new byte[data.length];
        ((ByteBuffer) buffer.duplicate().position(5)).get(kept);
        assertArrayEquals(data, kept);
    }
}
