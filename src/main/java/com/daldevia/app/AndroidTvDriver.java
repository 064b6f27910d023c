/*
 * Drives an Android TV over two TLS connections: a pairing port, used only when no matching
 * fingerprint is stored for the host, and a control port carrying a protobuf-framed remote
 * session. connect() is one-shot: it may run pair(), which exchanges four request/reply steps,
 * waits for a user code and sends a hash derived from both certificates, then opens the control
 * port, runs handle() until the session is started, and leaves a daemon reader thread handling
 * later messages. Both connections accept only a server certificate whose SHA-256 fingerprint
 * equals pin. close() may be called from any thread; it closes the current socket and interrupts a
 * thread still inside connect(). Writes share one lock, and timers on a shared scheduler close the
 * socket when a handshake or write stalls.
 */
package com.daldevia.app;

import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Android TV Remote v2 over local ports 6467 for pairing and 6466 for remote
 * commands. The TV's certificate must match the pinned SHA-256 fingerprint.
 */
public final class AndroidTvDriver implements TvConnection {
    public interface Identity {
        KeyManager[] keyManagers() throws Exception;
        X509Certificate certificate() throws Exception;
        void forget() throws Exception;
    }

    public interface CodeProvider {
        /** Supplies the 6-hex-character pairing code during pairing. */
        String awaitCode() throws Exception;
    }

    public interface Store {
        String get(String key);
        void put(String key, String fingerprint) throws Exception;
        void remove(String key);
    }

    // Feature bits accepted from the TV during remote configuration.
    private static final int FEATURES = 1 | 2 | 32 | 64;
    /**
     * One daemon thread shared by all instances; it only closes sockets whose deadline passed, and
     * cancelled tasks are removed from its queue at once.
     */
    private static final java.util.concurrent.ScheduledThreadPoolExecutor CLOCK =
        new java.util.concurrent.ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "DaldeVia-TV-deadline");
            thread.setDaemon(true);
            return thread;
        });
    static {
        CLOCK.setRemoveOnCancelPolicy(true);
    }

    /**
     * Volatile because the connecting thread, the reader thread and close() all read these.
     */
    private volatile Socket socket;
    private volatile InputStream in;
    private volatile OutputStream out;
    private final Object writing = new Object();
    private volatile boolean closed = false;
    private volatile boolean connected = false;
    private volatile int features = 0;
    /**
     * The thread currently inside connect(), so close() can interrupt a blocked connect or code
     * wait.
     */
    private volatile Thread connecting;
    private boolean attempted = false;
    /**
     * pin is the expected certificate fingerprint, compared without regard to case by samePin.
     */
    private final String host, pin;
    private final Identity identity;
    private final Store store;
    private final CodeProvider codes;
    private final Runnable disconnected;
    private final int pairingPort, controlPort;
    private final boolean fixture;

    public AndroidTvDriver(String host, String pin, Identity identity, Store store,
                           CodeProvider codes, Runnable disconnected) {
        this(host, pin, identity, store, codes, disconnected, 6467, 6466, false);
    }

    /** Package-private constructor; fixture mode skips the address and port checks. */
    AndroidTvDriver(String host, String pin, Identity identity, Store store, CodeProvider codes,
                    Runnable disconnected, int pairingPort, int controlPort, boolean fixture) {
        this.host = host; this.pin = pin; this.identity = identity; this.store = store;
        this.codes = codes;
        // A null callback becomes a no-op so the reader thread can run it unconditionally.
        this.disconnected = disconnected == null ? () -> { } : disconnected;
        this.pairingPort = pairingPort; this.controlPort = controlPort; this.fixture = fixture;
    }

    /**
     * One store entry per host address.
     */
    private String key() { return "tv:androidtv:" + host; }

    private void checkOpen() throws IOException {
        if (closed || Thread.currentThread().isInterrupted()) throw new IOException("tv_connection_cancelled");
    }
    /**
     * Synchronized with itself so a socket created after close() is closed immediately rather than
     * left open.
     */
    private synchronized void adopt(Socket next) throws IOException {
        if (closed) { safeClose(next); throw new IOException("tv_connection_cancelled"); }
        socket = next;
    }
    private static void safeClose(Socket value) {
        try { if (value != null) value.close(); } catch (IOException ignored) { }
    }

    /**
     * Returns 64 uppercase hex characters for the SHA-256 of the DER-encoded certificate.
     */
    static String fingerprint(X509Certificate certificate) throws Exception {
        byte[] raw = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        StringBuilder builder = new StringBuilder();
        for (byte value : raw) builder.append(String.format(Locale.ROOT, "%02X", value));
        return builder.toString();
    }

    /**
     * Case-insensitive and compared with MessageDigest.isEqual; either argument null gives false.
     */
    static boolean samePin(String a, String b) {
        return a != null && b != null && MessageDigest.isEqual(
            a.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII),
            b.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
    }

    private X509Certificate open(int port) throws Exception {
        checkOpen();
        if (!fixture && !TvWebSocket.privateIp(host)) throw new IOException("private_network_address_required");
        if (!fixture && port != 6466 && port != 6467) throw new IOException("unexpected_tv_endpoint");
        final X509Certificate[] peer = {null};
        final String[] seen = {null};
        // Records the leaf certificate and its fingerprint before rejecting a mismatch, so the
        // handshake's catch block can report what the TV presented.
        TrustManager[] trust = {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                throw new CertificateException("not_server_auth");
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                try {
                    if (chain == null || chain.length == 0) throw new CertificateException("empty_chain");
                    peer[0] = chain[0];
                    seen[0] = fingerprint(chain[0]);
                    if (!samePin(pin, seen[0])) throw new CertificateException("unapproved_tv_certificate");
                } catch (Exception e) { throw new CertificateException(e); }
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }};

        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(identity.keyManagers(), trust, new SecureRandom());
        Socket plain = new Socket();
        // Adopted before connecting so close() during the 6-second connect aborts it.
        adopt(plain);
        plain.connect(new InetSocketAddress(host, port), 6000);
        checkOpen();
        plain.setSoTimeout(8000);

        // autoClose is true, so closing the TLS socket also closes the plain one.
        SSLSocket secure = (SSLSocket) ssl.getSocketFactory().createSocket(plain, host, port, true);
        adopt(secure);
        // The handshake as a whole gets 8 seconds; the timer closes the socket, which makes
        // startHandshake throw.
        java.util.concurrent.ScheduledFuture<?> tlsDeadline = CLOCK.schedule(
            () -> safeClose(secure), 8, java.util.concurrent.TimeUnit.SECONDS);
        try { secure.startHandshake(); }
        catch (Exception e) {
            // A seen but unapproved fingerprint becomes CertificateRequired carrying it; any other
            // failure is a generic TLS error.
            if (seen[0] != null && !samePin(pin, seen[0])) throw new TvWebSocket.CertificateRequired(seen[0]);
            throw new IOException("tv_tls_failed_or_pairing_rejected", e);
        } finally { tlsDeadline.cancel(false); }
        checkOpen();

        if (peer[0] == null) throw new IOException("tv_certificate_missing");
        in = secure.getInputStream();
        out = secure.getOutputStream();
        return peer[0];
    }

    /**
     * Each underlying read sets SO_TIMEOUT to the time left, clamped to 1–16,000 ms; e.g. 2.5 s
     * left gives 2,500 ms, and none left throws before reading.
     */
    private ProtoWire.Message read(long deadlineNanoseconds) throws Exception {
        checkOpen();
        final Socket active = socket;
        final InputStream source = in;
        if (active == null || source == null) throw new IOException("not_connected");
        // One fixed deadline bounds the whole frame read rather than each
        // individual socket read.
        return ProtoWire.parse(ProtoWire.readFrame(new InputStream() {
            private void remaining() throws IOException {
                long left = deadlineNanoseconds - System.nanoTime();
                if (left <= 0) throw new java.net.SocketTimeoutException("tv_frame_deadline");
                active.setSoTimeout((int) Math.max(1L, Math.min(16_000L,
                    java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(left))));
            }
            @Override public int read() throws IOException { remaining(); return source.read(); }
            @Override public int read(byte[] buffer, int offset, int count) throws IOException {
                remaining(); return source.read(buffer, offset, count);
            }
        }));
    }

    private static long deadline(int seconds) {
        return System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(seconds);
    }

    /**
     * The lock keeps frames from interleaving; if writeFrame blocks past 8 seconds the timer
     * closes the socket, making the write fail.
     */
    private void send(byte[] message) throws Exception {
        synchronized (writing) {
            checkOpen();
            final Socket active = socket;
            final OutputStream stream = out;
            if (active == null || stream == null) throw new IOException("not_connected");
            java.util.concurrent.ScheduledFuture<?> deadline = CLOCK.schedule(
                () -> safeClose(active), 8, java.util.concurrent.TimeUnit.SECONDS);
            try { ProtoWire.writeFrame(stream, message); }
            finally { deadline.cancel(false); }
        }
    }

    /**
     * Wraps a message in field number field beside fields 1=2 and 2=200, the same two values
     * expectPairing requires in every reply.
     */
    private static byte[] envelope(int field, byte[] message) throws Exception {
        return ProtoWire.join(
            ProtoWire.n(1, 2), ProtoWire.n(2, 200),
            ProtoWire.b(field, message));
    }

    private ProtoWire.Message expectPairing(int field) throws Exception {
        ProtoWire.Message reply = read(deadline(8));
        if (reply.number(1, 0) != 2 || reply.number(2, 0) != 200)
            throw new IOException("tv_pairing_rejected");
        if (!reply.has(field)) throw new IOException("tv_pairing_unexpected_message");
        return reply.child(field);
    }

    /**
     * Request/reply order on the pairing port: field 10 answered by 11, 20 by 20 (listing accepted
     * encodings), 30 by 31, and the secret in 40 answered by 41.
     */
    private void pair() throws Exception {
        X509Certificate remote = open(pairingPort);
        send(envelope(10, ProtoWire.join(
            ProtoWire.s(1, "atvremote"), ProtoWire.s(2, "DaldeVia"))));
        expectPairing(11);

        byte[] encoding = ProtoWire.join(
            ProtoWire.n(1, 3), ProtoWire.n(2, 6));
        send(envelope(20, ProtoWire.join(
            ProtoWire.b(1, encoding), ProtoWire.n(3, 1))));
        boolean accepted = false;
        ProtoWire.Message option = expectPairing(20);
        // The TV must offer the same option pair (3, 6) that was sent; otherwise pairing stops.
        for (byte[] candidate : option.allBytes(2)) {
            ProtoWire.Message parsed = ProtoWire.parse(candidate);
            if (parsed.number(1, 0) == 3 && parsed.number(2, 0) == 6) accepted = true;
        }
        if (!accepted) throw new IOException("tv_pairing_encoding_unsupported");

        send(envelope(30, ProtoWire.join(
            ProtoWire.b(1, encoding), ProtoWire.n(2, 1))));
        expectPairing(31);

        checkOpen();
        // May block for a long time; the checks around it pick up a close() or interrupt that
        // arrived meanwhile.
        String code = codes.awaitCode();
        checkOpen();
        byte[] secret = secret(identity.certificate(), remote, code);
        send(envelope(40, ProtoWire.b(1, secret)));
        expectPairing(41);
        Arrays.fill(secret, (byte) 0);
        checkOpen();
        // Stores the pin for this host so the next connect() skips pairing.
        store.put(key(), pin.toUpperCase(Locale.ROOT));
        // The pairing connection is discarded; the control port uses a new connection from open().
        safeClose(socket);
        socket = null;
        in = null;
        out = null;
    }

    /**
     * Drops BigInteger's sign byte, e.g. a 2048-bit modulus with its top bit set is 257 bytes from
     * toByteArray and 256 here; a single zero byte is kept.
     */
    static byte[] positive(BigInteger value) {
        byte[] raw = value.toByteArray();
        return raw.length > 1 && raw[0] == 0 ? Arrays.copyOfRange(raw, 1, raw.length) : raw;
    }

    /**
     * Hashes client modulus and exponent, server modulus and exponent, then code bytes two and
     * three; the code's first byte must equal hash[0]. For "A1B2C3", 0xB2 and 0xC3 are hashed and
     * hash[0] must be 0xA1.
     */
    static byte[] secret(X509Certificate client, X509Certificate server, String code) throws Exception {
        if (code == null || !code.matches("[0-9a-fA-F]{6}")) throw new IOException("tv_pairing_code_invalid");
        if (!(client.getPublicKey() instanceof RSAPublicKey) || !(server.getPublicKey() instanceof RSAPublicKey))
            throw new IOException("tv_pairing_requires_rsa");
        RSAPublicKey clientKey = (RSAPublicKey) client.getPublicKey();
        RSAPublicKey serverKey = (RSAPublicKey) server.getPublicKey();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(positive(clientKey.getModulus()));
        digest.update(positive(clientKey.getPublicExponent()));
        digest.update(positive(serverKey.getModulus()));
        digest.update(positive(serverKey.getPublicExponent()));
        digest.update((byte) Integer.parseInt(code.substring(2, 4), 16));
        digest.update((byte) Integer.parseInt(code.substring(4, 6), 16));
        byte[] hash = digest.digest();
        if ((hash[0] & 0xff) != Integer.parseInt(code.substring(0, 2), 16))
            throw new IOException("tv_pairing_code_invalid");
        return hash;
    }

    private static final class Handshake {
        boolean configured;
        boolean active;
        boolean started;
    }

    /**
     * Field 3 aborts; field 1 sets features to the offered bits masked by FEATURES (0x7F gives
     * 0x63) and requires bit 2; field 2 needs field 1 first; field 8's number is echoed under
     * field 9; field 40 marks the session started only after 1 and 2.
     */
    private void handle(ProtoWire.Message message, Handshake state) throws Exception {
        if (message.has(3)) throw new IOException("tv_remote_rejected");
        if (message.has(1)) {
            features = (int) message.child(1).number(1, 0) & FEATURES;
            if ((features & 2) == 0) throw new IOException("tv_key_injection_unsupported");
            byte[] client = ProtoWire.join(
                ProtoWire.n(3, 1), ProtoWire.s(4, "1"),
                ProtoWire.s(5, "atvremote"), ProtoWire.s(6, "1.6.1"));
            send(ProtoWire.b(1, ProtoWire.join(
                ProtoWire.n(1, features), ProtoWire.b(2, client))));
            state.configured = true;
        }
        if (message.has(2)) {
            if (!state.configured) throw new IOException("tv_remote_unexpected_active");
            send(ProtoWire.b(2, ProtoWire.n(1, features)));
            state.active = true;
        }
        if (message.has(8)) {
            send(ProtoWire.b(9, ProtoWire.n(1, message.child(8).number(1, 0))));
        }
        if (message.has(40)) {
            message.child(40);
            if (!state.configured || !state.active) throw new IOException("tv_remote_started_before_configuration");
            state.started = true;
        }
    }

    @Override
    public void connect() throws Exception {
        synchronized (this) {
            // A second call throws even after failure, since a failed attempt closes the driver.
            if (attempted) throw new IOException("tv_connection_already_used");
            attempted = true;
            connecting = Thread.currentThread();
        }
        try {
            checkOpen();
            if (!fixture && !TvWebSocket.privateIp(host))
                throw new IOException("private_network_address_required");
            // Pairing runs when pin is null or the stored fingerprint for this host differs from
            // it.
            if (pin == null || !samePin(store.get(key()), pin)) pair();
            open(controlPort);
            Handshake state = new Handshake();
            // The 20-second deadline covers the whole handshake, and at most 40 messages are
            // handled before giving up.
            long handshakeDeadline = deadline(20);
            for (int remaining = 40; remaining > 0 && !state.started; remaining--)
                handle(read(handshakeDeadline), state);
            if (!state.started) throw new IOException("tv_remote_not_started");
            checkOpen();
            connected = true;

            // Each later message gets a fresh 16-second deadline; any error, including 16 seconds
            // of silence, ends the loop, and disconnected runs only if the session was up and
            // close() had not been called.
            Thread reader = new Thread(() -> {
                try {
                    while (!closed) handle(read(deadline(16)), state);
                } catch (Exception ignored) {
                    boolean ready = connected && !closed;
                    connected = false;
                    safeClose(socket);
                    if (ready) {
                        closed = true;
                        disconnected.run();
                    }
                }
            }, "DaldeVia-AndroidTV");
            reader.setDaemon(true);
            reader.start();
        } catch (Exception e) {
            // Closing releases any socket opened so far before the failure is rethrown.
            close();
            throw e;
        } finally { connecting = null; }
    }

    static int keyCode(String name) {
        if (name == null) return -1;
        switch (name) {
            case "power": return KeyEvent.KEYCODE_POWER; case "up": return KeyEvent.KEYCODE_DPAD_UP; case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left": return KeyEvent.KEYCODE_DPAD_LEFT; case "right": return KeyEvent.KEYCODE_DPAD_RIGHT; case "ok": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "back": return KeyEvent.KEYCODE_BACK; case "home": return KeyEvent.KEYCODE_HOME; case "menu": return KeyEvent.KEYCODE_MENU;
            case "source": return KeyEvent.KEYCODE_TV_INPUT; case "exit": return KeyEvent.KEYCODE_ESCAPE; case "vol_up": return KeyEvent.KEYCODE_VOLUME_UP;
            case "vol_down": return KeyEvent.KEYCODE_VOLUME_DOWN; case "mute": return KeyEvent.KEYCODE_VOLUME_MUTE; case "ch_up": return KeyEvent.KEYCODE_CHANNEL_UP;
            case "ch_down": return KeyEvent.KEYCODE_CHANNEL_DOWN; case "info": return KeyEvent.KEYCODE_INFO; case "guide": return KeyEvent.KEYCODE_GUIDE;
            case "play": return KeyEvent.KEYCODE_MEDIA_PLAY; case "pause": return KeyEvent.KEYCODE_MEDIA_PAUSE; case "stop": return KeyEvent.KEYCODE_MEDIA_STOP;
            // Single digits map onto the contiguous KEYCODE_0..KEYCODE_9 range; any other unknown
            // name gives -1.
            default: return name.matches("[0-9]") ? KeyEvent.KEYCODE_0 + Integer.parseInt(name) : -1;
        }
    }

    @Override
    public boolean supports(String button) {
        int code = keyCode(button);
        if (code < 0) return false;
        if ("power".equals(button)) return (features & 0x20) != 0;
        if (java.util.Arrays.asList("vol_up", "vol_down", "mute").contains(button))
            return (features & 0x40) != 0;
        return (features & 2) != 0;
    }

    @Override
    public void command(String button) throws Exception {
        if (!connected || closed) throw new IOException("not_connected");
        if (!supports(button)) throw new IOException("unsupported_button");
        // The key message carries the Android key code in field 1 and the fixed value 3 in field
        // 2.
        byte[] key = ProtoWire.join(
            ProtoWire.n(1, keyCode(button)), ProtoWire.n(2, 3));
        send(ProtoWire.b(10, key));
    }

    @Override public boolean connected() { return connected && !closed; }
    /**
     * Closes first, then drops the stored fingerprint and the client identity; an identity failure
     * surfaces as IllegalStateException.
     */
    @Override public void forget() { close(); store.remove(key()); try { identity.forget(); } catch (Exception e) { throw new IllegalStateException("tv_identity_forget_failed", e); } }
    /**
     * Safe to call repeatedly and from any thread; the calling thread is never interrupted, which
     * matters when connect()'s own failure path calls it.
     */
    @Override public void close() {
        closed = true;
        connected = false;
        safeClose(socket);
        Thread current = connecting;
        if (current != null && current != Thread.currentThread()) current.interrupt();
    }
}
