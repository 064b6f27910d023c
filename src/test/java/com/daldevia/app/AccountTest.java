/*
 * Drives the account screen of a Robolectric MainActivity against a local CentreServer:
 * registration, password login and logout, recovery codes, password change, linking and unlinking
 * bookings, and the browser and phone-number sign-in handoffs. up() gives each test a fresh server
 * and a focused activity, and down() stops that server. Helpers work in two ways. Some click
 * through the screen (account, login, press, bookInApp). Others call the server directly through
 * Api.post (register, signsInWith), so a test can create or check an account without the UI and
 * then assert on what the screen shows. Sessions are planted and checked through SecurePrefs under
 * "customer_session".
 */
package com.daldevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import com.daldevia.stubs.AndroidKeyStoreStandIn;
import com.daldevia.stubs.CentreServer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screen (tab 7, from home) against the centre stand-in's account endpoints. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  /**
   * Started fresh for every test and stopped in down(), so no account or booking carries over
   * between tests.
   */
  CentreServer centre;
  MainActivity a;
  View root;

  @Before public void up() throws Exception {
    centre = Ui.centre();
    // Installed before the activity is built, so the key store is in place before anything the
    // activity creates can use it.
    AndroidKeyStoreStandIn.install();
    // In front, as on a phone: the screen polls sign-ins only while its window has focus.
    a = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
    root = Ui.root(a);
  }

  @After public void down() { centre.stop(); }

  void type(String hint, String value) { Ui.type(root, hint, value); }

  /** Clicks the shown button whose label (after its emoji) ends with label. */
  void press(String label) {
    // Ui.all collects every TextView under root, and only shown Buttons count. The first match in
    // tree order is clicked, and Ui.idle then lets the click's work run before the caller
    // continues.
    for (TextView t : Ui.all(root, new ArrayList<>()))
      if (t instanceof Button && t.isShown() && t.getText().toString().endsWith(label)) { t.performClick(); Ui.idle(); return; }
    // The failure carries the whole screen text, so a missing label can be compared with what was
    // actually rendered.
    throw new AssertionError("no button " + label + " in:\n" + Ui.text(root));
  }

  void account(String shows) {
    // Opens the account screen from home and waits for a line that tells which state rendered:
    // signed out shows the create-account entry, signed in shows the greeting.
    Ui.click(root, "حسابي وسجل الطلبات");
    Ui.awaitText(root, shows);
  }

  void login(String username, String password) {
    type("الإيميل أو رقم الموبايل", username);
    type("كلمة السر", password);
    press("دخول");
  }

  /** Lets the screen's 3 s polling run until text shows. */
  void poll(String text) {
    // Each attempt advances the main looper's clock by one 3 s polling period and then looks for
    // the text. Ui.await repeats this until the text appears or gives up with the screen text.
    Ui.await(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); return Ui.find(root, text) != null; }, text + " in:\n" + Ui.text(root));
  }

  void confirm() {
    // Presses the positive button of the latest dialog, which here is the link or unlink
    // confirmation. It then idles so the resulting request and redraw run.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Ui.idle();
  }

  /**
   * Reads all text in the latest dialog's window, which is where the recovery codes are shown.
   */
  String dialogText() { return Ui.text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()); }

  JSONObject register(String username) throws Exception {
    // Creates the account through the API with password secret-pass-1, bypassing the screen. The
    // returned JSON carries "session" and "recoveryCodes", which other helpers and tests read.
    return new JSONObject(Api.post("/api/auth/register", new JSONObject().put("displayName", "منى علي")
        .put("username", username).put("password", "secret-pass-1").toString(), null));
  }

  /**
   * Storing the fresh session under customer_session makes the account screen open signed in
   * without typing anything.
   */
  void signedIn(String username) throws Exception { new SecurePrefs(a).put("customer_session", register(username).getString("session")); }

  void signsInWith(String password) throws Exception {
    // Logs in through the API as mona_1. The recovery and password-change tests end with this call
    // to exercise the new password.
    Api.post("/api/auth/login", new JSONObject().put("username", "mona_1").put("password", password).toString(), null);
  }

  /** Books a washer through the booking tab; the app links it while signed in. */
  void bookInApp() {
    Ui.tab(root, "احجز");
    // Position 1 on the first spinner is a real device choice. Its label is what the account list
    // later shows beside R-1001.
    Ui.first(root, Spinner.class).setSelection(1);
    type("وصف عطل", "مش بتعصر");
    type("الاسم بالكامل", "منى علي");
    type("رقم الموبايل", "01012345678");
    type("المنطقة", "سموحة");
    press("تأكيد الحجز");
    Ui.awaitText(root, "طلب R-1001");
  }

  String http(String url, String form) throws Exception {
    // Fetches web pages with a plain connection because the provider page and its form are HTML,
    // not API calls. With form set, the request is a urlencoded POST; otherwise it is a GET.
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    if (form != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
    }
    // Any status other than 200 fails the test before the body is read.
    assertEquals(200, c.getResponseCode());
    try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

  @Test public void registerShowsRecoveryCodesAndProfile() throws Exception {
    account("إنشاء حساب جديد");
    press("إنشاء حساب جديد");
    type("اسمك", "منى علي");
    type("اسم دخول", "mona_1");
    type("كلمة سر قوية", "secret-pass-1");
    type("الإيميل", "mona@example.com");
    // The e-mail field must use the e-mail keyboard type, not plain text.
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, Ui.find(root, "mona@example.com").getInputType());
    press("إنشاء الحساب");
    Ui.awaitText(root, "اسم الدخول: mona_1");
    assertTrue(Ui.text(root).contains("أهلًا منى علي"));
    String codes = dialogText();
    // Expects eight codes, each followed by a line break, in the form of four characters, a hyphen
    // and four characters, drawn from A–Z and 2–9. For example, ABCD-2345 matches, while one
    // containing 0 or 1 does not.
    assertTrue(codes, codes.contains("احفظ أكواد الاسترداد") && codes.matches("(?s).*([A-Z2-9]{4}-[A-Z2-9]{4}\n){8}.*"));
  }

  @Test public void logoutThenPasswordLogin() throws Exception {
    signedIn("mona_1");
    account("أهلًا منى علي");
    press("خروج من هذا الجهاز");
    Ui.awaitText(root, "إنشاء حساب جديد");
    // Logout must remove the stored session, not only switch the screen back.
    assertNull(new SecurePrefs(a).get("customer_session"));
    login("mona_1", "secret-pass-1");
    Ui.awaitText(root, "اسم الدخول: mona_1");
  }

  /** On a 2x screen, right to left: the eye clears the password text, the enter glyph fills its box. */
  @Test @Config(qualifiers = "xhdpi") @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void loginGlyphsFitADenseRightToLeftScreen() {
    account("إنشاء حساب جديد");
    type("كلمة السر", "secret-pass-1");
    TextView pin = Ui.find(root, "secret-pass-1");
    // The password text ends at the field width minus its right padding. The eye view's left edge
    // must lie at or past that point, so the two never overlap.
    assertTrue(pin.getWidth() - pin.getPaddingRight() <= Ui.first(root, LoginRestyle.EyeView.class).getLeft());
    View glyph = Ui.first(root, LoginRestyle.EnterView.class);
    // Draws the enter glyph into a bitmap and counts non-transparent pixels in the leftmost and
    // rightmost quarters. For a 96 px wide view these are x below 24 and x of 72 or more; ink in
    // both shows the glyph spans its box.
    int w = glyph.getWidth(), inkLeft = 0, inkRight = 0;
    Bitmap drawn = Bitmap.createBitmap(w, glyph.getHeight(), Bitmap.Config.ARGB_8888);
    glyph.draw(new Canvas(drawn));
    for (int x = 0; x < w; x++)
      for (int y = 0; y < drawn.getHeight(); y++)
        if (Color.alpha(drawn.getPixel(x, y)) > 0) { if (x < w / 4) inkLeft++; if (x >= w - w / 4) inkRight++; }
    assertTrue(inkLeft + " / " + inkRight, inkLeft > 0 && inkRight > 0);
  }

  @Test public void staleSessionIsDroppedForLogin() throws Exception {
    // The server does not know this session value, so opening the screen must delete it and show
    // the signed-out state.
    new SecurePrefs(a).put("customer_session", "revoked-elsewhere");
    account("إنشاء حساب جديد");
    assertNull(new SecurePrefs(a).get("customer_session"));
  }

  @Test public void wrongPasswordShowsExplainsMessage() throws Exception {
    register("mona_1");
    account("إنشاء حساب جديد");
    login("mona_1", "not-the-pass");
    // Waits for any toast first, then checks that the latest toast is the wrong-credentials
    // message.
    Ui.await(() -> ShadowToast.getTextOfLatestToast() != null, "toast");
    assertEquals("اسم الدخول أو كلمة السر غير صحيحة.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void recoveryWithCodeSetsNewPassword() throws Exception {
    // Takes the third code of the registration's set, which is typed into the recovery form below.
    String code = register("mona_1").getJSONArray("recoveryCodes").getString(2);
    account("إنشاء حساب جديد");
    press("استرداد بالكود");
    type("اسم الدخول", "mona_1");
    type("كود الاسترداد", code);
    type("كلمة سر جديدة", "new-pass-22");
    press("استرداد وتغيير كلمة السر");
    Ui.awaitText(root, "أهلًا منى علي");
    // After recovery the new password must work for a fresh login.
    signsInWith("new-pass-22");
  }

  @Test public void passwordChangeShowsNewCodes() throws Exception {
    signedIn("mona_1");
    account("أهلًا منى علي");
    press("تغيير كلمة السر وأكواد الاسترداد");
    type("كلمة السر الحالية", "secret-pass-1");
    type("كلمة سر جديدة", "new-pass-22");
    press("حفظ كلمة السر وتجديد الأكواد");
    Ui.awaitText(root, "أهلًا منى علي");
    // Changing the password also issues a new set of recovery codes, shown in a dialog.
    assertTrue(dialogText().contains("احفظ أكواد الاسترداد"));
    signsInWith("new-pass-22");
  }

  @Test public void bookingWhileSignedInIsListedAndUnlinks() throws Exception {
    signedIn("mona_1");
    bookInApp();
    Ui.tab(root, "الرئيسية");
    account("R-1001 · غسالة ملابس");
    // Unlinking must remove the booking from the account's list (the empty-list line) while still
    // offering it for linking, because the booking stays saved on this device.
    press("فك الربط من الحساب فقط");
    confirm();
    Ui.awaitText(root, "ربط R-1001 بالحساب");
    assertTrue(Ui.text(root).contains("مفيش طلبات مرتبطة لسه"));
  }

  @Test public void claimsOlderBookingOfThisDevice() throws Exception {
    // Ui.book creates a booking through the API and Ui.save stores it as this device's booking.
    // The account screen then offers to link it once signed in.
    JSONObject older = Ui.book();
    Ui.save(older);
    String id = older.getString("requestId");
    signedIn("mona_1");
    account("ربط " + id + " بالحساب");
    press("ربط " + id + " بالحساب");
    confirm();
    // After confirming, the claimed booking is listed with its id and the device of the booking
    // made by Ui.book.
    Ui.awaitText(root, id + " · شاشة LED");
  }

  /** Starts a Google sign-in, sees its status line, and completes the provider page with this e-mail. */
  void googleHandoff(String email) throws Exception {
    account("المتابعة بحساب Google");
    press("المتابعة بحساب Google");
    // Waits until the app starts an outside activity, which is the browser opened at the provider
    // page.
    Ui.await(() -> shadowOf(a).peekNextStartedActivity() != null, "browser");
    assertNotNull(Ui.text(root), Ui.find(root, "كمّل الدخول في المتصفح"));
    // getNextStartedActivity consumes that intent, and its URL is fetched here as a page.
    String page = http(shadowOf(a).getNextStartedActivity().getDataString(), null);
    // Extracts the form action and the hidden handoff value. Without DOTALL the dot stops at line
    // breaks, so both must be on one line of the page.
    Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"handoff\" value=\"([^\"]+)\"").matcher(page);
    assertTrue(page, form.find());
    // Submits the provider form to the server with the handoff value, a display name and the given
    // e-mail, each url-encoded.
    http(centre.url() + form.group(1), "handoff=" + form.group(2) + "&name=" + URLEncoder.encode("منى علي", "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8"));
  }

  @Test public void googleHandoffCompletesThroughProviderPage() throws Exception {
    googleHandoff("mona@example.com");
    poll("أهلًا منى علي");
  }

  @Test public void googleHandoffWithAnotherAccountsEmailIsRefused() throws Exception {
    // Another account already holds this e-mail, so the handoff below must end in the refusal
    // line, not a sign-in.
    Api.post("/api/auth/register", new JSONObject().put("displayName", "منى").put("username", "mona_1")
        .put("password", "secret-pass-1").put("email", "mona@example.com").toString(), null);
    googleHandoff("mona@example.com");
    poll("الدخول ما اكتملش");
  }

  @Test public void whatsappLoginConfirmedThroughStaffHook() throws Exception {
    account("الدخول برقم الموبايل عبر واتساب");
    Ui.click(root, "الدخول برقم الموبايل عبر واتساب");
    type("رقم واتساب اللي هتبعت منه", "01012345678");
    press("ابدأ تأكيد الرقم");
    Ui.awaitText(root, "انسخ أحدث كود");
    String code = null;
    // Takes a six-digit text on the screen as the code to send. If several match, the last one in
    // tree order wins.
    for (TextView t : Ui.all(root, new ArrayList<>())) if (t.getText().toString().matches("[0-9]{6}")) code = t.getText().toString();
    // Posts to the server's incoming-message hook as if the typed number sent the code.
    // 01012345678 is given in international form as +201012345678.
    Api.post("/center/whatsapp", new JSONObject().put("from", "+201012345678").put("text", "كود الدخول " + code).toString(), null);
    poll("01012345678 · مؤكد");
  }
}
