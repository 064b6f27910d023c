/*
 * Sends HTTP requests to one base URL and returns the response body as text or bytes. The public
 * helpers differ in method, body, content type and credential. post, get and delete send a
 * customer bearer token; privateJson, upload and privateBytes send an X-Request-Key; getOAuth
 * sends an X-Handoff-Key. Every helper except getOAuth goes through request, which reads the
 * answer under a 2 MiB cap and turns any status of 400 or more into HttpError. jsonString pulls
 * one string field out of a response without a JSON parser.
 */
package com.daldevia.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class Api {
  /**
   * Read each time a URL is built, so assigning it redirects all later requests; paths are
   * appended as they are, so they need a leading slash.
   */
  public static String BASE_URL = "https://app.repairshop.example";

  /**
   * Keeps the status code and raw error body for callers to branch on; the message reads like
   * "HTTP 404: <body>".
   */
  public static final class HttpError extends IOException {
    public final int code;
    public final String body;

    public HttpError(int code, String body) {
      super("HTTP " + code + ": " + body);
      this.code = code;
      this.body = body;
    }
  }

  public static String getOAuth(String path, String handoffKey) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
    try {
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(20000);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("X-Handoff-Key", handoffKey);
      int code = connection.getResponseCode();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // The error stream is null when the server sends no error body; the loop is then skipped and
      // the body is empty.
      try (InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
        byte[] buffer = new byte[4096];
        while (input != null) {
          int read = input.read(buffer);
          if (read == -1) break;
          output.write(buffer, 0, read);
        }
      }
      if (code >= 400) throw new HttpError(code, new String(output.toByteArray(), StandardCharsets.UTF_8));
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      connection.disconnect();
    }
  }

  public static String post(String path, String json, String token) throws IOException {
    return new String(
        request("POST", path, json == null ? null : json.getBytes(StandardCharsets.UTF_8),
            token, null, "application/json; charset=utf-8"), StandardCharsets.UTF_8);
  }

  public static String delete(String path, String token) throws IOException {
    return new String(request("DELETE", path, null, token, null, null), StandardCharsets.UTF_8);
  }

  public static String get(String path, String token) throws IOException {
    return new String(request("GET", path, null, token, null, null), StandardCharsets.UTF_8);
  }

  /**
   * Works like post, but authenticates with X-Request-Key instead of a bearer token, and the
   * caller chooses the method.
   */
  public static String privateJson(String method, String path, String json, String requestKey) throws IOException {
    return new String(request(method, path, json == null ? null : json.getBytes(StandardCharsets.UTF_8),
        null, requestKey, "application/json; charset=utf-8"), StandardCharsets.UTF_8);
  }

  public static String upload(String path, byte[] body, String requestKey) throws IOException {
    return new String(request("POST", path, body, null, requestKey, "image/jpeg"), StandardCharsets.UTF_8);
  }

  public static byte[] privateBytes(String path, String requestKey) throws IOException {
    return request("GET", path, null, null, requestKey, null);
  }

  private static byte[] request(String method, String path, byte[] body, String customerToken,
                                String requestKey, String contentType) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
    try {
      connection.setRequestMethod(method);
      connection.setConnectTimeout(10000);
      // Paths under /api/assistant/ get a 35 s read timeout instead of 20 s; the connect timeout
      // is 10 s for all paths.
      connection.setReadTimeout(path.startsWith("/api/assistant/") ? 35000 : 20000);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/json");
      if (customerToken != null) {
        connection.setRequestProperty("Authorization", "Bearer " + customerToken);
      }
      if (requestKey != null) {
        connection.setRequestProperty("X-Request-Key", requestKey);
      }
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        // Fixed-length mode sends a Content-Length equal to the byte count and streams the body
        // without buffering it again.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body);
        }
      }
      int code = connection.getResponseCode();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
        byte[] buffer = new byte[4096];
        while (input != null) {
          int read = input.read(buffer);
          if (read == -1) break;
          output.write(buffer, 0, read);
          // The check runs after each chunk, so a response fails once it passes 2,097,152 bytes,
          // after at most one extra 4 KiB read.
          if (output.size() > 2 * 1024 * 1024) throw new IOException("Response too large");
        }
      }
      if (code >= 400) {
        throw new HttpError(code, new String(output.toByteArray(), StandardCharsets.UTF_8));
      }
      return output.toByteArray();
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Finds the first "key":" with no space after the colon, then scans to the next quote, skipping
   * the character after each backslash. Escapes are kept as they are: for {"a":"x\"y"} and key a
   * it returns x\"y. Returns null when the marker is absent, and reads to the end of the text when
   * no closing quote follows.
   */
  public static String jsonString(String json, String key) {
    String marker = "\"" + key + "\":\"";
    int start = json.indexOf(marker);
    if (start < 0) return null;
    int index = start + marker.length();
    while (index < json.length() && json.charAt(index) != '"') {
      if (json.charAt(index) == '\\') index++;
      index++;
    }
    return json.substring(start + marker.length(), index);
  }
}
