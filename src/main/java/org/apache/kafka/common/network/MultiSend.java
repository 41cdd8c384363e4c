/*
 * Writes a list of sends back to back as one send. It tracks which send is in progress, so a
 * partial write resumes where it stopped.
 */
package org.apache.kafka.common.network;

import java.io.IOException;
import java.nio.channels.GatheringByteChannel;
import java.util.List;

/**
 * Several sends to one destination, written in order.
 */
public class MultiSend implements Send {

    private final String destination;
    private final List<Send> sends;
    private final long size;
    private int current = 0;

    public MultiSend(String destination, List<Send> sends) {
        this.destination = destination;
        this.sends = sends;
        // The total is summed once at construction. For example, a 4-byte size send and a 20-byte
        // body give 24.
        long total = 0;
        for (Send send : sends)
            total += send.size();
        this.size = total;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public String destination() {
        return destination;
    }

    @Override
    public boolean completed() {
        return current >= sends.size();
    }

    @Override
    public long writeTo(GatheringByteChannel channel) throws IOException {
        long written = 0;
        // Stops at the first send that does not finish, so no send starts before the one ahead of
        // it is complete. An empty list counts as complete at once and writes 0.
        while (!completed()) {
            Send send = sends.get(current);
            written += send.writeTo(channel);
            if (!send.completed())
                break;
            current++;
        }
        return written;
    }

    /**
     * The first part holds the size and then the response header, whose first field is the id.
     */
    public int correlationId() {
        // Offset 4 skips the size prefix and reads the correlation id. The first send must be a
        // ByteBufferSend, or the cast throws.
        return ((ByteBufferSend) sends.get(0)).buffers[0].getInt(4);
    }
}
