/*
 * Runs the customer booking screen. It validates the booking form and posts it to the booking
 * endpoint on a background thread. Results come back to the main thread through a Handler, which
 * clears the saved draft, shows notices and switches to tracking. A map WebView, loaded from a
 * local asset with a JavaScript bridge, supplies optional pin coordinates and receives locate
 * requests once location permission is granted. A second WebView shows the site's "more" page, and
 * both are built once and detached from any old parent before reuse. Server config in cfg feeds
 * the payment destination text and an optional WhatsApp message offered after a successful
 * booking.
 */
package com.daldevia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Bound to the main looper. The booking and WhatsApp worker threads post every view change
   * through it, because views may only be touched on the UI thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  /** Server config: payments, contact, templates, general. */
  private JSONObject cfg;
  /**
   * Set to true only after a successful booking, at the same moment the saved draft and its client
   * key are removed.
   */
  private boolean clearBookingDraft = false;

  private Workflow workflow;

  /**
   * Every dialog built this way gets fontTree applied to its whole decor view and is passed to
   * DialogX.add after showing.
   */
  private class CairoDialogBuilder extends AlertDialog.Builder {
    CairoDialogBuilder(android.content.Context ctx) {
      super(ctx);
    }

    @Override
    public AlertDialog show() {
      AlertDialog d = super.show();
      fontTree(d.getWindow().getDecorView());
      DialogX.add(d);
      return d;
    }
  }

  // Booking form fields
  private EditText fName, fPhone, fAddress, fLandmark, fPreferred, fIssue;
  private Spinner fDeviceType, fDevice;
  /**
   * Payment method key, defaulting to "cash". The same key is looked up under cfg's payments, sent
   * as paymentMethod and turned into a label by payAr.
   */
  private String currentPayment = "cash";
  private TextView payDest, errBox;
  private String bookKey; // idempotency key for the current booking attempt
  /**
   * Blocks duplicate submissions. It is set before any network work and reset on every exit path
   * (offline, success and failure), always on the UI thread.
   */
  private volatile boolean bookingInFlight = false;

  // in-app map (local HTML page inside a WebView)
  private WebView mapView, moreWeb;
  private FrameLayout mapHolder;
  private TextView mapStatus;
  /**
   * Boxed so that null means no pin; coordinates are sent only when both values are set.
   */
  private Double pinLat, pinLng;

  private EditText trackInput;

  /**
   * For example, with currentPayment "instapay" and payments.instapay.destination present, it
   * shows a transfer prefix plus that destination. Missing config, method or destination leaves
   * the text blank.
   */
  private void updatePayDest() {
    if (payDest == null)
      return;
    JSONObject pays = cfg != null ? cfg.optJSONObject("payments") : null;
    JSONObject p = pays != null ? pays.optJSONObject(currentPayment) : null;
    String dest = p != null ? p.optString("destination") : "";
    payDest.setText(dest.isEmpty() ? "" : "حوّل على: " + dest);
  }

  /**
   * Built lazily once: JavaScript, DOM storage and geolocation are enabled, MapBridge is exposed
   * to the page as "DaldeVia", and the bundled map.html asset is loaded.
   */
  private WebView mapView() {
    if (mapView == null) {
      mapView = new WebView(this);
      mapView.getSettings().setJavaScriptEnabled(true);
      mapView.getSettings().setDomStorageEnabled(true);
      mapView.getSettings().setGeolocationEnabled(true);
      mapView.getSettings().setUserAgentString("DaldeViaApp/1.2 (customer booking map)");
      mapView.addJavascriptInterface(new MapBridge(), "DaldeVia");
      mapView.setWebViewClient(new WebViewClient());
      mapView.setWebChromeClient(new WebChromeClient());
      // Keep map drags from being intercepted by the parent views.
      mapView.setOnTouchListener((v, e) -> {
        v.getParent().requestDisallowInterceptTouchEvent(true);
        // Returning false still lets the WebView handle the touch itself.
        return false;
      });
      mapView.loadUrl("file:///android_asset/map.html");
    } else if (mapView.getParent() != null) {
      ((ViewGroup) mapView.getParent()).removeView(mapView); // never 2 parents for 1 WebView
    }
    return mapView;
  }

  /** The "more" section embedded from the website. */
  private View moreView() {
    // Same create-once, detach-before-reuse pattern as mapView, loading the site with the
    // view=more and embed=1 query.
    if (moreWeb == null) {
      moreWeb = new WebView(this);
      moreWeb.getSettings().setJavaScriptEnabled(true);
      moreWeb.getSettings().setDomStorageEnabled(true);
      moreWeb.setWebViewClient(new WebViewClient());
      moreWeb.loadUrl(Api.BASE_URL + "/?view=more&embed=1");
    } else if (moreWeb.getParent() != null) {
      ((ViewGroup) moreWeb.getParent()).removeView(moreWeb);
    }
    return moreWeb;
  }

  private void openBookingMap() {
    if (mapHolder == null)
      return;
    mapHolder.removeAllViews(); // the map view moves to whichever holder opened it last
    // The holder is fixed at 220 dp, and the map fills it with MATCH_PARENT (-1) in both
    // directions.
    mapHolder.getLayoutParams().height = dp(220);
    mapHolder.addView(mapView(), new FrameLayout.LayoutParams(-1, -1));
    mapHolder.requestLayout();
  }

  private void locateMe() {
    if (mapView == null) { // map not open yet → open it, don't fail silently
      openBookingMap();
      Toast.makeText(this, "الخريطة بتفتح. اضغط الموقع تاني بعد تحميلها.", Toast.LENGTH_LONG).show();
      return;
    }
    // Without fine location it asks with request code 7 and stops. onRequestPermissionsResult
    // calls locateMe again on a grant, so the user need not tap twice.
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(
          new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 7);
      return;
    }
    if (mapStatus != null)
      mapStatus.setText("جاري تحديد موقعك...");
    if (mapView != null)
      mapView.loadUrl("javascript:locate()");
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    // Only request code 7 is handled. A grant retries locateMe, while a denial or an empty result
    // only updates the status text.
    if (code == 7 && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
      locateMe();
    else if (code == 7 && mapStatus != null)
      mapStatus.setText("تعذر الوصول لموقعك - حدده يدويًا على الخريطة.");
  }

  private void submitBooking() {
    // Submission waits while workflow.booking reports that images are still being prepared.
    if (workflow.booking.preparing) {
      errBox.setText("استنى تجهيز الصور الأول؛ الحجز لسه ما اتبعتش.");
      return;
    }
    if (bookingInFlight)
      return; // ignore repeat taps while the request is in flight
    String[] types = { "tv", "washer", "fridge", "freezer", "dishwasher", "ac", "dryer" };
    // Clamps the spinner position to 0..6 so it always indexes types. For example, -1 becomes 0
    // ("tv") and 9 becomes 6 ("dryer").
    int t = Math.max(0, Math.min(6, fDeviceType.getSelectedItemPosition()));
    // The exact-brand picker is TV-only; appliances submit the type's label.
    String device;
    if (t == 0)
      device = fDevice.getSelectedItemPosition() > 0 ? fDevice.getSelectedItem().toString() : "";
    else
      device = fDeviceType.getSelectedItem().toString();
    String fault = Validation.requireFields(s(fName), s(fPhone),
        device, s(fIssue), s(fAddress), currentPayment); // shared rules
    // A non-null result is an error message; it is shown and the submit stops before any flag or
    // key is set.
    if (fault != null) {
      errBox.setText(fault);
      return;
    }
    errBox.setText("");
    bookingInFlight = true;
    // One idempotency key per user attempt.
    if (bookKey == null)
      bookKey = UUID.randomUUID().toString();
    preserveDraft(); // keep the form text before sending
    JSONObject body = new JSONObject();
    try {
      body.put("clientKey", bookKey);
      body.put("name", s(fName));
      body.put("phone", s(fPhone));
      body.put("device", device);
      body.put("deviceType", types[t]);
      // For example, issue "no picture" with preferred time "Friday" becomes the issue text, a
      // newline, a note marking the time as unconfirmed, and then "Friday".
      body.put("issue", s(fIssue)
          + (s(fPreferred).isEmpty() ? "" : "\nالموعد المفضل للتنسيق (غير مؤكد): "
          + s(fPreferred)));
      body.put("address", s(fAddress));
      body.put("landmark", s(fLandmark));
      body.put("paymentMethod", currentPayment);
      if (pinLat != null && pinLng != null) {
        body.put("lat", pinLat.doubleValue());
        body.put("lng", pinLng.doubleValue());
      }
    } catch (JSONException ignored) {
    }
    // Offline guard: don't burn the customer's press on a doomed request
    if (!isOnline()) {
      // The flag was already set above, so it must be reset here. The draft and bookKey are kept
      // for the retry.
      bookingInFlight = false;
      errBox.setText(
          "مفيش إنترنت دلوقتي. بياناتك لسه موجودة في الفورم، اتأكد من الاتصال وجرب تاني، "
              + "أو كلمنا على 01000000000.");
      return;
    }
    errBox.setText("جاري الإرسال...");
    final String deviceLabel = device;
    new Thread(() -> {
      try {
        // Any exception from the post or later steps lands in the catch. That resets the flag but
        // keeps bookKey, so a retry sends the same clientKey.
        String res = Api.post("/api/book", body.toString(), null);
        String id = Api.jsonString(res, "requestId");
        String token = Api.jsonString(res, "token");
        String manageKey = Api.jsonString(res, "manageKey");
        // Save the access grant before any optional online work.
        boolean grantSaved = saveReq(token, id, deviceLabel,
            manageKey == null ? "" : manageKey);
        ui.post(() -> errBox.setText("طلبك محفوظ. جاري إنهاء الصور والتفاصيل..."));
        // Runs on this worker thread with the new id and manage key; its note, if any, is toasted
        // later on the UI thread.
        String accountNote = AccountScreen.claimNew(this, id, manageKey);
        // workflow.booked runs only when the grant was saved; otherwise a fixed notice replaces
        // its message.
        String trackNote = grantSaved
            ? workflow.booked(id, manageKey)
            : "طلبك اتسجل. احفظ كود المتابعة؛ تعذر حفظ الوصول الخاص على الجهاز، والصور ما اترفعتش.";
        // remember name/phone (but NOT the manage key)
        getSharedPreferences("sf", MODE_PRIVATE).edit()
            .putString("name", body.optString("name"))
            .putString("phone", body.optString("phone"))
            .apply();
        bookKey = null; // a finished booking starts fresh next time
        // Starts its own thread, so the WhatsApp dialog may appear before or after the switch to
        // tracking.
        offerPreparedWaOrder(id, token, deviceLabel, body);
        ui.post(() -> {
          bookingInFlight = false;
          clearBookingDraft = true;
          // Drops the saved draft and its client key now that the server has accepted the booking.
          getSharedPreferences("sf", MODE_PRIVATE).edit().remove("bookingDraft")
              .remove("draftClientKey").apply();
          errBox.setText("");
          if (accountNote != null) Toast.makeText(this, accountNote, Toast.LENGTH_LONG).show();
          if (trackNote != null) Toast.makeText(this, trackNote, Toast.LENGTH_LONG).show();
          Toast.makeText(this, "تم استلام طلبك: " + id, Toast.LENGTH_LONG).show();
          show(2); // go to tracking
          // The returned token fills the tracking field and is tracked at once.
          trackInput.setText(token);
          doTrack(token);
        });
      } catch (Exception e) {
        ui.post(() -> {
          bookingInFlight = false;
          errBox.setText("تعذر إرسال الطلب. تأكد من الاتصال وحاول تاني.");
        });
      }
    }).start();
  }

  // Treats an unknown network state as online.
  private boolean isOnline() {
    try {
      NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
          .getActiveNetworkInfo();
      // No active network yields false.
      return info != null && info.isConnected();
    } catch (Exception e) {
      return true;
    }
  }

  private String s(EditText text) {
    // Trimmed, so a field holding only spaces reads as empty everywhere s() is used.
    return text.getText().toString().trim();
  }

  // Offers to send the booking to the center on WhatsApp as a ready-made message.
  private void offerPreparedWaOrder(String id, String token, String device, JSONObject body) {
    new Thread(() -> {
      String waUrl = null;
      try {
        // Uses the cached cfg and falls back to fetching /api/config. Any failure, or an empty
        // whatsapp contact, leaves waUrl null and skips the offer silently.
        JSONObject config = cfg;
        if (config == null)
          config = new JSONObject(Api.get("/api/config", null));
        JSONObject contact = config.optJSONObject("contact");
        String whatsapp = contact != null ? contact.optString("whatsapp") : "";
        if (!whatsapp.isEmpty()) {
          JSONObject templates = config.optJSONObject("templates");
          String template = templates != null ? templates.optString("order") : "";
          JSONObject general = config.optJSONObject("general");
          Map<String, String> values = new HashMap<>();
          values.put("center", general != null ? general.optString("centerName") : "");
          values.put("id", id);
          values.put("token", token);
          values.put("name", body.optString("name"));
          values.put("phone", body.optString("phone"));
          values.put("device", body.optString("device"));
          values.put("issue", body.optString("issue"));
          values.put("address", body.optString("address"));
          String landmark = body.optString("landmark");
          // An empty landmark is shown as "-" in the message.
          values.put("landmark", landmark.isEmpty() ? "-" : landmark);
          values.put("payment", payAr(body.optString("paymentMethod")));
          // The filled template is URL-encoded as UTF-8 into the text parameter of a wa.me link to
          // the center's number.
          waUrl = "https://wa.me/" + whatsapp + "?text="
              + URLEncoder.encode(Validation.templateFill(template, values), "UTF-8");
        }
      } catch (Exception ignored) {
      }
      if (waUrl == null)
        return;
      final String url = waUrl;
      ui.post(() -> new CairoDialogBuilder(this)
          .setTitle("إرسال الطلب للمركز")
          .setMessage("تقدر تبعت تفاصيل طلبك للمركز على واتساب برسالة جاهزة - راجعها واضغط إرسال من عندك.")
          .setPositiveButton("فتح واتساب", (dialog, which) -> {
            try {
              // If no installed app can open the link, the exception is caught and a toast says
              // WhatsApp is not installed.
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
              Toast.makeText(this, "واتساب مش متثبت على الجهاز", Toast.LENGTH_SHORT).show();
            }
          })
          .setNegativeButton("لاحقًا", null)
          .show());
    }).start();
  }

  // Arabic label for a payment method key.
  private String payAr(String method) {
    switch (method) {
      case "cash":
        return "كاش عند الاستلام";
      case "vodafone_cash":
        return "فودافون كاش";
      case "orange_cash":
        return "أورانج كاش";
      case "etisalat_cash":
        return "اتصالات كاش";
      case "instapay":
        return "إنستا باي";
      default:
        // Unknown keys are returned unchanged, so a new method still shows its raw key.
        return method;
    }
  }

}
