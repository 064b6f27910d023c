/*
 * Exercises the booking tab of MainActivity against a local CentreServer, which records received
 * bookings in centre.requests keyed by request id. up() starts the server and the activity and
 * opens the tab. fill() completes the required fields. The full booking then adds a map pin
 * through the page's JavaScript bridge, two photos through a picker result and a payment choice
 * before submitting. Assertions read the screen, what the server received, and the app's "sf"
 * preferences, where sent requests and the draft live.
 */
package com.daldevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.Spinner;
import com.daldevia.stubs.CentreServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The booking form against the centre stand-in: validation, the full booking, and the draft. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {
  CentreServer centre;
  MainActivity a;
  View root;

  @Before public void up() throws Exception {
    centre = Ui.centre();
    a = Ui.start();
    root = Ui.root(a);
    Ui.tab(root, "احجز");
  }

  @After public void down() { centre.stop(); }

  @Test public void emptyFieldShowsValidationsMessageAndSendsNothing() {
    Ui.click(root, "تأكيد الحجز");
    // With every field empty, the name is checked first, so this computes the name message.
    // Payment is "cash" only so that argument is valid.
    assertNotNull(Ui.find(root, Validation.requireFields("", "", "", "", "", "cash")));
    // Failing validation must send nothing to the server.
    assertTrue(centre.requests.isEmpty());
  }

  /** Photos are prepared with real decoding, as in the start. */
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test public void fullBookingWithPinPhotosAndPaymentReachesTracking() throws Exception {
    fill();
    Object bridge = shadowOf(Ui.first(root, WebView.class)).getJavascriptInterface("DaldeVia");
    // Calls the bridge by reflection, as the map page would, pinning latitude 31.2 and longitude
    // 29.95. The latitude is checked on the server side below.
    bridge.getClass().getMethod("onPin", double.class, double.class).invoke(bridge, 31.2, 29.95);
    Ui.idle();
    Ui.click(root, "اختار صور العطل");
    Intent data = new Intent();
    ClipData clip = ClipData.newRawUri("", photo(1));
    clip.addItem(new ClipData.Item(photo(2)));
    data.setClipData(clip);
    // Answers the picker activity that the button started with RESULT_OK and a clip holding both
    // photo URIs.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    Ui.awaitText(root, "اتجهزت 2 صور");
    RadioButton instapay = (RadioButton) Ui.find(root, "إنستا باي");
    instapay.performClick();
    Ui.find(root, "كاش عند الاستلام").performClick();
    // Checking cash must uncheck InstaPay, so the booking is sent with "cash".
    assertFalse(instapay.isChecked());
    Ui.click(root, "تأكيد الحجز");
    Ui.awaitText(root, "طلب R-1001");
    CentreServer.Req r = centre.requests.get("R-1001");
    assertEquals(31.2, r.booking.getDouble("lat"), 1e-9);
    assertEquals(2, r.photos.size());
    assertEquals("cash", r.booking.getString("paymentMethod"));
    assertNotNull(Ui.find(root, r.token));
    SharedPreferences sf = a.getSharedPreferences("sf", 0);
    // The stored request list must include the manage key the server issued, and a successful
    // booking must clear the saved draft.
    assertTrue(sf.getString("requests", "").contains(r.manageKey));
    assertFalse(sf.contains("bookingDraft"));
  }

  @Test public void draftSurvivesLeavingTheTab() {
    Ui.type(root, "الاسم بالكامل", "منى");
    Ui.type(root, "وصف العطل", "خطوط في الصورة");
    // Leaving and reopening the tab must restore the typed fields from the draft.
    Ui.tab(root, "الرئيسية");
    Ui.tab(root, "احجز");
    assertNotNull(Ui.find(root, "منى"));
    assertNotNull(Ui.find(root, "خطوط في الصورة"));
  }

  private void fill() {
    spinners(root, new Spinner[1])[0].setSelection(1);
    Ui.type(root, "وصف العطل", "الشاشة سوداء والصوت شغال");
    Ui.type(root, "الاسم بالكامل", "منى");
    Ui.type(root, "رقم الموبايل", "01012345678");
    Ui.type(root, "المنطقة", "سموحة، شارع ١٤");
  }

  /** Finds the screen-type spinner, the second one on the form. */
  private static Spinner[] spinners(View v, Spinner[] out) {
    // Matches by item count 6, not by position. If several spinners match, the last one in tree
    // order wins.
    if (v instanceof Spinner && ((Spinner) v).getCount() == 6) out[0] = (Spinner) v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) spinners(((ViewGroup) v).getChildAt(i), out);
    return out;
  }

  /** A picked JPEG photo behind a content URI. */
  private Uri photo(int n) throws Exception {
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    // Each photo gets a different width, 64·n by 48 (64×48 and 128×48), so the two JPEGs differ.
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64 * n, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    Uri uri = Uri.parse("content://photos/" + n);
    // The supplier returns a new stream for each open, so the app can read the same URI more than
    // once.
    shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
    return uri;
  }
}
