/*
 * Drives the customer account flow on one scrolling column: it loads the auth config, then shows
 * sign-in, registration, recovery, password or profile content by rebuilding the column through
 * base(). Network calls run one at a time on a single worker thread through run(), and their
 * results are applied on the main looper. Every rebuild, and every new verification attempt, bumps
 * the shared generation counter, so late results and polling loops from earlier content are
 * dropped. The session token lives both in the session field and in SecurePrefs, and auth() keeps
 * the two in step. build() must come first, because it creates the views every other method fills,
 * and close() ends all pending work.
 */
package com.daldevia.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Customer account screen: sign-in, registration, recovery and linked booking history. */
public final class AccountScreen {
  /**
   * Background step for run(); unlike Runnable it returns the parsed response and may throw
   * checked exceptions, which run() turns into a toast.
   */
  private interface Job {
    JSONObject run() throws Exception;
  }

  /**
   * Main-thread continuation for run(); may throw, and anything thrown is shown through explain()
   * like a network error.
   */
  private interface Done {
    void accept(JSONObject result) throws Exception;
  }

  private final MainActivity activity;
  /**
   * Invoked by the "back to home" button that base() adds to every layout.
   */
  private final Runnable back;
  /**
   * Created in build(); base() resets its scroll position on each rebuild.
   */
  private ScrollView scroll;
  /**
   * The single column that base() clears and card() appends to; it is null until build() runs.
   */
  private LinearLayout root;
  private final SecurePrefs secure;
  /**
   * Bearer token sent with every Api call; null means signed out. It is written on the worker
   * thread by auth() and cleared by load() on a 401 and by logout.
   */
  private String session;
  /**
   * config is the /api/auth/config response plus an optional "me" entry, and supplies the
   * "methods" flags and "whatsappNumber". customer is the signed-in customer object that profile()
   * and password() read.
   */
  private JSONObject config, customer;
  // The generation counter drops completions (and polling) started for screen
  // content that was replaced or closed.
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Volatile because close() may run while work is still queued. Once it is set, run() refuses new
   * jobs and posted completions return early.
   */
  private volatile boolean closed = false;
  private int generation = 0;

  /**
   * Restores any stored session, so load() can go straight to the profile when the server still
   * accepts the token.
   */
  public AccountScreen(MainActivity activity, Runnable back) {
    this.activity = activity;
    this.back = back;
    secure = new SecurePrefs(activity);
    session = secure.get("customer_session");
  }

  /**
   * Standard body text with vertical padding. field() also uses it for the label that sits just
   * before each input.
   */
  private TextView text(String value) {
    TextView view = activity.tv(value, 13, 0xffbfc5d0, Typeface.NORMAL);
    view.setPadding(0, activity.dp(7), 0, activity.dp(7));
    return view;
  }

  /**
   * Adds the new card to root straight away, so cards appear in the order they are created.
   */
  private LinearLayout card(String title) {
    LinearLayout card = activity.card();
    card.addView(activity.tv(title, 17, 0xfff2f3f5, Typeface.BOLD));
    root.addView(card);
    return card;
  }

  /**
   * Many callers pass an empty action and then replace the listener, because a lambda that needs
   * the Button itself cannot refer to the variable before it is assigned.
   */
  private Button button(LinearLayout box, String label, Runnable action) {
    Button button = activity.ghostBtn(label);
    button.setSingleLine(false);
    button.setOnClickListener(event -> action.run());
    box.addView(button);
    return button;
  }

  /**
   * Adds two views: a label made by text(hint) and the input after it. password() relies on that
   * order to hide the label together with its field. max caps the typed length through
   * LengthFilter.
   */
  private EditText field(LinearLayout box, String hint, boolean password, int max) {
    box.addView(text(hint));
    EditText edit = activity.input(hint);
    edit.setSingleLine(true);
    edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(max)});
    if (password) edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    box.addView(edit);
    return edit;
  }

  private String value(EditText edit) {
    return edit.getText().toString();
  }

  /**
   * Blocking calls meant for the worker thread. Each sends the current session and parses the body
   * as a JSON object, so a non-object body throws.
   */
  private JSONObject get(String path) throws Exception {
    return new JSONObject(Api.get(path, session));
  }

  private JSONObject post(String path, JSONObject data) throws Exception {
    // A null payload is sent as an empty object "{}", as logout does.
    return new JSONObject(Api.post(path, (data == null ? new JSONObject() : data).toString(), session));
  }

  /**
   * Takes alternating key/value strings, so data("a","1","b","2") gives {"a":"1","b":"2"}. Callers
   * must pass an even count, because an odd one reads past the end of the array and throws.
   */
  private JSONObject data(String... pairs) throws Exception {
    JSONObject object = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) object.put(pairs[i], pairs[i + 1]);
    return object;
  }

  /**
   * Reads the "error" field from an HttpError body and maps known codes to user-facing messages,
   * with phone_taken and identity_conflict sharing one. Any other exception, an unparsable body or
   * an unknown code leaves the code unmatched and falls through to the generic connection message.
   */
  private String explain(Exception exception) {
    String code = "";
    try {
      if (exception instanceof Api.HttpError) code = new JSONObject(((Api.HttpError) exception).body).optString("error");
    } catch (Exception ignored) {}
    switch (code) {
      case "invalid_credentials": return "اسم الدخول أو كلمة السر غير صحيحة.";
      case "password_not_set": return "الحساب ده من غير كلمة سر. سجّل دخولك بتأكيد رقم الموبايل وبعدها أضف كلمة سر لو تحب.";
      case "invalid_phone": return "اكتب رقم موبايل مصري صحيح.";
      case "invalid_username": return "اسم الدخول من ٣ إلى ٣٠ حرف إنجليزي صغير أو رقم أو شرطة سفلية.";
      case "invalid_password": return "اختار كلمة سر من ٨ إلى ١٢٨ حرف ومختلفة عن اسم الدخول.";
      case "username_taken": return "اسم الدخول مستخدم. اختار غيره.";
      case "phone_taken":
      case "identity_conflict": return "الرقم مؤكد لحساب تاني. سجّل دخولك بتأكيد الرقم أو راجع إدارة المركز، من غير دمج تلقائي للحسابات.";
      case "invalid_code": return "كود الاسترداد غير صحيح أو اتستخدم قبل كده.";
      case "account_disabled": return "الحساب موقوف. تواصل مع إدارة المركز.";
      case "rate_limited": return "محاولات كتير. استنى شوية وجرب تاني.";
      case "invalid_email": return "اكتب إيميل صحيح.";
      case "email_taken": return "الإيميل مرتبط بحساب تاني. سجّل دخولك أو استرد الحساب.";
      case "provider_not_configured": return "طريقة الدخول دي مش متفعلة حاليًا.";
      case "invalid_display_name": return "اكتب اسم من حرفين إلى ٦٠ حرف.";
      case "unauthorized": return "جلسة الدخول انتهت. ارجع وسجل دخول من جديد.";
    }
    return "تعذر تنفيذ الخطوة. راجع الاتصال وحاول تاني. الطلب المسجل مش هيتحذف.";
  }

  /**
   * Captures the generation at start. If base() or a new verification attempt bumps it before the
   * job finishes, the completion is discarded and the button is not re-enabled. Because the
   * executor has one thread, jobs and poll requests queue behind each other in submission order.
   */
  private void run(Button button, Job job, Done done) {
    if (closed) return;
    int started = generation;
    button.setEnabled(false);
    worker.execute(() -> {
      try {
        JSONObject result = job.run();
        ui.post(() -> {
          // The check runs on the main thread, where generation is changed, so comparing it here
          // needs no synchronization.
          if (closed || started != generation) return;
          button.setEnabled(true);
          try {
            done.accept(result);
          } catch (Exception exception) {
            Toast.makeText(activity, explain(exception), Toast.LENGTH_LONG).show();
          }
        });
      } catch (Exception exception) {
        ui.post(() -> {
          if (closed || started != generation) return;
          button.setEnabled(true);
          Toast.makeText(activity, explain(exception), Toast.LENGTH_LONG).show();
        });
      }
    });
  }

  /**
   * Persists a returned session to memory and SecurePrefs, then returns the response unchanged so
   * jobs can wrap a call in it. A response without "session" leaves the current token as it is.
   */
  private JSONObject auth(JSONObject result) throws Exception {
    if (result.has("session")) {
      session = result.getString("session");
      secure.put("customer_session", session);
    }
    return result;
  }

  /**
   * Must be called before any other screen method, since base() and card() write into root and
   * scroll.
   */
  public View build() {
    root = activity.col();
    scroll = activity.wrap(root);
    load();
    return scroll;
  }

  /**
   * Bumping generation first cancels stale run() completions and polling for the content being
   * removed. The scroll reset is posted so it happens after the new children are laid out.
   */
  private void base(String title) {
    generation++;
    root.removeAllViews();
    LinearLayout intro = card(title);
    intro.addView(text("احجز وتابع سجل طلباتك المرتبطة بحسابك من مكان واحد."));
    button(intro, "العودة للرئيسية", back);
    scroll.post(() -> scroll.scrollTo(0, 0));
  }

  /**
   * Always fetches config. It fetches /api/auth/me only when a token exists, and attaches the
   * customer as "me", which decides between the profile and sign-in.
   */
  private void load() {
    base("👤 حسابك في ميندلي");
    LinearLayout loading = card("جاري تحميل الحساب...");
    // The retry button doubles as the busy indicator: run() disables it during the fetch, and it
    // stays usable after a failure toast.
    run(button(loading, "إعادة المحاولة", this::load), () -> {
      JSONObject result = get("/api/auth/config");
      if (session != null) {
        try {
          result.put("me", get("/api/auth/me").getJSONObject("customer"));
        } catch (Api.HttpError error) {
          // Only a 401 is treated as an expired session: the token is dropped locally and the flow
          // continues to sign-in. Other errors propagate, so the screen shows the error toast and
          // keeps the retry button.
          if (error.code != 401) throw error;
          secure.remove("customer_session");
          session = null;
        }
      }
      return result;
    }, result -> {
      config = result;
      if (result.has("me")) {
        customer = result.getJSONObject("me");
        profile(null);
      } else {
        login();
      }
    });
  }

  private void login() {
    base("👤 تسجيل دخول العميل");
    // Each sign-in method card appears only when its flag in config.methods is true. The password
    // card is always built.
    JSONObject methods = config.optJSONObject("methods");
    if (methods != null && (methods.optBoolean("google") || methods.optBoolean("facebook"))) {
      LinearLayout social = card("⚡ الدخول السريع");
      social.addView(text("دخول بضغطة واحدة بالاسم والإيميل من حسابك فقط، من غير قراءة البريد أو أي بيانات تانية."));
      if (methods.optBoolean("google")) {
        Button button = activity.primaryBtn("المتابعة بحساب Google");
        social.addView(button);
        button.setOnClickListener(event -> startOAuth("google", social, button));
      }
      if (methods.optBoolean("facebook")) {
        Button button = button(social, "المتابعة بحساب Facebook", () -> {});
        button.setOnClickListener(event -> startOAuth("facebook", social, button));
      }
    }
    if (methods != null && methods.optBoolean("whatsapp")) {
      LinearLayout box = card("💬 تسجيل الدخول برقم الموبايل");
      box.addView(text("هيظهرلك كود تحقق، ابعته من رقمك على واتساب المركز، والمركز يأكد ملكية الرقم. الكود صالح ٥ دقايق."));
      EditText phone = field(box, "رقم واتساب اللي هتبعت منه", false, 20);
      phone.setInputType(InputType.TYPE_CLASS_PHONE);
      Button button = button(box, "ابدأ تأكيد الرقم", () -> {});
      button.setOnClickListener(event -> startWhatsApp(value(phone).trim(), "login", box, button));
    }
    LinearLayout pass = card("🔑 بالإيميل أو رقم الموبايل");
    EditText username = field(pass, "الإيميل أو رقم الموبايل أو اسم الدخول", false, 120);
    EditText secret = field(pass, "كلمة السر", true, 128);
    Button submit = button(pass, "دخول", () -> {});
    submit.setOnClickListener(event -> run(submit, () -> auth(post("/api/auth/login", data(
        "username", value(username).trim(),
        "password", value(secret)
    ))), result -> {
      secret.setText("");
      customer = result.getJSONObject("customer");
      profile(null);
    }));
    button(pass, "إنشاء حساب جديد", this::register);
    button(pass, "استرداد بكود محفوظ", this::recover);
    // Runs after all cards exist, so the restyling sees the complete sign-in layout.
    LoginRestyle.apply(root, activity);
  }

  /**
   * Starts an OAuth sign-in in the browser and polls the handoff for the
   * resulting session.
   */
  private void startOAuth(String provider, LinearLayout box, Button buttonView) {
    // The done step runs only after run() has checked the generation, so it belongs to the current
    // content.
    run(buttonView, () -> get("/api/auth/oauth/" + provider + "/start?mode=login"), init -> {
      // Taking a new generation stops any earlier OAuth or WhatsApp poll and drops other pending
      // completions for this content. The bump happens before the browser launch, so even a failed
      // launch stops the earlier polling.
      int attempt = ++generation;
      JSONObject handoff = init.getJSONObject("handoff");
      String id = handoff.getString("id");
      String secret = handoff.getString("secret");
      String url = init.getString("url");
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (Exception exception) {
        Toast.makeText(activity, "مفيش متصفح على الجهاز يكمل الدخول.", Toast.LENGTH_LONG).show();
        return;
      }
      TextView status = text("كمّل الدخول في المتصفح بالحساب المطلوب، وبعدها ارجع للتطبيق. المهلة ١٠ دقايق.");
      // Beside the button: LoginRestyle moves the sign-in buttons out of box into its own group.
      ((LinearLayout) buttonView.getParent()).addView(status);
      // 10 * 60 * 1000 = 600000 ms from now, matching the ten-minute window in the status text.
      pollOAuth(id, secret, attempt, System.currentTimeMillis() + 10 * 60 * 1000, status);
    });
  }

  /**
   * Checks every 3000 ms. While the activity lacks window focus, as when the user is in the
   * browser, it reschedules without a network request; a deadline that passes during that time
   * still ends the loop.
   */
  private void pollOAuth(String id, String secret, int attempt, long deadline, TextView status) {
    ui.postDelayed(() -> {
      if (closed || attempt != generation) return;
      if (System.currentTimeMillis() >= deadline) {
        status.setText("انتهت مهلة الدخول. ابدأ محاولة جديدة.");
        return;
      }
      if (!activity.hasWindowFocus()) {
        pollOAuth(id, secret, attempt, deadline, status);
        return;
      }
      worker.execute(() -> {
        try {
          // Authenticated by the handoff secret rather than the session, which does not exist yet.
          JSONObject result = new JSONObject(Api.getOAuth("/api/auth/oauth/handoff/" + id, secret));
          // The session is stored here on the worker, before the UI check, so a completed sign-in
          // is kept even if the screen content was replaced meanwhile.
          if (result.optString("state").equals("complete") && result.has("session")) auth(result);
          ui.post(() -> {
            if (closed || attempt != generation) return;
            String state = result.optString("state");
            if (state.equals("complete")) {
              // Ends this attempt, so no further poll runs against the same handoff.
              generation++;
              try {
                if (result.has("customer")) {
                  customer = result.getJSONObject("customer");
                  profile(null);
                } else {
                  // Without a customer object in the response, load() fetches it with the session
                  // just stored.
                  load();
                }
              } catch (Exception exception) {
                status.setText("تم الدخول. افتح الحساب لتحديث السجل.");
              }
            } else if (state.equals("pending")) pollOAuth(id, secret, attempt, deadline, status);
            else status.setText("الدخول ما اكتملش. جرّب تاني أو استخدم رقم الموبايل.");
          });
        } catch (Exception exception) {
          // A network failure ends polling for this attempt; the user has to start a new one.
          ui.post(() -> { if (!closed && attempt == generation) status.setText("تعذر التحقق من الدخول. راجع الاتصال وحاول تاني."); });
        }
      });
    }, 3000);
  }

  /**
   * Phone and email are optional and sent trimmed, with empty strings when blank. The password is
   * sent untrimmed, so surrounding spaces count as characters.
   */
  private void register() {
    base("إنشاء حساب عميل");
    LinearLayout form = card("بيانات الحساب");
    EditText name = field(form, "اسمك", false, 60);
    EditText username = field(form, "اسم دخول إنجليزي صغير، أرقام أو _", false, 30);
    EditText phone = field(form, "رقم تواصل اختياري، يحتاج تأكيد ملكية", false, 20);
    EditText email = field(form, "الإيميل (اختياري)", false, 120);
    EditText password = field(form, "كلمة سر قوية، ٨ حروف على الأقل", true, 128);
    phone.setInputType(InputType.TYPE_CLASS_PHONE);
    email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    form.addView(text("رقم التواصل والإيميل مش إثبات ملكية، ومش بيربطوا طلبات قديمة. احتفظ باسم الدخول وأكواد الاسترداد."));
    Button button = button(form, "إنشاء الحساب", () -> {});
    button.setOnClickListener(event -> run(button, () -> auth(post("/api/auth/register", data(
        "displayName", value(name).trim(),
        "username", value(username).trim(),
        "phone", value(phone).trim(),
        "email", value(email).trim(),
        "password", value(password)
    ))), result -> {
      password.setText("");
      customer = result.getJSONObject("customer");
      // Registration is the one sign-in path that passes recovery codes to profile(), which shows
      // them in a dialog once.
      profile(result.optJSONArray("recoveryCodes"));
    }));
    button(form, "عندي حساب بالفعل", this::login);
  }

  /**
   * The username is trimmed, while the code and the new password are sent exactly as typed. On
   * success auth() stores the new session and the profile opens.
   */
  private void recover() {
    base("استرداد الحساب");
    LinearLayout box = card("أحد أكوادك المحفوظة");
    box.addView(text("الكود بيشتغل مرة واحدة، والاسترداد بيقفل الجلسات القديمة. لو ما عندكش كود، ارجع لتسجيل الدخول بتأكيد رقم الموبايل لو رقمك مؤكد."));
    EditText username = field(box, "اسم الدخول", false, 30);
    EditText code = field(box, "كود الاسترداد", true, 20);
    EditText password = field(box, "كلمة سر جديدة", true, 128);
    Button button = button(box, "استرداد وتغيير كلمة السر", () -> {});
    button.setOnClickListener(event -> run(button, () -> auth(post("/api/auth/recover", data(
        "username", value(username).trim(),
        "code", value(code),
        "newPassword", value(password)
    ))), result -> {
      code.setText("");
      password.setText("");
      customer = result.getJSONObject("customer");
      profile(null);
    }));
    button(box, "رجوع للدخول", this::login);
  }

  /**
   * Shows nothing for a null or empty array. The codes are joined one per line, and trim() drops
   * the trailing newline.
   */
  private void codes(JSONArray recoveryCodes) throws Exception {
    if (recoveryCodes == null || recoveryCodes.length() == 0) return;
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < recoveryCodes.length(); i++) text.append(recoveryCodes.getString(i)).append('\n');
    String shown = text.toString().trim();
    LinearLayout body = activity.col();
    body.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), activity.dp(8));
    body.addView(text("دي أكواد خاصة بتسمح بتغيير كلمة السر. كل واحد مرة واحدة. مش هتظهر تاني بعد إغلاقها، وما تبعتهاش للمركز أو لأي حد."));
    TextView codeView = activity.tv(shown, 15, 0xfff2f3f5, Typeface.NORMAL);
    codeView.setTextDirection(View.TEXT_DIRECTION_LTR);
    codeView.setGravity(Gravity.CENTER);
    codeView.setTextIsSelectable(true);
    body.addView(codeView);
    AlertDialog dialog = activity.dialog().setTitle("🔒 احفظ أكواد الاسترداد").setView(body)
        .setCancelable(false).setPositiveButton("حفظتها", null)
        .setNegativeButton("نسخ الأكواد", null).create();
    // FLAG_SECURE keeps the codes out of screenshots and the recent-apps preview.
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    dialog.show();
    // Runs after show(), because the decor view is only fully populated once the dialog is
    // displayed.
    activity.fontTree(dialog.getWindow().getDecorView());
    // Attached after show(), because getButton() returns null before then and a builder listener
    // would dismiss the dialog. This way copying leaves it open, and only the positive button
    // closes the non-cancelable dialog.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(event -> {
      ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
          ClipData.newPlainText("Mendly recovery", shown));
      Toast.makeText(activity, "اتنسخت. احفظها في مكان آمن منفصل.", Toast.LENGTH_LONG).show();
    });
  }

  /**
   * Throws when customer or config lacks a required part; callers in run() turn that into a toast.
   * Booking history loads asynchronously, while the recovery-code dialog is shown at once at the
   * end.
   */
  private void profile(JSONArray recoveryCodes) throws Exception {
    base("👤 حسابك وسجل الطلبات");
    LinearLayout identity = card("أهلًا " + customer.optString("displayName"));
    identity.addView(text("اسم الدخول: " + customer.optString("username")));
    // The phone row appears only when the phone field is present and not JSON null.
    if (!customer.isNull("phone")) identity.addView(text("رقم التواصل: " + customer.optString("phone") + " · " + (customer.optBoolean("phoneVerified") ? "مؤكد" : "غير مؤكد")));
    button(identity, "تحديث سجل الطلبات", this::load);
    Button logout = button(identity, "خروج من هذا الجهاز", () -> {});
    // The server revoke is attempted, but the finally block clears the token locally whatever
    // happens. The job therefore never fails, and the result only records whether the server call
    // succeeded.
    logout.setOnClickListener(event -> run(logout, () -> {
      boolean remote = false;
      try {
        post("/api/auth/logout", null);
        remote = true;
      } catch (Exception ignored) {
        // Local sign-out still happens if the server call fails.
      } finally {
        secure.remove("customer_session");
        session = null;
      }
      return new JSONObject().put("remoteRevoked", remote);
    }, result -> {
      customer = null;
      login();
      if (!result.optBoolean("remoteRevoked")) {
        Toast.makeText(activity, "تم الخروج من الجهاز، لكن تعذر إنهاء الجلسة عند المركز بسبب الاتصال.", Toast.LENGTH_LONG).show();
      }
    }));
    button(identity, customer.optBoolean("hasPassword") ? "تغيير كلمة السر وأكواد الاسترداد" : "إضافة كلمة سر وأكواد استرداد", this::password);
    // getJSONObject here throws if config has no "methods" object, unlike the optJSONObject checks
    // in login().
    if (!customer.optBoolean("phoneVerified") && config.getJSONObject("methods").optBoolean("whatsapp")) {
      LinearLayout verify = card("تأكيد ملكية رقمك");
      EditText phone = field(verify, "رقم واتساب اللي هتبعت منه", false, 20);
      if (!customer.isNull("phone")) phone.setText(customer.optString("phone"));
      Button button = button(verify, "تأكيد الرقم للحساب الحالي", () -> {});
      // Reuses the WhatsApp challenge with purpose "verify", so success refreshes the signed-in
      // customer instead of starting a new session.
      button.setOnClickListener(event -> startWhatsApp(value(phone).trim(), "verify", verify, button));
    }

    LinearLayout requests = card("📋 سجل طلبات الحساب");
    Button load = button(requests, "تحميل السجل", () -> {});
    // Starts immediately when the profile is built. The load button only marks progress and is
    // hidden once the list arrives.
    run(load, () -> get("/api/auth/bookings"), result -> {
      load.setVisibility(View.GONE);
      JSONArray list = result.getJSONArray("bookings");
      if (list.length() == 0) requests.addView(text("مفيش طلبات مرتبطة لسه. الطلب الجديد أثناء الدخول بيتربط بحسابك. القديم يحتاج ربط صريح من جهاز الحجز."));
      // Collects the server-linked request ids so that oldBookings() offers only local requests
      // that are not linked yet.
      Set<String> remoteIds = new HashSet<>();
      for (int i = 0; i < list.length(); i++) {
        JSONObject booking = list.getJSONObject(i);
        String requestId = booking.getString("requestId");
        remoteIds.add(requestId);
        LinearLayout item = activity.col();
        item.setPadding(0, activity.dp(10), 0, activity.dp(10));
        item.addView(activity.tv(requestId + " · " + booking.optString("device"), 14, 0xfff2f3f5, Typeface.BOLD));
        item.addView(text(activity.statusLabel(booking.optString("status")) + "\n" + booking.optString("issue")));
        // getJSONObject throws if a booking lacks "payment", which aborts the rest of the list and
        // shows the error toast.
        item.addView(text(booking.getJSONObject("payment").optBoolean("confirmed") ? "المركز أكد استلام الدفع." : "المركز لم يؤكد استلام الدفع."));
        JSONObject cost = booking.optJSONObject("cost");
        if (cost != null) item.addView(text("تقدير الإصلاح: " + cost.optString("amount") + " جنيه · " + (cost.optBoolean("approved") ? "تمت الموافقة" : "بانتظار القرار")));
        Button remove = button(item, "فك الربط من الحساب فقط", () -> {});
        remove.setOnClickListener(event -> activity.dialog().setMessage("تفك ربط الطلب من الحساب؟ الطلب نفسه وبيانات المركز مش هيتمسحوا.")
            .setPositiveButton("فك الربط", (dialog, which) -> run(remove, () -> new JSONObject(Api.delete("/api/auth/bookings/" + requestId, session)), ignored -> load()))
            .setNegativeButton("رجوع", null).show());
        requests.addView(item);
      }
      oldBookings(remoteIds);
    });
    codes(recoveryCodes);
  }

  /**
   * The card is created lazily, on the first local request that has a manageKey and is not in
   * linkedIds. For example, local [A with key, B without key, C with key] with {C} linked offers
   * only A. A parse error silently ends the section, keeping any rows already added.
   */
  private void oldBookings(Set<String> linkedIds) {
    try {
      JSONArray local = new JSONArray(activity.getSharedPreferences("sf", Context.MODE_PRIVATE).getString("requests", "[]"));
      LinearLayout repair = null;
      for (int i = 0; i < local.length(); i++) {
        JSONObject item = local.getJSONObject(i);
        String requestId = item.optString("requestId"), proof = item.optString("manageKey");
        if (proof.isEmpty() || linkedIds.contains(requestId)) continue;
        if (repair == null) {
          repair = card("ربط طلب قديم من الجهاز ده");
          repair.addView(text("الربط يحتاج مفتاح الوصول الخاص المحفوظ هنا، مش مجرد تشابه أرقام الهاتف. اربط طلباتك إنت فقط بالحساب " + customer.optString("username") + "."));
        }
        Button claim = button(repair, "ربط " + requestId + " بالحساب", () -> {});
        // The claim sends the locally stored manageKey as proof of ownership, then reloads the
        // screen so the booking moves into the linked list.
        claim.setOnClickListener(event -> activity.dialog().setMessage("تأكد إن الطلب " + requestId + " طلبك وإنك عايز تضيفه لحساب " + customer.optString("username") + "؟")
            .setPositiveButton("ربط الطلب", (dialog, which) -> run(claim,
                () -> post("/api/auth/bookings/claim", data("requestId", requestId, "manageKey", proof)), ignored -> load()))
            .setNegativeButton("رجوع", null).show());
      }
    } catch (Exception ignored) {}
  }

  private void password() {
    base(customer.optBoolean("hasPassword") ? "تغيير كلمة السر" : "إضافة كلمة سر");
    LinearLayout form = card("حماية الحساب");
    EditText current = field(form, "كلمة السر الحالية", true, 128);
    EditText next = field(form, "كلمة سر جديدة", true, 128);
    // Accounts without a password hide the current-password input and its label. field() adds the
    // label just before the input, so it sits at index − 1.
    if (!customer.optBoolean("hasPassword")) {
      current.setVisibility(View.GONE);
      form.getChildAt(form.indexOfChild(current) - 1).setVisibility(View.GONE);
    }
    form.addView(text("تغيير كلمة السر بيقفل الجلسات التانية ويجدد أكواد الاسترداد. الأكواد القديمة هتبطل."));
    Button save = button(form, "حفظ كلمة السر وتجديد الأكواد", () -> {});
    save.setOnClickListener(event -> run(save, () -> post("/api/auth/password", data(
        "currentPassword", value(current),
        "newPassword", value(next)
    )), result -> {
      current.setText("");
      next.setText("");
      // Updated locally so the next profile() shows the change-password label without refetching.
      // The response must carry recoveryCodes, or getJSONArray throws and a toast appears.
      customer.put("hasPassword", true);
      profile(result.getJSONArray("recoveryCodes"));
    }));
    button(form, "رجوع للحساب", this::load);
  }

  /**
   * Each successful start appends a new panel to box and takes a new generation, so only the
   * newest challenge keeps polling. The status text accordingly asks the user to send the latest
   * code.
   */
  private void startWhatsApp(String phone, String purpose, LinearLayout box, Button button) {
    run(button, () -> post("/api/auth/whatsapp/start", data("phone", phone, "purpose", purpose)), data -> {
      int attempt = ++generation;
      String challengeId = data.getString("challengeId");
      String code = data.getString("code");
      // getString throws if config has no whatsappNumber, before the panel is shown.
      String number = config.getString("whatsappNumber");
      LinearLayout panel = activity.col();
      panel.addView(activity.tv(code, 23, 0xffffa4a8, Typeface.BOLD));
      panel.addView(text("انسخ أحدث كود وابعت رسالة بيه من رقم " + data.getString("phone") + " لواتساب المركز. المركز بيأكد الرقم يدويًا، فممكن ياخد شوية وقت."));
      button(panel, "نسخ الكود", () -> {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Mendly verification", code));
        Toast.makeText(activity, "اتنسخ الكود. ابعته من نفس رقم واتساب.", Toast.LENGTH_LONG).show();
      });
      button(panel, "فتح واتساب المركز", () -> {
        // Only an all-digit number of 10 to 15 characters opens the chat; any other value makes
        // the button do nothing.
        if (!number.matches("[0-9]{10,15}")) return;
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + number))); }
        catch (Exception exception) { Toast.makeText(activity, "مفيش تطبيق يفتح واتساب على الجهاز.", Toast.LENGTH_LONG).show(); }
      });
      TextView status = text("بانتظار تأكيد المركز، ارجع للشاشة دي بعد إرسال الكود. المهلة ٥ دقايق.");
      panel.addView(status);
      box.addView(panel);
      // Uses the server's ttlSeconds, or 300 by default, giving 300 * 1000L = 300000 ms. The long
      // multiplication keeps large values from overflowing int.
      poll(challengeId, attempt, System.currentTimeMillis() + data.optInt("ttlSeconds", 300) * 1000L, status);
    });
  }

  /**
   * Same loop as pollOAuth, but the status call is authorized with the current session and success
   * is the "verified" state.
   */
  private void poll(String challengeId, int attempt, long deadline, TextView status) {
    ui.postDelayed(() -> {
      if (closed || attempt != generation) return;
      if (System.currentTimeMillis() >= deadline) {
        status.setText("انتهت مهلة الكود. اطلب كود جديد لو لسه محتاج الدخول.");
        return;
      }
      if (!activity.hasWindowFocus()) {
        poll(challengeId, attempt, deadline, status);
        return;
      }
      worker.execute(() -> {
        try {
          JSONObject data = get("/api/auth/whatsapp/status/" + challengeId);
          if (data.optString("state").equals("verified") && data.has("session")) auth(data);
          ui.post(() -> {
            if (closed || attempt != generation) return;
            String state = data.optString("state");
            if (state.equals("verified")) {
              generation++;
              try {
                if (data.has("customer")) { customer = data.getJSONObject("customer"); profile(null); }
                else load();
              } catch (Exception exception) {
                status.setText("تم التأكيد. افتح الحساب لتحديث السجل.");
              }
            } else if (state.equals("pending")) poll(challengeId, attempt, deadline, status);
            else status.setText("الكود انتهى أو ما اكتملش. اطلب كود جديد لو محتاج الدخول.");
          });
        } catch (Exception exception) {
          ui.post(() -> { if (!closed && attempt == generation) status.setText("تعذر التحقق من التأكيد. راجع الاتصال وابدأ محاولة جديدة."); });
        }
      });
    }, 3000);
  }

  /** Links a new booking to the stored account session; returns a message when linking fails. */
  public static String claimNew(Context context, String requestId, String proof) {
    // Static, so the booking flow can claim a request without an AccountScreen. The request runs
    // on the calling thread.
    String token = new SecurePrefs(context).get("customer_session");
    // Returns null, meaning no message, when there is no stored session or no proof, as well as on
    // success. Only a failed request returns text.
    if (token == null || proof == null || proof.isEmpty()) return null;
    try {
      Api.post("/api/auth/bookings/claim", new JSONObject().put("requestId", requestId)
          .put("manageKey", proof).toString(), token);
      return null;
    } catch (Exception exception) {
      return "طلبك اتسجل، لكن ربطه بالحساب ما اكتملش. افتح حسابك واربطه من طلبات الجهاز.";
    }
  }

  /** Stop callbacks and cancellable work owned by this screen instance. */
  public void close() {
    // The generation bump also stops polling runnables that are already executing, not just queued
    // ones.
    closed = true;
    generation++;
    // Drops pending polls and posted completions. shutdownNow() then interrupts the running job
    // and discards queued ones, and later run() calls return early because closed is set.
    ui.removeCallbacksAndMessages(null);
    worker.shutdownNow();
  }
}
