/*
 * Stands in for an Android TV's remote service (Android TV Remote v2): TLS with a self-signed
 * RSA certificate that asks for the client's certificate, 6467 for pairing and 6466 for control.
 * Each message is a protobuf framed by a varint length.
 * Pairing messages carry protocol 2 and status 200 in fields 1 and 2: 10 is answered with 11;
 * 20 with the hexadecimal (type 3) encodings among the client's; 30 with 31, after which the TV
 * shows a new code (field code): a random second and third byte, and as first byte the first
 * byte of the SHA-256 over the client's RSA modulus and exponent, this TV's, and those two
 * bytes. 40 whose secret equals that hash gets 41 and pairs the client's key; anything else
 * gets status 400.
 * Control, for paired keys only: configure (1) with the feature bits, active (2) once the client
 * answered it, start (40) once it answered that; then each key injection (10) is recorded by key
 * code, and a ping (8) goes out after 5 s of silence.
 */
package com.daldevia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public final class AndroidTv {
  /** Feature bits offered: ping, key injection, power, volume. */
  public static final int FEATURES = 1 | 2 | 32 | 64;
  public final SelfSignedTls tls;
  /** Key code of each key injection received, in order. */
  public final List<Long> keys = new CopyOnWriteArrayList<>();
  /** The code the TV shows for the pairing in progress, else null. */
  public volatile String code;
  /** Moduli of the paired clients' keys. */
  private final Set<BigInteger> paired = ConcurrentHashMap.newKeySet();
  private final List<SSLServerSocket> servers = new ArrayList<>();
  private final SecureRandom random = new SecureRandom();

  public AndroidTv(String host) throws Exception {
    tls = new SelfSignedTls("Android TV");
    listen(host, 6467, this::pair);
    listen(host, 6466, this::control);
  }

  public void stop() throws IOException { for (SSLServerSocket server : servers) server.close(); }

  private interface Session { void run(SSLSocket socket, PublicKey client) throws Exception; }

  private void listen(String host, int port, Session session) throws IOException {
    SSLServerSocket server = (SSLServerSocket) tls.context.getServerSocketFactory().createServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(host, port));
    server.setNeedClientAuth(true);
    servers.add(server);
    daemon(() -> {
      while (!server.isClosed()) {
        try {
          SSLSocket socket = (SSLSocket) server.accept();
          daemon(() -> {
            try (SSLSocket open = socket) {
              session.run(open, open.getSession().getPeerCertificates()[0].getPublicKey());
            } catch (Exception ignored) {
              // the client went away or failed the handshake
            }
          });
        } catch (IOException ignored) {
          // closed by stop()
        }
      }
    });
  }

  private static void daemon(Runnable body) {
    Thread thread = new Thread(body, "AndroidTv stand-in");
    thread.setDaemon(true);
    thread.start();
  }

  private void pair(SSLSocket socket, PublicKey client) throws Exception {
    InputStream in = socket.getInputStream();
    OutputStream out = socket.getOutputStream();
    byte[] secret = null;
    while (true) {
      Map<Integer, List<Object>> message = decode(readFrame(in));
      byte[] reply = null;
      boolean valid = number(message, 1) == 2 && number(message, 2) == 200;
      if (valid && message.containsKey(10)) reply = field(11, new byte[0]);
      else if (valid && message.containsKey(20)) {
        ByteArrayOutputStream hex = new ByteArrayOutputStream();
        for (Object encoding : decode(bytes(message, 20)).getOrDefault(1, List.of()))
          if (encoding instanceof byte[] && number(decode((byte[]) encoding), 1) == 3) hex.write(field(2, (byte[]) encoding));
        reply = field(20, hex.toByteArray());
      } else if (valid && message.containsKey(30)) {
        byte[] nonce = new byte[2];
        random.nextBytes(nonce);
        secret = hash(client, nonce);
        code = String.format(Locale.ROOT, "%02X%02X%02X", secret[0], nonce[0], nonce[1]);
        reply = field(31, new byte[0]);
      } else if (valid && message.containsKey(40) && secret != null
          && Arrays.equals(bytes(decode(bytes(message, 40)), 1), secret)) {
        paired.add(((RSAPublicKey) client).getModulus());
        code = null;
        reply = field(41, new byte[0]);
      }
      writeFrame(out, join(number(1, 2), number(2, reply == null ? 400 : 200), reply == null ? new byte[0] : reply));
    }
  }

  private void control(SSLSocket socket, PublicKey client) throws Exception {
    if (!paired.contains(((RSAPublicKey) client).getModulus())) return;
    InputStream in = socket.getInputStream();
    OutputStream out = socket.getOutputStream();
    writeFrame(out, field(1, number(1, FEATURES)));
    boolean started = false;
    long pings = 0;
    socket.setSoTimeout(5000);
    while (true) {
      Map<Integer, List<Object>> message;
      try {
        message = decode(readFrame(in));
      } catch (SocketTimeoutException quiet) {
        writeFrame(out, field(8, number(1, ++pings)));
        continue;
      }
      if (message.containsKey(1)) writeFrame(out, field(2, number(1, number(decode(bytes(message, 1)), 1))));
      else if (message.containsKey(2) && !started) {
        started = true;
        writeFrame(out, field(40, number(1, 1)));
      } else if (message.containsKey(10) && started) keys.add(number(decode(bytes(message, 10)), 1));
    }
  }

  /** SHA-256 over the client's modulus and exponent, this TV's, then the two code bytes. */
  private byte[] hash(PublicKey client, byte[] nonce) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    for (RSAPublicKey key : new RSAPublicKey[] {(RSAPublicKey) client, (RSAPublicKey) tls.pair.getPublic()}) {
      digest.update(unsigned(key.getModulus()));
      digest.update(unsigned(key.getPublicExponent()));
    }
    return digest.digest(nonce);
  }

  private static byte[] unsigned(BigInteger value) {
    byte[] raw = value.toByteArray();
    return raw[0] == 0 && raw.length > 1 ? Arrays.copyOfRange(raw, 1, raw.length) : raw;
  }

  // Protobuf wire format: just varints (type 0) and length-delimited fields (type 2).

  private static void varint(ByteArrayOutputStream out, long value) {
    for (; (value & ~0x7FL) != 0; value >>>= 7) out.write((int) (value & 0x7F) | 0x80);
    out.write((int) value);
  }

  private static long varint(InputStream in) throws IOException {
    long value = 0;
    for (int shift = 0; ; shift += 7) {
      int b = in.read();
      if (b < 0) throw new EOFException();
      value |= (long) (b & 0x7F) << shift;
      if ((b & 0x80) == 0) return value;
    }
  }

  private static byte[] number(int field, long value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    varint(out, (long) field << 3);
    varint(out, value);
    return out.toByteArray();
  }

  private static byte[] field(int field, byte[] value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    varint(out, (long) field << 3 | 2);
    varint(out, value.length);
    out.writeBytes(value);
    return out.toByteArray();
  }

  private static byte[] join(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) out.writeBytes(part);
    return out.toByteArray();
  }

  /** Field number to its values, each a Long or a byte[]. */
  private static Map<Integer, List<Object>> decode(byte[] data) throws IOException {
    Map<Integer, List<Object>> fields = new HashMap<>();
    java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(data);
    while (in.available() > 0) {
      long tag = varint(in);
      Object value;
      if ((tag & 7) == 0) value = varint(in);
      else if ((tag & 7) == 2) value = in.readNBytes((int) varint(in));
      else throw new IOException("unexpected wire type " + (tag & 7));
      fields.computeIfAbsent((int) (tag >>> 3), k -> new ArrayList<>()).add(value);
    }
    return fields;
  }

  private static long number(Map<Integer, List<Object>> message, int field) {
    List<Object> values = message.get(field);
    return values != null && values.get(0) instanceof Long ? (Long) values.get(0) : -1;
  }

  private static byte[] bytes(Map<Integer, List<Object>> message, int field) {
    List<Object> values = message.get(field);
    return values != null && values.get(0) instanceof byte[] ? (byte[]) values.get(0) : new byte[0];
  }

  private static byte[] readFrame(InputStream in) throws IOException {
    int length = (int) varint(in);
    byte[] frame = in.readNBytes(length);
    if (frame.length < length) throw new EOFException();
    return frame;
  }

  private static void writeFrame(OutputStream out, byte[] frame) throws IOException {
    ByteArrayOutputStream whole = new ByteArrayOutputStream();
    varint(whole, frame.length);
    whole.writeBytes(frame);
    out.write(whole.toByteArray());
    out.flush();
  }
}
