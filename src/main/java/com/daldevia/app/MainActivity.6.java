/*
 * Builds the tracking tab, where a customer enters a follow-up code and sees the matching request.
 * doTrack normalizes and checks the code, then fetches it on a background thread. The reply goes
 * through renderSnapshot and renderTrack into a timeline, a payment line, and the cost,
 * cancellation and rating cards. If the fetch fails for a reason other than Api.HttpError, the
 * last copy from workflow.cached is shown instead, and the action cards are disabled. trackSeq and
 * currentTab filter every posted result. trackView must run first, because the other methods use
 * the view fields it assigns.
 */
package com.daldevia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

public class MainActivity extends Activity {
  private Button cancelBtn;
  private LinearLayout cancelCard;
  private TextView cancelState;
  private LinearLayout costActions;
  private TextView costAmount;
  private LinearLayout costCard;
  private TextView costNote;
  private TextView costState;
  private LinearLayout feedbackCard;
  private TextView trackPay;
  private LinearLayout trackResult;
  private TextView trackSub;
  private LinearLayout trackTimeline;
  private TextView trackTitle;
  private Workflow workflow;
  private LinearLayout workflowArea;

  private boolean trackOffline = false; // عرض سريع من الكاش - الأزرار تتعطّل
  /**
   * Set in renderTrack only when the status is delivered, so the feedback POST goes to the request
   * whose rating card was shown, even if trackToken changes later.
   */
  private String fbToken = "";
  /**
   * 0 means no star chosen, which the rating check is expected to reject; setRating stores 1 to 5,
   * and each delivered render resets it to 0.
   */
  private int fbRating = 0;
  /**
   * Empty from the start of doTrack until renderTrack succeeds, so sharing and isCurrentTrack both
   * fail while a lookup is pending or after it fails.
   */
  private String trackToken = "";
  /**
   * Incremented before the code is validated, so even an invalid entry makes the replies of
   * earlier lookups stale.
   */
  private int trackSeq = 0; // يمنع تداخل ردود الطلبات المتعاقبة
  private EditText fbComment, trackInput;
  private final TextView[] stars = new TextView[5];
  /**
   * Background threads post all view changes through this main-looper handler, because Android
   * views may only be touched on the main thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  /**
   * doTrack callbacks and isCurrentTrack render only while this equals 2, treated as the tracking
   * tab.
   */
  private int currentTab = 0;

  private View trackView() {
    LinearLayout c = col();

    // — طلباتي المحفوظة على الجهاز —
    LinearLayout hc = card();
    LinearLayout hl = col();
    hc.addView(hl);
    renderHistory(hl, 20, "طلبات محفوظة على جهازك");
    // The history card is added only if renderHistory put at least one child into hl, so an empty
    // history leaves no empty card.
    if (hl.getChildCount() > 0) c.addView(hc);

    LinearLayout c1 = card();
    c1.addView(screenHead("تابع حالة طلبك", "اكتب كود المتابعة اللي وصلك وقت الحجز."));
    trackInput = input("كود المتابعة");
    c1.addView(trackInput);
    Button b = primaryBtn("عرض الحالة");
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = dp(12);
    // The input is read when the button is clicked, not when the listener is created.
    b.setOnClickListener(v -> doTrack(s(trackInput)));
    c1.addView(b, lp);
    c.addView(c1);

    trackResult = card();
    trackResult.setVisibility(View.GONE);
    trackTitle = tv("", 17, 0xffF2F3F5, Typeface.BOLD);
    trackResult.addView(trackTitle);
    Button share = ghostBtn("مشاركة كود المتابعة");
    share.setOnClickListener(v -> {
      // Does nothing until renderTrack has set a token.
      if (trackToken.isEmpty()) return;
      Intent si = new Intent(Intent.ACTION_SEND);
      si.setType("text/plain");
      si.putExtra(Intent.EXTRA_TEXT,
          "كود متابعة طلب مركز الصيانة: " + trackToken + "\nhttps://app.example");
      startActivity(Intent.createChooser(si, "مشاركة كود المتابعة"));
    });
    trackResult.addView(share);
    trackSub = tv("", 13, 0xff9AA0AB, Typeface.NORMAL); trackResult.addView(trackSub);
    trackTimeline = col(); trackTimeline.setPadding(0, dp(10), 0, dp(10));
    trackResult.addView(trackTimeline);
    // The drawable is looked up by name at runtime; if none is found, getIdentifier returns 0 and
    // setBackgroundResource(0) leaves no background.
    trackPay = tv("", 13.5f, 0xffF2F3F5, Typeface.BOLD); trackPay.setBackgroundResource(getResources().getIdentifier("bg_input","drawable",getPackageName())); trackPay.setPadding(dp(14),dp(11),dp(14),dp(11));
    trackResult.addView(trackPay);
    // Emptied and refilled by workflow.attach on every snapshot.
    workflowArea = col();
    trackResult.addView(workflowArea);
    c.addView(trackResult);

    costCard = card();
    costCard.setVisibility(View.GONE);
    costCard.addView(tv("تقدير تكلفة الإصلاح", 15, 0xffF2F3F5, Typeface.BOLD));
    costAmount = tv("", 24, 0xffE8A13C, Typeface.BOLD);
    costCard.addView(costAmount);
    costNote = tv("", 13, 0xff9AA0AB, Typeface.NORMAL);
    costCard.addView(costNote);
    costCard.addView(tv("دي موافقة على التكلفة فقط - مش دفع، "
        + "ومفيش أي مبلغ بيتحصّل بالموافقة. "
        + "طريقة الدفع اللي اخترتها وقت الحجز زي ما هي.",
        11.5f, 0xff9AA0AB, Typeface.NORMAL));
    costActions = new LinearLayout(this); costActions.setOrientation(LinearLayout.VERTICAL);
    Button approve = primaryBtn("أوافق على التكلفة");
    LinearLayout.LayoutParams a1 = new LinearLayout.LayoutParams(-1, -2); a1.topMargin = dp(10);
    // Both buttons go through sendCostDecision and differ only in the decision string.
    approve.setOnClickListener(v -> sendCostDecision("approved"));
    costActions.addView(approve, a1);
    Button reject = ghostBtn("أرفض - أتكلم مع المركز");
    LinearLayout.LayoutParams a2 = new LinearLayout.LayoutParams(-1, -2); a2.topMargin = dp(8);
    reject.setOnClickListener(v -> sendCostDecision("rejected"));
    costActions.addView(reject, a2);
    costCard.addView(costActions);
    costState = tv("", 14, 0xff2FBF71, Typeface.BOLD);
    costState.setPadding(0, dp(8), 0, dp(2));
    costCard.addView(costState);
    c.addView(costCard);

    // إلغاء بموافقة المركز
    cancelCard = card(); cancelCard.setVisibility(View.GONE);
    cancelState = tv("طلب الإلغاء اتبعت للمركز وقيد المراجعة - هيتواصلوا معك.", 13.5f, 0xffE8A13C, Typeface.BOLD);
    cancelCard.addView(cancelState);
    cancelBtn = ghostBtn("طلب إلغاء الطلب");
    cancelBtn.setOnClickListener(v -> askCancel());
    LinearLayout.LayoutParams ca = new LinearLayout.LayoutParams(-1, -2); ca.topMargin = dp(6);
    cancelCard.addView(cancelBtn, ca);
    cancelCard.addView(tv("طلب الإلغاء متاح قبل بدء الإصلاح فقط، والمركز بيراجعه قبل تأكيده.", 11.5f, 0xff9AA0AB, Typeface.NORMAL));
    c.addView(cancelCard);

    // تقييم ما بعد التسليم
    feedbackCard = card();
    feedbackCard.setVisibility(View.GONE);
    feedbackCard.addView(tv("قيّم الخدمة بعد الاستلام", 16, 0xffF2F3F5, Typeface.BOLD));
    // fbForm and fbDone are fields declared after this method; after a successful send, fbForm is
    // hidden and fbDone is shown.
    fbForm = col();
    LinearLayout sr = new LinearLayout(this);
    sr.setGravity(Gravity.CENTER);
    for (int i = 0; i < 5; i++) {
      // A fresh final copy per loop pass lets each star's lambda keep its own rating, 1 for index
      // 0 up to 5 for index 4.
      final int r = i + 1;
      TextView s = tv("★", 30, 0xff9AA0AB, Typeface.NORMAL);
      s.setPadding(dp(6), 0, dp(6), 0);
      s.setOnClickListener(v -> setRating(r));
      stars[i] = s;
      sr.addView(s);
    }
    fbForm.addView(sr);
    fbComment = input("اكتب رأيك (اختياري)");
    fbForm.addView(fbComment);
    Button send = primaryBtn("إرسال التقييم");
    LinearLayout.LayoutParams f1 = new LinearLayout.LayoutParams(-1, -2); f1.topMargin = dp(10);
    send.setOnClickListener(v -> submitFeedback());
    fbForm.addView(send, f1);
    feedbackCard.addView(fbForm);
    fbDone = tv("شكرًا! وصلنا تقييمك.", 14, 0xff2FBF71, Typeface.BOLD);
    fbDone.setVisibility(View.GONE);
    fbDone.setPadding(0, dp(8), 0, dp(4));
    feedbackCard.addView(fbDone);
    c.addView(feedbackCard);

    return wrap(c);
  }

  private LinearLayout fbForm;
  private TextView fbDone;

  /**
   * Stars whose index is below r turn gold and the rest grey, e.g. r = 3 colors indices 0 to 2 and
   * greys 3 and 4.
   */
  private void setRating(int r) {
    fbRating = r;
    for (int i = 0; i < 5; i++)
      stars[i].setTextColor(i < r ? 0xFFFFC107 : 0xff9AA0AB);
  }

  private void submitFeedback() {
    // Checks run in this order (offline, rating, comment), and nothing is sent unless all pass.
    if (trackOffline) {
      Toast.makeText(this, "اتصل بالنت وحدث الحالة قبل أي قرار.", Toast.LENGTH_LONG).show();
      return;
    }
    if (!Validation.validRating(fbRating)) {
      Toast.makeText(this, "اختار عدد النجوم الأول", Toast.LENGTH_SHORT).show();
      return;
    }
    String txt = s(fbComment);
    if (!Validation.validComment(txt)) {
      Toast.makeText(this, "التعليق طويل أو فيه رموز غير مسموحة", Toast.LENGTH_SHORT).show();
      return;
    }
    JSONObject o = new JSONObject();
    try {
      o.put("rating", fbRating);
      o.put("comment", txt);
    } catch (Exception ignored) {
    }
    new Thread(() -> {
      try {
        // On failure the form stays visible with its input, so the user can retry; on success the
        // form is swapped for the thank-you line.
        Api.post("/api/track/" + fbToken + "/feedback", o.toString(), null);
        ui.post(() -> {
          fbForm.setVisibility(View.GONE);
          fbDone.setVisibility(View.VISIBLE);
        });
      } catch (Exception e) {
        ui.post(() -> Toast.makeText(this, "تعذر إرسال التقييم. حاول تاني.", Toast.LENGTH_SHORT).show());
      }
    }).start();
  }

  void doTrack(String tokenInput) {
    // Locale.US keeps upper-casing the same on every device locale, e.g. " ab12 " becomes "AB12".
    final String token = tokenInput.trim().toUpperCase(Locale.US);
    final int seq = ++trackSeq;
    // Everything from the previous lookup is cleared and hidden before validation, so a rejected
    // code leaves a blank tab.
    trackToken = "";
    trackResult.setVisibility(View.GONE);
    costCard.setVisibility(View.GONE);
    cancelCard.setVisibility(View.GONE);
    feedbackCard.setVisibility(View.GONE);

    if (!Validation.validToken(token)) {
      Toast.makeText(this, "كود المتابعة غير صحيح", Toast.LENGTH_SHORT).show();
      return;
    }
    new Thread(() -> {
      JSONObject live = null;
      try {
        live = new JSONObject(Api.get("/api/track/" + token, null));
        // Only a successful reply is cached; asOf records when it arrived.
        workflow.cache(token, live);
        final long asOf = System.currentTimeMillis();
        final JSONObject data = live;
        ui.post(() -> {
          // Dropped if a newer lookup started or the user left tab 2 while the request ran.
          if (seq == trackSeq && currentTab == 2) renderSnapshot(data, token, seq, false, asOf);
        });
      } catch (Exception e) {
        // بدون اتصال: نعرض آخر حالة محفوظة للطلب إن وجدت
        final JSONObject cached = e instanceof Api.HttpError ? null : workflow.cached(token);
        ui.post(() -> {
          if (seq != trackSeq || currentTab != 2) return;
          if (cached != null) {
            renderSnapshot(cached.optJSONObject("data"), token, seq, true, cached.optLong("asOf"));
          } else {
            Toast.makeText(this, e instanceof Api.HttpError ? "تعذر عرض الطلب. راجع الكود أو حاول بعد شوية." : "الاتصال مش متاح ومفيش حالة محفوظة للطلب ده.", Toast.LENGTH_LONG).show();
          }
        });
      }
    }).start();
  }

  private void renderSnapshot(JSONObject data, String token, int seq, boolean offline, long asOf) {
    if (data == null) return;
    // All three cards are re-enabled first, so a live render after an offline one does not stay
    // disabled; they are disabled again only after rendering when offline.
    trackOffline = offline;
    enableTree(costCard, true);
    enableTree(cancelCard, true);
    enableTree(feedbackCard, true);
    renderTrack(data, token);
    workflowArea.removeAllViews();
    workflow.attach(workflowArea, data, token, seq, offline, asOf);
    if (offline) {
      enableTree(costCard, false);
      enableTree(cancelCard, false);
      enableTree(feedbackCard, false);
    }
  }

  private void enableTree(View v, boolean enabled) {
    v.setEnabled(enabled);
    if (v instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) v;
      for (int i = 0; i < group.getChildCount(); i++) enableTree(group.getChildAt(i), enabled);
    }
  }

  /**
   * Used to drop late callbacks: the tab, the lookup sequence and the rendered token must all
   * match.
   */
  boolean isCurrentTrack(String token, int seq){ return currentTab == 2 && seq == trackSeq && token.equals(trackToken); }

  private void renderTrack(JSONObject s, String token) {
    // Setting the token here is what enables sharing and makes isCurrentTrack pass.
    trackToken = token;
    String id = s.optString("requestId"), status = s.optString("status"),
        device = s.optString("device");
    // A missing payment object yields an empty method and an unconfirmed payment.
    JSONObject p = s.optJSONObject("payment");
    String method = p != null ? p.optString("method") : "";
    boolean pOk = p != null && p.optBoolean("confirmed");
    boolean feedbackSubmitted = s.optBoolean("feedbackSubmitted");

    // Each entry is "statusKey:label"; the key is matched against the status and the label is
    // displayed.
    String[] steps = {"received:اتسجل الطلب", "diagnosed:تم الفحص والتشخيص",
        "awaiting_approval:في انتظار موافقتك على التكلفة", "in_repair:جاري الإصلاح",
        "ready:جاهز للاستلام", "delivered:اتسلّم"};
    trackTitle.setText("طلب " + id);
    trackSub.setText(device);
    trackTimeline.removeAllViews();
    // A cancelled request shows a single step in state 2 instead of the full timeline.
    if ("cancelled".equals(status)) {
      trackTimeline.addView(step("اتلغى", 2));
    } else {
    // An unknown status matches no entry, so active stays 0 and the first step is shown as
    // current. Example: "in_repair" gives active 3; steps 0 to 2 get state 0, step 3 gets 1, and
    // steps 4 and 5 get 2.
    int active = 0;
    for (int i = 0; i < steps.length; i++)
      if (steps[i].startsWith(status + ":")) active = i;
    for (int i = 0; i < steps.length; i++) {
      // Index 1 is the label, which works because no label contains a colon.
      String label = steps[i].split(":")[1];
      int st = i < active ? 0 : (i == active ? 1 : 2);
      trackTimeline.addView(step(label, st));
    }
    }
    // Maps method keys to display names; an unknown or empty method shows no name.
    Map<String, String> m = new HashMap<>();
    m.put("cash", "كاش");
    m.put("vodafone_cash", "فودافون كاش");
    m.put("orange_cash", "أورانج كاش");
    m.put("etisalat_cash", "اتصالات كاش");
    m.put("instapay", "إنستا باي");
    // Once payment is confirmed, the method is no longer shown.
    trackPay.setText(pOk ? "الدفع: تم تأكيد استلام المبلغ"
        : "الدفع: " + (m.containsKey(method) ? m.get(method) : "")
            + " - في انتظار التأكيد");
    trackResult.setVisibility(View.VISIBLE);
    renderCost(s, status);
    renderCancel(s, status);

    // Each delivered render resets the stars and the comment; the server's feedbackSubmitted flag
    // decides whether the form or the thank-you line is shown.
    if ("delivered".equals(status)) {
      feedbackCard.setVisibility(View.VISIBLE);
      fbToken = token;
      fbRating = 0;
      for (TextView st : stars) st.setTextColor(0xff9AA0AB);
      fbComment.setText("");
      fbForm.setVisibility(feedbackSubmitted ? View.GONE : View.VISIBLE);
      fbDone.setVisibility(feedbackSubmitted ? View.VISIBLE : View.GONE);
    } else {
      feedbackCard.setVisibility(View.GONE);
    }
  }


}
