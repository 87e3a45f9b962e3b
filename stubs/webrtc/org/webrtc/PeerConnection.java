// Stand-in for the native org.webrtc library (io.getstream:stream-webrtc-android), carrying data
// channels over loopback TCP (127.0.0.1), so the app can run on the JVM (Robolectric).
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A peer connection whose only transport is a TCP socket on 127.0.0.1. The offerer listens on
 * an ephemeral port and advertises it as a host candidate (in its offer SDP and through
 * onIceCandidate); the answerer connects once its answer is set and it knows a candidate. The
 * connector proves it read the offer (ice-ufrag + ice-pwd) and names its own ice-ufrag, which the
 * offerer checks against the answer; the listener replies with the offer's fingerprint, which the
 * connector checks. All observer callbacks run on this connection's own signaling thread.
 */
public class PeerConnection {
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    /** Accepted for API compatibility; loopback needs no STUN/TURN server. */
    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onIceConnectionReceivingChange(boolean receiving) {
        }

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        default void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        default void onAddStream(MediaStream stream) {
        }

        default void onRemoveStream(MediaStream stream) {
        }

        void onDataChannel(DataChannel dataChannel);

        default void onRenegotiationNeeded() {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    private static final String MAGIC = "LBRTC/1";
    private static final String MAGIC_OK = "LBRTC/1 OK";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final InetAddress LOOPBACK;

    static {
        try {
            LOOPBACK = InetAddress.getByAddress("127.0.0.1", new byte[] {127, 0, 0, 1});
        } catch (UnknownHostException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Observer observer;
    private final ThreadPoolExecutor events;
    private final String ufrag = token(8);
    private final String pwd = token(24);
    private final String fingerprint = fingerprint();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final Map<Integer, DataChannel> channels = new ConcurrentHashMap<>();
    private volatile LoopbackLink link;

    private final Object lock = new Object();
    // Everything below is guarded by lock.
    private SignalingState signaling = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private PeerConnectionState connState = PeerConnectionState.NEW;
    private Boolean offerer; // null until createOffer or a remote offer decides the role
    private boolean localSet;
    private boolean remoteSet;
    private boolean gathered;
    private boolean closed;
    private String remoteUfrag;
    private String remotePwd;
    private String remoteFingerprint;
    private final List<String[]> remoteCandidates = new ArrayList<>(); // {port, ufrag or null}
    private final Set<String> triedPorts = new HashSet<>();
    private boolean connecting;
    private ServerSocket server;
    // offerer: verified connections waiting for the answer, by the connector's ice-ufrag
    private final Map<String, Object[]> parked = new HashMap<>();
    private Socket connectSocket;
    private final List<DataChannel> unannounced = new ArrayList<>();
    private int nextId;

    PeerConnection(Observer observer) {
        this.observer = observer;
        events = new ThreadPoolExecutor(1, 1, 2, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                r -> daemon("webrtc-loopback-signaling", r));
        events.allowCoreThreadTimeOut(true);
    }

    /**
     * The Init argument is ignored here, so ordered, negotiated and a preset id have no effect;
     * the real library honors them, and a negotiated channel with a given id is not announced
     * in-band there.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel dc = new DataChannel(this, label, -1, DataChannel.State.CONNECTING);
        synchronized (lock) {
            if (closed) return null;
            if (link == null) {
                unannounced.add(dc);
                return dc;
            }
        }
        announce(dc);
        return dc;
    }

    /**
     * The constraints argument is ignored in this stub, while the real library reads offer
     * constraints such as OfferToReceiveAudio when building the SDP.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            int port = 0;
            String error;
            synchronized (lock) {
                error = closed ? "PeerConnection is closed"
                        : Boolean.FALSE.equals(offerer) ? "This side answered; it cannot offer"
                        : signaling != SignalingState.STABLE && signaling != SignalingState.HAVE_LOCAL_OFFER
                                ? "Called in wrong state: " + signaling : null;
                if (error == null && server == null && link == null) error = listen();
                if (error == null) {
                    offerer = Boolean.TRUE;
                    port = server != null ? server.getLocalPort() : 0;
                }
            }
            if (error != null) sdpObserver.onCreateFailure(error);
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(port)));
        });
    }

    /**
     * Constraints are ignored here too, and the answer is a fixed template that does not mirror
     * the remote offer's media sections, unlike the real library, which derives the answer from
     * the offer.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            SignalingState state = signalingState();
            if (state != SignalingState.HAVE_REMOTE_OFFER) sdpObserver.onCreateFailure("Called in wrong state: " + state);
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(-1)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            boolean offer = sdp.type == SessionDescription.Type.OFFER;
            SignalingState before;
            SignalingState after = null;
            String error;
            boolean gather = false;
            int port = -1;
            synchronized (lock) {
                before = signaling;
                error = closed ? "PeerConnection is closed"
                        : !ufrag.equals(attribute(sdp.description, "ice-ufrag"))
                                ? "Description was not created by this PeerConnection"
                        : offer ? (before == SignalingState.STABLE || before == SignalingState.HAVE_LOCAL_OFFER
                                ? null : "Called in wrong state: " + before)
                        : sdp.type == SessionDescription.Type.ANSWER && before == SignalingState.HAVE_REMOTE_OFFER
                                ? null : "Called in wrong state: " + before;
                if (error == null) {
                    signaling = after = offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
                    localSet = true;
                    gather = !gathered;
                    gathered = true;
                    port = server != null ? server.getLocalPort() : -1;
                    if (!offer) startCheckingLocked();
                }
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            if (after != before) observer.onSignalingChange(after);
            sdpObserver.onSetSuccess();
            if (gather && (!offer || port > 0)) {
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceCandidate(new IceCandidate("0", 0, candidate(offer ? port : -1)));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            if (!offer) maybeConnect();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            boolean offer = sdp.type == SessionDescription.Type.OFFER;
            String text = sdp.description == null ? "" : sdp.description;
            String u = attribute(text, "ice-ufrag");
            String p = attribute(text, "ice-pwd");
            String f = attribute(text, "fingerprint");
            SignalingState before;
            SignalingState after = null;
            String error;
            synchronized (lock) {
                before = signaling;
                error = closed ? "PeerConnection is closed"
                        : u == null || p == null || f == null ? "SDP lacks ice-ufrag, ice-pwd or fingerprint"
                        : offer ? (before == SignalingState.STABLE ? null : "Called in wrong state: " + before)
                        : sdp.type == SessionDescription.Type.ANSWER && before == SignalingState.HAVE_LOCAL_OFFER
                                ? null : "Called in wrong state: " + before;
                if (error == null) {
                    if (offerer == null) offerer = !offer;
                    signaling = after = offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
                    if (link == null) {
                        remoteUfrag = u;
                        remotePwd = p;
                        remoteFingerprint = f.substring(f.lastIndexOf(' ') + 1);
                        for (String line : text.split("\r?\n")) addCandidateLocked(line);
                    }
                    remoteSet = true;
                    if (!offer) startCheckingLocked();
                }
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            if (after != before) observer.onSignalingChange(after);
            sdpObserver.onSetSuccess();
            if (!offer) takePendingConnection();
        });
    }

    public SignalingState signalingState() {
        synchronized (lock) {
            return signaling;
        }
    }

    /** Remembers a remote 127.0.0.1 TCP candidate; unusable candidates are ignored (false). */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (candidate == null || candidate.sdp == null) return false;
        synchronized (lock) {
            if (closed || !addCandidateLocked(candidate.sdp)) return false;
        }
        maybeConnect();
        return true;
    }

    public void close() {
        LoopbackLink oldLink;
        List<Object> toClose = new ArrayList<>();
        List<DataChannel> all;
        synchronized (lock) {
            if (closed) return;
            closed = true;
            oldLink = link;
            link = null;
            toClose.add(server);
            toClose.add(connectSocket);
            for (Object[] p : parked.values()) toClose.add(p[0]);
            parked.clear();
            server = null;
            connectSocket = null;
            all = new ArrayList<>(channels.values());
            all.addAll(unannounced);
            unannounced.clear();
        }
        if (oldLink != null) oldLink.shutdown();
        for (Object c : toClose) closeQuietly(c);
        for (DataChannel dc : all) dc.markClosed();
        synchronized (lock) {
            signaling = SignalingState.CLOSED;
            post(() -> observer.onSignalingChange(SignalingState.CLOSED));
            setStatesLocked(IceConnectionState.CLOSED, PeerConnectionState.CLOSED);
        }
        Logging.log("peer connection closed");
    }

    public void dispose() {
        close();
        events.shutdown();
    }

    // ---- internals ----

    LoopbackLink link() {
        return link;
    }

    void forget(DataChannel dc) {
        channels.remove(dc.id, dc);
    }

    static Thread daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        return t;
    }

    void post(Runnable task) {
        try {
            events.execute(() -> guarded(task));
        } catch (RejectedExecutionException ignored) {
            // disposed
        }
    }

    /** Runs task on the signaling thread and waits for it (used by the reader for backpressure). */
    void postAndWait(Runnable task) {
        try {
            Future<?> f = events.submit(() -> guarded(task));
            f.get();
        } catch (RejectedExecutionException | ExecutionException ignored) {
            // disposed
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void guarded(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            System.err.println("[webrtc-loopback] callback threw: " + t);
            t.printStackTrace();
        }
    }

    private String listen() {
        try {
            ServerSocket ss = new ServerSocket(0, 16, LOOPBACK);
            server = ss;
            daemon("webrtc-loopback-accept", () -> acceptLoop(ss)).start();
            Logging.log("offerer listening on 127.0.0.1:" + ss.getLocalPort());
            return null;
        } catch (IOException e) {
            return "Cannot listen on 127.0.0.1: " + e.getMessage();
        }
    }

    private void acceptLoop(ServerSocket ss) {
        while (true) {
            Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                return; // closed
            }
            daemon("webrtc-loopback-handshake", () -> offererHandshake(s)).start();
        }
    }

    /** Offerer: check the connector's hello; keep it until the answer names the same ufrag. */
    private void offererHandshake(Socket s) {
        try {
            s.setSoTimeout(10_000);
            DataInputStream in = LoopbackLink.input(s);
            String magic = in.readUTF();
            String u = in.readUTF();
            String p = in.readUTF();
            String theirs = in.readUTF();
            s.setSoTimeout(0);
            if (!MAGIC.equals(magic) || !ufrag.equals(u) || !pwd.equals(p)) {
                Logging.log("refused a connection that does not carry this offer's credentials");
                s.close();
                return;
            }
            boolean now = false;
            boolean keep = false;
            synchronized (lock) {
                if (!closed && link == null && remoteSet) {
                    now = theirs.equals(remoteUfrag);
                    if (!now) Logging.log("refused a connection from an unknown answerer " + theirs);
                } else if (!closed && link == null) {
                    Object[] old = parked.put(theirs, new Object[] {s, in});
                    if (old != null) closeQuietly(old[0]);
                    keep = true;
                }
            }
            if (now) activate(s, in, true);
            else if (!keep) s.close();
        } catch (IOException e) {
            closeQuietly(s);
        }
    }

    /** Offerer, after the answer is set: use the connection that arrived early, if it matches. */
    private void takePendingConnection() {
        Object[] match;
        List<Object[]> others;
        synchronized (lock) {
            match = parked.remove(remoteUfrag);
            others = new ArrayList<>(parked.values());
            parked.clear();
        }
        for (Object[] p : others) closeQuietly(p[0]);
        if (!others.isEmpty()) Logging.log("refused " + others.size() + " connection(s) from other answerers");
        if (match != null) activate((Socket) match[0], (DataInputStream) match[1], true);
    }

    /** Answerer: start connecting once both descriptions are set and a candidate is known. */
    private void maybeConnect() {
        synchronized (lock) {
            if (closed || connecting || link != null || !Boolean.FALSE.equals(offerer) || !localSet
                    || !remoteSet || signaling != SignalingState.STABLE || nextPortLocked() < 0) {
                return;
            }
            connecting = true;
        }
        daemon("webrtc-loopback-connect", this::connectLoop).start();
    }

    private void connectLoop() {
        while (true) {
            Socket s;
            int port;
            String u;
            String p;
            String f;
            synchronized (lock) {
                port = closed || link != null ? -1 : nextPortLocked();
                if (port < 0) {
                    connecting = false;
                    if (!closed && link == null && !triedPorts.isEmpty()) {
                        setStatesLocked(IceConnectionState.FAILED, PeerConnectionState.FAILED);
                    }
                    return;
                }
                triedPorts.add(String.valueOf(port));
                connectSocket = s = new Socket();
                u = remoteUfrag;
                p = remotePwd;
                f = remoteFingerprint;
            }
            try {
                s.connect(new InetSocketAddress(LOOPBACK, port), 5_000);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.writeUTF(MAGIC);
                out.writeUTF(u);
                out.writeUTF(p);
                out.writeUTF(ufrag);
                out.flush();
                DataInputStream in = LoopbackLink.input(s);
                if (!MAGIC_OK.equals(in.readUTF()) || !f.equals(in.readUTF())) {
                    throw new IOException("listener did not prove it made the offer");
                }
                activate(s, in, false);
                return;
            } catch (IOException e) {
                Logging.log("connect to 127.0.0.1:" + port + " failed: " + e);
                closeQuietly(s);
            }
        }
    }

    private void activate(Socket s, DataInputStream in, boolean asOfferer) {
        List<DataChannel> toOpen;
        ServerSocket ss;
        LoopbackLink l;
        try {
            if (asOfferer) {
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.writeUTF(MAGIC_OK);
                out.writeUTF(fingerprint);
                out.flush();
            }
            s.setTcpNoDelay(true);
            l = new LoopbackLink(this, s, in);
        } catch (IOException e) {
            closeQuietly(s);
            return;
        }
        synchronized (lock) {
            if (closed || link != null) {
                closeQuietly(s);
                return;
            }
            link = l;
            connecting = false;
            connectSocket = null;
            ss = server;
            server = null;
            nextId = asOfferer ? 0 : 1;
            toOpen = new ArrayList<>(unannounced);
            unannounced.clear();
            post(() -> observer.onIceConnectionReceivingChange(true));
            setStatesLocked(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
        }
        closeQuietly(ss);
        Logging.log((asOfferer ? "offerer" : "answerer") + " connected " + s.getLocalSocketAddress()
                + " <-> " + s.getRemoteSocketAddress());
        l.start();
        for (DataChannel dc : toOpen) announce(dc);
    }

    private void announce(DataChannel dc) {
        synchronized (lock) {
            LoopbackLink l = link;
            if (l == null || dc.state() != DataChannel.State.CONNECTING) return;
            int id = nextId;
            nextId += 2;
            channels.put(id, dc);
            l.enqueue(new LoopbackLink.Frame(null, LoopbackLink.OPEN, id, dc.labelBytes()));
            dc.markOpen(id);
        }
    }

    /** Reader thread: one frame from the counterpart. */
    void onFrame(LoopbackLink from, int flags, int id, byte[] payload) {
        if ((flags & LoopbackLink.OPEN) != 0) {
            DataChannel dc;
            synchronized (lock) {
                if (closed || link != from || channels.containsKey(id)) return;
                dc = new DataChannel(this, new String(payload, StandardCharsets.UTF_8), id, DataChannel.State.OPEN);
                channels.put(id, dc);
            }
            postAndWait(() -> observer.onDataChannel(dc));
            return;
        }
        DataChannel dc = channels.get(id);
        if (dc == null) return;
        if ((flags & LoopbackLink.CLOSE) != 0) dc.markClosed();
        else dc.deliver(payload, (flags & LoopbackLink.BINARY) != 0);
    }

    /** The socket dropped (or failed): channels close and the connection reports the loss. */
    void linkDown(LoopbackLink from, Exception cause) {
        synchronized (lock) {
            if (link != from || from == null) return;
            link = null;
        }
        Logging.log("link down: " + cause);
        from.shutdown();
        for (DataChannel dc : new ArrayList<>(channels.values())) dc.markClosed();
        synchronized (lock) {
            if (closed) return;
            // This stub reports DISCONNECTED and then FAILED at once and never reconnects; in the
            // real library a dropped path first shows DISCONNECTED, may recover to CONNECTED, and
            // only turns FAILED after ICE consent times out.
            setStatesLocked(IceConnectionState.DISCONNECTED, PeerConnectionState.DISCONNECTED);
            setStatesLocked(IceConnectionState.FAILED, PeerConnectionState.FAILED);
        }
    }

    private void startCheckingLocked() {
        if (iceState == IceConnectionState.NEW) {
            setStatesLocked(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
        }
    }

    private void setStatesLocked(IceConnectionState ice, PeerConnectionState conn) {
        if (iceState != ice) {
            iceState = ice;
            post(() -> observer.onIceConnectionChange(ice));
        }
        if (connState != conn) {
            connState = conn;
            post(() -> observer.onConnectionChange(conn));
        }
    }

    /** Parses "candidate:f c tcp prio 127.0.0.1 port typ host tcptype passive ... ufrag U". */
    private boolean addCandidateLocked(String line) {
        String s = line.trim();
        if (s.startsWith("a=")) s = s.substring(2);
        if (!s.startsWith("candidate:")) return false;
        String[] t = s.split("\\s+");
        if (t.length < 8 || !"tcp".equalsIgnoreCase(t[2]) || !"127.0.0.1".equals(t[4])) return false;
        String tcpType = null;
        String candUfrag = null;
        for (int i = 6; i + 1 < t.length; i += 2) {
            if (t[i].equals("tcptype")) tcpType = t[i + 1];
            if (t[i].equals("ufrag")) candUfrag = t[i + 1];
        }
        int port;
        try {
            port = Integer.parseInt(t[5]);
        } catch (NumberFormatException e) {
            return false;
        }
        if (port <= 9 || port > 65535 || "active".equals(tcpType)) return false;
        for (String[] c : remoteCandidates) {
            if (c[0].equals(t[5])) return true;
        }
        remoteCandidates.add(new String[] {t[5], candUfrag});
        return true;
    }

    private int nextPortLocked() {
        for (String[] c : remoteCandidates) {
            if (!triedPorts.contains(c[0]) && (c[1] == null || c[1].equals(remoteUfrag))) {
                return Integer.parseInt(c[0]);
            }
        }
        return -1;
    }

    private String candidate(int port) {
        return port > 0
                ? "candidate:1 1 tcp 1518280447 127.0.0.1 " + port + " typ host tcptype passive generation 0 ufrag " + ufrag
                : "candidate:2 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0 ufrag " + ufrag;
    }

    /** port > 0: an offer carrying the listening candidate; otherwise an answer. */
    private String sdp(int port) {
        StringBuilder b = new StringBuilder();
        String[] lines = {
            "v=0", "o=- " + sessionId + " 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE 0",
            "a=msid-semantic: WMS", "m=application 9 UDP/DTLS/SCTP webrtc-datachannel", "c=IN IP4 127.0.0.1",
            port > 0 ? "a=" + candidate(port) : null,
            "a=ice-ufrag:" + ufrag, "a=ice-pwd:" + pwd, "a=ice-options:trickle",
            "a=fingerprint:sha-256 " + fingerprint, "a=setup:" + (port >= 0 ? "actpass" : "active"),
            "a=mid:0", "a=sctp-port:5000",
        };
        for (String line : lines) {
            if (line != null) b.append(line).append("\r\n");
        }
        return b.toString();
    }

    private static String attribute(String sdp, String name) {
        if (sdp == null) return null;
        String prefix = "a=" + name + ":";
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
        }
        return null;
    }

    private static String token(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return b.toString();
    }

    /**
     * The fingerprint is 32 random bytes and is checked only as a shared secret during the TCP
     * handshake; the real library puts the SHA-256 hash of its DTLS certificate here, and the
     * remote side verifies it during the DTLS handshake.
     */
    private static String fingerprint() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 32; i++) b.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        return b.toString();
    }

    private static void closeQuietly(Object closeable) {
        try {
            if (closeable instanceof AutoCloseable) ((AutoCloseable) closeable).close();
        } catch (Exception ignored) {
        }
    }
}
