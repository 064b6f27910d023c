/*
 * Stands in for a Samsung Tizen TV's remote-control socket: WebSocket on 8001 and, with a
 * self-signed certificate, on 8002. On /api/v2/channels/samsung.remote.control a client that
 * brings no token is approved and handed a new one in ms.channel.connect; a token handed out
 * before is accepted again, any other gets ms.channel.unauthorized. Each ms.remote.control key
 * is recorded.
 */
package com.daldevia.stubs;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public final class SamsungTv {
  public final SelfSignedTls tls;
  /** DataOfCmd of each ms.remote.control received, in order. */
  public final List<String> keys = new CopyOnWriteArrayList<>();
  /** Tokens handed out, in order. */
  public final List<String> tokens = new CopyOnWriteArrayList<>();
  private final SecureRandom random = new SecureRandom();
  private final Channel plain, secure;

  public SamsungTv(String host) throws Exception {
    tls = new SelfSignedTls("Samsung TV");
    plain = new Channel(new InetSocketAddress(host, 8001));
    secure = new Channel(new InetSocketAddress(host, 8002));
    secure.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls.context));
    plain.begin();
    secure.begin();
  }

  public void stop() throws InterruptedException {
    plain.stop();
    secure.stop();
  }

  private final class Channel extends WebSocketServer {
    private final CompletableFuture<Void> started = new CompletableFuture<>();

    Channel(InetSocketAddress address) {
      super(address);
      setReuseAddr(true);
    }

    void begin() throws Exception {
      start();
      started.get(10, TimeUnit.SECONDS);
    }

    @Override public void onStart() { started.complete(null); }

    @Override public void onError(WebSocket socket, Exception e) { if (socket == null) started.completeExceptionally(e); }

    @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) {}

    @Override public void onOpen(WebSocket socket, ClientHandshake handshake) {
      URI uri = URI.create(handshake.getResourceDescriptor());
      if (!"/api/v2/channels/samsung.remote.control".equals(uri.getPath())) { socket.close(1008); return; }
      String token = null;
      if (uri.getRawQuery() != null) for (String part : uri.getRawQuery().split("&"))
        if (part.startsWith("token=")) token = URLDecoder.decode(part.substring(6), StandardCharsets.UTF_8);
      if (token != null && !tokens.contains(token)) {
        socket.send("{\"event\":\"ms.channel.unauthorized\"}");
        return;
      }
      if (token == null) {
        token = new BigInteger(64, random).toString(16);
        tokens.add(token);
      }
      socket.send("{\"event\":\"ms.channel.connect\",\"data\":{\"token\":\"" + token + "\"}}");
    }

    @Override public void onMessage(WebSocket socket, String text) {
      try {
        JSONObject message = new JSONObject(text);
        if ("ms.remote.control".equals(message.optString("method")))
          keys.add(message.getJSONObject("params").getString("DataOfCmd"));
      } catch (Exception ignored) {
        // not a JSON message: nothing to record
      }
    }
  }
}
