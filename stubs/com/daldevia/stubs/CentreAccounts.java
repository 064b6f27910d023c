/*
 * Stands in for the centre's customer accounts (/api/auth/...) and for the sign-in services
 * behind them, added to a CentreServer through handle(). Accounts, sessions and links to booked
 * requests live in memory: passwords are kept as salted SHA-256 hashes, sessions are random
 * tokens, and recovery codes are kept hashed and work once. Errors are {"error": code} with the
 * codes AccountScreen.explain knows.
 *
 * Google and Facebook are one stand-in provider page, GET /oauth-standin/{provider}?handoff={id}:
 * a form for a name and an e-mail whose POST completes the hand-off. WhatsApp: the centre's staff
 * confirms a challenge through the hook POST /center/whatsapp {from, text}, the message the
 * centre's WhatsApp received (the sender's number and the text holding the code).
 *
 * A wrong password is 403, not 401: the JDK's HttpURLConnection, which the app uses under
 * Robolectric, throws instead of giving the body of a 401 answer to a streamed POST.
 */
package com.daldevia.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CentreAccounts {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
  private static final long HANDOFF_MS = 600000, CHALLENGE_MS = 300000;

  private final CentreServer server;
  private final List<Customer> customers = new ArrayList<>();
  private final Map<String, Customer> sessions = new HashMap<>();
  /** The account each linked requestId belongs to. */
  private final Map<String, Customer> owners = new HashMap<>();
  private final Map<String, Handoff> handoffs = new HashMap<>();
  private final Map<String, Challenge> challenges = new HashMap<>();

  private static final class Customer {
    String displayName, username, phone, email;
    boolean phoneVerified;
    byte[] salt, hash;
    /** SHA-256 hex of each unused recovery code. */
    final Set<String> codes = new HashSet<>();
    /** provider:e-mail of each sign-in service that completed for this account. */
    final Set<String> identities = new HashSet<>();

    JSONObject json() throws Exception {
      return new JSONObject().put("displayName", displayName).put("username", username)
          .put("phone", phone == null ? JSONObject.NULL : phone).put("phoneVerified", phoneVerified)
          .put("email", email == null ? JSONObject.NULL : email).put("hasPassword", hash != null);
    }
  }

  private static final class Handoff {
    final String provider, secret;
    final long expires = System.currentTimeMillis() + HANDOFF_MS;
    Customer customer;
    boolean failed;
    Handoff(String provider, String secret) { this.provider = provider; this.secret = secret; }
  }

  private static final class Challenge {
    final String phone, code, purpose;
    /** The signed-in account a "verify" challenge is for; for "login", the account once verified. */
    Customer customer;
    final long expires = System.currentTimeMillis() + CHALLENGE_MS;
    boolean verified;
    Challenge(String phone, String code, String purpose) { this.phone = phone; this.code = code; this.purpose = purpose; }
  }

  /** An answer other than 200: {"error": code}. */
  private static final class Fail extends Exception {
    final int status;
    Fail(int status, String code) { super(code); this.status = status; }
  }

  public CentreAccounts(CentreServer server) {
    this.server = server;
    server.handle("/api/auth/", this::serve);
    server.handle("/oauth-standin/", this::provider);
    server.handle("/center/whatsapp", this::staff);
  }

  private void serve(HttpExchange x) throws Exception {
    String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
    JSONObject in = method.equals("POST") ? CentreServer.body(x) : new JSONObject();
    String auth = x.getRequestHeaders().getFirst("Authorization");
    String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    try {
      JSONObject out;
      synchronized (this) { out = answer(method + " " + path, in, token, x.getRequestHeaders().getFirst("X-Handoff-Key")); }
      CentreServer.send(x, 200, out);
    } catch (Fail fail) {
      CentreServer.error(x, fail.status, fail.getMessage());
    }
  }

  private JSONObject answer(String route, JSONObject in, String token, String handoffKey) throws Exception {
    String tail = route.substring(route.lastIndexOf('/') + 1);
    switch (route) {
      case "GET /api/auth/config":
        JSONObject contact = server.config.optJSONObject("contact");
        return new JSONObject().put("methods", new JSONObject().put("google", true).put("facebook", true).put("whatsapp", true))
            .put("whatsappNumber", contact == null ? "" : contact.optString("whatsapp").replaceAll("[^0-9]", ""));
      case "POST /api/auth/register": {
        String name = in.optString("displayName").trim(), username = in.optString("username").trim();
        String email = in.optString("email").trim(), password = in.optString("password");
        String phone = in.optString("phone").trim().isEmpty() ? null : phone(in.optString("phone"));
        check(name.length() >= 2 && name.length() <= 60, 400, "invalid_display_name");
        check(username.matches("[a-z0-9_]{3,30}"), 400, "invalid_username");
        check(email.isEmpty() || email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), 400, "invalid_email");
        checkPassword(password, username);
        check(find(c -> c.username.equals(username)) == null, 409, "username_taken");
        check(email.isEmpty() || find(c -> email.equalsIgnoreCase(c.email)) == null, 409, "email_taken");
        check(phone == null || find(c -> c.phoneVerified && phone.equals(c.phone)) == null, 409, "phone_taken");
        Customer c = new Customer();
        c.displayName = name;
        c.username = username;
        c.phone = phone;
        c.email = email.isEmpty() ? null : email;
        customers.add(c);
        JSONArray codes = setPassword(c, password);
        return signIn(c).put("recoveryCodes", codes);
      }
      case "POST /api/auth/login": {
        String id = in.optString("username").trim();
        String phone = id.matches("[+0-9 ]+") ? id.replaceAll(" ", "").replaceFirst("^\\+?20(?=1)", "0") : null;
        Customer c = find(k -> k.username.equals(id) || id.equalsIgnoreCase(k.email) || (phone != null && phone.equals(k.phone)));
        check(c != null, 403, "invalid_credentials");
        check(c.hash != null, 400, "password_not_set");
        check(MessageDigest.isEqual(hash(c.salt, in.optString("password")), c.hash), 403, "invalid_credentials");
        return signIn(c);
      }
      case "POST /api/auth/recover": {
        String username = in.optString("username").trim();
        Customer c = find(k -> k.username.equals(username));
        check(c != null && c.codes.contains(hex(hash(new byte[0], in.optString("code").trim()))), 400, "invalid_code");
        checkPassword(in.optString("newPassword"), username);
        c.codes.remove(hex(hash(new byte[0], in.optString("code").trim())));
        c.salt = salt();
        c.hash = hash(c.salt, in.optString("newPassword"));
        sessions.values().removeIf(k -> k == c);
        return signIn(c);
      }
      case "POST /api/auth/whatsapp/start": {
        String phone = phone(in.optString("phone"));
        boolean verify = in.optString("purpose").equals("verify");
        Customer me = verify ? me(token) : null;
        check(!verify || find(k -> k != me && k.phoneVerified && phone.equals(k.phone)) == null, 409, "identity_conflict");
        String id = random(12);
        Challenge challenge = new Challenge(phone, String.format("%06d", RANDOM.nextInt(1000000)), verify ? "verify" : "login");
        challenge.customer = me;
        challenges.put(id, challenge);
        return new JSONObject().put("challengeId", id).put("code", challenge.code).put("phone", phone)
            .put("ttlSeconds", CHALLENGE_MS / 1000);
      }
      case "GET /api/auth/me":
        return new JSONObject().put("customer", me(token).json());
      case "POST /api/auth/logout":
        me(token);
        sessions.remove(token);
        return new JSONObject().put("ok", true);
      case "POST /api/auth/password": {
        Customer me = me(token);
        check(me.hash == null || MessageDigest.isEqual(hash(me.salt, in.optString("currentPassword")), me.hash), 403, "invalid_credentials");
        checkPassword(in.optString("newPassword"), me.username);
        JSONArray codes = setPassword(me, in.optString("newPassword"));
        sessions.entrySet().removeIf(e -> e.getValue() == me && !e.getKey().equals(token));
        return new JSONObject().put("recoveryCodes", codes);
      }
      case "GET /api/auth/bookings": {
        Customer me = me(token);
        JSONArray list = new JSONArray();
        synchronized (server) {
          for (CentreServer.Req r : server.requests.values()) {
            if (owners.get(r.id) != me) continue;
            list.put(new JSONObject().put("requestId", r.id).put("device", r.device()).put("status", r.status)
                .put("issue", r.issue()).put("payment", r.payment).put("cost", r.cost == null ? JSONObject.NULL : r.cost));
          }
        }
        return new JSONObject().put("bookings", list);
      }
      case "POST /api/auth/bookings/claim": {
        Customer me = me(token);
        String id = in.optString("requestId");
        CentreServer.Req r;
        synchronized (server) { r = server.requests.get(id); }
        check(r != null && r.manageKey.equals(in.optString("manageKey")), 403, "forbidden");
        owners.put(id, me);
        return new JSONObject().put("ok", true).put("requestId", id);
      }
    }
    if (route.startsWith("DELETE /api/auth/bookings/")) {
      Customer me = me(token);
      check(owners.get(tail) == me, 404, "not_found");
      owners.remove(tail);
      return new JSONObject().put("ok", true);
    }
    if (route.matches("GET /api/auth/oauth/(google|facebook)/start")) {
      String provider = route.split("/")[4];
      String id = random(12), secret = random(24);
      handoffs.put(id, new Handoff(provider, secret));
      return new JSONObject().put("handoff", new JSONObject().put("id", id).put("secret", secret))
          .put("url", server.url() + "/oauth-standin/" + provider + "?handoff=" + id);
    }
    if (route.startsWith("GET /api/auth/oauth/handoff/")) {
      Handoff h = handoffs.get(tail);
      check(h != null && h.secret.equals(handoffKey), 404, "not_found");
      if (h.failed) return new JSONObject().put("state", "failed");
      if (h.customer == null) return new JSONObject().put("state", System.currentTimeMillis() > h.expires ? "expired" : "pending");
      handoffs.remove(tail);
      return signIn(h.customer).put("state", "complete");
    }
    if (route.startsWith("GET /api/auth/whatsapp/status/")) {
      Challenge ch = challenges.get(tail);
      check(ch != null, 404, "not_found");
      if (!ch.verified) return new JSONObject().put("state", System.currentTimeMillis() > ch.expires ? "expired" : "pending");
      challenges.remove(tail);
      return ch.purpose.equals("login") ? signIn(ch.customer).put("state", "verified")
          : new JSONObject().put("state", "verified").put("customer", ch.customer.json());
    }
    check(!route.startsWith("GET /api/auth/oauth/"), 404, "provider_not_configured");
    throw new Fail(404, "not_found");
  }

  /** The provider stand-in page: GET shows the form, POST (as a browser sends it) completes the hand-off. */
  private void provider(HttpExchange x) throws Exception {
    String provider = x.getRequestURI().getPath().substring("/oauth-standin/".length());
    Map<String, String> form = form(x.getRequestMethod().equals("POST")
        ? new String(CentreServer.bytes(x), StandardCharsets.UTF_8) : x.getRequestURI().getRawQuery());
    String id = form.getOrDefault("handoff", ""), page;
    int status = 200;
    synchronized (this) {
      Handoff h = handoffs.get(id);
      String name = form.getOrDefault("name", "").trim(), email = form.getOrDefault("email", "").trim();
      if (h == null || !h.provider.equals(provider) || h.customer != null || h.failed) {
        status = 404;
        page = "<p>الدخول ده مش موجود أو خلص.</p>";
      } else if (x.getRequestMethod().equals("GET")) {
        page = "<form method=\"post\" action=\"/oauth-standin/" + provider + "\">"
            + "<input type=\"hidden\" name=\"handoff\" value=\"" + id + "\">"
            + "<label>الاسم <input name=\"name\"></label><label>الإيميل <input name=\"email\" type=\"email\"></label>"
            + "<button type=\"submit\">متابعة</button></form>";
      } else if (name.length() < 2 || name.length() > 60 || !email.matches("[^@\\s<>\"&]+@[^@\\s<>\"&]+\\.[^@\\s<>\"&]+")) {
        status = 400;
        page = "<p>اكتب اسم وإيميل صحيح.</p>";
      } else {
        // The identity is built from whatever e-mail was typed into the form, with no password or
        // consent step. Google and Facebook instead authenticate the user themselves and report
        // the account's e-mail.
        String identity = provider + ":" + email.toLowerCase();
        Customer c = find(k -> k.identities.contains(identity));
        // An e-mail already on another account is not merged into a new sign-in.
        if (c == null && find(k -> email.equalsIgnoreCase(k.email)) != null) h.failed = true;
        else if (c == null) {
          c = new Customer();
          c.displayName = name;
          c.username = provider + "_" + random(4);
          c.email = email;
          c.identities.add(identity);
          customers.add(c);
        }
        h.customer = h.failed ? null : c;
        page = h.failed ? "<p>الإيميل ده مرتبط بحساب تاني.</p>" : "<p>تم الدخول. ارجع للتطبيق.</p>";
      }
    }
    CentreServer.send(x, status, "text/html; charset=utf-8",
        ("<!doctype html><html lang=\"ar\" dir=\"rtl\"><meta charset=\"utf-8\"><title>" + provider + "</title>" + page + "</html>")
            .getBytes(StandardCharsets.UTF_8));
  }

  /** The staff hook: the centre's WhatsApp got text from a number; a pending challenge for that number and code is verified. */
  private void staff(HttpExchange x) throws Exception {
    JSONObject in = CentreServer.body(x);
    String from = in.optString("from").replaceAll(" ", "").replaceFirst("^\\+?20(?=1)", "0");
    synchronized (this) {
      for (Map.Entry<String, Challenge> e : challenges.entrySet()) {
        Challenge ch = e.getValue();
        if (ch.verified || !ch.phone.equals(from) || !in.optString("text").contains(ch.code) || System.currentTimeMillis() > ch.expires) continue;
        Customer c = ch.purpose.equals("verify") ? ch.customer : find(k -> k.phoneVerified && from.equals(k.phone));
        if (c == null) {
          c = new Customer();
          c.displayName = "عميل " + from;
          c.username = "wa_" + from;
          customers.add(c);
        }
        c.phone = from;
        c.phoneVerified = true;
        ch.customer = c;
        ch.verified = true;
        CentreServer.send(x, 200, new JSONObject().put("challengeId", e.getKey()).put("state", "verified"));
        return;
      }
    }
    CentreServer.error(x, 404, "not_found");
  }

  private Customer me(String token) throws Fail {
    Customer me = sessions.get(token);
    check(me != null, 401, "unauthorized");
    return me;
  }

  private JSONObject signIn(Customer c) throws Exception {
    String token = random(32);
    sessions.put(token, c);
    return new JSONObject().put("session", token).put("customer", c.json());
  }

  /** Sets a new salted password hash and replaces the recovery codes, returning the new codes. */
  private static JSONArray setPassword(Customer c, String password) throws Exception {
    c.salt = salt();
    c.hash = hash(c.salt, password);
    c.codes.clear();
    JSONArray codes = new JSONArray();
    for (int i = 0; i < 8; i++) {
      StringBuilder code = new StringBuilder();
      for (int j = 0; j < 9; j++) code.append(j == 4 ? '-' : CODE_LETTERS.charAt(RANDOM.nextInt(CODE_LETTERS.length())));
      c.codes.add(hex(hash(new byte[0], code.toString())));
      codes.put(code.toString());
    }
    return codes;
  }

  private static void checkPassword(String password, String username) throws Fail {
    check(password.length() >= 8 && password.length() <= 128 && !password.equals(username), 400, "invalid_password");
  }

  /** An Egyptian mobile number as 01XXXXXXXXX, from local or +20 form. */
  private static String phone(String raw) throws Fail {
    String phone = raw.replaceAll("[\\s-]", "").replaceFirst("^\\+?20(?=1)", "0");
    check(phone.matches("01[0125][0-9]{8}"), 400, "invalid_phone");
    return phone;
  }

  private Customer find(Predicate<Customer> test) {
    for (Customer c : customers) if (test.test(c)) return c;
    return null;
  }

  private static void check(boolean ok, int status, String code) throws Fail {
    if (!ok) throw new Fail(status, code);
  }

  private static byte[] salt() {
    byte[] salt = new byte[16];
    RANDOM.nextBytes(salt);
    return salt;
  }

  private static byte[] hash(byte[] salt, String value) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    digest.update(salt);
    return digest.digest(value.getBytes(StandardCharsets.UTF_8));
  }

  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte b : bytes) out.append(String.format("%02x", b));
    return out.toString();
  }

  /** bytes random bytes as hex. */
  private static String random(int bytes) {
    byte[] value = new byte[bytes];
    RANDOM.nextBytes(value);
    return hex(value);
  }

  private static Map<String, String> form(String query) throws Exception {
    Map<String, String> out = new HashMap<>();
    if (query != null) for (String pair : query.split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv.length == 2) out.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
    }
    return out;
  }
}
