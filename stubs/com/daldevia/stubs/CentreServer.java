/*
 * Stands in for the repair centre's server, which the app reaches through Api.BASE_URL. It listens
 * on 127.0.0.1, keeps requests and photos in memory, and computes each answer from what it is
 * sent. Its config and tips are the plain data files config.json and tips.json beside this file
 * (read from stubs/com/daldevia/stubs/ under the working directory); the "more" page is built
 * from the config, and the assistant's AI service is a plain reply made here. The centre staff's side is
 * one hook, POST /center/requests/{id}, that merges status, cost, workcard, appointment and
 * payment into a request. The account endpoints are added by CentreAccounts through handle().
 */
package com.daldevia.stubs;

import com.daldevia.app.Validation;
import com.daldevia.app.WorkingHours;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CentreServer {
  /** The listening server; contexts registered here take the longer, more specific prefix. */
  public final HttpServer http;
  /** Requests by requestId, in booking order; guard with synchronized (server). */
  public final Map<String, Req> requests = new LinkedHashMap<>();
  public final JSONObject config;

  /** A route's body; anything it throws is answered with 500. */
  public interface Route { void serve(HttpExchange exchange) throws Exception; }

  /** One booked request: what was sent, and what the staff and the customer changed since. */
  public static final class Req {
    public final String id, token, manageKey, clientKey;
    /** The booking body as sent (name, phone, device, issue, address, paymentMethod, ...). */
    public final JSONObject booking;
    public String status = "received";
    public JSONObject payment, cost, appointment, workcard;
    public final JSONArray events = new JSONArray();
    public boolean feedbackSubmitted, cancelRequested;
    public JSONObject feedback;
    /** Photo bytes by photo_id, in upload order. */
    public final Map<String, byte[]> photos = new LinkedHashMap<>();

    Req(String id, String token, String manageKey, String clientKey, JSONObject booking) throws Exception {
      this.id = id; this.token = token; this.manageKey = manageKey; this.clientKey = clientKey;
      this.booking = booking;
      payment = new JSONObject().put("method", booking.optString("paymentMethod")).put("confirmed", false);
    }

    public String device() { return booking.optString("device"); }
    public String issue() { return booking.optString("issue"); }
  }

  /** Listens on 127.0.0.1 at port (0 picks a free one). */
  public CentreServer(int port) throws Exception {
    config = new JSONObject(read("config.json"));
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.setExecutor(Executors.newCachedThreadPool());
    handle("/", this::route);
    new CentreAccounts(this);
    http.start();
  }

  /** For example http://127.0.0.1:40123, the value for Api.BASE_URL. */
  public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

  public void stop() { http.stop(0); }

  /** Runs the stand-in on its own, on the port in the system property centre.port (default: any free one), and prints its URL. */
  public static void main(String[] args) throws Exception {
    System.out.println(new CentreServer(Integer.getInteger("centre.port", 0)).url());
  }

  /** Registers route for every path starting with prefix (the longest matching prefix wins). */
  public void handle(String prefix, Route route) {
    http.createContext(prefix, exchange -> {
      try { route.serve(exchange); }
      catch (Exception e) { e.printStackTrace(); send(exchange, 500, "application/json", "{\"error\":\"server_error\"}".getBytes(StandardCharsets.UTF_8)); }
      finally { exchange.close(); }
    });
  }

  /** The request with this tracking token, or null. */
  public Req byToken(String token) {
    synchronized (this) {
      for (Req r : requests.values()) if (r.token.equals(token)) return r;
      return null;
    }
  }

  /** The request's tracking answer, as GET /api/track/{token} gives it. */
  public JSONObject track(Req r) throws Exception {
    return new JSONObject().put("requestId", r.id).put("status", r.status).put("device", r.device())
        .put("payment", r.payment).put("feedbackSubmitted", r.feedbackSubmitted)
        .put("cost", r.cost).put("cancelRequested", r.cancelRequested)
        .put("appointment", r.appointment).put("events", r.events).put("historyComplete", true);
  }

  private static final Pattern TRACK = Pattern.compile("/api/track/([^/]+)(/[a-z-]+)?");
  private static final Pattern PRIVATE = Pattern.compile("/api/private/([^/]+)/(photos|workcard|appointment)(?:/([^/]+))?");
  private static final Pattern CENTER = Pattern.compile("/center/requests/([^/]+)");
  private final SecureRandom random = new SecureRandom();
  /** Times of the assistant messages answered in the last minute. */
  private final ArrayDeque<Long> asked = new ArrayDeque<>();

  private synchronized void route(HttpExchange x) throws Exception {
    String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
    Matcher m;
    if (path.equals("/") && "view=more&embed=1".equals(x.getRequestURI().getQuery())) more(x);
    else if (path.equals("/api/config")) send(x, 200, config);
    else if (path.equals("/api/tips/today")) tips(x);
    else if (path.equals("/api/book") && method.equals("POST")) book(x, body(x));
    else if ((m = TRACK.matcher(path)).matches()) track(x, byToken(m.group(1)), m.group(2));
    else if ((m = PRIVATE.matcher(path)).matches()) {
      Req r = requests.get(m.group(1));
      if (r == null || !r.manageKey.equals(x.getRequestHeaders().getFirst("X-Request-Key"))) error(x, 403, "forbidden");
      else if (m.group(2).equals("photos")) photos(x, method, r, m.group(3));
      else if (m.group(2).equals("workcard")) send(x, 200, new JSONObject().put("workcard", r.workcard));
      else appointment(x, r, body(x));
    }
    else if (path.equals("/api/assistant/status"))
      send(x, 200, new JSONObject().put("enabled", config.getJSONObject("chatbot").optBoolean("enabled")));
    else if (path.equals("/api/assistant/message") && method.equals("POST")) assistant(x, body(x));
    else if ((m = CENTER.matcher(path)).matches() && method.equals("POST") && requests.containsKey(m.group(1)))
      staff(x, requests.get(m.group(1)), body(x));
    else error(x, 404, "not_found");
  }

  /** Today's tips: up to three from tips.json, starting at a place that moves with the date. */
  private void tips(HttpExchange x) throws Exception {
    JSONArray all = new JSONArray(read("tips.json")), today = new JSONArray();
    int first = LocalDate.now(ZoneId.of("Africa/Cairo")).getDayOfYear();
    for (int i = 0; i < Math.min(3, all.length()); i++) today.put(all.getString((first + i) % all.length()));
    send(x, 200, new JSONObject().put("status", today.length() > 0 ? "ok" : "empty").put("tips", today));
  }

  /** Validation.requireFields decides; a clientKey seen before gives its request back. */
  private void book(HttpExchange x, JSONObject b) throws Exception {
    if (Validation.requireFields(b.optString("name"), b.optString("phone"), b.optString("device"),
        b.optString("issue"), b.optString("address"), b.optString("paymentMethod")) != null) {
      error(x, 400, "invalid_booking");
      return;
    }
    Req r = null;
    for (Req old : requests.values()) if (!b.optString("clientKey").isEmpty() && old.clientKey.equals(b.optString("clientKey"))) r = old;
    if (r == null) {
      r = new Req("R-" + (1001 + requests.size()), code(12, "ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789"),
          code(32, "0123456789abcdef"), b.optString("clientKey"), b);
      r.events.put(event("received"));
      requests.put(r.id, r);
    }
    send(x, 200, new JSONObject().put("requestId", r.id).put("token", r.token).put("manageKey", r.manageKey));
  }

  private void track(HttpExchange x, Req r, String action) throws Exception {
    if (r == null) { error(x, 404, "not_found"); return; }
    if (action == null) { send(x, 200, track(r)); return; }
    JSONObject b = body(x);
    if (action.equals("/feedback")) {
      if (!r.status.equals("delivered") || r.feedbackSubmitted) { error(x, 409, "not_allowed"); return; }
      if (b.optInt("rating") < 1 || b.optInt("rating") > 5) { error(x, 400, "invalid_rating"); return; }
      r.feedbackSubmitted = true;
      r.feedback = b;
    } else if (action.equals("/cost-response")) {
      String decision = b.optString("decision");
      if (!decision.equals("approved") && !decision.equals("rejected")) { error(x, 400, "invalid_decision"); return; }
      if (!r.status.equals("awaiting_approval") || r.cost == null || !r.cost.isNull("approved")) { error(x, 409, "not_allowed"); return; }
      r.cost.put("approved", decision.equals("approved"));
    } else if (action.equals("/cancel-request")) {
      if (r.cancelRequested || !Arrays.asList("received", "diagnosed", "awaiting_approval").contains(r.status)) { error(x, 409, "not_allowed"); return; }
      r.cancelRequested = true;
    } else { error(x, 404, "not_found"); return; }
    send(x, 200, track(r));
  }

  /** Up to three JPEG photos a request, each under its own random photo_id. */
  private void photos(HttpExchange x, String method, Req r, String photoId) throws Exception {
    if (photoId == null && method.equals("POST")) {
      if (!"image/jpeg".equals(x.getRequestHeaders().getFirst("Content-Type"))) { error(x, 400, "not_jpeg"); return; }
      if (r.photos.size() >= 3) { error(x, 409, "too_many_photos"); return; }
      String id = code(16, "0123456789abcdef");
      r.photos.put(id, bytes(x));
      send(x, 200, new JSONObject().put("photo_id", id));
    } else if (photoId == null) {
      JSONArray list = new JSONArray();
      for (String id : r.photos.keySet()) list.put(new JSONObject().put("photo_id", id));
      send(x, 200, new JSONObject().put("photos", list));
    } else if (!r.photos.containsKey(photoId)) error(x, 404, "not_found");
    else if (method.equals("DELETE")) { r.photos.remove(photoId); send(x, 200, new JSONObject().put("deleted", photoId)); }
    else send(x, 200, "image/jpeg", r.photos.get(photoId));
  }

  /** The customer's answer to the appointment at the revision they saw. */
  private void appointment(HttpExchange x, Req r, JSONObject b) throws Exception {
    String decision = b.optString("decision");
    if (!decision.equals("accept") && !decision.equals("change_requested")) { error(x, 400, "invalid_decision"); return; }
    if (r.appointment == null || r.appointment.optInt("revision") != b.optInt("revision", -1)) { error(x, 409, "stale_revision"); return; }
    r.appointment.put("state", decision.equals("accept") ? "confirmed" : "change_requested")
        .put("note", b.optString("note")).put("revision", r.appointment.optInt("revision") + 1);
    send(x, 200, new JSONObject().put("appointment", r.appointment));
  }

  /** The centre's own facts when the question names one, else the plain AI stand-in's reply. */
  private void assistant(HttpExchange x, JSONObject b) throws Exception {
    String message = b.optString("message").trim();
    if (message.length() < 2 || message.length() > 900 || !b.optBoolean("privacyAccepted")
        || message.replaceAll("[\\s-]", "").matches(".*[0-9\u0660-\u0669]{7,}.*")) {
      error(x, 400, "invalid_message");
      return;
    }
    long now = System.currentTimeMillis();
    while (!asked.isEmpty() && asked.peekFirst() < now - 60_000) asked.pollFirst();
    if (asked.size() >= 5) { error(x, 429, "rate_limited"); return; }
    asked.addLast(now);
    String facts = null;
    if (asks(message, "بتفتح|تفتحوا|مفتوحين|بتقفل|تقفلوا")) facts = WorkingHours.text(config.optJSONObject("workingHours"));
    else if (asks(message, "نكلم|اكلمكم|أكلمكم|نتصل|الرقم|تليفونكم|واتس")) {
      JSONObject c = config.getJSONObject("contact");
      facts = "تليفون الحجز: " + c.optString("phone") + "\nالدعم الفني: " + c.optString("supportPhone")
          + "\nواتساب: " + c.optString("whatsapp").replaceFirst("^20", "0");
    } else if (asks(message, "بتصلح|تصلح|تصليح|خدمات")) {
      StringBuilder list = new StringBuilder("خدمات المركز:");
      JSONArray services = config.getJSONArray("services");
      for (int i = 0; i < services.length(); i++) {
        String price = services.getJSONObject(i).optString("price");
        list.append("\n• ").append(services.getJSONObject(i).optString("name")).append(price.isEmpty() ? "" : " - " + price);
      }
      facts = list.toString();
    }
    send(x, 200, facts != null ? new JSONObject().put("kind", "verified").put("response", facts)
        : new JSONObject().put("kind", "ai").put("response", "بخصوص «" + message + "»: ده رد عام مش تشخيص. "
            + "لو الشاشة فيها عطل، سجل طلب فحص والفني هيحدد السبب والتكلفة قبل أي إصلاح."));
  }

  private static boolean asks(String message, String words) {
    return Pattern.compile(words).matcher(message).find();
  }

  /**
   * The staff hook: merges status, cost, workcard, appointment and payment into the request, adds
   * an event when the status changes, and answers with the tracking JSON. A new cost starts
   * undecided; each appointment change raises its revision.
   */
  private void staff(HttpExchange x, Req r, JSONObject b) throws Exception {
    String status = b.optString("status");
    if (!status.isEmpty() && !status.equals(r.status)) { r.status = status; r.events.put(event(status)); }
    if (b.has("cost")) r.cost = merge(new JSONObject().put("approved", JSONObject.NULL), b.getJSONObject("cost"));
    if (b.has("workcard")) r.workcard = b.getJSONObject("workcard");
    if (b.has("payment")) merge(r.payment, b.getJSONObject("payment"));
    if (b.has("appointment")) {
      int revision = r.appointment == null ? 0 : r.appointment.optInt("revision");
      r.appointment = merge(r.appointment == null ? new JSONObject() : r.appointment, b.getJSONObject("appointment"))
          .put("revision", revision + 1);
    }
    send(x, 200, track(r));
  }

  /** The "more" page: the centre's name, hours, contact, payments and services as plain HTML. */
  private void more(HttpExchange x) throws Exception {
    JSONObject c = config.getJSONObject("contact");
    StringBuilder h = new StringBuilder("<!doctype html><html lang=\"ar\" dir=\"rtl\"><head><meta charset=\"utf-8\">"
        + "<meta name=\"viewport\" content=\"width=device-width\"><title>المزيد</title></head><body><h1>")
        .append(html(config.getJSONObject("general").optString("centerName"))).append("</h1><p>")
        .append(html(WorkingHours.text(config.optJSONObject("workingHours")))).append("</p><h2>تواصل</h2><ul>")
        .append("<li>تليفون الحجز: ").append(html(c.optString("phone"))).append("</li><li>الدعم الفني: ")
        .append(html(c.optString("supportPhone"))).append("</li></ul><h2>طرق الدفع</h2><ul>");
    JSONObject pays = config.getJSONObject("payments");
    for (Iterator<String> k = pays.keys(); k.hasNext(); ) h.append("<li>").append(html(pays.getJSONObject(k.next()).optString("label"))).append("</li>");
    h.append("</ul><h2>الخدمات</h2><ul>");
    JSONArray services = config.getJSONArray("services");
    for (int i = 0; i < services.length(); i++)
      h.append("<li>").append(html(services.getJSONObject(i).optString("name"))).append("</li>");
    send(x, 200, "text/html; charset=utf-8", h.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
  }

  private static String html(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static JSONObject merge(JSONObject into, JSONObject from) throws Exception {
    for (Iterator<String> k = from.keys(); k.hasNext(); ) { String key = k.next(); into.put(key, from.get(key)); }
    return into;
  }

  private static JSONObject event(String to) throws Exception {
    return new JSONObject().put("to", to).put("at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
  }

  private String code(int length, String alphabet) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < length; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
    return b.toString();
  }

  /** Sends json (a JSONObject or JSONArray) with status code. */
  public static void send(HttpExchange x, int code, Object json) throws IOException {
    send(x, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Sends {"error": error} with status code. */
  public static void error(HttpExchange x, int code, String error) throws Exception {
    send(x, code, new JSONObject().put("error", error));
  }

  public static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(body); }
  }

  public static byte[] bytes(HttpExchange x) throws IOException {
    try (InputStream in = x.getRequestBody()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toByteArray();
    }
  }

  /** The request body as a JSON object; an empty body reads as {}. */
  public static JSONObject body(HttpExchange x) throws Exception {
    String text = new String(bytes(x), StandardCharsets.UTF_8).trim();
    return new JSONObject(text.isEmpty() ? "{}" : text);
  }

  static String read(String name) throws IOException {
    return new String(Files.readAllBytes(Paths.get(System.getProperty("user.dir"), "stubs/com/daldevia/stubs", name)),
        StandardCharsets.UTF_8);
  }
}
