// Stand-in for the native org.webrtc library (io.getstream:stream-webrtc-android), carrying data
// channels over loopback TCP (127.0.0.1), so the app can run on the JVM (Robolectric).
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One established TCP connection between two peers. Each frame is
 * [u32 payload length][u8 flags][u32 channel id][payload]. A writer thread drains the send
 * queue (so queued-but-unwritten bytes are a channel's bufferedAmount); a reader thread hands
 * incoming frames to the PeerConnection in order.
 */
final class LoopbackLink {
    static final int BINARY = 1; // message frame carrying binary data (text otherwise)
    static final int OPEN = 2;   // announces a channel; payload is its UTF-8 label
    static final int CLOSE = 4;  // the sender closed the channel
    private static final int MAX_FRAME = 64 << 20;

    static final class Frame {
        final DataChannel channel;
        final int flags;
        final int id;
        final byte[] payload;

        Frame(DataChannel channel, int flags, int id, byte[] payload) {
            this.channel = channel;
            this.flags = flags;
            this.id = id;
            this.payload = payload;
        }
    }

    private static final Frame STOP = new Frame(null, 0, 0, new byte[0]);

    private final PeerConnection pc;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final LinkedBlockingQueue<Frame> queue = new LinkedBlockingQueue<>();
    private volatile boolean stopped;

    LoopbackLink(PeerConnection pc, Socket socket, DataInputStream in) throws IOException {
        this.pc = pc;
        this.socket = socket;
        this.in = in;
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 64 * 1024));
    }

    static DataInputStream input(Socket socket) throws IOException {
        return new DataInputStream(new BufferedInputStream(socket.getInputStream(), 64 * 1024));
    }

    void start() {
        PeerConnection.daemon("webrtc-loopback-writer", this::writeLoop).start();
        PeerConnection.daemon("webrtc-loopback-reader", this::readLoop).start();
    }

    boolean enqueue(Frame frame) {
        if (stopped) return false;
        queue.add(frame);
        return true;
    }

    /** Drops whatever is still queued and closes the socket; the threads then end. */
    void shutdown() {
        stopped = true;
        queue.clear();
        queue.add(STOP);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void writeLoop() {
        try {
            while (true) {
                Frame f = queue.take();
                if (f == STOP || stopped) return;
                out.writeInt(f.payload.length);
                out.writeByte(f.flags);
                out.writeInt(f.id);
                out.write(f.payload);
                out.flush();
                if (f.channel != null) f.channel.frameWritten(f);
            }
        } catch (IOException | InterruptedException e) {
            pc.linkDown(this, e);
        }
    }

    private void readLoop() {
        try {
            while (true) {
                int length = in.readInt();
                int flags = in.readUnsignedByte();
                int id = in.readInt();
                if (length < 0 || length > MAX_FRAME) throw new IOException("bad frame length " + length);
                byte[] payload = new byte[length];
                in.readFully(payload);
                pc.onFrame(this, flags, id, payload);
            }
        } catch (IOException e) {
            pc.linkDown(this, e);
        }
    }
}
