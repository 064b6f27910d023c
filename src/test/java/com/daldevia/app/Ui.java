package com.daldevia.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;

/** Test support: starts the app, finds views by their text and waits for worker threads. */
final class Ui {
  private Ui() {}

  static MainActivity start() {
    com.daldevia.stubs.AndroidKeyStoreStandIn.install();
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    return a;
  }

  static View root(MainActivity a) { return a.getWindow().getDecorView(); }

  static List<TextView> all(View v, List<TextView> out) {
    if (v instanceof TextView) out.add((TextView) v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
    return out;
  }

  static String text(View v) {
    StringBuilder b = new StringBuilder();
    for (TextView t : all(v, new ArrayList<>())) if (t.isShown()) b.append(t.getText()).append('\n');
    return b.toString();
  }

  /** The first shown view whose text contains part, else null. */
  static TextView find(View v, String part) {
    for (TextView t : all(v, new ArrayList<>())) if (t.isShown() && t.getText().toString().contains(part)) return t;
    return null;
  }

  /** Clicks the shown view whose text contains part, or its nearest clickable parent. */
  static void click(View v, String part) {
    View t = find(v, part);
    if (t == null) fail("no view with text " + part + " in:\n" + text(v));
    while (!t.hasOnClickListeners() && t.getParent() instanceof View) t = (View) t.getParent();
    t.performClick();
    idle();
  }

  /** The first shown view of the given class, else null. */
  static <T extends View> T first(View v, Class<T> type) {
    if (type.isInstance(v) && v.isShown()) return type.cast(v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T found = first(((ViewGroup) v).getChildAt(i), type);
        if (found != null) return found;
      }
    return null;
  }

  /** Clicks the first view whose content description holds label: a bar entry, the send button. */
  static void tab(View root, String label) {
    ArrayList<View> found = new ArrayList<>();
    root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    found.get(0).performClick();
    idle();
  }

  /** Starts the centre's stand-in and points Api.BASE_URL at it; stop it after the test. */
  static com.daldevia.stubs.CentreServer centre() throws Exception {
    com.daldevia.stubs.CentreServer server = new com.daldevia.stubs.CentreServer(0);
    Api.BASE_URL = server.url();
    return server;
  }

  /** Books a TV screen straight at the stand-in, as another device would: {requestId, token, manageKey}. */
  static org.json.JSONObject book() throws Exception {
    return new org.json.JSONObject(Api.post("/api/book", "{\"clientKey\":\"" + java.util.UUID.randomUUID() + "\",\"name\":\"منى\","
        + "\"phone\":\"01012345678\",\"device\":\"شاشة LED\",\"issue\":\"الشاشة سوداء\",\"address\":\"سموحة\",\"paymentMethod\":\"vodafone_cash\"}", null));
  }

  /** Keeps the booking in this device's request list, as the app does after booking. */
  static void save(org.json.JSONObject booking) throws Exception {
    org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("sf", 0).edit().putString("requests",
        new org.json.JSONArray().put(new org.json.JSONObject(booking.toString()).put("device", "شاشة LED")).toString()).commit();
  }

  /** The centre staff's hook: merges change into the request. */
  static void staff(org.json.JSONObject booking, String change) throws Exception {
    Api.post("/center/requests/" + booking.getString("requestId"), change, null);
  }

  /** Types value into the shown field whose hint contains hint. */
  static void type(View v, String hint, String value) {
    for (TextView t : all(v, new ArrayList<>()))
      if (t instanceof android.widget.EditText && t.isShown() && String.valueOf(t.getHint()).contains(hint)) { t.setText(value); return; }
    fail("no field " + hint + " in:\n" + text(v));
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Runs the main looper until c holds, for up to 15 s of worker-thread time. */
  static void await(BooleanSupplier c, String what) {
    long end = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < end) {
      idle();
      if (c.getAsBoolean()) return;
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
    fail("timed out waiting for " + what);
  }

  static void awaitText(View v, String part) { await(() -> find(v, part) != null, part + " in:\n" + text(v)); }
}
