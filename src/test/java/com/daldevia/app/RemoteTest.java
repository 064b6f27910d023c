package com.daldevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.daldevia.stubs.AndroidTv;
import com.daldevia.stubs.RokuTv;
import com.daldevia.stubs.SamsungTv;
import com.daldevia.stubs.SsdpResponder;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * The remote screen's Wi-Fi side (tab 6, from home) against the TV stand-ins on 10.77.0.2, which
 * exists only in the network namespace .ci/netns-test.sh makes for the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
  static final String HOST = "10.77.0.2";
  static SamsungTv samsung;
  static RokuTv roku;
  static AndroidTv androidTv;
  static SsdpResponder ssdp;
  MainActivity a;
  View root;

  @BeforeClass public static void startTvs() throws Exception {
    // Nothing may leave the machine (SSDP multicasts): only the namespace's own links may exist.
    for (NetworkInterface link : Collections.list(NetworkInterface.getNetworkInterfaces()))
      assertTrue("run the tests through .ci/netns-test.sh; found " + link.getName(),
          link.isLoopback() || link.getName().matches("v[01]"));
    // The servers are created only after the interface check passes, so nothing binds unless the
    // namespace is in place.
    samsung = new SamsungTv(HOST);
    roku = new RokuTv(HOST, false);
    androidTv = new AndroidTv(HOST);
    ssdp = new SsdpResponder(HOST);
  }

  @AfterClass public static void stopTvs() throws Exception {
    samsung.stop();
    roku.stop();
    androidTv.stop();
    ssdp.stop();
  }

  @Before public void openWifiRemote() {
    Api.BASE_URL = "http://127.0.0.1:1";
    a = Ui.start();
    root = Ui.root(a);
    Ui.click(root, "افتح ريموت الشاشة");
    Ui.click(root, "📶 واي فاي");
    // Settling here lets the default brand's spinner selection reach its listener before any test
    // acts.
    settle();
  }

  /** Lets frames run, so spinner selections reach their listeners as on a device. */
  static void settle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }

  /** The spinner with this prompt: the brand's or the (hidden) series'. */
  Spinner spinner(String prompt) {
    // The prompt goes through String.valueOf, so a spinner without a prompt compares as "null" and
    // never matches.
    for (View v : views(root))
      if (v instanceof Spinner && prompt.equals(String.valueOf(((Spinner) v).getPrompt()))) return (Spinner) v;
    throw new AssertionError("no spinner " + prompt);
  }

  static final String BRAND = "ماركة التليفزيون";

  /** Picks this brand through the brand spinner's picker dialog. */
  void pick(String item) {
    spinner(BRAND).performClick();
    ListView list = Ui.first(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
    // Every list item whose text equals item is clicked. An item that is not in the list leaves
    // the brand unchanged.
    for (int i = 0; i < list.getCount(); i++)
      if (String.valueOf(list.getItemAtPosition(i)).equals(item)) list.performItemClick(null, i, i);
    settle();
  }

  /** v and every view under it. */
  static ArrayList<View> views(View v) {
    // Builds the list depth first, with each parent before its children, so root comes first.
    ArrayList<View> out = new ArrayList<>();
    out.add(v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
    return out;
  }

  EditText ip() {
    for (View v : views(root))
      if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).contains("عنوان الشاشة المحلي")) return (EditText) v;
    throw new AssertionError("no address field");
  }

  AlertDialog awaitDialog(String title) {
    Ui.await(() -> {
      AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
      // Only the latest dialog counts, and it must be showing with exactly this title. A dismissed
      // dialog with the same title does not satisfy the wait.
      return d != null && d.isShowing() && String.valueOf(shadowOf(d).getTitle()).equals(title);
    }, "dialog " + title);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static void positive(AlertDialog dialog) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling runs the main-thread work that the click queued before the caller goes on.
    Ui.idle();
  }

  void connect() {
    ip().setText(HOST);
    Ui.click(root, "ربط التليفزيون");
  }

  static final String CONNECTED = "تم إنشاء اتصال تحكم محلي";

  @Test public void samsungPairsAfterCertificateApprovalSendsAKeyAndForgets() throws Exception {
    connect();
    AlertDialog trust = awaitDialog("تثق في شهادة تليفزيونك؟");
    // The trust dialog must show the fingerprint the server's certificate actually has. Approving
    // it stores that value as the pin under "pin:samsung:" plus the host.
    assertTrue(shadowOf(trust).getMessage().toString().contains(samsung.tls.fingerprint));
    positive(trust);
    Ui.awaitText(root, CONNECTED);
    assertEquals(samsung.tls.fingerprint, a.getSharedPreferences("remote", 0).getString("pin:samsung:" + HOST, null));
    SecurePrefs secrets = new SecurePrefs(a);
    // The token kept in SecurePrefs must be the last one the server handed out.
    assertEquals(samsung.tokens.get(samsung.tokens.size() - 1), secrets.get("tv:samsung:" + HOST));
    int handedOut = samsung.tokens.size();
    Ui.click(root, "إعادة الربط");
    Ui.awaitText(root, CONNECTED);
    // Reconnecting must reuse the stored token, so the server's count of issued tokens stays
    // unchanged.
    assertEquals("the stored token is taken again", handedOut, samsung.tokens.size());
    // The key log is cleared so that only the mute press is left to compare.
    samsung.keys.clear();
    Ui.click(root, "كتم");
    Ui.await(() -> samsung.keys.equals(Arrays.asList("KEY_MUTE")), "KEY_MUTE at the TV");
    Ui.click(root, "نسيان اقتران الشاشة");
    positive(awaitDialog("نسيان اقتران الشاشة؟"));
    Ui.awaitText(root, "اتحذف الاقتران");
    // Forgetting must remove both the stored token and the pin for this host.
    assertNull(secrets.get("tv:samsung:" + HOST));
    assertNull(a.getSharedPreferences("remote", 0).getString("pin:samsung:" + HOST, null));
  }

  @Test public void rokuSendsKeysAndPowerOnlyOnATvAndTheReportHoldsNoAddress() throws Exception {
    // With tv false the roku server answers as a box, and the power button must then be disabled
    // after connecting.
    roku.tv = false;
    roku.keys.clear();
    pick("روكو");
    connect();
    Ui.awaitText(root, CONNECTED);
    assertFalse("power on a box", Ui.find(root, "إيقاف الشاشة").isEnabled());
    Ui.click(root, "▲");
    Ui.await(() -> roku.keys.equals(Arrays.asList("Up")), "Up at the Roku");
    // Switching to tv true and reconnecting makes the power button usable, and PowerOff must
    // follow Up at the server.
    roku.tv = true;
    Ui.click(root, "إعادة الربط");
    Ui.awaitText(root, CONNECTED);
    Thread.sleep(300); // the screen ignores a press within 250 ms of the last
    Ui.click(root, "إيقاف الشاشة");
    Ui.await(() -> roku.keys.equals(Arrays.asList("Up", "PowerOff")), "PowerOff at the Roku TV");
    Ui.click(root, "نسخ تقرير الاختبار");
    // The report copied to the clipboard must name the Wi-Fi protocol but not the host address.
    String report = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    assertTrue(report, report.contains("Wi-Fi roku"));
    assertFalse(report, report.contains(HOST));
  }

  /** Connects to the Android TV stand-in up to its code dialog, approving its certificate. */
  AlertDialog androidTvCodeDialog() {
    // Picks the brand that uses the androidTv server, connects, approves its certificate, and
    // returns the pairing dialog that asks for the code.
    pick("سوني");
    connect();
    positive(awaitDialog("تثق في شهادة تليفزيونك؟"));
    return awaitDialog("اقتران أندرويد / جوجل تي في");
  }

  void typeCode(AlertDialog dialog, String code) {
    Ui.first(dialog.getWindow().getDecorView(), EditText.class).setText(code);
    positive(dialog);
  }

  @Test public void androidTvPairsWithTheShownCodeAndSendsKeys() throws Exception {
    // androidTv.code is the code the server shows, so pairing must succeed and keys must reach the
    // server.
    typeCode(androidTvCodeDialog(), androidTv.code);
    Ui.awaitText(root, CONNECTED);
    androidTv.keys.clear();
    Ui.click(root, "▼");
    // Key events arrive at the server as Long key codes, so the expected list holds 20L and then
    // 26L.
    Ui.await(() -> androidTv.keys.equals(Arrays.asList(20L)), "key code 20 at the TV");
    Thread.sleep(300); // the screen ignores a press within 250 ms of the last
    Ui.click(root, "إيقاف الشاشة");
    Ui.await(() -> androidTv.keys.equals(Arrays.asList(20L, 26L)), "power (26) at the TV");
  }

  @Test public void androidTvWrongCodeGivesTheBadCodeText() {
    AlertDialog dialog = androidTvCodeDialog();
    String code = androidTv.code;
    // The first byte is the check of the other two, so flipping it can never pass.
    typeCode(dialog, String.format(Locale.ROOT, "%02X", Integer.parseInt(code.substring(0, 2), 16) ^ 0xFF) + code.substring(2));
    // The expected text comes from RemoteErrors.message, so the test follows any change in its
    // wording.
    Ui.awaitText(root, RemoteErrors.message(new IOException("tv_pairing_code_invalid"), "androidtv"));
  }

  @Test public void autoDetectPicksTheSeriesFromTheOpenPort() {
    pick("ماركة تانية / مش عارف");
    ip().setText(HOST);
    Ui.click(root, "نسيان اقتران الشاشة"); // with "auto" selected it probes the address
    // 8060 answers first: the first brand listing Roku, with its Roku series.
    Ui.await(() -> "تي سي إل".equals(spinner(BRAND).getSelectedItem()), "the detected brand");
    // The series spinner is found by its prompt even while it is hidden.
    assertEquals("Roku TV", spinner("الموديل / السلسلة").getSelectedItem());
  }

  @Test public void savedScreensAreAddedSelectedAndRemoved() {
    ip().setText(HOST);
    // Each save stores the brand, the address and a label of the form brand · address.
    Ui.click(root, "احفظ الشاشة الحالية");
    pick("روكو");
    ip().setText("10.77.0.9");
    Ui.click(root, "احفظ الشاشة الحالية");
    assertNotNull(Ui.find(root, "روكو · 10.77.0.9"));
    // Tapping a saved row must restore both its brand in the spinner and its address in the field.
    Ui.click(root, "سامسونج · " + HOST);
    settle();
    assertEquals("سامسونج", spinner(BRAND).getSelectedItem());
    assertEquals(HOST, ip().getText().toString());
    TextView saved = Ui.find(root, "سامسونج · " + HOST);
    ((View) saved).performLongClick();
    positive(awaitDialog("حذف الشاشة المحفوظة؟"));
    assertNull(Ui.find(root, "سامسونج · " + HOST));
    assertEquals("[{\"b\":\"roku\",\"h\":\"10.77.0.9\",\"l\":\"روكو · 10.77.0.9\"}]", a.getSharedPreferences("remote", 0).getString("tvs", null));
  }

  @Test public void ssdpDiscoveryListsTheStandIn() {
    Ui.click(root, "البحث عن أجهزة في الشبكة");
    // The wait ends once the latest dialog has list items, which is when the answers have been
    // gathered.
    Ui.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null, "the SSDP answers");
    assertEquals(Arrays.asList(HOST), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
    // The last search the responder received must ask for MediaRenderer devices.
    assertTrue(ssdp.searches.get(ssdp.searches.size() - 1).contains("ST: urn:schemas-upnp-org:device:MediaRenderer:1"));
  }

  @Test public void nsdDiscoveryListsAReportedAndroidTv() throws Exception {
    pick("سوني");
    Ui.click(root, "البحث عن أجهزة في الشبكة");
    // The NsdManager shadow's listeners are called by hand: first found, then resolved with the
    // host and port 6466.
    ShadowNsdManager nsd = Shadow.extract(a.getApplicationContext().getSystemService(NsdManager.class));
    NsdServiceInfo service = new NsdServiceInfo();
    service.setServiceName("Salon TV");
    service.setServiceType("_androidtvremote2._tcp.");
    nsd.getDiscoveryListeners("_androidtvremote2._tcp.").get(0).onServiceFound(service);
    Ui.idle();
    NsdServiceInfo resolved = new NsdServiceInfo();
    resolved.setServiceName("Salon TV");
    resolved.setServiceType("_androidtvremote2._tcp.");
    resolved.setHost(InetAddress.getByName(HOST));
    resolved.setPort(6466);
    nsd.getResolveListeners(service).get(0).onServiceResolved(resolved);
    // The main looper is moved on nine seconds so that delayed main-thread work runs before the
    // list dialog is awaited.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    AlertDialog found = awaitDialog("أجهزة تعلن خدمة Android TV Remote");
    // Each entry reads service name · host, and tapping it fills the address field.
    assertEquals(Arrays.asList("Salon TV · " + HOST), Arrays.asList(shadowOf(found).getItems()));
    shadowOf(found).clickOnItem(0);
    assertEquals(HOST, ip().getText().toString());
  }

  @Test public void lgWebOsAndLegacySamsungEndInRemoteErrorsMessage() {
    // Choosing the legacy series and connecting must end in the message RemoteErrors gives a
    // refused connection for samsung_legacy.
    Ui.click(root, "سمارت ٢٠١١ لـ ٢٠١٤");
    settle();
    connect();
    Ui.awaitText(root, RemoteErrors.message(new ConnectException(), "samsung_legacy"));
    // After switching to the brand keyed lg, connecting again must show the unsupported-protocol
    // message.
    pick("إل جي");
    Ui.click(root, "ربط التليفزيون");
    Ui.awaitText(root, RemoteErrors.message(new IOException("unsupported_tv_protocol"), "lg"));
  }
}
