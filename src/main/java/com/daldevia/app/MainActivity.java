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

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import org.json.JSONObject;

public class MainActivity extends Activity {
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
   * These arrays are sized for tabs 0 to 5 only. Tabs 6 and 7 have no bar entry, so show leaves
   * every button inactive for them.
   */
  private TextView[] navLabels = new TextView[6];
  private LinearLayout[] navBtns = new LinearLayout[6];
  private ImageView[] navIcons = new ImageView[6];
  /**
   * Read from the "sf" preferences in onCreate. It stays null when no draftClientKey is stored.
   */
  private String bookKey;
  private volatile boolean bookingInFlight;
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
  // Booking form fields.
  private Spinner fDeviceType, fDevice;
  private EditText fIssue, fLandmark, fName, fPhone, fAddress, fPreferred;
  private LinearLayout workflowArea;
  private Workflow workflow;
  private static final int REQ_LOC = 7;
  // Pin selected on the map.
  private Double pinLat = null, pinLng = null;
  private WebView mapView;
  private FrameLayout mapHolder;
  private TextView mapStatus;
  private WebView moreWeb;
  private EditText trackInput;
  private LinearLayout trackResult;
  // Dynamic cost card wiring.
  private LinearLayout costCard, costActions;
  private TextView costAmount, costNote, costState;
  private TextView payDest;
  private RadioGroup paymentGroup;
  private String currentPayment = "cash";
  // Feedback form wiring.
  private LinearLayout feedbackCard, fbForm;
  private TextView fbDone;
  private EditText fbComment;
  private String fbToken = "";
  private int fbRating = 0;
  // Track screen live wiring.
  private String trackToken = "";
  /**
   * show increments this whenever it switches to any tab other than 2, so a value captured earlier
   * on the track screen no longer matches afterwards.
   */
  private int trackSeq = 0;
  private boolean trackOffline = false;
  private LinearLayout trackTimeline, cancelCard, contactCard;
  private TextView trackTitle, trackSub, trackPay;
  private TextView cancelState;
  private boolean clearBookingDraft = false;
  private final TextView[] stars = new TextView[5];
  // Assistant chat wiring.
  private EditText botInput;
  private LinearLayout botLog;
  private ScrollView botScroll;
  private boolean botAwaitingToken = false;
  private boolean botGreeted = false;
  private boolean botAiBusy = false;
  private int botAiSeq = 0;

  /**
   * Bound to the main looper, so anything posted through it runs on the UI thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  private int currentTab = 0;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Created first because header() calls workflow.scale() directly and the background reads
    // workflow.light().
    workflow = new Workflow(this);
    bookKey = getSharedPreferences("sf", MODE_PRIVATE).getString("draftClientKey", null);
    // Let the window fill the screen.
    getWindow().setLayout(-1, -1);

    LinearLayout root = col();
    appRoot = root;
    // Backdrop adapts to light mode.
    root.setBackground(new CinematicBackground(workflow.light()));
    appHeader = header();
    root.addView(appHeader);
    content = new FrameLayout(this);
    FrameLayout contentHolder = new FrameLayout(this);
    contentHolder.addView(content, new FrameLayout.LayoutParams(-1, -1));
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
    root.addView(contentHolder, new LinearLayout.LayoutParams(-1, 0, 1));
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
    h.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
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
      n.addView(btn, new LinearLayout.LayoutParams(0, -2, 1));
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
    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1);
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
}
