/*
 * Builds the app's whole interface in code: an RTL vertical root with a branded header, a content
 * frame with a floating assistant button over it, and a six-tab bottom bar. Every screen change
 * goes through show, which closes any open account or remote screen and saves the booking draft.
 * It then restyles the nav and header, rebuilds the content for the chosen tab, and reapplies the
 * Cairo fonts through fontTree. Workflow supplies the text scale and light-mode flag, so it is
 * created before any scaled view. The two typefaces are loaded from assets once and shared by
 * views and dialogs.
 */
package com.daldevia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Parsed app config; fillContactCard treats a null value the same as a missing "contact"
     * section and hides the card.
     */
    private JSONObject cfg;
  private FrameLayout content;
  private ImageView chatFab;
  private TextView headerName, headerSubtitle;
  private AccountScreen accountScreen;
  private RemoteScreen remoteScreen;
  private LinearLayout appHeader;
  private LinearLayout appRoot;
  private Button displayAccess;
    /**
     * One label per bottom tab; applyAccessPreferences rescales and refits all six, so every slot
     * must be filled before it runs.
     */
    private TextView[] navLabels = new TextView[6];
  private LinearLayout[] navBtns = new LinearLayout[6];
  private ImageView[] navIcons = new ImageView[6];
  /**
   * Read from the "sf" preferences in onCreate. It stays null when no draftClientKey is stored.
   */
  private String bookKey;
  /**
   * Blocks duplicate submissions. It is set before any network work and reset on every exit path
   * (offline, success and failure), always on the UI thread.
   */
  private volatile boolean bookingInFlight = false;
  private Typeface cairoRegular, cairoBold;
  /**
   * Both faces load together the first time either is requested, keyed on cairoRegular being null.
   * Any style other than NORMAL, including ITALIC, returns the bold face.
   */
  private Typeface font(int style) {
    if (cairoRegular == null) {
      cairoRegular = Typeface.createFromAsset(getAssets(), "cairo_400.ttf");
      cairoBold = Typeface.createFromAsset(getAssets(), "cairo_700.ttf");
    }
    return style == Typeface.NORMAL ? cairoRegular : cairoBold;
  }

  // Dialog builder that applies the Cairo font to every dialog it shows.
  private class CairoDialogBuilder extends AlertDialog.Builder {
    CairoDialogBuilder(Context context) { super(context); }

    /**
     * super.show runs first so the dialog's decor view and text views exist before fontTree walks
     * them. The shown dialog is then registered with DialogX.
     */
    @Override
    public AlertDialog show() {
      AlertDialog dialog = super.show();
      fontTree(dialog.getWindow().getDecorView());
      DialogX.add(dialog);
      return dialog;
    }
  }

  /**
   * Walks the tree depth first. Buttons and EditTexts are TextViews too, so they are restyled.
   * Each view keeps its weight by checking whether its current typeface is bold.
   */
  void fontTree(View v) {
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      boolean bold = t.getTypeface() != null && t.getTypeface().isBold();
      t.setTypeface(font(bold ? Typeface.BOLD : Typeface.NORMAL));
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) fontTree(g.getChildAt(i));
    }
  }

  AlertDialog.Builder dialog() {
    return new CairoDialogBuilder(this);
  }

  /**
   * Adding 0.5 before truncating rounds to the nearest pixel. For example, 14 dp at density 2.75
   * is 38.5 + 0.5 = 39.0, giving 39 px.
   */
  int dp(float value) {
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }
  private Button cancelBtn;

    // حقول نموذج الحجز والعناصر القابلة للتحديث من الكود
    private Spinner fDevice, fDeviceType;

  // Booking form fields
  private EditText fName, fPhone, fAddress, fLandmark, fPreferred, fIssue;
  private LinearLayout workflowArea;
    /**
     * homeView reads this through light(); if it is still null at that point, the
     * NullPointerException lands in the hero catch and the art is silently left out.
     */
    private Workflow workflow;
  private static final int REQ_LOC = 7;
  /**
   * Boxed so that null means no pin; coordinates are sent only when both values are set.
   */
  private Double pinLat, pinLng;
  private WebView mapView;
    private FrameLayout mapHolder; // حاوية الخريطة؛ في النسخة الخفيفة تعرض زر فتح الخريطة بدلاً منها
  private WebView moreWeb;

    // واجهة التتبع
    private EditText trackInput;
  private LinearLayout trackResult;
  // Dynamic cost card wiring.
  private LinearLayout costCard, costActions;
  private TextView costAmount, costNote, costState;
  private RadioGroup paymentGroup;
  /**
   * Payment method key, defaulting to "cash". The same key is looked up under cfg's payments, sent
   * as paymentMethod and turned into a label by payAr.
   */
  private String currentPayment = "cash";
  // Feedback form wiring.
  private LinearLayout feedbackCard, fbForm;
  private TextView fbDone;
  private EditText fbComment;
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

  // ══════════════════════════════════════════════════════════════
  //  STATE
  // ══════════════════════════════════════════════════════════════
  private boolean trackOffline = false;
  private LinearLayout trackTimeline, cancelCard, contactCard;
  private TextView trackTitle, trackSub, trackPay;
  private TextView cancelState;
  /**
   * Set to true only after a successful booking, at the same moment the saved draft and its client
   * key are removed.
   */
  private boolean clearBookingDraft = false;
  private final TextView[] stars = new TextView[5];
  // Assistant chat wiring.
  private EditText botInput;
  private LinearLayout botLog;
  private ScrollView botScroll;
    /**
     * botSend clears this on the very next message, so only that one message is tried as a
     * tracking code.
     */
    private boolean botAwaitingToken = false;
  private boolean botGreeted = false;
    /**
     * Blocks a second AI question until the pending one ends in a reply, an error, or the disabled
     * notice.
     */
    private boolean botAiBusy = false;
    /**
     * Each request captures this value, and its callbacks return early if it has changed. Changing
     * it therefore drops stale replies and also leaves botAiBusy untouched for them.
     */
    private int botAiSeq = 0;
  /**
   * Bound to the main looper. The booking and WhatsApp worker threads post every view change
   * through it, because views may only be touched on the UI thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  /**
   * doTrack callbacks and isCurrentTrack render only while this equals 2, treated as the tracking
   * tab.
   */
  private int currentTab = 0;
    private TextView errBox, payDest, mapStatus;

  /**
   * Key in the "assistant" preferences file; the chat reset button removes it before rebuilding
   * the assistant tab.
   */
  private static final String KEY_PRIVACY = "privacyV1";

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Created first because header() calls workflow.scale() directly and the background reads
    // workflow.light().
    workflow = new Workflow(this);
    bookKey = getSharedPreferences("sf", MODE_PRIVATE).getString("draftClientKey", null);
    // Let the window fill the screen.
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    LinearLayout root = col();
    appRoot = root;
    // Backdrop adapts to light mode.
    root.setBackground(new CinematicBackground(workflow.light()));
    appHeader = header();
    root.addView(appHeader);
    content = new FrameLayout(this);
    FrameLayout contentHolder = new FrameLayout(this);
    contentHolder.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    chatFab = new ImageView(this);
    chatFab.setImageResource(R.drawable.nav_assist);
    chatFab.setPadding(dp(13), dp(13), dp(13), dp(13));
    GradientDrawable fabBg = new GradientDrawable(
        GradientDrawable.Orientation.TL_BR, new int[] { 0xFF2A2D35, 0xFF111317 });
    fabBg.setShape(GradientDrawable.OVAL);
    fabBg.setStroke(dp(1), 0x66E01E26);
    chatFab.setBackground(fabBg);
    chatFab.setElevation(dp(8));
    chatFab.setContentDescription("المساعد");
    chatFab.setOnClickListener(v -> show(4));
    // BOTTOM | LEFT is absolute rather than start-relative, so the button stays on the left even
    // though the root is RTL.
    FrameLayout.LayoutParams fabLp = new FrameLayout.LayoutParams(dp(54), dp(54), Gravity.BOTTOM | Gravity.LEFT);
    fabLp.leftMargin = dp(14); fabLp.bottomMargin = dp(14);
    contentHolder.addView(chatFab, fabLp);
    // Zero height with weight 1 makes the content holder take all the space between the header and
    // the bottom bar.
    root.addView(contentHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    root.addView(bottomNav());
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    setContentView(root);
    // Runs over the finished tree so the header and bar labels get the Cairo faces. show reapplies
    // it later for each new tab's content.
    fontTree(root);

    // The home tab is built before loadConfig is called.
    show(0);
    loadConfig();
  }

  // ---------- helpers ----------
  LinearLayout col() {
    LinearLayout l = new LinearLayout(this);
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }


  TextView tv(String s, float sp, int color, int style) {
    TextView t = new TextView(this);
    t.setText(EmojiText.format(this, s));
    // Falls back to a scale of 1 when workflow is not yet set. At scale 1.25, a 12 sp request
    // becomes 15 sp.
    float scale = workflow == null ? 1f : workflow.scale();
    t.setTextSize(sp * scale);
    t.setTextColor(color);
    t.setTypeface(font(style));
    return t;
  }

  private LinearLayout header() {
    LinearLayout h = new LinearLayout(this);
    h.setGravity(Gravity.CENTER_VERTICAL);
    h.setPadding(dp(16), dp(12), dp(16), dp(12));
    GradientDrawable hg = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF15171C, 0xFF0A0B0D });
    h.setBackground(hg);
    h.setElevation(dp(6));
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.mipmap.ic_launcher);
    logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
    GradientDrawable lb = new GradientDrawable();
    lb.setCornerRadius(dp(14));
    lb.setColor(0xFF16181D);
    lb.setStroke(dp(1), 0x33FFFFFF);
    logo.setBackground(lb);
    logo.setClipToOutline(true);
    logo.setElevation(dp(4));
    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dp(46), dp(46));
    llp.setMarginEnd(dp(12));
    h.addView(logo, llp);
    LinearLayout txt = col();
    headerName = tv("برايت تك", 19, 0xFFF2F3F5, Typeface.BOLD);
    txt.addView(headerName);
    headerSubtitle = tv("صيانة شاشات التلفزيون - الإسكندرية", 12, 0xFF9AA0AB, Typeface.NORMAL);
    txt.addView(headerSubtitle);
    h.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // Display and accessibility settings: text size, motion and data saver.
    Button access = ghostBtn("العرض");
    displayAccess = access;
    access.setTextSize(11 * workflow.scale());
    access.setContentDescription("إعدادات العرض: حجم الخط والحركة وتوفير البيانات");
    access.setOnClickListener(v -> workflow.preferences());
    h.addView(access, new LinearLayout.LayoutParams(dp(65), dp(46)));
    return h;
  }

  private LinearLayout bottomNav() {
    LinearLayout n = new LinearLayout(this);
    GradientDrawable ng = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF181A1F, 0xFF090A0C });
    ng.setStroke(dp(1), 0x33C9CCD3);
    n.setBackground(ng);
    n.setElevation(dp(10));
    n.setPadding(dp(6), dp(8), dp(6), dp(8));
    String[] labels = { "الرئيسية", "احجز", "تابع", "الخدمات", "المساعد", "المزيد" };
    int[] icons = { R.drawable.nav_home, R.drawable.nav_book, R.drawable.nav_track,
        R.drawable.nav_services, R.drawable.nav_assist, R.drawable.nav_more };
    for (int i = 0; i < 6; i++) {
      final int idx = i;
      LinearLayout btn = col();
      btn.setGravity(Gravity.CENTER);
      btn.setPadding(dp(4), dp(6), dp(4), dp(6));
      ImageView icon = new ImageView(this);
      icon.setImageResource(icons[i]);
      LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(26), dp(26));
      ilp.bottomMargin = dp(2);
      btn.addView(icon, ilp);
      navIcons[i] = icon;
      // The Arabic words can be long on narrow screens and larger text settings.
      // Prefer a single line and shrink it to the measured tab width.
      TextView t = tv(labels[i], 11, 0xFF9AA0AB, Typeface.BOLD);
      t.setGravity(Gravity.CENTER);
      t.setSingleLine(true);
      t.setHorizontallyScrolling(false);
      t.setEllipsize(TextUtils.TruncateAt.END);
      // Refits the label on every layout pass, for example after a size change.
      t.addOnLayoutChangeListener((v, l, tp, r, bt, ol, ot, or2, ob) -> fitNavLabel((TextView) v));
      btn.setContentDescription(labels[i]);
      btn.addView(t);
      navBtns[i] = btn;
      navLabels[i] = t;
      btn.setOnClickListener(v -> show(idx));
      n.addView(btn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
    // Posted so it runs after the first layout, when the label widths are known. It applies the
    // same shrink as fitNavLabel.
    n.post(() -> {
      for (TextView t : navLabels) {
        float avail = t.getWidth() - t.getPaddingLeft() - t.getPaddingRight();
        float need = t.getPaint().measureText(t.getText().toString());
        if (avail > 0 && need > avail) {
          // Scales the pixel size by the available width over the needed width, with 4% slack. For
          // example, 30 px text needing 125 px in 100 px becomes 30 × 100 / 125 × 0.96 = 23.04 px.
          t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * avail / need * 0.96f);
        }
      }
    });
    return n;
  }
  private void fitNavLabel(TextView t) {
    float avail = t.getWidth() - t.getPaddingLeft() - t.getPaddingRight();
    float need = t.getPaint().measureText(t.getText().toString());
    // A zero width before layout skips the resize. Text is only ever shrunk here, never enlarged.
    if (avail > 0f && need > avail) {
      t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * avail / need * 0.96f);
    }
  }

  /**
   * && binds tighter than ||. The chat is compact below 620 dp of screen height, or below 760 dp
   * when system font scale times app scale exceeds 1.25. For example, 700 dp with 1.1 × 1.2 = 1.32
   * is compact.
   */
  private boolean compactChat() {
    Configuration config = getResources().getConfiguration();
    return config.screenHeightDp < 620
        || config.screenHeightDp < 760 && config.fontScale * workflow.scale() > 1.25f;
  }

  private void configureHeader(int tab) {
    // Returns early if the header has not been built yet.
    if (headerName == null) return;
    // Only the assistant tab can be compact. Every other tab restores the full subtitle, 18 sp
    // name, 65 dp button and 12 dp padding.
    boolean compact = tab == 4 && compactChat();
    headerSubtitle.setVisibility(compact ? View.GONE : View.VISIBLE);
    headerName.setTextSize((compact ? 16 : 18) * workflow.scale());
    ViewGroup.LayoutParams access = displayAccess.getLayoutParams();
    access.width = dp(compact ? 52 : 65);
    displayAccess.setLayoutParams(access);
    appHeader.setPadding(dp(16), dp(compact ? 8 : 12), dp(16), dp(compact ? 8 : 12));
  }

  // ---------- navigation ----------
  private void show(int tab) {
    // Open full screens are closed and dropped before the content is cleared, so their close logic
    // runs exactly once per switch.
    if (accountScreen != null) {
      accountScreen.close();
      accountScreen = null;
    }
    if (remoteScreen != null) {
      remoteScreen.close();
      remoteScreen = null;
    }
    // Called before removeAllViews, while the booking fields from the previous tab are still
    // attached.
    preserveDraft();
    if (tab != 2) trackSeq++;
    currentTab = tab;
    configureHeader(tab);
    // The floating button is hidden on the assistant tab itself and on the remote and account
    // screens.
    if (chatFab != null) chatFab.setVisibility(tab == 4 || tab == 6 || tab == 7 ? View.GONE : View.VISIBLE);
    content.removeAllViews();
    for (int i = 0; i < 6; i++) {
      boolean active = i == tab;
      navLabels[i].setTextColor(active ? 0xFFE01E26 : 0xFF9AA0AB);
      navIcons[i].setAlpha(active ? 1f : 0.72f);
      GradientDrawable nb = new GradientDrawable();
      nb.setCornerRadius(dp(16));
      if (active) { nb.setColors(new int[] {0x40E01E26, 0x10E01E26}); nb.setStroke(dp(1), 0x55E01E26); }
      else nb.setColor(0x00000000);
      navBtns[i].setBackground(nb);
    }
    switch (tab) {
      case 0: content.addView(homeView()); break;
      case 1: content.addView(bookView()); break;
      case 2: content.addView(trackView()); break;
      case 3: content.addView(servicesView()); break;
      case 4: content.addView(botView()); break;
      case 5: content.addView(moreView()); break;
      // The callback passed to the screen returns to the home tab.
      case 6: remoteScreen = new RemoteScreen(this, () -> show(0)); content.addView(remoteScreen.build()); break;
      case 7: accountScreen = new AccountScreen(this, () -> show(0)); content.addView(accountScreen.build()); break;
    }
    // The views for the tab are newly built, so they need the fonts applied again.
    fontTree(content);
  }

  /**
   * Builds a title row with a gradient accent bar and an optional subtitle. Passing null for sub
   * omits the subtitle line.
   */
  View screenHead(String title, String sub) {
    LinearLayout wrap = col();
    LinearLayout titleRow = new LinearLayout(this);
    titleRow.setGravity(Gravity.CENTER_VERTICAL);
    View accent = new View(this);
    GradientDrawable ag = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { 0xFFF2323B, 0xFF8F0A10 });
    ag.setCornerRadius(dp(3));
    accent.setBackground(ag);
    LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(dp(4), dp(22));
    alp.setMarginEnd(dp(12));
    titleRow.addView(accent, alp);
    TextView t = tv(title, 20, 0xFFF2F3F5, Typeface.BOLD);
    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    // RIGHT is absolute gravity, and the RTL direction keeps mixed text aligned to the right edge.
    t.setGravity(Gravity.RIGHT);
    t.setTextDirection(View.TEXT_DIRECTION_RTL);
    titleRow.addView(t, tlp);
    wrap.addView(titleRow);
    if (sub != null) {
      wrap.addView(tv(sub, 12, 0xFF9AA0AB, Typeface.NORMAL));
    }
    return wrap;
  }


  /**
   * Patterns are tried in order and the first match wins. Text naming both cleaning and
   * electricity gets the cleaning topic, and anything unmatched gets the default. Since matches
   * needs the whole string and "." does not cross line breaks, text containing a newline falls to
   * the default.
   */
  private String tipTopic(String t) {
    if (t.matches(".*(نظف|تنظيف|قماش|منظف|امسح|بخاخ).*")) return "🧼 تنظيف";
    if (t.matches(".*(كهرب|فيش|تيار|فولت|صاعق).*")) return "🔌 كهرباء";
    if (t.matches(".*(تهوي|حرار|سخون|حائط).*")) return "🌡 تهوية";
    if (t.matches(".*(صورة|إضاء|ألوان|الوان|سطوع|شمس|حرق).*")) return "📺 الصورة";
    if (t.matches(".*(كابل|إشار|اشار|HDMI|رسيفر).*")) return "📶 إشارة";
    return "💡 استخدام";
  }

  /*
   * Builds the activity's interface in code, not from layouts: helper factories make styled cards,
   * buttons, inputs and section headers, and the screens are put together from them. Remote
   * configuration is fetched on a background thread into cfg. On success, applyConfig runs on the
   * main thread, redraws tab 0 or 4 if one of them is showing, and calls updatePayDest. Submitted
   * requests are kept in the "sf" preferences under "requests", newest first, and renderHistory
   * lists them, fetching each one's live status on its own thread and posting the result back
   * through the main-looper handler. The styling helpers read workflow.scale(), so workflow must be
   * set before they are called.
   */

    /**
     * Clears host and rebuilds it: a horizontal strip of numbered pills, one per tip, then a card
     * showing one tip with previous, copy and next buttons, then an optional note. Every control
     * changes idx[0] and runs refresh, which redraws the header, body, enabled states and all pill
     * styles. With an empty tip list only the note is added, and only if it is not null.
     */
    private void fillTips(LinearLayout host, List<String> tips, String note) {
        host.removeAllViews();
        if (!tips.isEmpty()) {
            HorizontalScrollView sc = new HorizontalScrollView(this); sc.setHorizontalScrollBarEnabled(false);
            LinearLayout row = new LinearLayout(this); sc.addView(row); host.addView(sc);
            LinearLayout c = col(); c.setPadding(dp(14), dp(14), dp(14), dp(14));
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF30191F, 0xFF14171E}); bg.setCornerRadius(dp(16)); bg.setStroke(dp(1), 0xFF54323B); c.setBackground(bg); c.setElevation(dp(5));
            TextView head = tv("", 12, 0xFFFFA4A8, Typeface.BOLD), body = tv("", 15, 0xFFF2F3F5, Typeface.NORMAL); body.setLineSpacing(dp(4), 1);
            c.addView(head); c.addView(body);
            LinearLayout nav = new LinearLayout(this);
            Button prev = ghostBtn("\u0627\u0644\u0633\u0627\u0628\u0642"), copy = ghostBtn("نسخ"), next = ghostBtn("التالي");
            nav.addView(prev, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); nav.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); nav.addView(next, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            c.addView(nav);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); cp.topMargin = dp(12); host.addView(c, cp);
            // idx is a one-element array because lambdas may only capture effectively final
            // locals. pills is filled after refresh is defined, which works because refresh reads
            // the list only when it runs.
            final int[] idx = {0}; final List<Button> pills = new ArrayList<>();
            final Runnable refresh = () -> { int i = idx[0];
                // The header shows the topic, then the 1-based position and the total, so the
                // third of five tips shows 3 and 5.
                head.setText(EmojiText.format(this, tipTopic(tips.get(i)) + " \u00b7 " + (i + 1) + " \u0645\u0646 " + tips.size()));
                body.setText(tips.get(i));
                // Bounds are kept only by disabling the buttons: prev is off at i=0 and next is
                // off at size-1, so a single tip disables both.
                prev.setEnabled(i > 0); next.setEnabled(i < tips.size() - 1);
                // Each pill gets a new gradient. The selected pill gets white text, a red gradient
                // and a lighter stroke. setSelected and the content description also mark the
                // selection for accessibility.
                for (int k = 0; k < pills.size(); k++) { pills.get(k).setTextColor(k == i ? 0xFFFFFFFF : 0xFF9AA0AB); pills.get(k).setAlpha(1f);
                    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{k == i ? 0xFF9E1B32 : 0xFF292C36, k == i ? 0xFF4E1523 : 0xFF151923});
                    g.setCornerRadius(dp(12)); g.setStroke(dp(1), k == i ? 0xFFEF6579 : 0xFF3A3D49); pills.get(k).setBackground(g);
                    pills.get(k).setSelected(k == i);
                    pills.get(k).setContentDescription("نصيحة " + (k + 1) + (k == i ? "، محددة" : "")); } };
            // Each pill captures its own index k, so tapping it jumps straight to that tip.
            for (int i = 0; i < tips.size(); i++)
                { Button b = ghostBtn(tipTopic(tips.get(i)) + " \u00b7 " + (i + 1)); b.setTextSize(12); b.setTextDirection(View.TEXT_DIRECTION_RTL); b.setPadding(dp(14), 0, dp(14), 0); b.setMinWidth(0); b.setMinimumWidth(0); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)); lp.setMarginEnd(dp(5)); row.addView(b, lp); pills.add(b); final int k = i; b.setOnClickListener(v -> { idx[0] = k; refresh.run(); }); }
            // Copy puts the tip now on screen on the clipboard. The closing refresh.run() draws
            // the first tip before any tap.
            copy.setOnClickListener(v -> { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("نصيحة ديفايس هب", tips.get(idx[0]))); Toast.makeText(this, "اتنسخت النصيحة.", Toast.LENGTH_SHORT).show(); }); prev.setOnClickListener(v -> { idx[0]--; refresh.run(); }); next.setOnClickListener(v -> { idx[0]++; refresh.run(); }); refresh.run(); } if (note != null) { TextView n = tv(note, 11, 0xFF9AA0AB, Typeface.NORMAL); LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); np.topMargin = dp(8); host.addView(n, np); }
    }

    // كرت/بطاقة = bg_card
    LinearLayout card() {
        LinearLayout c = col();
        // The drawable is looked up by name at runtime rather than through a generated resource
        // constant.
        c.setBackgroundResource(getResources().getIdentifier("bg_card", "drawable", getPackageName()));
        // Elevation drops to zero when the "reduce" preference is true, but the preference is read
        // only once workflow is set; otherwise it is 6dp.
        c.setElevation(workflow != null && getSharedPreferences("sf", MODE_PRIVATE).getBoolean("reduce", false) ? 0f : dp(6));
        // Cards come with full-width params and 16/8dp margins, and callers such as trustStrip
        // replace them.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(dp(16), dp(8), dp(16), dp(8)); c.setLayoutParams(lp); return c;
    }

    // ==== مكوّنات التصميم ====
    Button primaryBtn(String t) { String text = BtnEmoji.map(t);
        // Text size is multiplied by workflow.scale(), so workflow must be non-null here. The
        // label goes through BtnEmoji.map and then EmojiText.format.
        Button b = new Button(this); b.setText(EmojiText.format(this, text)); b.setTextColor(0xFFFFFFFF); b.setTextSize(workflow.scale() * 15); b.setTypeface(font(Typeface.BOLD));
        // A null state list animator removes the default pressed elevation animation.
        b.setBackgroundResource(getResources().getIdentifier("bg_btn_primary", "drawable", getPackageName())); b.setStateListAnimator(null); return b;
    }

    Button ghostBtn(String t) { String text = BtnEmoji.map(t);
        Button b = new Button(this); b.setText(EmojiText.format(this, text)); b.setTextColor(0xFFF2F3F5); b.setTextSize(workflow.scale() * 13); b.setTypeface(font(Typeface.BOLD));
        GradientDrawable n = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF1B1E25, 0xFF121419}); n.setCornerRadius(dp(14)); n.setStroke(dp(1), 0xFF31363F);
        GradientDrawable p = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF121419, 0xFF0C0E12}); p.setCornerRadius(dp(14)); p.setStroke(dp(1), 0xFF3C434F);
        // The pressed entry must come first: StateListDrawable picks the first matching entry, and
        // the empty set matches every state.
        StateListDrawable sel = new StateListDrawable(); sel.addState(new int[]{android.R.attr.state_pressed}, p); sel.addState(new int[]{}, n);
        b.setBackground(sel); b.setStateListAnimator(null); return b;
    }

    EditText input(String hint) {
        EditText e = new EditText(this); e.setHint(hint); e.setHintTextColor(0xFF9AA0AB); e.setTextColor(0xFFF2F3F5); e.setTextSize(workflow.scale() * 15); e.setTypeface(font(Typeface.NORMAL));
        e.setBackgroundResource(getResources().getIdentifier("bg_input", "drawable", getPackageName()));
        e.setPadding(dp(14), dp(10), dp(14), dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(10); e.setLayoutParams(lp); return e;
    }

    ScrollView wrap(LinearLayout c) {
        // Bottom padding with clipToPadding false lets the last content scroll clear of the edge.
        ScrollView sv = new ScrollView(this); c.setPadding(0, 0, 0, dp(20)); sv.setClipToPadding(false); sv.addView(c); return sv;
    }

    // ================= إعداد مشترك =================
    private void loadConfig() {
        // On success, cfg is replaced and applyConfig is posted to the main thread. Any network or
        // parse failure is swallowed, which leaves cfg as it was and triggers no redraw.
        new Thread(() -> { try { cfg = new JSONObject(Api.get("/api/config", null)); ui.post(this::applyConfig); } catch (Exception e) { } }).start();
    }

    private void applyConfig() {
        // Only tabs 0 and 4 are redrawn; other tabs keep their current views.
        if (currentTab == 0) show(0); // نعيد الرسم عند التوفر
        if (currentTab == 4) show(4);
        updatePayDest();
    }

    // ---- تسميات الحالة (من الإعداد نعتمد ملصق الحالة الفعلية) ----
    String statusLabel(String s) {
        JSONObject lab = cfg != null ? cfg.optJSONObject("statusLabels") : null;
        // The config label wins only when it is non-empty. optString gives "" for a missing key,
        // so that falls through to the switch.
        if (lab != null) { String v = lab.optString(s); if (!v.isEmpty()) return v; }
        switch (s) {
            case "received": return "اتسجل الطلب";
            case "diagnosed": return "تم الفحص والتشخيص";
            case "awaiting_approval": return "في انتظار موافقتك على التكلفة";
            case "in_repair": return "جاري الإصلاح";
            case "ready": return "جاهز للاستلام";
            case "delivered": return "اتسلّم";
            case "cancelled": return "اتلغى";
            // An unknown status code is shown as the raw code.
            default: return s;
        }
    }

    // ---- الطلبات المحفوظة (أحدثها أولًا، بحد أقصى ٢٠) ----
    private JSONArray loadSavedReqs() { try { return new JSONArray(getSharedPreferences("sf", MODE_PRIVATE).getString("requests", "[]")); } catch (Exception e) { return new JSONArray(); } }
    /**
     * Puts the new entry first, then the older entries in order, skipping any with the same token,
     * up to 20 in all. With 20 stored and a new token, the new entry and the first 19 old ones are
     * kept, and the oldest is dropped. Saving an existing token again moves it to the front.
     * commit writes at once and its result is returned; a JSON error returns false.
     */
    private boolean saveReq(String token, String requestId, String device, String manageKey) {
        try { JSONArray old = loadSavedReqs(), arr = new JSONArray();
            JSONObject nu = new JSONObject().put("token", token).put("manageKey", manageKey)
                .put("requestId", requestId).put("device", device).put("createdAt", System.currentTimeMillis());
            arr.put(nu); for (int i = 0; i < old.length() && arr.length() < 20; i++) { JSONObject o = old.getJSONObject(i); if (!token.equals(o.optString("token"))) arr.put(o); }
            return getSharedPreferences("sf", MODE_PRIVATE).edit().putString("requests", arr.toString()).commit(); } catch (Exception e) { return false; } }
    private void renderHistory(LinearLayout box, int max, String title) {
        // An empty list draws nothing, not even the title.
        box.removeAllViews(); JSONArray arr = loadSavedReqs(); if (arr.length() == 0) return;
        TextView t = tv(title, 15, 0xFFF2F3F5, Typeface.BOLD); t.setPadding(0, dp(6), 0, dp(2)); box.addView(t);
        int n = Math.min(max, arr.length());
        for (int i = 0; i < n; i++) {
            // Entries that are not objects are skipped but still count toward max.
            JSONObject o = arr.optJSONObject(i); if (o == null) continue;
            final String ref = o.optString("token");
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(getResources().getIdentifier("bg_input", "drawable", getPackageName())); row.setPadding(dp(14), dp(10), dp(14), dp(10));
            LinearLayout txt = col(); txt.addView(tv(o.optString("requestId"), 14, 0xFFF2F3F5, Typeface.BOLD)); txt.addView(tv(o.optString("device"), 12, 0xFF9AA0AB, Typeface.NORMAL));
            // The yellow "..." placeholder stays until the background status lookup returns.
            row.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); TextView st = tv("...", 12.5f, 0xFFFFC107, Typeface.BOLD); row.addView(st);
            // Switches to tab 2 first, then fills the tracking field with the saved token and
            // starts tracking it.
            row.setOnClickListener(v -> { show(2); trackInput.setText(ref); doTrack(ref); });
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rp.topMargin = dp(6); box.addView(row, rp);
            // One thread per row. The token is appended to the track path, and on any failure the
            // label stays at the fallback text. The result is posted through ui because st is a
            // view.
            new Thread(() -> { String label = "غير متاح حاليًا"; try { JSONObject r = new JSONObject(Api.get("/api/track/" + ref, null)); label = statusLabel(r.optString("status")); } catch (Exception ignored) {} final String l = label; ui.post(() -> st.setText(l)); }).start();
        }
    }

    // ---- عناصر البناء ----
    View secHead(String t) { LinearLayout h = new LinearLayout(this); h.setGravity(Gravity.CENTER_VERTICAL); h.setPadding(dp(20), dp(14), dp(20), dp(4));
        // A small red dot, then the title, then a red-to-transparent line that takes the remaining
        // width through weight 1.
        View mark = new View(this); GradientDrawable md = new GradientDrawable(); md.setShape(GradientDrawable.OVAL); md.setColor(0xFFE01E26); mark.setBackground(md);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(dp(8), dp(8)); mp.setMarginEnd(dp(10)); h.addView(mark, mp);
        h.addView(tv(t, 17, 0xFFF2F3F5, Typeface.BOLD)); View line = new View(this); line.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFE01E26, 0x00C9CCD3}));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(2), 1); lp.setMarginStart(dp(10)); h.addView(line, lp); return h;
    }

    /**
     * Three equal-weight cards in one row, each with a bold headline and a caption. card()
     * supplies the background and elevation, and its layout params are then replaced for the
     * weighted row.
     */
    View trustStrip() {
        LinearLayout row = new LinearLayout(this); row.setPadding(dp(11), dp(6), dp(11), dp(6));
        String[][] items = {{"٦ شهور","ضمان على\nالصيانة"},{"الفحص أولًا","قرار الإصلاح\nبعد موافقتك"},{"متابعة","تابع طلبك بكود\nلحد الاستلام"}};
        for (String[] it : items) { LinearLayout s = card(); s.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); lp.setMargins(dp(5), dp(4), dp(5), dp(4)); s.setLayoutParams(lp); s.setPadding(dp(6), dp(14), dp(6), dp(12));
            TextView a = tv(it[0], 15, 0xFFF2F3F5, Typeface.BOLD); a.setGravity(Gravity.CENTER); s.addView(a);
            // Captions carry their own line breaks and are capped at two lines.
            TextView b = tv(it[1], 11, 0xFF9AA0AB, Typeface.NORMAL); b.setGravity(Gravity.CENTER); b.setMaxLines(2); b.setPadding(0, dp(4), 0, 0); s.addView(b); row.addView(s); } return row;
    }

  /*
   * Builds the home screen as one vertical column of cards: screen-tool shortcuts, a hero card with
   * optional art and the booking and tracking buttons, contact numbers, this device's request
   * history, trust points, three how-it-works steps, daily tips and a FAQ accordion. Most of it is
   * built synchronously. The tips list is filled later from a background thread that calls Api.get,
   * falls back to a copy cached in SharedPreferences, and hands the result to fillTips on the main
   * thread through the ui handler. The FAQ keeps its tab and open-answer state in locals captured by
   * click listeners, and a tab is clicked in code once at the end so the panel starts filled.
   */

    // ---------------- Home ----------------
    private View homeView() {
        LinearLayout col = col();

        // Screen-tools shortcuts card: opens the remote, or jumps to the account screen.
        LinearLayout quick = card();
        quick.addView(tv("أدوات شاشتك", 16, -855051, Typeface.BOLD));
        Button remote = primaryBtn("📺 افتح ريموت الشاشة");
        remote.setOnClickListener(v -> show(6));
        quick.addView(remote);
        Button acct = ghostBtn("👤 حسابي وسجل الطلبات");
        acct.setOnClickListener(v -> show(7));
        quick.addView(acct);
        quick.addView(tv("تحكم بالأشعة تحت الحمراء أو واي فاي للأجهزة المتوافقة، مع اقتران وتشخيص واضح.", 11, -4735542, Typeface.NORMAL));
        col.addView(quick);

        // Hero card: optional art, headline, and the two main actions.
        LinearLayout hero = card();
        // Any exception inside this block drops the art and its caption together, including the
        // IOException thrown on purpose in light mode, because the caption is only added after the
        // image view.
        try {
            // Skipped in light mode; any failure just leaves the art out.
            if (workflow.light()) throw new IOException("light");
            InputStream is = getAssets().open("hero-art.png");
            Bitmap bm = BitmapFactory.decodeStream(is);
            is.close();
            ImageView art = new ImageView(this);
            art.setImageBitmap(bm);
            art.setAdjustViewBounds(true);
            art.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The box is 16:9 on the width left after 68 units of side space: a 1080 px screen at
            // density 3 is 360 wide, minus 68 gives 292, times 9/16 gives 164.25, which is passed
            // to dp as the height.
            hero.addView(art, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp((getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density
                    - 68) * 9f / 16f)));
            TextView cap = tv("تصميم توضيحي لمكونات الشاشة", 9, -6643541, Typeface.NORMAL);
            cap.setGravity(Gravity.LEFT);
            hero.addView(cap);
        } catch (Exception ignored) {
        }
        hero.addView(tv("شاشتك في أيد أمينة", 24, -855051, Typeface.BOLD));
        TextView hp = tv("طلب فحص منظم، تكلفة تراجعها بنفسك، ومتابعة واضحة لحد استلام شاشتك.", 14, -3552045, Typeface.NORMAL);
        hp.setPadding(0, dp(4), 0, dp(14));
        hero.addView(hp);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        Button book = primaryBtn("احجز دلوقتي");
        book.setOnClickListener(v -> show(1));
        Button track = ghostBtn("تابع طلبك");
        track.setTextSize(15);
        track.setOnClickListener(v -> show(2));
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        bl.setMarginEnd(dp(8));
        row.addView(book, bl);
        row.addView(track, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        hero.addView(row);
        col.addView(hero);

            // Contact / support numbers card.
            contactCard = card();
            // The card is stored in the field before it is filled, so fillContactCard runs against
            // this new card and not one from an earlier build.
            fillContactCard();
            col.addView(contactCard);

        // Customer's own requests for this device; shown only when there are any.
        LinearLayout hist = card();
        LinearLayout histCol = col(); hist.addView(histCol);
        // The history card is added to the column only if renderHistory put at least one child
        // into histCol, so a device with no requests shows no empty card.
        renderHistory(histCol, 3, "طلباتك على هذا الجهاز");
        if (histCol.getChildCount() > 0) col.addView(hist);

        // Trust points.
        col.addView(trustStrip());

        // How it works — 3 quiet steps.
        col.addView(secHead("إزاي بنشتغل"));
        LinearLayout steps = new LinearLayout(this);
        // Each entry is a numeral and a caption whose embedded newline splits it over exactly two
        // lines.
        String[][] st = {{"١", "سجّل عطل جهازك\nوعنوان الزيارة"}, {"٢", "المركز يراجع\nويفحص جهازك"}, {"٣", "وتابع حالتك\nلحد الاستلام"}};
        for (String[] s : st) {
            LinearLayout c = card();
            c.setGravity(Gravity.CENTER_HORIZONTAL);
            // Width 0 with weight 1 splits the row into three equal columns; the fixed height
            // keeps all three cards level whatever their caption length.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            p.setMargins(dp(5), dp(6), dp(5), dp(6));
            p.height = dp(130);
            c.setPadding(dp(7), dp(12), dp(7), dp(12));
            c.setLayoutParams(p);
            TextView num = tv(s[0], 15, -2089434, Typeface.BOLD);
            GradientDrawable nb = new GradientDrawable();
            nb.setCornerRadius(dp(11));
            nb.setColor(0x24E01E26);
            num.setBackground(nb);
            num.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(dp(34), dp(34));
            np.bottomMargin = dp(8);
            c.addView(num, np);
            TextView txt = tv(s[1], 11.5f, -3552045, Typeface.BOLD);
            txt.setGravity(Gravity.CENTER);
            // With horizontal scrolling off and at most two lines, the caption wraps inside its
            // narrow column and can never grow past the two lines set by its newline.
            txt.setMaxLines(2);
            txt.setHorizontallyScrolling(false);
            c.addView(txt);
            steps.addView(c, p);
        }
        steps.setPadding(dp(11), 0, dp(11), 0);
        col.addView(steps);

        // Trust / what-we-promise card.
        LinearLayout trust = card();
        trust.addView(tv("من وصف العطل لقرار إصلاح واضح", 17, -855051, Typeface.BOLD));
        trust.addView(tv("سجّل الأعراض من غير ما تفتح الشاشة. راجع التشخيص والتكلفة من متابعة الطلب، وخلّي قرار الإصلاح مبني على فحص فعلي وموافقتك. المركز ينسق معاك التفاصيل بعد مراجعة الحجز.", 13, -6643541, Typeface.NORMAL));
        col.addView(trust);

            // Daily tips — fetched and cached; the cached copy is shown when the fetch fails.
            LinearLayout tip = card();
            tip.addView(tv("نصائح اليوم للعناية بشاشتك", 16, -855051, Typeface.BOLD));
            tip.addView(tv("إرشادات للعناية اليومية والاستخدام الآمن للشاشة", 12, -6643541, Typeface.NORMAL));
            final LinearLayout tipsCol = col();
            tipsCol.setPadding(0, 0, 0, 0);
            tip.addView(tipsCol);
            // Network and preference work runs off the main thread; every path ends in exactly one
            // fillTips call posted through ui, so the tips column is always filled once.
            new Thread(() -> {
                SharedPreferences p = getSharedPreferences("sf", MODE_PRIVATE);
                try {
                    String body = Api.get("/api/tips/today", null);
                    JSONObject j = new JSONObject(body);
                    String status = j.optString("status");
                    JSONArray ja = j.optJSONArray("tips");
                    java.util.List<String> arr = new java.util.ArrayList<>();
                    // optString turns each entry into a string, so a non-string entry becomes its
                    // string form and is never dropped.
                    if (ja != null) for (int x = 0; x < ja.length(); x++) arr.add(ja.optString(x));
                    // Only an "ok" or "partial" status with at least one tip updates the cache; an
                    // empty list or any other status shows the placeholder note and leaves the
                    // last good copy in place.
                    if ("ok".equals(status) || "partial".equals(status)) {
                        if (!arr.isEmpty()) {
                            // The whole response body is stored, not the list, so the fallback
                            // path below parses it with the same "tips" lookup.
                            p.edit().putString("tips_cache_v3", body).apply();
                            final String note;
                            if ("partial".equals(status)) note = "متاح حاليًا جزء من إرشادات اليوم.";
                            else note = null;
                            ui.post(() -> fillTips(tipsCol, arr, note));
                        } else ui.post(() -> fillTips(tipsCol, arr, "إرشادات جديدة هتظهر بعد مراجعتها وإضافتها للمكتبة."));
                    } else ui.post(() -> fillTips(tipsCol, arr, "إرشادات جديدة هتظهر بعد مراجعتها وإضافتها للمكتبة."));
                } catch (Exception ex) {
                    // This runs when the fetch or the JSON parse throws; it reuses the last body
                    // saved under the same key, and a cache that won't parse just leaves the list
                    // empty.
                    String cached = p.getString("tips_cache_v3", null);
                    java.util.List<String> arr = new java.util.ArrayList<>();
                    if (cached != null) try {
                        JSONArray ja = new JSONObject(cached).optJSONArray("tips");
                        if (ja != null) for (int x = 0; x < ja.length(); x++) arr.add(ja.optString(x));
                    } catch (Exception ignored) {}
                    // This is true only if tips were actually parsed from the cache; a stored body
                    // whose tips array is empty or unreadable gets the first-time-offline note.
                    final boolean hadCache = !arr.isEmpty();
                    final String note = hadCache ? "آخر نصائح وصلت لجهازك - هتتحدث لما الاتصال يرجع." : "النصائح محتاجة اتصال بالنت أول مرة.";
                    ui.post(() -> fillTips(tipsCol, arr, note));
                }
            }).start();
            col.addView(tip);

            // FAQ accordion built from Content.FAQ: a horizontally-scrollable strip of
            // category tabs above a panel holding the selected category's questions.
            LinearLayout faq = card();
            LinearLayout fh = new LinearLayout(this);
            fh.setGravity(Gravity.CENTER_VERTICAL);
            // Small centered "؟" badge + heading.
            TextView qm = tv("؟", 11, 0xFFFFFFFF, Typeface.BOLD);
            GradientDrawable qg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFFFF3D47, 0xFF8F0A10});
            qg.setCornerRadius(dp(7));
            qm.setBackground(qg);
            qm.setGravity(Gravity.CENTER);
            fh.addView(qm, new LinearLayout.LayoutParams(dp(24), dp(24)));
            LinearLayout ft = col();
            ft.setPadding(dp(10), 0, 0, 0);
            ft.addView(tv("الأسئلة الشائعة", 16, -855051, Typeface.BOLD));
            ft.addView(tv("اختار التصنيف واضغط على السؤال لعرض الإجابة", 11.5f, -6643541, Typeface.NORMAL));
            fh.addView(ft);
            faq.addView(fh);

            // Horizontal, non-wrapping tab strip.
            android.widget.HorizontalScrollView tabScroll = new android.widget.HorizontalScrollView(this);
            tabScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout tabRow = new LinearLayout(this);
            tabRow.setPadding(0, dp(12), 0, dp(2));
            tabScroll.addView(tabRow);
            faq.addView(tabScroll);

            // Holds the answer panel for the currently-selected category.
            LinearLayout panelHost = col();
            panelHost.setPadding(0, dp(4), 0, dp(2));
            faq.addView(panelHost);

            // Preserve category order from Content.FAQ.
            java.util.LinkedHashSet<String> catSet = new java.util.LinkedHashSet<>();
            // Each FAQ row is read as category, question, answer; the linked set drops repeated
            // categories but keeps the order they first appear in, which becomes the tab order.
            for (String[] qa : Content.FAQ) catSet.add(qa[0]);

            final java.util.List<android.widget.Button> tabBtns = new java.util.ArrayList<>();
            // Single shared open state so at most one answer is open at a time.
            final TextView[] openAns = new TextView[]{null};
            final TextView[] openTog = new TextView[]{null};

            for (final String cat : catSet) {
                final android.widget.Button tab = new android.widget.Button(this);
                tab.setText(EmojiText.format(this, cat));
                tab.setTextSize(12);
                tab.setTypeface(font(Typeface.BOLD));
                tab.setMinWidth(0);
                tab.setMinHeight(0);
                tab.setPadding(dp(14), 0, dp(14), 0);
                tab.setStateListAnimator(null);
                tab.setAllCaps(false);
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36));
                tp.setMargins(dp(3), 0, dp(3), 0);
                tabRow.addView(tab, tp);
                tabBtns.add(tab);

                // Each click rebuilds the whole panel from Content.FAQ instead of hiding the other
                // categories, so only the selected category's views exist at any time.
                tab.setOnClickListener(new HomeViewClickListener(this, tabBtns, tab, panelHost, openAns, openTog, cat));
            }
            // Select the first category on load.
            tabBtns.get(0).performClick();
            col.addView(faq);

        return wrap(col);
    }

    /**
     * A FAQ tab's click, handed on by HomeViewClickListener: selects the tab and fills panelHost
     * with its category's questions.
     */
    void homeViewClick(List<Button> tabBtns, Button tab, LinearLayout panelHost, TextView[] openAns,
            TextView[] openTog, String cat, View v) {
        // Restyle every tab so exactly one looks selected (active gradient + white text).
        for (android.widget.Button b : tabBtns) {
            boolean sel = (b == tab);
            b.setTextColor(sel ? 0xFFFFFFFF : -6643541);
            GradientDrawable btnG = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    sel ? new int[]{0xFFFF3D47, 0xFFB3121A} : new int[]{0xFF1B1E25, 0xFF121419});
            btnG.setCornerRadius(dp(18));
            btnG.setStroke(dp(1), sel ? 0x55FFFFFF : -13552065);
            b.setBackground(btnG);
        }
        // Clear the previous panel and its open-answer state.
        panelHost.removeAllViews();
        // The old answer views were just removed, so the shared state is cleared;
        // otherwise the next tap would try to collapse a view that is no longer shown.
        openAns[0] = null; openTog[0] = null;
        // Render the selected category's questions, each in its own rounded box.
        for (final String[] qa : Content.FAQ) {
            // Rows are matched by category string, so questions from one category may
            // be spread anywhere in Content.FAQ and still appear together in their
            // original order.
            if (!qa[0].equals(cat)) continue;
            final LinearLayout item = col();
            GradientDrawable ig = new GradientDrawable();
            ig.setColor(0xFF15161B);
            ig.setCornerRadius(dp(13));
            ig.setStroke(dp(1), 0xFF262A32);
            item.setBackground(ig);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ip.setMargins(0, dp(4), 0, dp(4));
            item.setLayoutParams(ip);

            LinearLayout head = new LinearLayout(this);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.setPadding(dp(12), dp(2), dp(12), dp(2));
            TextView q = tv(qa[1], 13.5f, -855051, Typeface.BOLD);
            q.setPadding(0, dp(8), 0, dp(8));
            head.addView(q, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // ＋ / − toggle glyph.
            final TextView tog = tv("＋", 16, -2089434, Typeface.BOLD);
            tog.setPadding(dp(8), 0, 0, 0);
            head.addView(tog);

            final TextView ans = tv(qa[2], 12.5f, -3552045, Typeface.NORMAL);
            ans.setPadding(dp(12), 0, dp(12), dp(12));
            ans.setVisibility(View.GONE);

            head.setOnClickListener(v2 -> {
                // This must be read before the open answer is collapsed. Tapping the
                // answer that is already open would otherwise first hide it, then see
                // it as closed and open it again; reading first lets that tap close
                // it.
                boolean opening = ans.getVisibility() != View.VISIBLE;
                if (openAns[0] != null) {
                    openAns[0].setVisibility(View.GONE);
                    openTog[0].setText("＋");
                    openAns[0] = null; openTog[0] = null;
                }
                if (opening) {
                    ans.setVisibility(View.VISIBLE);
                    tog.setText("−");
                    openAns[0] = ans; openTog[0] = tog;
                }
            });
            item.addView(head); item.addView(ans);
            panelHost.addView(item);
        }
    }

  /*
   * Builds two parts of the main screen by hand in code: a contact card filled from the "contact"
   * section of the loaded config, and the booking form view. fillContactCard first collects each
   * available channel as a label, a shown number, a link and an icon kind, then renders every entry
   * as a tappable row. bookView assembles the form in its section order and keeps the fields in
   * instance variables for code elsewhere to read. The device-type spinner drives the screen-type
   * spinner and the issue hint, and the payment radios keep currentPayment and the
   * payment-destination text in sync.
   */

    
    /**
     * Rebuilds the card from scratch on every call, because removeAllViews runs first, so calling
     * it again after the config changes does not duplicate rows.
     */
    private void fillContactCard(){
        contactCard.removeAllViews();
        JSONObject c=cfg==null?null:cfg.optJSONObject("contact");
        if(c==null){contactCard.setVisibility(View.GONE);return;}
        List<String[]> items=new ArrayList<>();
        // The booking call row is skipped when WhatsApp already covers the same number. With phone
        // "0100" and whatsapp "20100", the check compares "20100" to "20100" and drops the call
        // row, while the WhatsApp row shows "0100" after its leading 20 becomes 0.
        if(!c.optString("phone").isEmpty()&&!("2"+c.optString("phone")).equals(c.optString("whatsapp")))items.add(new String[]{"حجز الصيانة",c.optString("phone"),"tel:+2"+c.optString("phone"),"call"});
        if(!c.optString("supportPhone").isEmpty())items.add(new String[]{"الدعم الفني",c.optString("supportPhone"),"tel:+2"+c.optString("supportPhone"),"call"});
        if(!c.optString("whatsapp").isEmpty())items.add(new String[]{"محادثة واتساب",c.optString("whatsapp").replaceFirst("^20","0"),"https://wa.me/"+c.optString("whatsapp"),"chat"});
        // Telegram and Facebook rows carry an empty display number, so the row builder adds no
        // number line under their labels.
        if(!c.optString("telegram").isEmpty())items.add(new String[]{"تيليجرام","","https://t.me/"+c.optString("telegram"),"chat"});
        if(!c.optString("facebook").isEmpty())items.add(new String[]{"فيسبوك","",c.optString("facebook"),"chat"});
        // Only the channel list decides visibility; the title and working-hours line are still
        // added and stay hidden when no channel qualifies.
        contactCard.setVisibility(items.isEmpty()?View.GONE:View.VISIBLE);
        contactCard.addView(tv("تواصل مع المركز",19,0xFFF2F3F5,Typeface.BOLD));
        // cfg is known to be non-null here, because a null cfg already returned when c came out
        // null.
        if(WorkingHours.published(cfg.optJSONObject("workingHours"))){TextView wh=tv(WorkingHours.text(cfg.optJSONObject("workingHours")),13,0xFFC9CCD3,Typeface.NORMAL);wh.setPadding(0,dp(8),0,dp(8));contactCard.addView(wh);}
        for(String[] it:items){
            // The WhatsApp row is recognised by its Arabic label text, and that flag alone chooses
            // the green palette over the red one for both the row and its icon.
            final String link=it[2];final boolean whatsapp=it[0].contains("واتساب");
            LinearLayout option=new LinearLayout(this);option.setGravity(Gravity.CENTER_VERTICAL);option.setPadding(dp(15),dp(13),dp(15),dp(13));GradientDrawable cardBg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{whatsapp?0xFF214A3B:0xFF3B2932,whatsapp?0xFF14231F:0xFF1A1D28});cardBg.setCornerRadius(dp(17));cardBg.setStroke(dp(1),whatsapp?0xFF31664F:0xFF5B343D);option.setBackground(cardBg);option.setElevation(dp(7));LinearLayout.LayoutParams os=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);os.setMargins(0,dp(13),0,dp(4));contactCard.addView(option,os);
            // The fourth array slot, "call" or "chat", is the only input to the icon choice.
            ImageView icon=new ImageView(this);icon.setImageResource("call".equals(it[3])?R.drawable.contact_call:R.drawable.contact_chat);icon.setPadding(dp(12),dp(12),dp(12),dp(12));GradientDrawable iconBg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{whatsapp?0xFF73E4A5:0xFFFF916F,whatsapp?0xFF137545:0xFFA4142C});iconBg.setCornerRadius(dp(15));iconBg.setStroke(dp(1),0x55FFFFFF);icon.setBackground(iconBg);icon.setElevation(dp(5));option.addView(icon,new LinearLayout.LayoutParams(dp(50),dp(50)));
            // tel: links open the dialer with ACTION_DIAL, which lets the user confirm the number
            // rather than placing the call. Every other link goes to ACTION_VIEW, and any failure,
            // such as no handling app, ends in a toast instead of a crash.
            LinearLayout labels=col();labels.setPadding(dp(14),0,dp(14),0);labels.addView(tv(it[0],14,0xFFF2F3F5,Typeface.BOLD));if(!it[1].isEmpty()){TextView number=tv(it[1],20,0xFFFFFFFF,Typeface.BOLD);number.setTextDirection(View.TEXT_DIRECTION_LTR);number.setGravity(Gravity.RIGHT);labels.addView(number);}option.addView(labels,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));TextView arrow=tv("↗",22,0xFFACADB7,Typeface.NORMAL);option.addView(arrow);option.setContentDescription(it[0]+" "+it[1]);option.setFocusable(true);option.setClickable(true);option.setOnClickListener(v->{try{startActivity(new Intent(link.startsWith("tel:")?Intent.ACTION_DIAL:Intent.ACTION_VIEW,Uri.parse(link)));}catch(Exception ignored){Toast.makeText(this,"لا يوجد تطبيق مناسب لهذا الرابط",Toast.LENGTH_SHORT).show();}});
        }
    }
    private View bookView(){LinearLayout r=col();LinearLayout f=card();f.addView(screenHead("احجز فحص شاشتك","املأ البيانات وهيوصلك رقم الطلب وكود المتابعة فورًا."));
        // The adapter overrides apply the custom font to both the closed and dropdown views. Only
        // the closed view gets the light text colour, which keeps it readable on the dark spinner
        // background.
        f.addView(tv("١. الجهاز والعطل",14,0xFFE01E26,Typeface.BOLD)); fDeviceType=new Spinner(this); ArrayAdapter<String> ta=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"شاشة تليفزيون","غسالة ملابس","ثلاجة","ديب فريزر","غسالة أطباق","تكييف","مجففات"}){public View getView(int p,View c,ViewGroup g){View v=super.getView(p,c,g);fontTree(v);if(v instanceof TextView)((TextView)v).setTextColor(0xFFF2F3F5);return v;}public View getDropDownView(int p,View c,ViewGroup g){View v=super.getDropDownView(p,c,g);fontTree(v);return v;}}; fDeviceType.setAdapter(ta);fDeviceType.setBackgroundResource(getResources().getIdentifier("bg_spinner","drawable",getPackageName()));LinearLayout.LayoutParams tlp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);tlp.topMargin=dp(10);f.addView(fDeviceType,tlp);
        fDevice = new Spinner(this); ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"اختار نوع الشاشة", "شاشة LED", "شاشة LCD", "شاشة سمارت", "شاشة بلازما", "مش متأكد"}){public View getView(int p,View c,ViewGroup g){View v=super.getView(p,c,g);fontTree(v);if(v instanceof TextView)((TextView)v).setTextColor(0xFFF2F3F5);return v;}public View getDropDownView(int p,View c,ViewGroup g){View v=super.getDropDownView(p,c,g);fontTree(v);return v;}}; fDevice.setAdapter(ad); fDevice.setBackgroundResource(getResources().getIdentifier("bg_spinner","drawable",getPackageName()));
        LinearLayout.LayoutParams spLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); spLp.topMargin=dp(10); f.addView(fDevice,spLp);
        final String[] issueHints={"وصف العطل - مثال: الشاشة سوداء والصوت شغال","وصف عطل الغسالة - مثال: بتقف في نص البرنامج ومش بتعصر","وصف عطل التلاجة - مثال: مش بتبرد زي الأول والفريزر بيسيّب","وصف عطل الفريزر - مثال: بيكوّن تلج كتير والتبريد ضعيف","وصف عطل غسالة الأطباق - مثال: مش بتسخن المية والأطباق طالعة متسخة","وصف عطل التكييف - مثال: بيطلع هوا عادي مش ساقع","وصف عطل المجفف - مثال: تسخينه ضعيف والهدوم بتاخد وقت طويل"};
        // Index 0 is the TV-screen entry, the only device type that shows the screen-type spinner.
        fDeviceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){fDevice.setVisibility(i==0?View.VISIBLE:View.GONE);
                // issueHints follows the same order as the device-type array, seven entries each.
                // fIssue is only created after this listener is attached, so the null check covers
                // a selection callback that arrives before it exists.
                if(fIssue!=null&&i>=0&&i<issueHints.length)fIssue.setHint(issueHints[i]);
            }public void onNothingSelected(AdapterView<?> p){}});
        // Caps the issue description at 470 characters.
        fIssue=input("وصف العطل - مثال: الشاشة سوداء والصوت شغال");fIssue.setMinLines(2);fIssue.setFilters(new InputFilter[]{new InputFilter.LengthFilter(470)});
        f.addView(fIssue);
        f.addView(tv("٢. بياناتك",14,0xFFE01E26,Typeface.BOLD));
        fName=input("الاسم بالكامل");
        f.addView(fName);
        fPhone=input("رقم الموبايل 01xxxxxxxxx");fPhone.setInputType(InputType.TYPE_CLASS_NUMBER);
        f.addView(fPhone);
        // The name and phone saved in the "sf" preferences pre-fill the form, but only when
        // non-empty, so the hints stay visible on a first booking.
        SharedPreferences prf=getSharedPreferences("sf",MODE_PRIVATE);
        String savedName=prf.getString("name","");
        String savedPhone=prf.getString("phone","");
        if(!savedName.isEmpty())fName.setText(savedName);
        if(!savedPhone.isEmpty())fPhone.setText(savedPhone);
        f.addView(tv("٣. العنوان",14,0xFFE01E26,Typeface.BOLD));
        fAddress=input("المنطقة، الشارع، رقم العمارة والدور");
        f.addView(fAddress);
        fLandmark=input("علامة مميزة (اختياري)");
        f.addView(fLandmark);
        f.addView(tv("حدّد موقعك على الخريطة (اختياري لكن بيسهّل الوصول)",12.5f,0xFF9AA0AB,Typeface.NORMAL));
        LinearLayout.LayoutParams mLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(220));mLp.topMargin=dp(8);
        mapHolder=new FrameLayout(this);
        // In light mode the holder shrinks to 66dp and shows only a button that calls
        // openBookingMap. Otherwise it keeps its 220dp height and embeds the map view directly.
        if(workflow.light()){mLp.height=dp(66);Button mapBtn=ghostBtn("افتح الخريطة الاختيارية");mapBtn.setOnClickListener(v->openBookingMap());mapHolder.addView(mapBtn,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));}else mapHolder.addView(mapView(),new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        f.addView(mapHolder,mLp);
        LinearLayout locRow=new LinearLayout(this);locRow.setGravity(Gravity.CENTER_VERTICAL);
        Button useBtn=ghostBtn("استخدم موقعي الحالي");useBtn.setOnClickListener(v->locateMe());
        locRow.addView(useBtn,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        mapStatus=tv("",12,0xFF9AA0AB,Typeface.NORMAL);mapStatus.setPadding(dp(10),0,0,0);
        locRow.addView(mapStatus,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        LinearLayout.LayoutParams locLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);locLp.topMargin=dp(6);
        f.addView(locRow,locLp);
        // مفضّلة زمنية اختيارية فقط؛ تأكيد الموعد يتم من المركز بعد مراجعة الطلب.
        fPreferred=input("اليوم والفترة المناسبة للتنسيق (اختياري)");fPreferred.setFilters(new InputFilter[]{new InputFilter.LengthFilter(90)});
        f.addView(fPreferred);f.addView(tv("الموعد المفضل للتنسيق فقط، والمركز يؤكده معاك بعد مراجعة الطلب.",12,0xFF9AA0AB,Typeface.NORMAL));
        f.addView(workflow.bookingPhotos());

        f.addView(tv("٤. طريقة الدفع",14,0xFFE01E26,Typeface.BOLD));
        // Each pair is a stored key, which becomes the radio tag and the value of currentPayment,
        // followed by its on-screen label.
        String[][] paymentMethods={{"cash","كاش عند الاستلام"},{"vodafone_cash","فودافون كاش"},{"orange_cash","أورانج كاش"},{"etisalat_cash","اتصالات كاش"},{"instapay","إنستا باي"}};
        paymentGroup=new RadioGroup(this);
        // setChecked runs before the listener is attached, so the initial cash selection triggers
        // no callback. The first updatePayDest therefore happens only after payDest exists.
        for(int i=0;i<paymentMethods.length;i++){RadioButton rb=new RadioButton(this);rb.setText(paymentMethods[i][1]);rb.setTextColor(0xFFF2F3F5);rb.setTextSize(14);rb.setTypeface(font(Typeface.BOLD));rb.setTag(paymentMethods[i][0]);rb.setId(View.generateViewId());rb.setChecked(paymentMethods[i][0].equals("cash"));rb.setOnCheckedChangeListener((b,ch)->{if(ch){currentPayment=(String)b.getTag();updatePayDest();}});paymentGroup.addView(rb);}
        f.addView(paymentGroup);
        payDest=tv("",13,0xFFFFC107,Typeface.BOLD);
        payDest.setPadding(0,dp(6),0,0);
        // This explicit call fills the destination text for the default cash choice, since no
        // radio change has fired yet.
        f.addView(payDest);updatePayDest();
        errBox=tv("",13,0xFFFF9B9E,Typeface.NORMAL);f.addView(errBox);
        Button br=primaryBtn("تأكيد الحجز");LinearLayout.LayoutParams brLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);brLp.topMargin=dp(14);br.setOnClickListener(v->submitBooking());f.addView(br,brLp);
        // Runs last, once every field above exists and the saved name and phone have been applied.
        restoreDraft();
        r.addView(f);return wrap(r);}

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
    // The holder is fixed at 220 dp, and the map fills it with MATCH_PARENT in both directions.
    mapHolder.getLayoutParams().height = dp(220);
    mapHolder.addView(mapView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
          new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQ_LOC);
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
    if (code == REQ_LOC && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
      locateMe();
    else if (code == REQ_LOC && mapStatus != null)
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

  /*
   * Builds the tracking tab, where a customer enters a follow-up code and sees the matching request.
   * doTrack normalizes and checks the code, then fetches it on a background thread. The reply goes
   * through renderSnapshot and renderTrack into a timeline, a payment line, and the cost,
   * cancellation and rating cards. If the fetch fails for a reason other than Api.HttpError, the
   * last copy from workflow.cached is shown instead, and the action cards are disabled. trackSeq and
   * currentTab filter every posted result. trackView must run first, because the other methods use
   * the view fields it assigns.
   */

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
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
    LinearLayout.LayoutParams a1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); a1.topMargin = dp(10);
    // Both buttons go through sendCostDecision and differ only in the decision string.
    approve.setOnClickListener(v -> sendCostDecision("approved"));
    costActions.addView(approve, a1);
    Button reject = ghostBtn("أرفض - أتكلم مع المركز");
    LinearLayout.LayoutParams a2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); a2.topMargin = dp(8);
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
    LinearLayout.LayoutParams ca = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); ca.topMargin = dp(6);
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
    LinearLayout.LayoutParams f1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); f1.topMargin = dp(10);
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

  /*
   * Builds this activity's screens entirely in code. A repair's cost and cancellation cards are
   * filled from a tracking JSON object. The services list and the assistant chat read the remote
   * config in cfg and fall back to Content.SERVICES or built-in Arabic text when that config is
   * absent. Cost decisions and cancel requests are posted on worker threads. The main-looper handler
   * then re-runs doTrack only if the user is still on tab 2 with the same token, so a late reply
   * never refreshes a screen the user has left. Fields such as trackToken, trackOffline, currentTab,
   * botLog and botScroll must be set by the screen-building code before these handlers use them.
   */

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
    TextView dot=tv("",10,0,Typeface.NORMAL); GradientDrawable gd=new GradientDrawable(); gd.setShape(GradientDrawable.OVAL); gd.setSize(dp(13),dp(13));
    if(state==0){gd.setColor(0xFF2FBF71);}else if(state==1){gd.setColor(0xFFE01E26);}else{gd.setColor(0x00000000);gd.setStroke(dp(2),0xFF2B2F38);}
    dot.setBackground(gd); LinearLayout.LayoutParams dotLp=new LinearLayout.LayoutParams(dp(13),dp(13)); dotLp.setMarginEnd(dp(12)); r.addView(dot,dotLp);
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
      Button btn=primaryBtn("تسجيل طلب فحص"); btn.setOnClickListener(v->{show(1);fIssue.setText(name+": ");}); c.addView(btn); box.addView(c);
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
    botLog=col(); botLog.setPadding(0,dp(2),0,dp(8)); botScroll.addView(botLog, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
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
    for(int i=0;i<labels.length;i++){ final String a=actions[i]; Button c=ghostBtn(labels[i]); c.setTextSize(12.5f*workflow.scale()); c.setSingleLine(false); c.setPadding(dp(10),dp(10),dp(10),dp(10)); c.setMinHeight(dp(48)); c.setOnClickListener(v->botHandle(a)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.bottomMargin=dp(6); r.addView(c,lp); }
    botLog.addView(r,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); botScroll.post(()->botScroll.fullScroll(ScrollView.FOCUS_DOWN));
  }

  /*
   * Builds the in-app assistant chat: quick-reply chips, contact cards, and routing of typed text to
   * tracking, a keyword intent handler, or a remote AI endpoint. botSend decides the route, and
   * botAiAsk asks once for privacy consent, stored in SharedPreferences. botAiAsk then makes its
   * network calls on a background thread and posts every view update back through the main-thread
   * handler. The methods share the botAwaitingToken, botAiBusy and botAiSeq flags, which control
   * what the next message does and whether late replies are applied.
   */

    // ===================== Assistant =====================
    private void quickChips() {
        String[] labels={"تسجيل فحص","متابعة الطلب","طرق الدفع","خدمات الفحص","تنسيق الموعد","تواصل مع المركز"};
        // row takes 0, 2 and 4, and j covers row and row+1, giving three rows of two chips.
        // labels[j] must therefore match BotLogic.QUICK_IDS[j] at the same index.
        for (int row=0; row<6; row+=2) {
            LinearLayout rr=new LinearLayout(this);
            for(int j=row; j<row+2; j++) { final String id=BotLogic.QUICK_IDS[j]; final String txt=labels[j];
            LinearLayout b=new LinearLayout(this); b.setGravity(Gravity.CENTER); b.setPadding(dp(7),dp(10),dp(7),dp(10)); b.setBackgroundResource(R.drawable.bg_input);
            // The drawable is looked up by the name "ic_bot_"+id at runtime, and getIdentifier
            // returns 0 when no drawable has that name.
            ImageView icon=new ImageView(this); icon.setImageResource(getResources().getIdentifier("ic_bot_"+id,"drawable",getPackageName()));
            LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(dp(17),dp(17)); ip.setMarginEnd(dp(5)); b.addView(icon,ip);
            TextView t=tv(txt,11,-855051,Typeface.BOLD); b.addView(t, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); t.setGravity(Gravity.CENTER);
            // A tap echoes the label as a user bubble, then runs the same handler that a matched
            // intent would run.
            b.setContentDescription(txt); b.setOnClickListener(v->{ bubble(true, txt); botHandle(id); });
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); lp.setMargins(dp(3),dp(3),dp(3),dp(3)); rr.addView(b,lp); }
            botLog.addView(rr);
        }
        // Posted so the scroll runs after the new rows are laid out.
        botScroll.post(() -> botScroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * c holds a title, optional display text, a URI, and a kind. A kind of "call" picks the call
     * icon, and any other kind picks the chat icon.
     */
    private void botContact(final String[] c) {
        LinearLayout b=new LinearLayout(this); b.setGravity(Gravity.CENTER_VERTICAL); b.setPadding(dp(12),dp(10),dp(12),dp(10)); b.setMinimumHeight(dp(66)); b.setBackgroundResource(R.drawable.bg_input);
        ImageView icon=new ImageView(this); icon.setImageResource("call".equals(c[3])?R.drawable.contact_call:R.drawable.contact_chat);
        LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(dp(26),dp(26)); ip.setMarginEnd(dp(12)); b.addView(icon,ip);
        LinearLayout lines=col(); lines.addView(tv(c[0],12,-4274992,Typeface.BOLD), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // Forced left-to-right so numbers keep their digit order inside right-to-left text.
        if(!c[1].isEmpty()){ TextView p=tv(c[1],18,-855051,Typeface.BOLD); p.setTextDirection(View.TEXT_DIRECTION_LTR); p.setGravity(Gravity.RIGHT); p.setTextIsSelectable(false); lines.addView(p, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); }
        b.addView(lines, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); b.setContentDescription(c[0]+(c[1].isEmpty()?"":" "+c[1])); b.setFocusable(true);
        // tel: URIs open the dialer rather than placing a call. If no app can handle the intent,
        // the exception becomes a toast.
        b.setOnClickListener(v->{ try { startActivity(new Intent(c[2].startsWith("tel:")?Intent.ACTION_DIAL:Intent.ACTION_VIEW, Uri.parse(c[2]))); }
        catch(Exception e){ Toast.makeText(this,"لا يوجد تطبيق مناسب لهذا الرابط",Toast.LENGTH_SHORT).show(); } });
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin=dp(8); botLog.addView(b,lp);
    }

    private void botSend() {
        String t = s(botInput); if(t.isEmpty()) return;
        // The input is cleared before the availability check, so the text is discarded even when
        // the assistant is off.
        botInput.setText(""); if(!botEnabled() || cfg==null){ bubble(false,"المساعد غير متاح حاليًا. تقدر تستخدم الحجز والمتابعة من القائمة."); return; }
        // Tracking codes are not echoed verbatim; a placeholder bubble is shown instead.
        bubble(true, BotLogic.isToken(t)?"تم إدخال كود المتابعة":t);
        // The flag is cleared for any message, and text that is not a token falls through to
        // intent matching. Locale.US keeps the uppercasing free of locale-specific case rules.
        if(botAwaitingToken){ botAwaitingToken=false; if(BotLogic.isToken(t)){ botTrack(t.toUpperCase(Locale.US)); return; } }
        String intent=BotLogic.intentOf(t); if(intent==null) botAiAsk(t); else botHandle(intent);
    }

    private void botAiAsk(String question) {
        if(botAiBusy){ bubble(false,"في رد لسه بيتجهز. استنى ظهوره قبل السؤال الجديد."); return; }
        SharedPreferences p=getSharedPreferences("assistant",MODE_PRIVATE);
        // Accepting saves the flag and retries the same question. Declining shows the quick chips
        // instead.
        if(!p.getBoolean(KEY_PRIVACY,false)){
            new CairoDialogBuilder(this).setTitle("🤖 قبل أول سؤال ذكي").setMessage("رسالتك وبيانات المركز العامة هتتبعث لـ Cloudflare Workers AI لتجهيز الرد. ما تبعتش اسم أو رقم تليفون أو عنوان أو كلمات سر أو بيانات دفع. المحادثة مش بتتحفظ كسجل دردشة على خادم المركز.")
            .setPositiveButton("موافق، أرسل السؤال",(d,w)->{ getSharedPreferences("assistant",MODE_PRIVATE).edit().putBoolean(KEY_PRIVACY,true).apply(); botAiAsk(question); })
            .setNegativeButton("استخدم الاختصارات",(d,w)->quickChips()).show(); return;
        }
        // This bubble is later overwritten in place with the answer or the error text.
        botAiBusy=true; int seq=botAiSeq; TextView pending=bubble(false,"⏳ جاري تجهيز الإجابة...");
        // Status is checked before every question, and a disabled assistant stops before the
        // message is sent.
        new Thread(()->{ try{ JSONObject s=new JSONObject(Api.get("/api/assistant/status",null));
        if(!s.optBoolean("enabled")){ ui.post(()->{ if(seq!=botAiSeq) return; botAiBusy=false; pending.setText("الإجابات الذكية غير متاحة دلوقتي. الحجز والمتابعة والتواصل والنصائح لسه متاحين."); quickChips(); }); return; }
        String body=new JSONObject().put("message",question).put("privacyAccepted",true).toString(); JSONObject r=new JSONObject(Api.post("/api/assistant/message",body,null));
        // Only kind "verified" gets the centre-info heading. Any other kind, including a missing
        // one, gets the AI disclaimer.
        String txt=("verified".equals(r.optString("kind"))?"📌 معلومات المركز\n\n":"🤖 مساعد ذكي، راجع المعلومات المهمة مع المركز\n\n")+r.optString("response");
        ui.post(()->{ if(seq!=botAiSeq) return; botAiBusy=false; pending.setText(EmojiText.format(this,txt)); }); }catch(Exception e){
        String msg="تعذر تجهيز الإجابة. استخدم الحجز أو المتابعة أو كلم المركز.";
        // Only HTTP 400 and 429 get specific advice. Network, parsing and other errors keep the
        // generic message.
        if (e instanceof Api.HttpError){
            int c=((Api.HttpError)e).code;
            if(c==400) msg="شيل البيانات الخاصة والأرقام واكتب سؤال عام، من حرفين لحد ٩٠٠ حرف.";
            else if(c==429) msg="الحصة انتهت أو الأسئلة متقاربة. جرّب لاحقا أو استخدم الاختصارات.";
        }
        // Copied because msg is reassigned, and a lambda can only capture effectively final
        // locals.
        String finalMsg=msg;
        // Unlike the success path, failures show the quick chips again.
        ui.post(()->{if(seq!=botAiSeq) return; botAiBusy=false;pending.setText(EmojiText.format(this,finalMsg));quickChips();}); } }).start(); }

  /*
   * Runs a tabbed repair-booking app around a chat bot that turns keywords and "#" commands into
   * reply bubbles, chips or tab switches. Live working hours and tracking status are fetched on
   * worker threads and posted back through the main-thread handler. The booking form is saved as a
   * JSON draft in the "sf" preferences on pause, and restoreDraft writes it back into the widgets.
   * applyAccessPreferences rebuilds the header, label sizes and background from the workflow
   * settings, then re-shows the current tab and replays any open tracking lookup.
   */

    /**
     * Does nothing until a config is loaded and the bot is enabled. "#" commands switch tabs
     * before any keyword matching.
     */
    private void botHandle(String txt) {
        if (cfg == null || !botEnabled()) return;
        botAwaitingToken = false;
        if ("#book".equals(txt)) { show(1); return; }
        if ("#services".equals(txt)) { show(3); return; }
        // "#track:" is 7 characters, so "#track:abc" gives "abc", which is put in the track tab's
        // field and looked up there.
        if (txt != null && txt.startsWith("#track:")) { String t = txt.substring(7); show(2); trackInput.setText(t); doTrack(t); return; }
        switch (txt) {
            case "cost": bubble(false, Content.answerFor("cost")); break;
            case "book": bubble(false, rep("book", "تقدر تحجز فحص شاشتك من زرار \"احجز\" في التطبيق: بتكتب بياناتك ووصف العطل والعنوان وتختار طريقة الدفع، وهيوصلك رقم طلب وكود متابعة فورًا.")); chips(new String[]{"ابدأ الحجز"}, new String[]{"#book"}); break;
            // A missing or empty list gives the fallback and quick chips. Non-object entries are
            // skipped, and an empty price shows the after-inspection note instead.
            case "services": { JSONArray list = cfg.optJSONArray("services"); if (list == null || list.length() == 0) { bubble(false, rep("fallback", "جرّب تختار من الأزرار تحت.")); quickChips(); break; } StringBuilder sb = new StringBuilder(rep("services", "خدمات المركز الحالية:")); for (int i = 0; i < list.length(); i++) { JSONObject s = list.optJSONObject(i); if (s == null) continue; String price = s.optString("price"); sb.append("\n• ").append(s.optString("name")).append(price.isEmpty() ? " (السعر بيتحدد بعد الفحص)" : " (" + price + ")"); } bubble(false, sb.toString()); chips(new String[]{"احجز خدمة"}, new String[]{"#services"}); break; }
            // The placeholder bubble is kept and overwritten later. If the fetch or parse throws,
            // the default reply is used rather than stale config hours.
            case "hours": { TextView tv = bubble(false, "جاري تحميل مواعيد العمل الحالية..."); final int seq = botAiSeq; new Thread(() -> { String reply = "تعذر تحديث مواعيد العمل حاليًا. راجع الاتصال أو تواصل مع المركز، من غير الاعتماد على موعد قديم."; try { JSONObject fresh = new JSONObject(Api.get("/api/config", null)); reply = WorkingHours.text(fresh.optJSONObject("workingHours")); } catch (Exception ignored) {} final String text = reply; ui.post(() -> { if (seq == botAiSeq) { tv.setText(EmojiText.format(this, text)); botScroll.post(() -> botScroll.fullScroll(View.FOCUS_DOWN)); } }); }).start(); break; }
            // Lists every entry in the payments object, adds a transfer destination only when it
            // is non-empty, and always ends with the fixed confirmation notice.
            case "payment": { StringBuilder sb = new StringBuilder(rep("payment", "طرق الدفع المتاحة حاليًا:")); JSONObject pays = cfg.optJSONObject("payments"); if (pays != null) { Iterator<String> keys = pays.keys(); while (keys.hasNext()) { JSONObject pm = pays.optJSONObject(keys.next()); if (pm == null) continue; String label = pm.optString("label"), dest = pm.optString("destination"); sb.append("\n").append(label); if (!dest.isEmpty()) sb.append(": حوّل على ").append(dest); } } bubble(false, sb.toString()); bubble(false, "التحويل بيتأكد من المركز قبل ما الطلب يتعلّم مدفوع. الفيزا غير متاحة حاليًا."); break; }
            case "cancel": bubble(false, Content.answerFor("cancel")); break;
            case "privacy": bubble(false, Content.answerFor("privacy")); break;
            case "contact": {
                JSONObject c = cfg.optJSONObject("contact");
                List<String[]> choices = new ArrayList<>();
                if (c != null) {
                    String techPhone = c.optString("phone");
                    String supportPhone = c.optString("supportPhone");
                    String whatsapp = c.optString("whatsapp");
                    // The booking line is skipped when it is the WhatsApp number; for example,
                    // phone "0123" and whatsapp "20123" match after "2" is prefixed.
                    if (!techPhone.isEmpty() && !("2" + techPhone).equals(whatsapp)) choices.add(new String[]{"حجز الصيانة", techPhone, "tel:+2" + techPhone, "call"});
                    if (!supportPhone.isEmpty()) choices.add(new String[]{"الدعم الفني", supportPhone, "tel:+2" + supportPhone, "call"});
                    // The displayed number swaps a leading "20" for "0", while the link keeps the
                    // raw value.
                    if (!whatsapp.isEmpty()) choices.add(new String[]{"محادثة واتساب", whatsapp.replaceFirst("^20", "0"), "https://wa.me/" + whatsapp, "chat"});
                    if (!c.optString("telegram").isEmpty()) choices.add(new String[]{"تيليجرام", "", "https://t.me/" + c.optString("telegram"), "chat"});
                    if (!c.optString("facebook").isEmpty()) choices.add(new String[]{"فيسبوك", "", c.optString("facebook"), "chat"});
                }
                // With no channel configured, only this bubble is shown and no contact rows are
                // built.
                if (choices.isEmpty()) { bubble(false, rep("contact_none", "مفيش قناة تواصل مباشر مسجلة حاليًا. تقدر تسجل طلب فحص ببياناتك عشان إدارة المركز تراجعه.")); break; }
                bubble(false, rep("contact", "اختار وسيلة التواصل المناسبة من القنوات دي:"));
                for (String[] choice : choices) botContact(choice);
                botScroll.post(() -> botScroll.fullScroll(View.FOCUS_DOWN));
                break;
            }
            case "track": bubble(false, rep("track_help", "ابعت كود المتابعة المكوّن من ١٢ خانة (حروف وأرقام إنجليزية) اللي وصلك وقت الحجز، وهجيبلك حالة طلبك الحالية.")); botAwaitingToken = true; break;
            default: bubble(false, rep("fallback", "مش فاهم سؤالك بالظبط. جرّب تختار من الأزرار تحت.")); quickChips(); break;
        }
    }

    /**
     * Fetches /api/track/<token> on a worker thread. paid is true only when a payment object
     * exists and its confirmed flag is true. Any network or JSON failure shows the not-found
     * reply.
     */
    private void botTrack(String token) {
        new Thread(() -> { try {
            JSONObject o = new JSONObject(Api.get("/api/track/" + token, null)); final String id = o.optString("requestId"); final String status = o.optString("status"); final String dev = o.optString("device"); final boolean paid = o.optJSONObject("payment") != null && o.optJSONObject("payment").optBoolean("confirmed");
            ui.post(() -> { bubble(false, "طلبك " + id + " (" + dev + ")\nالحالة الحالية: " + statusLabel(status) + "\n" + (paid ? "تم تأكيد استلام المبلغ." : "المركز لم يؤكد استلام المبلغ بعد.")); chips(new String[]{"عرض التفاصيل"}, new String[]{"#track:" + token}); quickChips(); }); }
        catch (Exception e) { ui.post(() -> { bubble(false, rep("track_notfound", "الكود ده مش صحيح. تأكد إنه ١٢ خانة زي ما وصلك وقت الحجز وحاول تاني.")); quickChips(); }); } }).start();
    }

    /**
     * Saves only while the booking tab is showing and the form has been built. Spinners are stored
     * as positions, and apply() writes asynchronously.
     */
    void preserveDraft() { if (clearBookingDraft) { clearBookingDraft = false; return; } if (currentTab != 1 || fName == null || fPreferred == null) return; try { JSONObject d = new JSONObject(); d.put("name", s(fName)); d.put("phone", s(fPhone)); d.put("device", fDevice.getSelectedItemPosition()); d.put("deviceType", fDeviceType.getSelectedItemPosition()); d.put("issue", s(fIssue)); d.put("address", s(fAddress)); d.put("landmark", s(fLandmark)); d.put("preferred", s(fPreferred)); d.put("payment", currentPayment); if (pinLat != null) { d.put("lat", pinLat); d.put("lng", pinLng); } SharedPreferences.Editor editor = getSharedPreferences("sf", MODE_PRIVATE).edit().putString("bookingDraft", d.toString()); if (bookKey != null) editor.putString("draftClientKey", bookKey); editor.apply(); } catch (Exception ignored) {} }
    /**
     * An absent draft parses from "{}" and returns at once. deviceType is clamped to 0–6 and
     * device to 0–5; the device spinner shows only for type 0. An exception drops the remaining
     * fields.
     */
    private void restoreDraft() { try { JSONObject d = new JSONObject(getSharedPreferences("sf", MODE_PRIVATE).getString("bookingDraft", "{}")); if (d.length() == 0) return; fName.setText(d.optString("name")); fPhone.setText(d.optString("phone")); int type = Math.max(0, Math.min(6, d.optInt("deviceType"))); fDeviceType.setSelection(type); fDevice.setVisibility(type == 0 ? View.VISIBLE : View.GONE); fDevice.setSelection(Math.max(0, Math.min(5, d.optInt("device")))); fIssue.setText(d.optString("issue")); fAddress.setText(d.optString("address")); fLandmark.setText(d.optString("landmark")); fPreferred.setText(d.optString("preferred")); String payment = d.optString("payment", "cash"); for (int i = 0; i < paymentGroup.getChildCount(); i++) { RadioButton rb = (RadioButton) paymentGroup.getChildAt(i); if (payment.equals(rb.getTag())) rb.setChecked(true); } if (d.has("lat")) { pinLat = d.optDouble("lat"); pinLng = d.optDouble("lng"); } } catch (Exception ignored) {} }

    /**
     * The new header goes back in at index 0 so it stays on top. The token is read before show()
     * so it can be replayed afterward. Label fitting is posted so it runs after layout has
     * measured the labels.
     */
    void applyAccessPreferences() { appRoot.removeView(appHeader); appRoot.addView(appHeader = header(), 0); for (TextView navigationLabel : navLabels) navigationLabel.setTextSize(workflow.scale() * 11f); View root = findViewById(android.R.id.content); if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0) ((ViewGroup) root).getChildAt(0).setBackground(new CinematicBackground(workflow.light())); String token = currentTab == 2 ? trackToken : ""; show(currentTab); appRoot.post(() -> { for (TextView navigationLabel : navLabels) fitNavLabel(navigationLabel); }); if (currentTab == 2 && !token.isEmpty()) { trackInput.setText(token); doTrack(token); } }

    @Override
    protected void onPause() { preserveDraft(); super.onPause(); }
    @Override
    protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request == Workflow.PICK_PHOTOS) workflow.photoResult(result, data); }
    @Override
    protected void onDestroy() { if (remoteScreen != null) remoteScreen.close(); if (accountScreen != null) accountScreen.close(); super.onDestroy(); }
    @Override
    public void onBackPressed() { if (currentTab >= 5) { show(0); } else super.onBackPressed(); }

  /*
   * Defines parts of the main screen: a view that paints one of four service glyphs, a JavaScript
   * bridge through which a web map reports a chosen pin or a failed locate, and a dialog builder
   * that post-processes every dialog it shows. The bridge changes pinLat, pinLng and the status text
   * only through the main-thread handler, so that state is only touched on the UI thread.
   */

    private class ServiceIcon extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final int kind;
        /**
         * kind % 4 folds any index onto a glyph, so 5 draws glyph 1; a negative kind gives a
         * negative remainder and falls to the last branch.
         */
        ServiceIcon(int kind) { super(MainActivity.this); this.kind = kind % 4; setContentDescription("أيقونة الخدمة"); }
        // Drawn on a 56x56 grid scaled to the view; kind picks one of four glyphs
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            // A 112-pixel-wide view gives a factor of 2, so the 56-unit grid fills it.
            c.save(); c.scale(getWidth()/56f, getHeight()/56f);
            p.setShader(new LinearGradient(0,0,56,56,new int[]{-10280147, -14543589},null,Shader.TileMode.CLAMP));
            // The shader is cleared here so the strokes that follow use the solid color.
            p.setStyle(Paint.Style.FILL); c.drawRoundRect(1,1,55,55,15,15,p); p.setShader(null);
            p.setColor(-16188); p.setStrokeWidth(2f); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
            if(kind==0){c.drawCircle(25,24,10,p);c.drawLine(32,32,43,43,p);c.drawLine(20,24,30,24,p);c.drawLine(25,19,25,29,p);}
            else if(kind==1){c.drawRoundRect(11,14,45,37,3,3,p);c.drawLine(28,37,28,43,p);c.drawLine(21,43,35,43,p);Path z=new Path();z.moveTo(15,31);z.lineTo(23,23);z.lineTo(30,29);z.lineTo(36,21);z.lineTo(41,28);c.drawPath(z,p);}
            else if(kind==2){Path v=new Path();v.moveTo(14,23);v.lineTo(21,23);v.lineTo(29,16);v.lineTo(29,40);v.lineTo(21,33);v.lineTo(14,33);v.close();c.drawPath(v,p);c.drawArc(25,18,42,38,-65,130,false,p);c.drawArc(25,12,50,44,-65,130,false,p);}
            else{c.drawArc(13,13,43,43,-50,280,false,p);c.drawLine(28,10,28,28,p);}
            // Undoes the scale so later drawing on this canvas is unaffected.
            c.restore();
        }
    }

    final class MapBridge {
        /**
         * Locale.US keeps a dot as the decimal separator whatever the device locale, with five
         * decimals shown.
         */
        @JavascriptInterface public void onPin(double lat, double lng) { ui.post(() -> { pinLat=lat; pinLng=lng; if(mapStatus!=null) mapStatus.setText("تم تحديد الموقع: "+String.format(Locale.US,"%.5f, %.5f",lat,lng)); });}
        @JavascriptInterface public void onLocateFail() { ui.post(() -> { if(mapStatus!=null) mapStatus.setText("تعذر الوصول لموقعك - حدده يدويًا على الخريطة."); });}
    }
}
