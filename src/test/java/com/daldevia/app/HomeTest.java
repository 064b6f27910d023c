/*
 * Drives the app's home, services, "more" and display-settings screens under Robolectric against a
 * CentreServer that is started fresh before each test and stopped after it. The tests check that
 * what the screens show matches the server's config and API answers, rather than hard-coded text.
 * Expected values are read from centre.config, from Api.get or from WorkingHours.text, so a config
 * change does not break the assertions.
 */
package com.daldevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.daldevia.stubs.CentreServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The home tab, services, "more" and the display settings against the centre stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
  CentreServer centre;

  @Before public void up() throws Exception { centre = Ui.centre(); }

  @After public void down() { centre.stop(); }

  @Test public void contactCardComesFromTheConfig() throws Exception {
    View root = Ui.root(Ui.start());
    Ui.awaitText(root, "تواصل مع المركز");
    JSONObject c = centre.config.getJSONObject("contact");
    String home = Ui.text(root);
    // The config holds the WhatsApp number with a leading 20, and the screen is expected to show
    // it in local form: for example "201001234567" becomes "01001234567". The hours line is built
    // by WorkingHours.text from the same config object, so the test does not copy its format.
    for (String shown : new String[] {c.getString("phone"), c.getString("supportPhone"),
        c.getString("whatsapp").replaceFirst("^20", "0"), WorkingHours.text(centre.config.getJSONObject("workingHours"))})
      assertTrue(shown + " in " + home, home.contains(shown));
  }

  @Test public void tipsComeFromTheServerThenFromTheCacheWhenItIsDown() throws Exception {
    View root = Ui.root(Ui.start());
    // The tip is fetched straight from the server before the app loses it, so it is the same first
    // tip the home tab shows.
    String tip = new JSONObject(Api.get("/api/tips/today", null)).getJSONArray("tips").getString(0);
    Ui.awaitText(root, tip);
    // Points the static base URL at port 1 on loopback, where the connection is expected to fail.
    // Reopening the home tab must then show the cached-tips heading and still list the earlier
    // tip.
    Api.BASE_URL = "http://127.0.0.1:1";
    Ui.tab(root, "الرئيسية");
    Ui.awaitText(root, "آخر نصائح وصلت لجهازك");
    assertNotNull(Ui.find(root, tip));
  }

  @Test public void historyRowOpensTracking() throws Exception {
    // The booking is saved before the activity starts, so the history list already holds it. Its
    // row is found by its requestId text, and the tracking screen must show the booking's token.
    JSONObject booking = Ui.book();
    Ui.save(booking);
    View root = Ui.root(Ui.start());
    Ui.awaitText(root, "استلمنا طلبك");
    Ui.click(root, booking.getString("requestId"));
    Ui.awaitText(root, "طلب " + booking.getString("requestId"));
    assertNotNull(Ui.find(root, booking.getString("token")));
  }

  @Test public void serviceButtonOpensBookingWithTheIssueFilled() throws Exception {
    View root = Ui.root(Ui.start());
    Ui.awaitText(root, "تواصل مع المركز");
    Ui.tab(root, "الخدمات");
    // The issue field is expected to begin with the first configured service's name followed by ":
    // ".
    String name = centre.config.getJSONArray("services").getJSONObject(0).getString("name");
    Ui.click(root, "تسجيل طلب فحص");
    assertNotNull(Ui.find(root, "احجز فحص شاشتك"));
    assertNotNull(Ui.find(root, name + ": "));
  }

  @Test public void moreShowsTheCentrePage() throws Exception {
    View root = Ui.root(Ui.start());
    Ui.tab(root, "المزيد");
    // The shadow reports the last URL the WebView was asked to load. That path is then fetched
    // from the same server to check that it serves the centre page heading.
    String url = shadowOf(Ui.first(root, WebView.class)).getLastLoadedUrl();
    assertEquals(centre.url() + "/?view=more&embed=1", url);
    assertTrue(Api.get(url.substring(centre.url().length()), null).contains("<h1>برايت تك</h1>"));
  }

  /** Every frame redraws the backdrop, and each draw must stay as opaque as the first. */
  @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void backdropStaysOpaqueWhenDrawnAgain() {
    MainActivity a = Ui.start();
    Drawable backdrop = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).getBackground();
    // A Drawable draws into its bounds, so they are set to match the 64×64 bitmap. Pixel (1, 1)
    // lies inside them.
    backdrop.setBounds(0, 0, 64, 64);
    for (int pass = 1; pass <= 2; pass++) {
      Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
      backdrop.draw(new Canvas(frame));
      // An alpha of 0xFF means fully opaque. A second pass catches a draw whose result changes
      // after the first call.
      assertEquals("draw " + pass, 0xFF, Color.alpha(frame.getPixel(1, 1)));
    }
  }

  @Test public void largeTextIsSavedAndTheScreenRebuilt() {
    MainActivity a = Ui.start();
    View root = Ui.root(a);
    float before = Ui.find(root, "برايت تك").getTextSize();
    Ui.click(root, "العرض");
    View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    Ui.click(dialog, "خط أكبر");
    Ui.click(dialog, "حفظ التفضيلات");
    // The choice is stored as "large" in the "sf" preferences. The title's text size must grow by
    // 1.17 within 0.5: for example, 14 becomes 16.38.
    assertTrue(a.getSharedPreferences("sf", 0).getBoolean("large", false));
    assertEquals(before * 1.17f, Ui.find(root, "برايت تك").getTextSize(), 0.5f);
  }
}
