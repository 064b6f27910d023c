/*
 * Stands in for a Roku's control protocol (ECP, HTTP on 8060): GET /query/device-info answers
 * XML with vendor, model, friendly name and is-tv for what this device is set to be (a Roku TV
 * or a streaming box), and each POST /keypress/{key} is recorded.
 */
package com.daldevia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RokuTv {
  /** The {key} of each keypress received, in order. */
  public final List<String> keys = new CopyOnWriteArrayList<>();
  /** True for a Roku TV, false for a streaming box. */
  public volatile boolean tv;
  private final HttpServer server;

  public RokuTv(String host, boolean tv) throws IOException {
    this.tv = tv;
    server = HttpServer.create(new InetSocketAddress(host, 8060), 0);
    server.createContext("/query/device-info", exchange -> {
      boolean isTv = this.tv;
      answer(exchange, "GET".equals(exchange.getRequestMethod()) ? 200 : 405,
          "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<device-info><vendor-name>Roku</vendor-name>"
          + "<model-name>" + (isTv ? "Roku TV" : "Roku Express") + "</model-name>"
          + "<model-number>" + (isTv ? "7000X" : "3930X") + "</model-number>"
          + "<friendly-device-name>" + (isTv ? "Living room Roku TV" : "Bedroom Roku Express") + "</friendly-device-name>"
          + "<is-tv>" + isTv + "</is-tv></device-info>");
    });
    server.createContext("/keypress/", exchange -> {
      boolean post = "POST".equals(exchange.getRequestMethod());
      if (post) keys.add(exchange.getRequestURI().getPath().substring("/keypress/".length()));
      answer(exchange, post ? 200 : 405, "");
    });
    server.start();
  }

  private static void answer(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  public void stop() { server.stop(0); }
}
