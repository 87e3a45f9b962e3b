// Stand-in for the native org.webrtc library (io.getstream:stream-webrtc-android), carrying data
// channels over loopback TCP (127.0.0.1), so the app can run on the JVM (Robolectric).
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A message channel multiplexed over the peer connection's loopback socket. Delivery is
 * ordered and reliable; message boundaries and the binary flag are kept.
 */
public class DataChannel {
    /** Channel options; the app only uses the defaults (ordered, reliable). */
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    /** Like libwebrtc, refuse to queue more than 16 MiB: send() then returns false. */
    private static final long MAX_BUFFERED = 16L << 20;

    private final PeerConnection pc;
    final String label;
    volatile int id; // -1 until announced on the link
    private volatile State state;
    private volatile Observer observer;
    private final AtomicLong buffered = new AtomicLong();

    DataChannel(PeerConnection pc, String label, int id, State state) {
        this.pc = pc;
        this.label = label;
        this.id = id;
        this.state = state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public State state() {
        return state;
    }

    public long bufferedAmount() {
        return buffered.get();
    }

    /** Queues one message; false if the channel is not OPEN or too much is already queued. */
    public boolean send(Buffer buffer) {
        ByteBuffer src = buffer.data.duplicate();
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        synchronized (this) {
            LoopbackLink link = pc.link();
            if (state != State.OPEN || link == null) return false;
            if (buffered.get() + bytes.length > MAX_BUFFERED) return false;
            buffered.addAndGet(bytes.length);
            if (!link.enqueue(new LoopbackLink.Frame(this, buffer.binary ? LoopbackLink.BINARY : 0, id, bytes))) {
                buffered.addAndGet(-bytes.length);
                return false;
            }
            return true;
        }
    }

    /** Closes after the messages already queued have been written; the other side sees CLOSED. */
    public void close() {
        synchronized (this) {
            if (state == State.CLOSING || state == State.CLOSED) return;
            LoopbackLink link = pc.link();
            if (state == State.OPEN && link != null
                    && link.enqueue(new LoopbackLink.Frame(this, LoopbackLink.CLOSE, id, new byte[0]))) {
                state = State.CLOSING;
            } else {
                state = State.CLOSED;
                pc.forget(this);
            }
        }
        fireStateChange();
    }

    public void dispose() {
        observer = null;
        close();
    }

    // ---- called by PeerConnection / LoopbackLink ----

    void frameWritten(LoopbackLink.Frame frame) {
        if ((frame.flags & LoopbackLink.CLOSE) != 0) {
            markClosed();
            return;
        }
        long previous = buffered.getAndAdd(-frame.payload.length);
        pc.post(() -> {
            Observer o = observer;
            if (o != null) o.onBufferedAmountChange(previous);
        });
    }

    /** Link announced (OPEN) or came up: CONNECTING becomes OPEN. */
    void markOpen(int assignedId) {
        synchronized (this) {
            if (state != State.CONNECTING) return;
            id = assignedId;
            state = State.OPEN;
        }
        fireStateChange();
    }

    /** The remote side closed it, the link dropped, or the peer connection closed. */
    void markClosed() {
        long previous;
        synchronized (this) {
            if (state == State.CLOSED) return;
            state = State.CLOSED;
            previous = buffered.getAndSet(0);
        }
        pc.forget(this);
        fireStateChange();
        if (previous != 0) {
            pc.post(() -> {
                Observer o = observer;
                if (o != null) o.onBufferedAmountChange(previous);
            });
        }
    }

    /** Runs on the reader thread; waits until the app's onMessage has returned (backpressure). */
    void deliver(byte[] payload, boolean binary) {
        if (state != State.OPEN && state != State.CLOSING) return;
        pc.postAndWait(() -> {
            Observer o = observer;
            if (o != null) o.onMessage(new Buffer(ByteBuffer.wrap(payload), binary));
        });
    }

    byte[] labelBytes() {
        return label.getBytes(StandardCharsets.UTF_8);
    }

    private void fireStateChange() {
        pc.post(() -> {
            Observer o = observer;
            if (o != null) o.onStateChange();
        });
    }
}
