/*
 * Tests ServerRdmaChannel and RdmaBufferPool4Server against a StandInClient peer. Before each test
 * an endpoint is exchanged on a fresh port, and a channel is built on it with context 0. The pool
 * tests check the starting size, growth, the USED and IDLE marks, and which buffers are handed out
 * again. The write tests check that framed responses are held until complete, that gathering
 * writes respect position, limit, offset and length, and that failures and stream growth behave
 * correctly.
 */
package kafka.network.rdma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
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
        // ucrExchangeEp is retried while connect keeps trying in the background, until an endpoint
        // is returned.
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
        // A new key gets a buffer of the default size whose first int is the USED mark.
        assertEquals(RdmaConstants.DEFAULT_SEND_BUFFER_SIZE, first.capacity());
        assertEquals(RdmaBufferPool4Server.USED, first.getInt(0));
        // Three bytes follow the 4-byte mark, so the position is 7 and index 6 holds the byte 3.
        first.put(new byte[] {1, 2, 3});

        // Asking for 1 << 16 more bytes at position 7 gives 1 << 17: doubling 4096 up to 65536
        // leaves only 65529 free, so one more doubling is needed.
        ByteBuffer grown = RdmaBufferPool4Server.updateOutputBuffer(0, "growth", "test", first, 1 << 16);
        assertEquals(1 << 17, grown.capacity());
        // The grown buffer keeps the old position, the mark and the bytes written so far.
        assertEquals(7, grown.position());
        assertEquals(RdmaBufferPool4Server.USED, grown.getInt(0));
        assertEquals(3, grown.get(6));
        // The pool remembers the grown size for this key, so the next buffer for it starts at
        // 131072.
        assertEquals(1 << 17, RdmaBufferPool4Server.getOutputBufferByHistory(0, "growth", "test").capacity());
    }

    @Test
    public void poolReusesOnlyBuffersThatWereSent() {
        ByteBuffer start = RdmaBufferPool4Server.getOutputBufferByHistory(0, "reuse", "test");
        ByteBuffer used = RdmaBufferPool4Server.updateOutputBuffer(0, "reuse", "test", start, 1 << 18);
        // A buffer returned while still marked USED is not handed out again, so a different buffer
        // comes back.
        RdmaBufferPool4Server.returnOutputBuffer(used);
        ByteBuffer sent = RdmaBufferPool4Server.getOutputBufferByHistory(0, "reuse", "test");
        assertNotSame(used, sent);

        // ucrSend returns 0 here and leaves the mark IDLE. Only after that does returning the
        // buffer let the next request for the key get the same object.
        assertEquals(0, RdmaServer.ucrSend(ep.getEpId(), sent, 4, 10, 0));
        assertEquals(RdmaBufferPool4Server.IDLE, sent.getInt(0));
        RdmaBufferPool4Server.returnOutputBuffer(sent);
        assertSame(sent, RdmaBufferPool4Server.getOutputBufferByHistory(0, "reuse", "test"));
    }

    @Test
    public void framedResponseIsHeldUntilWhole() throws Exception {
        // The absolute putInt leaves the position at 0, so all four bytes of the size 6 remain to
        // be written.
        ByteBuffer size = ByteBuffer.allocate(4).putInt(0, 6);
        // Only 2 of the 6 body bytes are written, so nothing may reach the client yet.
        channel.write(new ByteBuffer[] {size, ByteBuffer.wrap(new byte[] {1, 2})});
        assertEquals(0, client.available());

        channel.write(new ByteBuffer[] {ByteBuffer.wrap(new byte[] {3, 4, 5, 6})});
        // The last 4 bytes complete the body, and the client gets the size and the body as one
        // 10-byte message.
        assertArrayEquals(new byte[] {0, 0, 0, 6, 1, 2, 3, 4, 5, 6}, client.receive());
    }

    @Test
    public void gatheringWriteTakesEachBufferFromPositionToLimit() throws Exception {
        ByteBuffer size = ByteBuffer.allocate(4).putInt(0, 6);
        // A heap buffer at position 6, a direct buffer, a slice with a nonzero array offset and an
        // empty buffer each give their bytes from position to limit: 4 + 0 + 2 + 2 + 2 = 10.
        ByteBuffer late = (ByteBuffer) ByteBuffer.wrap(new byte[] {0, 0, 0, 0, 0, 0, 1, 2}).position(6);
        ByteBuffer direct = (ByteBuffer) ByteBuffer.allocateDirect(2).put(new byte[] {3, 4}).flip();
        ByteBuffer slice = ((ByteBuffer) ByteBuffer.wrap(new byte[] {0, 0, 5, 6}).position(2)).slice();
        assertEquals(10, channel.write(new ByteBuffer[] {size, ByteBuffer.allocate(0), late, direct, slice}));
        assertArrayEquals(new byte[] {0, 0, 0, 6, 1, 2, 3, 4, 5, 6}, client.receive());

        ByteBuffer[] two = {ByteBuffer.wrap(new byte[] {1}), ByteBuffer.wrap(new byte[] {2, 3})};
        // Offset 1 and length 1 write only two[1], which is 2 bytes, and leave two[0] untouched.
        assertEquals(2, channel.write(two, 1, 1));
        assertEquals(1, two[0].remaining());
    }

    @Test
    public void unframedWriteIsSentAtOnce() throws Exception {
        // The slice starts at array index 1, and position 1 with limit 3 covers the bytes 9 and 8,
        // so the array offset must be added to find them.
        ByteBuffer heap = ((ByteBuffer) ByteBuffer.wrap(new byte[] {0, 0, 9, 8, 0}).position(1)).slice();
        heap.position(1).limit(3);
        // Without a size header the bytes go out at once as their own message, and the buffer is
        // left drained.
        channel.write(heap);
        assertArrayEquals(new byte[] {9, 8}, client.receive());
        assertFalse(heap.hasRemaining());

        // put moves the position to 4, and position(2) sets it back, so 7 and 6 remain up to the
        // limit of 4.
        ByteBuffer direct = (ByteBuffer) ByteBuffer.allocateDirect(4).put(new byte[] {0, 0, 7, 6}).position(2);
        channel.write(direct);
        assertArrayEquals(new byte[] {7, 6}, client.receive());
        assertFalse(direct.hasRemaining());
    }

    @Test
    public void failedSendLetsGoOfThePooledBuffer() {
        // Integer.MAX_VALUE was never exchanged as an endpoint id, so the send to it fails.
        ServerRdmaChannel unknown = new ServerRdmaChannel(ep, null, null, Integer.MAX_VALUE, 0);
        try {
            unknown.write(ByteBuffer.wrap(new byte[] {1}));
            fail("sent to an endpoint that does not exist");
        } catch (IOException expected) {
        }
        // After the failed send the channel holds no send buffer, so the pooled buffer is not
        // kept.
        assertNull(unknown.getSendBuffer());
    }

    @Test
    public void outputStreamGrowsAndKeepsEveryByte() throws Exception {
        // The single byte plus 4196 data bytes after the 4-byte start come to 4201, more than
        // 4096, so the stream must grow at least once.
        byte[] data = new byte[RdmaConstants.DEFAULT_SEND_BUFFER_SIZE + 100];
        Arrays.fill(data, (byte) 5);
        ServerRdmaChannel.ByteBufferOutputStream out =
                (ServerRdmaChannel.ByteBufferOutputStream) channel.getOutputStream("stream", "test");
        out.write(1);
        out.write(data, 0, data.length);

        ByteBuffer buffer = out.getByteBuffer();
        // Data starts after the first 4 bytes, as in pooled buffers: the single byte is at index 4
        // and the array starts at index 5.
        assertEquals(4 + 1 + data.length, buffer.position());
        assertEquals(1, buffer.get(4));
        // Reading through a duplicate leaves the position of the stream's own buffer unchanged.
        byte[] kept = new byte[data.length];
        ((ByteBuffer) buffer.duplicate().position(5)).get(kept);
        assertArrayEquals(data, kept);
    }
}
