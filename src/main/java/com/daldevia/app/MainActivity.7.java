/*
 * Builds this activity's screens entirely in code. A repair's cost and cancellation cards are
 * filled from a tracking JSON object. The services list and the assistant chat read the remote
 * config in cfg and fall back to Content.SERVICES or built-in Arabic text when that config is
 * absent. Cost decisions and cancel requests are posted on worker threads. The main-looper handler
 * then re-runs doTrack only if the user is still on tab 2 with the same token, so a late reply
 * never refreshes a screen the user has left. Fields such as trackToken, trackOffline, currentTab,
 * botLog and botScroll must be set by the screen-building code before these handlers use them.
 */
package com.daldevia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

  // ══════════════════════════════════════════════════════════════
  //  STATE
  // ══════════════════════════════════════════════════════════════
  private boolean trackOffline = false;
  /**
   * An empty token means no request is being tracked, and both sendCostDecision and askCancel then
   * return without any message.
   */
  private String trackToken = "";
  /**
   * Bound to the main looper so worker threads can post view updates and toasts back to the UI
   * thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Stays null until the config loads; readers treat null as "use built-in defaults", and
   * botEnabled treats it as enabled.
   */
  private JSONObject cfg;

  private Workflow workflow;

  /**
   * Key in the "assistant" preferences file; the chat reset button removes it before rebuilding
   * the assistant tab.
   */
  private static final String KEY_PRIVACY = "privacyV1";

  private EditText botInput, fIssue;
  private Button cancelBtn;
  private LinearLayout cancelCard, costActions;
  private TextView cancelState, costAmount, costNote, costState;
  private LinearLayout costCard;

  private ScrollView botScroll;
  private LinearLayout botLog;

  private int currentTab = 0;
  private boolean botGreeted = false;
  private boolean botAiBusy = false;
  private int botAiSeq = 0;

  // Dialog builder that applies the app font to the shown dialog and registers it with DialogX.
  private class CairoDialogBuilder extends AlertDialog.Builder {
    CairoDialogBuilder(Context context) {
      super(context);
    }

    @Override
    public AlertDialog show() {
      // The decor view is fully inflated only after super.show(), so the font pass has to run
      // after it.
      AlertDialog dialog = super.show();
      fontTree(dialog.getWindow().getDecorView());
      DialogX.add(dialog);
      return dialog;
    }
  }

  /**
   * Hides the whole card when the tracking object has no "cost" object. Otherwise it shows the
   * amount and optional note, then picks one of four states: approved, rejected, buttons offered,
   * or waiting for the center.
   */
  private void renderCost(org.json.JSONObject t, String status) {
    org.json.JSONObject c = t.optJSONObject("cost");
    if (c == null) {
      costCard.setVisibility(View.GONE);
      return;
    }
    costCard.setVisibility(View.VISIBLE);
    double amt = c.optDouble("amount", 0);
    // Whole amounts drop decimals: 250.0 prints "250", while 99.5 prints "99.50". Locale.US keeps
    // Latin digits and a dot separator.
    String fmt = amt == Math.floor(amt) ? "%.0f" : "%.2f";
    costAmount.setText(String.format(Locale.US, fmt, amt) + " ج.م");
    String note = c.optString("note");
    costNote.setText(note);
    costNote.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);

    // isNull is true for both a missing key and JSON null, so the decision is three-valued.
    // Calling optBoolean alone would turn "not decided yet" into a rejection.
    Boolean approved = c.isNull("approved") ? null : Boolean.valueOf(c.optBoolean("approved"));
    if (approved != null && approved.booleanValue()) {
      costActions.setVisibility(View.GONE);
      costState.setVisibility(View.VISIBLE);
      costState.setTextColor(0xFF2FBF71);
      costState.setText(
          "awaiting_approval".equals(status)
              ? "وافقت على التكلفة ✓ - المركز هيأكد بدء الإصلاح"
              : "وافقت على التكلفة ✓");
    } else if (approved != null) {
      costActions.setVisibility(View.GONE);
      costState.setVisibility(View.VISIBLE);
      costState.setTextColor(0xFFFF9B9E);
      costState.setText("رفضت التكلفة - المركز هيتواصل معك");
    } else if ("awaiting_approval".equals(status)) {
      costActions.setVisibility(View.VISIBLE);
      costState.setVisibility(View.GONE);
    } else {
      costActions.setVisibility(View.GONE);
      costState.setVisibility(View.VISIBLE);
      costState.setTextColor(0xFF9AA0AB);
      costState.setText("في انتظار المركز");
    }
  }

  /**
   * Blocked while offline so a decision is never sent against a status the user can't see is
   * current.
   */
  private void sendCostDecision(final String decision) {
    if (trackOffline) {
      Toast.makeText(this, "اتصل بالنت وحدث الحالة قبل أي قرار.", Toast.LENGTH_LONG).show();
      return;
    }
    // The token is captured before the thread starts so the post goes to the request that was on
    // screen, even if trackToken changes meanwhile.
    final String token = trackToken;
    if (token.isEmpty()) return;
    new Thread(
            () -> {
              try {
                JSONObject b = new JSONObject();
                b.put("decision", decision);
                Api.post("/api/track/" + token + "/cost-response", b.toString(), null);
                ui.post(
                    () -> {
                      // Refreshes only if the user is still on tab 2 with the same token;
                      // otherwise the success is dropped silently.
                      if (currentTab == 2 && trackToken.equals(token)) doTrack(token);
                    });
              } catch (Exception e) {
                // Any exception from building the body or from Api.post ends here, with a generic
                // retry toast.
                ui.post(
                    () -> Toast.makeText(this, "تعذر إرسال ردك، حاول تاني.", Toast.LENGTH_SHORT).show());
              }
            })
        .start();
  }

  private void renderCancel(org.json.JSONObject t, String status) {
    // Cancellation can only be requested in these three statuses. Every other status hides the
    // card entirely.
    boolean canRequest =
        "received".equals(status) || "diagnosed".equals(status) || "awaiting_approval".equals(status);
    if (!canRequest) {
      cancelCard.setVisibility(View.GONE);
      return;
    }
    cancelCard.setVisibility(View.VISIBLE);
    // A missing key reads as false, so the request button shows and the "requested" note stays
    // hidden.
    boolean requested = t.optBoolean("cancelRequested");
    cancelState.setVisibility(requested ? View.VISIBLE : View.GONE);
    cancelBtn.setVisibility(requested ? View.GONE : View.VISIBLE);
  }

  /**
   * Shows a confirmation dialog first; the network call runs only from the positive button, on its
   * own thread.
   */
  private void askCancel() {
    if (trackOffline) {
      Toast.makeText(this, "اتصل بالنت وحدث الحالة قبل أي قرار.", Toast.LENGTH_LONG).show();
      return;
    }
    final String token = trackToken;
    if (token.isEmpty()) return;
    new CairoDialogBuilder(this)
        .setTitle("طلب إلغاء")
        .setMessage("هيتبعت طلب إلغاء للمركز وهما يراجعوه. متأكد؟")
        .setPositiveButton(
            "ابعت الطلب",
            (d, w) ->
                new Thread(
                        () -> {
                          try {
                            Api.post("/api/track/" + token + "/cancel-request", "{}", null);
                            ui.post(
                                () -> {
                                  if (currentTab == 2 && trackToken.equals(token)) doTrack(token);
                                });
                          } catch (Api.HttpError e) {
                            // Checked before the general catch so a 409 gets its own message: the
                            // request was already sent or the repair has passed this stage.
                            ui.post(
                                () ->
                                    Toast.makeText(
                                            this,
                                            e.code == 409
                                                ? "طلب الإلغاء اتبعت قبل كده أو الطلب عدّى المرحلة دي."
                                                : "تعذر إرسال طلب الإلغاء.",
                                            Toast.LENGTH_SHORT)
                                        .show());
                          } catch (Exception e) {
                            ui.post(
                                () ->
                                    Toast.makeText(this, "تعذر إرسال طلب الإلغاء.", Toast.LENGTH_SHORT).show());
                          }
                        })
                    .start())
        .setNegativeButton("لأ", null)
        .show();
  }

  // ══════════════════════════════════════════════════════════════
  //  Services
  // ══════════════════════════════════════════════════════════════
  private View step(String text,int state){
    // State 0 draws a filled dot with light text. State 1 draws a filled dot with bold,
    // same-colored text. Any other value draws a hollow ring with muted text.
    LinearLayout r=new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(0,dp(9),0,dp(9));
    TextView dot=tv("",10,0,0); GradientDrawable gd=new GradientDrawable(); gd.setShape(GradientDrawable.OVAL); gd.setSize(dp(13),dp(13));
    if(state==0){gd.setColor(0xFF2FBF71);}else if(state==1){gd.setColor(0xFFE01E26);}else{gd.setColor(0x00000000);gd.setStroke(dp(2),0xFF2B2F38);}
    dot.setBackground(gd); LinearLayout.LayoutParams dp2=new LinearLayout.LayoutParams(dp(13),dp(13)); dp2.setMarginEnd(dp(12)); r.addView(dot,dp2);
    r.addView(tv(text,14.5f,state==1?0xFFE01E26:state==0?0xFFF2F3F5:0xFF9AA0AB,state==1?1:0)); return r;
  }
  /**
   * When cfg holds a "services" array, each entry's name, desc and optional price come from it.
   * Without one, rows of Content.SERVICES supply the name at index 0 and the description at index
   * 1, and no price is shown.
   */
  private View servicesView(){
    LinearLayout box=col(); LinearLayout hd=card(); hd.addView(screenHead("فحص يحدد المشكلة قبل الإصلاح",null));
    hd.addView(tv("اختار وصف المشكلة الأقرب لحالتك. التشخيص النهائي والتكلفة بعد فحص الجهاز، مش من وصف الأعراض وحده.",13f,0xFFC9CCD3,Typeface.NORMAL)); box.addView(hd);
    // When the config array is present, its length wins, so an empty array shows only the header
    // card and no defaults.
    JSONArray svcs=cfg!=null?cfg.optJSONArray("services"):null; int n=svcs!=null?svcs.length():Content.SERVICES.length;
    for(int idx=0; idx<n; idx++){
      JSONObject svc=svcs!=null?svcs.optJSONObject(idx):null;
      String name=svc!=null?svc.optString("name"):Content.SERVICES[idx][0];
      String desc=svc!=null?svc.optString("desc"):Content.SERVICES[idx][1];
      LinearLayout c=card(); LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
      // The icon is chosen by list position, not by service name, so reordering config entries
      // changes which icon each gets.
      ServiceIcon icon=new ServiceIcon(idx);
      LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(dp(54),dp(54)); ip.setMarginEnd(dp(12)); row.addView(icon,ip);
      row.addView(tv(name,17f,0xFFF2F3F5,Typeface.BOLD),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); c.addView(row);
      TextView d=tv(desc,14f,0xFFC9CCD3,Typeface.NORMAL); d.setLineSpacing(dp(4),1); d.setPadding(0,dp(12),0,dp(12)); c.addView(d);
      if(svc!=null&&!svc.optString("price").isEmpty()){ c.addView(tv(svc.optString("price"),14f,0xFFE8A13C,Typeface.BOLD)); }
      // Switches to tab 1 and prefills the issue field with the service name and ": ". For
      // example, name "Screen" gives "Screen: " ready for the user to continue typing.
      Button btn=primaryBtn("تسجيل طلب فحص"); final String nm=name; btn.setOnClickListener(v->{show(1);fIssue.setText(nm+": ");}); c.addView(btn); box.addView(c);
    }
    return wrap(box);
  }

  // ══════════════════════════════════════════════════════════════
  //  Assistant
  // ══════════════════════════════════════════════════════════════
  private String rep(String k,String def){ JSONObject b=cfg!=null?cfg.optJSONObject("chatbot"):null; JSONObject r=b!=null?b.optJSONObject("replies"):null; String v=r!=null?r.optString(k):""; return v.isEmpty()?def:v; }
  /** مُفعَّل غير صريح: لو فشل تحميل الإعدادات لا نحظر استخدام المساعد. */
  private boolean botEnabled(){ JSONObject b=cfg!=null?cfg.optJSONObject("chatbot"):null; return cfg==null||b==null||b.optBoolean("enabled",true); }

  private View botView(){
    // Rebuilding the tab changes botAiSeq and clears botAiBusy, so the new view starts with no
    // assistant request marked in progress.
    botAiSeq++; botAiBusy=false;
    LinearLayout box=col();

    // شريط العنوان: أيقونة المساعد + الاسم، وزر "جديد" في الطرف
    LinearLayout title=card();
    JSONObject org=cfg!=null?cfg.optJSONObject("general"):null;
    // Uses the default center name when the general section or centerName is missing or empty.
    // Compact mode drops the name from the title.
    String center=org!=null&&!org.optString("centerName").isEmpty()?org.optString("centerName"):"نوفا تك";
    boolean compact=compactChat();
    title.setPadding(dp(14),dp(compact?8:12),dp(14),dp(compact?8:12));
    LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
    ImageView botAvatarImage=new ImageView(this);
    botAvatarImage.setImageResource(R.drawable.ic_bot_contact);
    head.addView(botAvatarImage,new LinearLayout.LayoutParams(dp(32),dp(32)));
    LinearLayout tc=col(); tc.setPadding(dp(9),0,dp(9),0);
    tc.addView(tv(compact?"المساعد":"مساعد "+center,15f,0xFFF2F3F5,Typeface.BOLD));
    head.addView(tc,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
    // Text size follows workflow.scale(), and the button is kept to a fixed 62dp width with a 44dp
    // minimum touch height.
    Button reset=ghostBtn("جديد"); reset.setTextSize(11*workflow.scale()); reset.setMinWidth(0); reset.setMinimumWidth(0);
    reset.setMinHeight(dp(44)); reset.setPadding(dp(10),dp(6),dp(10),dp(6)); reset.setSingleLine(false);
    reset.setContentDescription("بدء محادثة جديدة");
    // Clearing the stored key and then calling show(4) rebuilds this whole view, which also resets
    // the log and greeting.
    reset.setOnClickListener(v->{ getSharedPreferences("assistant",MODE_PRIVATE).edit().remove(KEY_PRIVACY).apply(); show(4); });
    head.addView(reset,new LinearLayout.LayoutParams(dp(62),ViewGroup.LayoutParams.WRAP_CONTENT));
    title.addView(head);
    TextView sub=tv(compact?"مساعد آلي، مش موظف.":"مساعدة آلية للحجز والمتابعة والأسئلة العامة، وليست محادثة مباشرة مع موظف.",11f,0xFFB7BDCA,Typeface.NORMAL); sub.setPadding(0,dp(6),0,0); sub.setLineSpacing(dp(2),1);
    title.addView(sub, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    box.addView(title);

    // منطقة المحادثة (تتمدد لتملأ باقي الشاشة)
    LinearLayout logCard=card();
    botScroll=new ScrollView(this); botScroll.setFillViewport(true); botScroll.setClipToPadding(false);
    botLog=col(); botLog.setPadding(0,dp(2),0,dp(8)); botScroll.addView(botLog, new FrameLayout.LayoutParams(-1,-2));
    // Zero height with weight 1 lets the scroll area take whatever space the input bar leaves
    // inside the card.
    logCard.addView(botScroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
    LinearLayout bar=new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
    botInput=input("اكتب سؤالك..."); LinearLayout.LayoutParams inParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); inParams.topMargin=dp(10); inParams.setMarginEnd(dp(8)); bar.addView(botInput,inParams);
    Button send=primaryBtn("➤"); send.setContentDescription("إرسال الرسالة"); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(dp(48),dp(48)); sp.topMargin=dp(10); send.setOnClickListener(v->botSend()); bar.addView(send,sp);
    logCard.addView(bar);
    // The card itself also gets weight 1 inside box, so the chat stretches to fill everything
    // below the title card.
    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1); lp.setMargins(dp(16),dp(8),dp(16),dp(8)); logCard.setLayoutParams(lp);
    box.addView(logCard);

    // Reset on every rebuild so botGreet can run once for the fresh log.
    botGreeted=false;
    // With no config yet, a loading bubble is shown and loadConfig is started. A disabled
    // assistant shows only a notice, with no greeting and no chips.
    if(cfg==null){ bubble(false,"جاري تحميل إعدادات المساعد..."); loadConfig(); }
    else if(!botEnabled()){ bubble(false,"المساعد متوقف حاليًا من إعدادات المركز."); }
    else botGreet();
    return box;
  }

  private void botGreet(){
    // The guard keeps the greeting to once per built view, even if botGreet is called again.
    if(botGreeted) return; botGreeted=true;
    JSONObject b=cfg.optJSONObject("chatbot"); String g=b!=null?b.optString("greeting"):"";
    bubble(false,g.isEmpty()?"أهلًا بيك في نوفا تك. أنا مساعد آلي بردود جاهزة من إدارة المركز. اختار من الأزرار أو اكتب سؤالك.":g);
    // Posted runnables run in order, so this scroll-to-top comes after the scroll-to-bottom posted
    // by the greeting bubble, and the greeting stays visible first.
    quickChips(); botScroll.post(()->botScroll.fullScroll(ScrollView.FOCUS_UP));
  }

  private TextView bubble(boolean me,String txt){
    // Selectable text lets users copy replies, including booking or tracking details.
    TextView t=tv(txt,14f,0xFFF2F3F5,Typeface.NORMAL); t.setTextIsSelectable(true); t.setPadding(dp(12),dp(9),dp(12),dp(9));
    GradientDrawable bg=new GradientDrawable(); bg.setCornerRadius(dp(14)); bg.setColor(me?0x33E01E26:0xFF1B1E24);
    if(!me)bg.setStroke(dp(1),0xFF2B2F38); t.setBackground(bg);
    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin=dp(6);
    // The user's bubbles are inset from the start edge and the bot's from the end edge, so the two
    // sides stay apart. Only bot bubbles get an outline.
    lp.setMarginStart(me?dp(16):0); lp.setMarginEnd(me?0:dp(16));
    t.setLineSpacing(dp(3),1); t.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
    // Scrolling is posted rather than run directly so it happens after the new bubble has been
    // laid out.
    botLog.addView(t,lp); botScroll.post(()->botScroll.fullScroll(ScrollView.FOCUS_DOWN)); return t;
  }
  private void chips(String[] labels, String[] actions){
    LinearLayout r=col(); r.setPadding(0,dp(6),0,dp(2));
    // actions is read by the same index as labels and must be at least as long. Each full-width
    // button passes its action string to botHandle when tapped.
    for(int i=0;i<labels.length;i++){ final String a=actions[i]; Button c=ghostBtn(labels[i]); c.setTextSize(12.5f*workflow.scale()); c.setSingleLine(false); c.setPadding(dp(10),dp(10),dp(10),dp(10)); c.setMinHeight(dp(48)); c.setOnClickListener(v->botHandle(a)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.bottomMargin=dp(6); r.addView(c,lp); }
    botLog.addView(r,new LinearLayout.LayoutParams(-1,-2)); botScroll.post(()->botScroll.fullScroll(ScrollView.FOCUS_DOWN));
  }
}
