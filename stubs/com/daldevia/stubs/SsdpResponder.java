/*
 * Stands in for a TV answering SSDP discovery: joins 239.255.255.250:1900 on the interface that
 * holds host and answers each M-SEARCH for "ssdp:discover" to its sender, echoing the search
 * target it asked for and pointing at host. Each search is recorded.
 */
package com.daldevia.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SsdpResponder {
  /** Each M-SEARCH received, as text. */
  public final List<String> searches = new CopyOnWriteArrayList<>();
  private final MulticastSocket socket;

  public SsdpResponder(String host) throws IOException {
    socket = new MulticastSocket(1900);
    socket.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 0),
        NetworkInterface.getByInetAddress(InetAddress.getByName(host)));
    Thread thread = new Thread(() -> {
      byte[] buffer = new byte[4096];
      while (!socket.isClosed()) {
        try {
          DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
          socket.receive(packet);
          String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
          if (!request.startsWith("M-SEARCH * ") || !request.contains("\"ssdp:discover\"")) continue;
          searches.add(request);
          String target = "ssdp:all";
          for (String line : request.split("\r\n"))
            if (line.regionMatches(true, 0, "ST:", 0, 3)) target = line.substring(3).trim();
          byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://" + host
              + ":8060/\r\nST: " + target + "\r\nUSN: uuid:stand-in-tv::" + target + "\r\n\r\n")
              .getBytes(StandardCharsets.US_ASCII);
          socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
        } catch (IOException ignored) {
          // closed by stop()
        }
      }
    }, "SSDP stand-in");
    thread.setDaemon(true);
    thread.start();
  }

  public void stop() { socket.close(); }
}
