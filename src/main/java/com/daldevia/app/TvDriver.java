/*
 * Controls a TV over WebSockets using one of two protocols chosen by brand. One is a token channel
 * whose button presses get no reply; the other is an ssap request/response protocol. connect opens
 * the main socket, completes pairing and saves the returned credential in SecurePrefs. It then
 * starts a reader thread that fills the responses queue, which request drains by matching reply
 * ids. command, insertText and launchApp build on request, and some buttons travel over a second
 * pointer socket that is opened on first use. close shuts both sockets, and forget also drops the
 * credential.
 */
package com.daldevia.app;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TvDriver implements TvConnection {
    private final String ip, brand, pin; private final boolean secure; private final SecurePrefs secrets;
    private volatile TvWebSocket main, pointer; private int id = 1; private volatile boolean connected = false;
    /**
     * Filled only by the reader thread and drained by request; it holds at most 32 messages.
     */
    private final BlockingQueue<JSONObject> responses = new ArrayBlockingQueue<>(32);
    /**
     * Set when the reader fails, so a waiting request stops with this message instead of timing
     * out.
     */
    private volatile String readerError = null;
    public TvDriver(String ip, String brand, boolean secure, String pin, SecurePrefs secrets) { this.ip = ip; this.brand = brand; this.secure = secure; this.pin = pin; this.secrets = secrets; }
    /**
     * Brand b and ip x give "tv:b:x", so each TV and protocol keeps its own credential.
     */
    private String credentialName() { return "tv:" + brand + ':' + ip; }
    public boolean connected() { return connected; }

    public void connect() throws Exception {
        if (!TvWebSocket.privateIp(ip)) throw new IOException("private_network_address_required");
        main = new TvWebSocket();
        // Null after forget() or after SecurePrefs discarded an unreadable value; otherwise it is
        // sent with the handshake below.
        String key = secrets.get(credentialName());
        if (brand.equals("samsung")) {
            // The client name is Base64 of "DaldeVia", URL-encoded because Base64 may contain +, /
            // and =.
            String path = "/api/v2/channels/samsung.remote.control?name=" + URLEncoder.encode(TvWebSocket.base64("DaldeVia".getBytes("UTF-8")), "UTF-8");
            if (key != null) path += "&token=" + URLEncoder.encode(key, "UTF-8");
            main.open(ip, secure ? 8002 : 8001, path, secure, pin);
            boolean ok = false;
            // Reads at most 12 messages: an unauthorized event fails at once, a connect event ends
            // pairing and stores any non-empty token, and any other message is skipped.
            for (int index = 0; index < 12; index++) {
                JSONObject message = new JSONObject(main.read());
                String event = message.optString("event");
                if (event.equals("ms.channel.unauthorized")) throw new IOException("pairing_rejected");
                if (event.equals("ms.channel.connect")) {
                    JSONObject data = message.optJSONObject("data");
                    String token = data == null ? "" : data.optString("token");
                    if (!token.isEmpty()) secrets.put(credentialName(), token);
                    ok = true; break;
                }
            }
            if (!ok) throw new IOException("pairing_not_completed");
        } else if (brand.equals("")) {
            main.open(ip, secure ? 3001 : 3000, "/", secure, pin);
            JSONObject manifest = new JSONObject().put("manifestVersion",1).put("permissions", new JSONArray(new String[]{"CONTROL_AUDIO","CONTROL_INPUT_TV","CONTROL_POWER","CONTROL_DISPLAY","CONTROL_MOUSE_AND_KEYBOARD","CONTROL_INPUT_MEDIA_PLAYBACK"}));
            JSONObject payload = new JSONObject().put("forcePairing",false).put("pairingType","PROMPT").put("manifest",manifest);
            if (key != null) payload.put("client-key",key);
            main.send(new JSONObject().put("", "register_0").put("type","register").put("payload",payload).toString());
            boolean ok = false;
            // Reads up to 15 messages: an error type rejects, other types are skipped, and a
            // registered message must carry a non-empty client-key, which replaces the stored one.
            for (int index = 0; index < 15; index++) {
                JSONObject message = new JSONObject(main.read());
                if (message.optString("type").equals("error")) throw new IOException("pairing_rejected");
                if (!message.optString("type").equals("registered")) continue;
                String lgKey = message.getJSONObject("payload").optString("client-key");
                if (lgKey.isEmpty()) throw new IOException("pairing_missing_key");
                secrets.put(credentialName(), lgKey); ok = true; break;
            }
            if (!ok) throw new IOException("pairing_not_completed");
        } else throw new IOException("unsupported_tv_protocol");
        // Both are reset before the reader starts, because its loop runs only while connected is
        // true and a stale readerError would fail the next request.
        main.timeout(0); readerError = null; connected = true;
        // Reader is the only consumer of main.read() after connection. It queues
        // TV messages in a bounded FIFO, dropping the oldest when full.
        TvWebSocket socket = main;
        Thread reader = new Thread(() -> {
            try {
                while (connected) {
                    JSONObject message = new JSONObject(socket.read());
                    if (!responses.offer(message)) { responses.poll(); responses.offer(message); }
                }
            } catch (Exception ignored) {
                // Reached on any exception, including a message that is not JSON or a closed
                // socket.
                readerError = "tv_disconnected";
                connected = false;
            }
        }, "DaldeVia-TV");
        // Daemon, so a blocked read does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
    }

    private JSONObject request(String uri, JSONObject payload) throws Exception {
        // Ids are decimal strings counting up from 1 for each driver instance.
        String requestId = String.valueOf(id++);
        main.send(new JSONObject().put("", requestId).put("type","request").put("uri",uri).put("payload", payload == null ? new JSONObject() : payload).toString());
        // Skip unrelated responses until ours arrives or the deadline passes.
        long deadline = System.currentTimeMillis() + 7000;
        while (System.currentTimeMillis() < deadline) {
            if (readerError != null) throw new IOException(readerError);
            // Waiting in 250 ms slices means a reader failure is noticed within about that time; a
            // reply with another id is consumed and dropped.
            JSONObject message = responses.poll(250, TimeUnit.MILLISECONDS);
            if (message == null || !requestId.equals(message.optString(""))) continue;
            if ("error".equals(message.optString("type"))) throw new IOException("tv_rejected_or_permission_denied");
            JSONObject response = message.optJSONObject("payload");
            // A missing payload or a returnValue of false counts as rejection; an absent
            // returnValue counts as success.
            if (response == null || !response.optBoolean("returnValue", true)) throw new IOException("tv_rejected_command");
            return response;
        }
        throw new IOException("tv_no_acknowledgement");
    }

    public synchronized void command(String button) throws Exception {
        if (!connected) throw new IOException("not_connected");
        if (brand.equals("samsung")) {
            // On the token branch the table is rebuilt on each call, with digits 0 to 9 added by
            // the loop.
            Map<String,String> keys = new HashMap<>();
            String[][] pairs = {{"power","KEY_POWER"},{"", "KEY_UP"},{"down","KEY_DOWN"},{"left","KEY_LEFT"},{"right","KEY_RIGHT"},{"","KEY_ENTER"},{"back","KEY_RETURN"},{"home","KEY_HOME"},{"menu","KEY_MENU"},{"source","KEY_SOURCE"},{"exit","KEY_EXIT"},{"","KEY_VOLUP"},{"","KEY_VOLDOWN"},{"mute","KEY_MUTE"},{"","KEY_CHUP"},{"ch_down","KEY_CHDOWN"},{"info","KEY_INFO"},{"guide","KEY_GUIDE"},{"play","KEY_PLAY"},{"pause","KEY_PAUSE"},{"stop","KEY_STOP"}};
            for (String[] pair : pairs) keys.put(pair[0], pair[1]); for (int digit = 0; digit <= 9; digit++) keys.put(String.valueOf(digit), "KEY_"+digit);
            String key = keys.get(button); if (key == null) throw new IOException("unsupported_button");
            // Sent as a Click message; nothing waits for a reply.
            main.send(new JSONObject().put("method","ms.remote.control").put("params", new JSONObject().put("Cmd","Click").put("DataOfCmd", key).put("Option","false").put("TypeOfRemote","SendRemoteKey")).toString());
            return;
        }
        JSONObject payload = new JSONObject(); String uri = null;
        if (button.equals("power")) uri = "ssap://system/turnOff";
        if (button.equals("")) uri = "ssap://audio/volumeUp"; if (button.equals("")) uri = "ssap://audio/volumeDown";
        if (button.equals("")) uri = "ssap://tv/channelUp"; if (button.equals("ch_down")) uri = "ssap://tv/channelDown";
        // Mute toggles: it first reads the current state, then sends the opposite, costing two
        // requests.
        if (button.equals("mute")) { uri = "ssap://audio/setMute"; payload.put("mute", !request("ssap://audio/getMute", null).optBoolean("mute")); }
        if (Arrays.asList("play","pause","stop").contains(button)) uri = "ssap://media.controls/" + button;
        if (uri != null) { request(uri, payload); return; }
        // The remaining allowed buttons become named key presses on the pointer socket; any other
        // id is rejected here.
        if (!new HashSet<>(Arrays.asList("","down","left","right","","back","home","menu","source","exit","info","guide","0","1","2","3","4","5","6","7","8","9")).contains(button)) throw new IOException("unsupported_button");
        // The pointer socket is requested once and reused until close() clears it.
        if (pointer == null) {
            JSONObject answer = request("ssap://com.webos.service.networkinput/getPointerInputSocket", null);
            String socketPath = answer.getString("socketPath"); URI endpoint = new URI(socketPath);
            boolean tls = "".equals(endpoint.getScheme()); int port = endpoint.getPort();
            // The endpoint must name the same host as ip, use port 3000 or 3001 and use TLS
            // exactly when the main connection does; otherwise it is refused before any socket is
            // opened.
            if (!ip.equals(endpoint.getHost()) || (!tls && !"".equals(endpoint.getScheme())) || (port != 3000 && port != 3001) || tls != secure) throw new IOException("unexpected_pointer_endpoint");
            // The raw path and query keep the percent-encoding exactly as the TV sent it.
            String pointerPath = endpoint.getRawPath() + (endpoint.getRawQuery() == null ? "" : "?" + endpoint.getRawQuery());
            pointer = new TvWebSocket(); pointer.open(ip, port, pointerPath, tls, pin);
        }
        // source becomes INPUT, and other ids are upper-cased, so back becomes BACK and 5 stays 5.
        String name = button.equals("") ? "ENTER" : button.equals("source") ? "INPUT" : button.toUpperCase(Locale.ROOT);
        // Each press is a text message of key:value lines ended by a blank line.
        pointer.send("type:button\nname:" + name + "\n\n");
    }

    // WebOS-only commands; other protocols are rejected.
    public void insertText(String text) throws Exception {
        if (!"".equals(brand)) throw new IOException("unsupported_tv_protocol");
        if (!connected) throw new IOException("not_connected");
        // Null, blank and over-500-character text is refused before any request is sent.
        if (text == null || text.trim().isEmpty() || text.length() > 500) throw new IOException("invalid_text");
        request("ssap://com.webos.service.ime/insertText", new JSONObject().put("text", text).put("replace", false));
    }

    public void launchApp(String appId) throws Exception {
        if (!"".equals(brand)) throw new IOException("unsupported_tv_protocol");
        if (!connected) throw new IOException("not_connected");
        if (appId == null || !appId.matches("")) throw new IOException("invalid_app");
        request("ssap://system.launcher/launch", new JSONObject().put("", appId));
    }

    /**
     * Dropping the credential first means the next connect sends no token or client-key and pairs
     * anew.
     */
    public void forget() { secrets.remove(credentialName()); close(); }
    /**
     * connected is cleared first so the reader loop ends, and both fields are nulled so a later
     * connection opens a fresh pointer socket.
     */
    public void close() { connected = false; TvWebSocket mainSocket=main,pointerSocket=pointer; if(mainSocket!=null)mainSocket.close(); if(pointerSocket!=null)pointerSocket.close(); main=null; pointer=null; }
}
