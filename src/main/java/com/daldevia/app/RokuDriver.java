/*
 * Controls a Roku device over HTTP on port 8060, opening a fresh socket for each request. connect
 * reads device-info, checks that it looks like a Roku, and records the TV flag and name before
 * marking the driver connected. command refuses to run until then, and supports uses the TV flag
 * to hide power, volume and channel keys.
 */
package com.daldevia.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class RokuDriver implements TvConnection {
  private static final int PORT = 8060;
  /**
   * Both play and pause send Play.
   */
  private static final Map<String, String> KEYS = new HashMap<>();
  static {
    String[][] supported = {{"power", "PowerOff"}, {"up", "Up"}, {"down", "Down"}, {"left", "Left"}, {"right", "Right"}, {"ok", "Select"}, {"back", "Back"}, {"home", "Home"}, {"vol_up", "VolumeUp"}, {"vol_down", "VolumeDown"}, {"mute", "VolumeMute"}, {"ch_up", "ChannelUp"}, {"ch_down", "ChannelDown"}, {"info", "Info"}, {"play", "Play"}, {"pause", "Play"}};
    for (String[] pair : supported) KEYS.put(pair[0], pair[1]);
  }
  private final String ip; private volatile boolean connected = false; private volatile boolean tv = false; private String name = "";

  public RokuDriver(String ip) { this.ip = ip; }
  @Override public boolean connected() { return connected; }
  public boolean isTv() { return tv; }

  @Override public boolean supports(String key) {
    // Power, volume and channel keys only work on Roku TVs, not on streaming boxes.
    if (KEYS.containsKey(key)) return !("power".equals(key) || key.startsWith("vol_") || "mute".equals(key) || key.startsWith("ch_")) || tv;
    // Keys outside the map pass only as a single digit, so null or "10" return false.
    return key != null && key.matches("[0-9]");
  }

  private String request(String method, String path, byte[] body) throws Exception {
    // Checked before any socket opens, so a public address fails without network traffic.
    if (!TvWebSocket.privateIp(ip)) throw new IOException("private_network_address_required");
    Socket socket = new Socket(); socket.connect(new InetSocketAddress(ip, PORT), 5000); socket.setSoTimeout(5000);
    try {
      OutputStream out = socket.getOutputStream();
      // Connection: close lets the loop below read until the device ends the stream.
      String head = method+" "+path+" HTTP/1.1\r\nHost: "+ip+":"+PORT+"\r\nUser-Agent: DaldeVia/1.0\r\nAccept: */*\r\nContent-Length: "+body.length+"\r\nConnection: close\r\n\r\n";
      out.write(head.getBytes(StandardCharsets.US_ASCII)); out.write(body); out.flush();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(); InputStream in = socket.getInputStream(); byte[] chunk = new byte[4096]; int read, total = 0;
      while ((read = in.read(chunk)) != -1) { total += read; if (total > 256*1024) throw new IOException("roku_response_too_large"); buffer.write(chunk,0,read); }
      // Assumes a status line like "HTTP/1.1 200 OK": the code starts at index 9 and runs to the
      // next space, giving 200.
      String response = buffer.toString("UTF-8"); int sp = response.indexOf(' ', 9); if (sp < 0) throw new IOException("roku_bad_response");
      int status = Integer.parseInt(response.substring(9, sp).trim());
      // RemoteErrors classifies pairing_rejected as rejected and tv_rejected_command as
      // connection_failed.
      if (status < 200 || status >= 300) throw new IOException(status == 401 || status == 403 ? "pairing_rejected" : "tv_rejected_command");
      int headerEnd = response.indexOf("\r\n\r\n"); return headerEnd < 0 ? "" : response.substring(headerEnd + 4);
    } finally { socket.close(); }
  }

  @Override public void connect() throws Exception {
    String xml = request("GET", "/query/device-info", new byte[0]); String lower = xml.toLowerCase(Locale.ROOT);
    // Any response containing "roku" or a model-number tag, in any letter case, is accepted.
    if (!(lower.contains("<vendor-name>roku") || lower.contains("<model-number>") || lower.contains("roku"))) throw new IOException("roku_identity_unconfirmed");
    tv = lower.contains("<is-tv>true</is-tv>");
    int a = xml.indexOf("<friendly-device-name>"), b = xml.indexOf("</friendly-device-name>");
    if (a >= 0 && b > a) name = xml.substring(a + "<friendly-device-name>".length(), b);
    // Set last so a failed request or identity check leaves the driver disconnected.
    connected = true;
  }
  public String deviceName() { return name; }
  @Override public synchronized void command(String key) throws Exception {
    if (!connected) throw new IOException("tv_not_connected"); if (!supports(key)) throw new IOException("unsupported_button");
    // Digits have no named key and are sent as literal characters.
    String roku = KEYS.get(key); if (roku == null) roku = "Lit_" + key;
    request("POST", "/keypress/" + roku, new byte[0]);
  }
  @Override public void forget() { close(); }
  /**
   * Only clears the flag, since no socket stays open between requests.
   */
  @Override public void close() { connected = false; }
}
