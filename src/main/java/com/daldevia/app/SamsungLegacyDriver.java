/*
 * Drives a TV over a raw TCP socket on port 55000 using length-prefixed binary frames. connect
 * sends one handshake frame and waits for a reply. After that, command maps a button id to a key
 * name, sends it in the same framing and waits for a reply. ser and serBytes build the fields, and
 * readFully and readResponse parse replies. connected becomes true only once the handshake reply
 * has been accepted, and command refuses to run before then.
 */
package com.daldevia.app;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class SamsungLegacyDriver implements TvConnection {
    private static final Map<String, String> KEYS = new HashMap<>();
    static {
        String[][] values={{"power","KEY_POWEROFF"},{"","KEY_UP"},{"down","KEY_DOWN"},{"left","KEY_LEFT"},{"right","KEY_RIGHT"},{"","KEY_ENTER"},{"back","KEY_RETURN"},{"home","KEY_CONTENTS"},{"menu","KEY_MENU"},{"source","KEY_SOURCE"},{"exit","KEY_EXIT"},{"","KEY_VOLUP"},{"","KEY_VOLDOWN"},{"mute","KEY_MUTE"},{"","KEY_CHUP"},{"ch_down","KEY_CHDOWN"},{"info","KEY_INFO"},{"guide","KEY_GUIDE"},{"play","KEY_PLAY"},{"pause","KEY_PAUSE"},{"stop","KEY_STOP"},{"0","KEY_0"},{"1","KEY_1"},{"2","KEY_2"},{"3","KEY_3"},{"4","KEY_4"},{"5","KEY_5"},{"6","KEY_6"},{"7","KEY_7"},{"8","KEY_8"},{"9","KEY_9"}};
        for (String[] value : values) KEYS.put(value[0], value[1]);
    }
    private static final int PORT = 55000;
    private final String ip;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private volatile boolean connected = false;

    public SamsungLegacyDriver(String ip) { this.ip = ip; }
    @Override public boolean connected() { return connected; }

    /**
     * Builds a field as a two-byte little-endian length followed by the bytes, Base64-encoding
     * text fields first; the 255 cap keeps the high length byte at 0. Example: "DaldeVia" is 8
     * UTF-8 bytes and 12 Base64 characters, so the field is 14 bytes: 12, 0, then the 12
     * characters.
     */
    private static byte[] serBytes(byte[] source, boolean binary) throws IOException {
        byte[] payload = binary ? source : Base64.getEncoder().encode(source);
        if (payload.length > 255) throw new IOException("samsung_legacy_field_too_large");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(payload.length);
        output.write(0);
        output.write(payload, 0, payload.length);
        return output.toByteArray();
    }

    private static byte[] ser(String value, boolean binary) throws IOException {
        return serBytes(value.getBytes(StandardCharsets.UTF_8), binary);
    }

    /**
     * Loops because one read may return fewer bytes than asked. A size of 0 returns an empty
     * array, and end of stream before size bytes throws EOFException.
     */
    private static byte[] readFully(InputStream input, int size) throws IOException {
        byte[] data = new byte[size];
        for (int offset = 0; offset < size;) {
            int count = input.read(data, offset, size - offset);
            if (count < 0) throw new EOFException("tv_disconnected");
            offset += count;
        }
        return data;
    }

    /**
     * Reads a 3-byte header whose last two bytes give the little-endian length of a field that is
     * read and discarded, then a second little-endian length and the body; for header bytes x, 5,
     * 0 the next 5 bytes are skipped.
     */
    private byte[] readResponse(boolean allowDecline) throws Exception {
        byte[] header = readFully(in, 3);
        int length = (header[1] & 0xff) | ((header[2] & 0xff) << 8);
        readFully(in, length);
        int low = in.read();
        int high = in.read();
        if (low < 0 || high < 0) throw new EOFException("tv_disconnected");
        // low | high << 8 ranges from 0 to 65535; a zero-length body closes the connection and
        // throws.
        byte[] response = readFully(in, low | (high << 8));
        if (response.length == 0) { close(); throw new EOFException("tv_disconnected"); }
        if (Arrays.equals(response, new byte[] {})) return response;
        if (Arrays.equals(response, new byte[] {})) throw new IOException("pairing_rejected");
        // During connect a body starting with 0x0a is tolerated once: the next reply is read with
        // allowDecline false, so a second such body throws.
        if (response[0] == 0x0a) {
            if (!allowDecline) throw new IOException("pairing_cancelled");
            return readResponse(false);
        }
        if (response[0] == 0x65) throw new IOException("pairing_cancelled");
        if (!Arrays.equals(response, new byte[] {})) throw new IOException("tv_rejected_command");
        return response;
    }

    @Override public void connect() throws Exception {
        if (!TvWebSocket.privateIp(ip)) throw new IOException("private_network_address_required");
        // Connecting gives up after 5 s, and each later blocking read throws
        // SocketTimeoutException after 8 s.
        Socket socket = new Socket(); socket.connect(new InetSocketAddress(ip, PORT), 5000); socket.setSoTimeout(8000);
        // Stored before the handshake so close() can still release the socket if the handshake
        // throws.
        this.socket = socket;
        in = socket.getInputStream(); out = socket.getOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x64); body.write(0x00); body.write(ser("DaldeVia", false)); body.write(ser("", false)); body.write(ser("DaldeVia", false));
        byte[] payload = body.toByteArray();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The whole body travels as one raw field behind three zero bytes, so it must stay within
        // 255 bytes or serBytes throws.
        frame.write(new byte[] { 0, 0, 0 }); frame.write(serBytes(payload, true));
        out.write(frame.toByteArray()); out.flush(); readResponse(true); connected = true;
    }

    /**
     * Synchronized so one caller's frame and its reply never interleave with another caller's on
     * the shared streams.
     */
    @Override public synchronized void command(String id) throws Exception {
        if (!connected) throw new IOException("tv_not_connected");
        String key = KEYS.get(id);
        if (key == null) throw new IOException("unsupported_button");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[] { 0, 0, 0 }); body.write(ser(key, false));
        byte[] payload = body.toByteArray();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[] { 0, 0, 0 }); frame.write(serBytes(payload, true));
        out.write(frame.toByteArray()); out.flush(); readResponse(false);
    }

    @Override public void forget() { close(); }
    /**
     * Clears connected first and swaps the field to null, so a repeated call does nothing; errors
     * while closing are ignored.
     */
    @Override public void close() { connected = false; Socket value = socket; socket = null; if (value != null) try { value.close(); } catch (IOException ignored) {} }
}
