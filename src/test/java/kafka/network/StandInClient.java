/*
 * A TCP client that tests use as the server's peer, framing every message with a 4-byte big-endian
 * length. connect retries in the background until the port accepts, freePort picks a port to use,
 * send and receive frame single messages, and reads time out after 10 seconds.
 */
package kafka.network;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

/**
 * A test client of the native stand-in: one TCP connection, each message a 4-byte length and
 * its bytes.
 */
public class StandInClient implements Closeable {

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    private StandInClient(Socket socket) throws IOException {
        this.socket = socket;
        // Reads block for at most 10 seconds and then throw SocketTimeoutException, so a missing
        // reply fails a test instead of hanging it.
        socket.setSoTimeout(10000);
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    /**
     * Connects in the background, retrying until the server listens on the port.
     */
    public static CompletableFuture<StandInClient> connect(int port) {
        return CompletableFuture.supplyAsync(() -> {
            // Makes up to 201 attempts 50 ms apart, about 10 seconds in all. The last failure is
            // rethrown unchecked, and get() then reports it as an ExecutionException.
            for (int i = 0; ; i++) {
                try {
                    return new StandInClient(new Socket("127.0.0.1", port));
                } catch (IOException e) {
                    if (i == 200) throw new UncheckedIOException(e);
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt during the wait ends the attempts with an unchecked exception.
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the OS choose an unused port; the socket is closed at once so the
        // server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public void send(byte[] message) throws IOException {
        // DataOutputStream writes the length big-endian. An empty array sends only the length 0.
        out.writeInt(message.length);
        out.write(message);
        out.flush();
    }

    public byte[] receive() throws IOException {
        // A stream that closes before the length arrives gives EOFException; a negative length
        // throws NegativeArraySizeException.
        byte[] message = new byte[in.readInt()];
        in.readFully(message);
        return message;
    }

    public int available() throws IOException {
        // Returns the bytes readable without blocking. The framing test uses 0 to confirm that a
        // partial response has not been sent.
        return in.available();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
