package com.daldevia.app;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * RFC 6455 WebSocket client for the TV remote sockets, over a plain socket or TLS whose leaf
 * certificate must match a pinned SHA-256 fingerprint. Also holds the private-address check the
 * drivers run before connecting; open() itself does not run it.
 */
public final class TvWebSocket {
    /**
     * The TV presented a certificate other than the pinned one, or no pin is stored. fingerprint
     * is what it presented, in AndroidTvDriver.fingerprint's form.
     */
    public static class CertificateRequired extends IOException {
        public final String fingerprint;
        public CertificateRequired(String fingerprint) {
            super("tv_certificate_required");
            this.fingerprint = fingerprint;
        }
    }

    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final SecureRandom RANDOM = new SecureRandom();

    private volatile Socket socket;
    private InputStream in;
    private OutputStream out;
    private final Object writing = new Object();

    /**
     * True only for a dotted-decimal IPv4 literal in 10.0.0.0/8,
     * 172.16.0.0/12 or 192.168.0.0/16. Names are never resolved.
     */
    static boolean privateIp(String host) {
        if (host == null || !host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
        String[] parts = host.split("\\.");
        int[] octet = new int[4];
        for (int index = 0; index < 4; index++) {
            octet[index] = Integer.parseInt(parts[index]);
            if (octet[index] > 255) return false;
        }
        return octet[0] == 10 || (octet[0] == 172 && octet[1] >= 16 && octet[1] <= 31)
            || (octet[0] == 192 && octet[1] == 168);
    }

    /** Standard Base64 without line breaks. */
    static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Connects (6 s), upgrades to a WebSocket on path and leaves an 8 s read timeout. With secure,
     * trust rests only on the leaf certificate's fingerprint equalling pin; a mismatch or a null
     * pin throws CertificateRequired.
     */
    public void open(String host, int port, String path, boolean secure, String pin) throws Exception {
        Socket plain = new Socket();
        socket = plain;
        plain.connect(new InetSocketAddress(host, port), 6000);
        plain.setSoTimeout(8000);
        if (secure) {
            final String[] seen = {null};
            TrustManager[] trust = {new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                    throw new CertificateException("not_server_auth");
                }
                @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                    try {
                        if (chain == null || chain.length == 0) throw new CertificateException("empty_chain");
                        // Recorded before the comparison so a mismatch can report what the TV presented.
                        seen[0] = AndroidTvDriver.fingerprint(chain[0]);
                        if (!AndroidTvDriver.samePin(pin, seen[0])) throw new CertificateException("unapproved_tv_certificate");
                    } catch (Exception e) { throw new CertificateException(e); }
                }
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }};
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust, new SecureRandom());
            // autoClose is true, so closing the TLS socket also closes plain.
            SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(plain, host, port, true);
            socket = tls;
            try { tls.startHandshake(); }
            catch (Exception e) {
                if (seen[0] != null && !AndroidTvDriver.samePin(pin, seen[0])) throw new CertificateRequired(seen[0]);
                throw e;
            }
        }
        in = socket.getInputStream();
        out = socket.getOutputStream();

        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        String key = base64(nonce);
        String request = "GET " + path + " HTTP/1.1\r\nHost: " + host + ":" + port
            + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + key
            + "\r\nSec-WebSocket-Version: 13\r\n\r\n";
        synchronized (writing) {
            out.write(request.getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }

        // Headers are read byte by byte so no frame data after the blank line is consumed.
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int next = in.read();
            if (next < 0) throw new EOFException("ws_closed_during_upgrade");
            head.append((char) next);
        }
        String[] lines = head.toString().split("\r\n");
        String[] status = lines[0].split(" ");
        if (status.length < 2 || !status[0].startsWith("HTTP/") || !status[1].equals("101"))
            throw new IOException("ws_invalid_status");
        String accept = null;
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept"))
                accept = line.substring(colon + 1).trim();
        }
        String expected = base64(MessageDigest.getInstance("SHA-1")
            .digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
        if (!expected.equals(accept)) throw new IOException("ws_invalid_accept");
    }

    /** Writes one masked text frame. */
    public void send(String text) throws IOException {
        frame(1, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes one masked frame; serialized because read() may answer a ping meanwhile. */
    private void frame(int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
        frame.write(0x80 | opcode);
        if (payload.length < 126) frame.write(0x80 | payload.length);
        else if (payload.length <= 0xFFFF) {
            frame.write(0x80 | 126);
            frame.write(payload.length >>> 8); frame.write(payload.length);
        } else {
            frame.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) frame.write((int) ((long) payload.length >>> shift));
        }
        byte[] mask = new byte[4];
        RANDOM.nextBytes(mask);
        frame.write(mask, 0, 4);
        for (int index = 0; index < payload.length; index++) frame.write(payload[index] ^ mask[index & 3]);
        synchronized (writing) {
            OutputStream stream = out;
            if (stream == null) throw new IOException("not_connected");
            stream.write(frame.toByteArray());
            stream.flush();
        }
    }

    private int readByte() throws IOException {
        int value = in.read();
        if (value < 0) throw new EOFException("ws_closed");
        return value;
    }

    /**
     * Returns the next text message, joining fragments and answering pings (pongs are skipped).
     * A close frame or end of stream throws EOFException.
     */
    public String read() throws IOException {
        if (in == null) throw new IOException("not_connected");
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int first = readByte(), second = readByte();
            int opcode = first & 0x0F;
            // Servers never mask their frames.
            if ((second & 0x80) != 0) throw new IOException("ws_invalid_masked_frame");
            long length = second & 0x7F;
            if (length == 126) length = (readByte() << 8) | readByte();
            else if (length == 127) {
                length = 0;
                for (int index = 0; index < 8; index++) length = (length << 8) | readByte();
            }
            if (length < 0 || length > Integer.MAX_VALUE) throw new IOException("ws_invalid_length");
            byte[] payload = new byte[(int) length];
            for (int done = 0; done < payload.length; ) {
                int count = in.read(payload, done, payload.length - done);
                if (count < 0) throw new EOFException("ws_closed");
                done += count;
            }
            if (opcode == 8) throw new EOFException("ws_closed");
            if (opcode == 9) { frame(10, payload); continue; }
            if (opcode == 10) continue;
            if (opcode > 2) throw new IOException("ws_invalid_opcode");
            message.write(payload, 0, payload.length);
            if ((first & 0x80) != 0) return new String(message.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Sets the read timeout in milliseconds; 0 waits without limit. */
    public void timeout(int milliseconds) throws IOException {
        Socket active = socket;
        if (active != null) active.setSoTimeout(milliseconds);
    }

    public void close() {
        try { Socket active = socket; if (active != null) active.close(); } catch (IOException ignored) { }
    }
}
