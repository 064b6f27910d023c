/*
 * Runs a TV remote screen that sends key commands in one of two ways. In IR mode it uses the
 * phone's ConsumerIrManager and code profiles read from a bundled JSON asset. In Wi-Fi mode it
 * uses a TvConnection picked from the chosen brand and series: AndroidTvDriver, RokuDriver,
 * SamsungLegacyDriver, or TvDriver for the other keys. Views and listeners run on the main thread,
 * while asset loading, connects, commands, probes and IR sends run one at a time on a single
 * worker thread and report back through a main-looper Handler. Changing the target calls
 * invalidateTarget, which bumps a generation counter, so late worker results that captured an
 * older generation are dropped and the closed flag stops everything after close(). Pairing can
 * require approving a certificate fingerprint, which is stored as a pin in the "remote"
 * SharedPreferences. For Android TV it can also require a six-character code that awaitCode passes
 * from a dialog to the waiting worker.
 */
package com.daldevia.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.ConsumerIrManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteScreen {
    /**
     * Row i of BRAND_NAMES, SER_NAMES and SER_KEYS describe the same brand (18 rows each), so a
     * brand spinner position indexes all three arrays.
     */
    private static final String[] BRAND_NAMES = {
            "سامسونج", "إل جي", "سوني", "فيليبس", "تي سي إل", "هايسنس", "شاومي",
            "شارب", "توشيبا", "باناسونيك", "هاير", "سكاي وورث", "تورنادو", "فريش",
            "يونيون إير", "فيستل / أرتشيليك / بيكو", "روكو", "ماركة تانية / مش عارف"
    };
    /**
     * Each row lists one brand's series labels, with exactly as many entries as the matching
     * SER_KEYS row, so a series spinner position picks both a label and a protocol key.
     */
    private static final String[][] SER_NAMES = {
            {"سمارت ٢٠١٥ وأحدث (J / K / M / N / Q / كريستال / QLED / The Frame)",
                    "سمارت ٢٠١١ لـ ٢٠١٤ (D / E / F / H)", "عادي مش سمارت (LED / بلازما / CRT)"},
            {"ويب أو إس ٢٠١٤ وأحدث (UH / UJ / UK / UM / UN / UP / UQ / OLED / NanoCell)",
                    "قديم NetCast أو مش سمارت"},
            {"برافيا أندرويد / جوجل تي في", "برافيا قديم (KDL) أو مش سمارت"},
            {"أندرويد تي في (سلسلة PUS)", "قديم أو مش سمارت"},
            {"أندرويد / جوجل تي في", "Roku TV", "قديم أو مش سمارت"},
            {"أندرويد / جوجل تي في", "VIDAA (مش مدعوم واي فاي)", "قديم أو مش سمارت"},
            {"Mi TV أندرويد تي في"}, {"أندرويد تي في", "قديم أو مش سمارت"},
            {"أندرويد تي في", "قديم أو مش سمارت"}, {"أندرويد تي في", "فييرا قديم أو مش سمارت"},
            {"أندرويد تي في", "قديم أو مش سمارت"}, {"أندرويد تي في", "قديم أو مش سمارت"},
            {"موديل أندرويد تي في", "مش أندرويد أو مش سمارت"},
            {"موديل أندرويد تي في", "مش أندرويد أو مش سمارت"},
            {"موديل أندرويد تي في", "مش أندرويد أو مش سمارت"},
            {"أندرويد تي في", "مش أندرويد أو مش سمارت"},
            {"أي جهاز Roku (تليفزيون أو بوكس)"},
            {"موديلي مش في القائمة: اكتشاف تلقائي من العنوان", "أندرويد / جوجل تي في"}
    };
    /**
     * Protocol key per series: "ir" means no Wi-Fi control and disables the connect button, and
     * "auto" makes the forget button run port probing instead. Hisense has two "ir" entries, so
     * picking VIDAA behaves like picking an old set.
     */
    private static final String[][] SER_KEYS = {
            {"samsung", "samsung_legacy", "ir"}, {"lg", "ir"}, {"androidtv", "ir"}, {"androidtv", "ir"},
            {"androidtv", "roku", "ir"}, {"androidtv", "ir", "ir"}, {"androidtv"}, {"androidtv", "ir"},
            {"androidtv", "ir"}, {"androidtv", "ir"}, {"androidtv", "ir"}, {"androidtv", "ir"},
            {"androidtv", "ir"}, {"androidtv", "ir"}, {"androidtv", "ir"}, {"androidtv", "ir"},
            {"roku"}, {"auto", "androidtv"}
    };

    private final MainActivity activity;
    private final Runnable back;
    private final SecurePrefs secrets;
    /**
     * Every blocking job runs on this one thread in submission order, including the asset load,
     * connects, commands, IR sends, port probes and SSDP search; a slow connect or an open code
     * prompt delays later commands.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Worker jobs post their UI updates through this handler, because views may only be touched on
     * the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Volatile because worker jobs read it. Once true, posted callbacks and status() stop touching
     * views.
     */
    private volatile boolean closed = false;
    private ConsumerIrManager ir;
    /**
     * wifi starts as the opposite of hasIr (see the constructor), so phones without an emitter
     * open in Wi-Fi mode.
     */
    private boolean wifi = false, hasIr = false;
    /**
     * IR keys stay disabled until the user presses the choose-profile button. filter() and any new
     * model pick reset this flag.
     */
    private boolean profileConfirmed = false;
    // The models position that the last filter left, so the spinner's callback for that redraw
    // is not taken for a pick.
    private int listedPosition = -1;
    private Spinner models, brands, series;
    private EditText ip, search;
    private CheckBox legacy;
    private Button connect, chooseProfile;
    private TextView state, irState, wifiState;
    private LinearLayout keyBox, irBox, wifiBox, savedBox, extrasBox, controlCard;
    private final List<JSONObject> profiles = new ArrayList<>(), filtered = new ArrayList<>();
    /**
     * Time of the last accepted press, used by press() for a 250 ms debounce shared by all keys
     * and touchpad gestures.
     */
    private long lastPress = 0;
    /**
     * lastState keeps the latest status text even after close, and diagnostics() reports it.
     */
    private String lastState = "لسه مفيش اختبار", irHardwareNote;
    /**
     * Set to the queue of the awaitCode call in progress, so cancelCode can wake that call with
     * "*" from the main thread.
     */
    private volatile BlockingQueue<String> codeReplies;
    private AlertDialog codeDialog;
    private AndroidTvDiscovery discovery;
    /**
     * Volatile because worker-side code and main-thread code both read it. Button handlers take a
     * local copy before use, because invalidateTarget may set it to null at any time.
     */
    private volatile TvConnection driver;
    /**
     * Incremented only by invalidateTarget. Each asynchronous request captures the value at start
     * and discards its result if the value has moved on.
     */
    private volatile int generation = 0;

    /**
     * A failed or missing IR service lookup is swallowed and leaves hasIr false, which in turn
     * makes Wi-Fi the starting mode.
     */
    public RemoteScreen(MainActivity activity, Runnable onBack) {
        this.activity = activity;
        back = onBack;
        secrets = new SecurePrefs(activity);
        try {
            ir = (ConsumerIrManager) activity.getSystemService(Context.CONSUMER_IR_SERVICE);
            hasIr = ir != null && ir.hasIrEmitter();
        } catch (Exception ignored) {}
        wifi = !hasIr;
    }

    /**
     * Ghost-style button with smaller, wrappable text that runs r on click.
     */
    private Button button(String t, Runnable r) {
        Button x = activity.ghostBtn(t);
        x.setTextSize(12f);
        x.setSingleLine(false);
        x.setOnClickListener(v -> r.run());
        return x;
    }

    /**
     * Body text in the screen's fixed light grey at normal weight.
     */
    private TextView tv(String t, int s) {
        return activity.tv(t, s, 0xffe4e7ed, Typeface.NORMAL);
    }

    /**
     * lastState is written before the closed check, so the diagnostics report still reflects the
     * last message after close. The Wi-Fi card's own status line is updated only while Wi-Fi mode
     * is shown.
     */
    private void status(String s) {
        lastState = s;
        if (closed) return;
        if (state != null) state.setText(EmojiText.format(activity, s));
        if (wifi && wifiState != null) wifiState.setText(EmojiText.format(activity, s));
    }

    /**
     * Creates every view field that the other methods use, so it must run before them. Listeners
     * are attached only after all views exist; the asset load, mode(wifi) and restyling come last.
     */
    public View build() {
        LinearLayout o = activity.col();
        LinearLayout h = activity.card();
        h.addView(activity.screenHead("📺 ريموت شاشتك", "تحكم محلي للأجهزة المتوافقة. اربط الأول، وبعده جرّب زر الصوت."));
        LinearLayout nav = new LinearLayout(activity);
        nav.addView(button("📖 دليل التشغيل", this::guidedHelp), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nav.addView(button("🏠 الرئيسية", back), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        h.addView(nav);
        o.addView(h);
        LinearLayout mode = activity.card();
        LinearLayout modes = new LinearLayout(activity);
        mode.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
        modes.addView(button("📡 الأشعة تحت الحمراء", () -> mode(false)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        modes.addView(button("📶 واي فاي", () -> mode(true)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mode.addView(modes);
        o.addView(mode);
        irBox = activity.card();
        // Kept in a field so the later asset-load result can prepend the same hardware note to
        // irState.
        irHardwareNote = hasIr
                ? "✅ الهاتف بيبلّغ عن وجود مرسل أشعة تحت الحمراء. وجهه ناحية الشاشة."
                : "الهاتف ده من غير مرسل أشعة تحت الحمراء حسب نظامه. الأزرار مش هتبعت أشعة؛ استخدم واي فاي لو الشاشة متوافقة.";
        irState = tv(irHardwareNote + "\nجاري تحميل مكتبة الريموت المحلية...", 12);
        irBox.addView(irState);
        search = activity.input("ابحث بالماركة أو موديل الريموت");
        irBox.addView(search);
        models = new PickerSpinner(activity);
        irBox.addView(models);
        // Confirming stores the profile's "source" under the "profile" preference, so later
        // filter() runs reselect it, and it unlocks IR keys through profileConfirmed.
        chooseProfile = button("استخدم ملف الريموت المختار", () -> {
            if (selected == null) { status("اختار ملف ريموت متاح الأول."); return; }
            profileConfirmed = true;
            activity.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().putString("profile", selected.optString("source")).apply();
            status("اتحدد ملف الأكواد فقط. ده مش تأكيد توافق، ابدأ باختبار الصوت.");
            paintKeys();
            showControls();
        });
        // Stays disabled until filter() finds at least one profile after the asset loads.
        chooseProfile.setEnabled(false);
        irBox.addView(chooseProfile);
        irBox.addView(tv("ملفات أكواد مجتمعية، مش شهادة توافق. اختار موديل الريموت الأصلي لو معروف، وابدأ باختبار رفع الصوت. الأزرار غير الموجودة في الملف هتكون مقفولة. لا توجد أوامر مصنع أو إعادة ضبط.", 11));
        o.addView(irBox);
        wifiBox = activity.card();
        wifiBox.addView(tv("اختار الماركة ثم الموديل أو السلسلة.\n\n✅ واي فاي: سامسونج (سمارت وقديم)، إل جي ويب أو إس، أندرويد / جوجل تي في (محتاج خدمة Android TV Remote)، وروكو.\n📡 الشاشات العادية (بلازما / LED غير سمارت): أشعة تحت الحمراء IR لو الهاتف فيه مرسل، أو الريموت الأصلي.\n🚫 مش مدعوم: فاير تي في، هايسنس VIDAA، فيزيو، بلوتوث، HDMI-CEC.\nمكتبة IR مفيهاش أكواد تورنادو أو فريش أو يونيون إير.", 12));
        brands = new PickerSpinner(activity, Spinner.MODE_DIALOG);
        brands.setPrompt("ماركة التليفزيون");
        brands.setAdapter(adapter(Arrays.asList(BRAND_NAMES)));
        series = new PickerSpinner(activity, Spinner.MODE_DIALOG);
        series.setPrompt("الموديل / السلسلة");
        // Starts with brand row 0's series so the two spinners agree before the first brand
        // callback.
        series.setAdapter(adapter(Arrays.asList(SER_NAMES[0])));
        wifiBox.addView(brands);
        wifiBox.addView(series);
        wifiBox.addView(button("🔎 البحث عن أجهزة في الشبكة", this::discover));
        ip = activity.input("عنوان الشاشة المحلي، مثلا 192.168.1.20");
        ip.setInputType(InputType.TYPE_CLASS_PHONE);
        // The saved address is restored before the address watcher is attached further down, so
        // restoring it does not invalidate anything.
        ip.setText(activity.getSharedPreferences("remote", Context.MODE_PRIVATE).getString("ip", ""));
        wifiBox.addView(ip);
        savedBox = activity.col();
        wifiBox.addView(savedBox);
        paintSaved();
        legacy = new CheckBox(activity);
        legacy.setText(EmojiText.format(activity, "وضع قديم غير مشفر، لشبكة محلية موثوقة فقط"));
        legacy.setTextColor(0xffc5c9d4);
        wifiBox.addView(legacy);
        wifiBox.addView(tv("الاتصال مشفر افتراضيًا. وافق على شهادة جهازك فقط، وبعدها اطلب السماح أو كود الشاشة.", 11));
        connect = button("🔗 ربط التليفزيون", () -> pair(false));
        wifiState = tv("لم يتم الاتصال. راجع النظام والعنوان ثم اضغط ربط التليفزيون.", 11);
        wifiState.setPadding(0, activity.dp(8), 0, activity.dp(8));
        wifiBox.addView(wifiState);
        wifiBox.addView(connect);
        wifiBox.addView(tv("إعادة الربط لا تكرر آخر أمر.", 11));
        // Only closes the local connection through invalidateTarget; no command is sent to the TV.
        wifiBox.addView(button("⛔ فصل الاتصال", () -> {
            invalidateTarget();
            status("اتقفل الاتصال. الفصل نفسه ما بعتش أمر للتليفزيون.");
        }));
        wifiBox.addView(button("🗑️ نسيان اقتران الشاشة", this::forget));
        o.addView(wifiBox);
        controlCard = activity.card();
        state = tv("لسه مفيش اختبار. اختار طريقة الاتصال.", 12);
        state.setPadding(0, 0, 0, activity.dp(12));
        controlCard.addView(state);
        keyBox = activity.col();
        controlCard.addView(keyBox);
        extrasBox = activity.col();
        controlCard.addView(extrasBox);
        // First paint of the touchpad area. paintKeys repaints it later whenever key state
        // changes.
        paintExtras();
        controlCard.addView(tv("إرسال الأشعة مش دليل إن الشاشة استجابت. وفي واي فاي، نجاح الإرسال أو قبول الطلب مش تأكيد بصري للتنفيذ. تشغيل الشاشة المقفولة عبر واي فاي مش مدعوم هنا؛ استخدم الأشعة أو الريموت الأصلي.", 11));
        o.addView(controlCard);
        LinearLayout diag = activity.card();
        diag.addView(tv("🛠️ تشخيص وملاحظات", 16));
        diag.addView(tv("التقرير بيذكر موديل الهاتف، وجود IR، ملف الأكواد، البروتوكول وآخر حالة فقط. لا يشمل عنوان IP أو مفاتيح الاقتران أو بيانات عملاء.", 11));
        // The copied report contains only what diagnostics() builds: phone model, SDK, IR
        // presence, mode, profile source and last status.
        diag.addView(button("📋 نسخ تقرير الاختبار", () -> {
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("DaldeVia Remote", diagnostics()));
            status("اتنسخ تقرير الاختبار، من غير مفاتيح أو بيانات عملاء.");
        }));
        diag.addView(button("مشاركة التقرير والملاحظات", () -> {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, diagnostics() + "\n\nملاحظاتي عن استجابة الشاشة: ");
            activity.startActivity(Intent.createChooser(share, "راجع التقرير واختار وجهة المشاركة"));
        }));
        o.addView(diag);
        // Each keystroke reruns filter(), which rebuilds the model adapter and resets profile
        // confirmation.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { filter(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        // filter() calls setAdapter/setSelection, and the spinner may report that position back
        // here. listedPosition screens that echo out, so only a real user pick replaces selected
        // and clears confirmation. Example: filter() restores remembered index 3 and sets
        // listedPosition to 3; the callback for 3 is ignored, while a later pick of 5 is taken.
        models.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The size check guards against a callback for a position that no longer exists
                // after the list was refiltered.
                if (position < filtered.size() && position != listedPosition) {
                    listedPosition = position;
                    selected = filtered.get(position);
                    profileConfirmed = false;
                    paintKeys();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // seriesBrand records which brand the series list was built for. The list is rebuilt when
        // the brand changes, or when its size no longer matches that brand's row.
        brands.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // When selectSaved or autoDetect has already set seriesBrand and the matching
                // series list, both tests fail here, so the series selection they made is kept.
                if ((position >= 0 && position < SER_NAMES.length && series.getAdapter() != null && series.getAdapter().getCount() != SER_NAMES[position].length) || seriesBrand != position) {
                    seriesBrand = position;
                    series.setAdapter(adapter(Arrays.asList(SER_NAMES[position])));
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Any series pick drops the current connection, because the protocol may have changed. The
        // connect button is dimmed only for "ir".
        series.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                invalidateTarget();
                String selection = brand();
                connect.setEnabled(!"ir".equals(selection));
                connect.setAlpha("ir".equals(selection) ? 0.4f : 1f);
                if ("ir".equals(selection)) status("الموديل ده مفيهوش تحكم واي فاي مدعوم. استخدم زر الأشعة تحت الحمراء (IR) لو الهاتف فيه مرسل، أو الريموت الأصلي.");
                else if ("auto".equals(selection)) status("اكتب عنوان الشاشة واضغط اكتشاف النوع تلقائيًا.");
                else {
                    // The unencrypted legacy checkbox is hidden and unchecked for Android TV, Roku
                    // and old Samsung, so pair() never offers that choice for them. In the "ir"
                    // and "auto" branches its visibility is left as it was.
                    legacy.setVisibility(("androidtv".equals(selection) || "roku".equals(selection) || "samsung_legacy".equals(selection)) ? View.GONE : View.VISIBLE);
                    if (("androidtv".equals(selection) || "roku".equals(selection) || "samsung_legacy".equals(selection))) legacy.setChecked(false);
                    if (wifi) status("نوع الشاشة اتحدد. راجع عنوانها واضغط ربط؛ مفيش اتصال تحكم قائم حاليًا.");
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Any edit drops the current connection, including programmatic setText from saved screens
        // and discovery, so a command can never reach the old address.
        ip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                invalidateTarget();
                status("عنوان الشاشة اتغير. راجعه واضغط ربط من جديد؛ مفيش أمر هيتبعت للعنوان القديم.");
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Switching between encrypted and legacy transport also needs a fresh pair().
        legacy.setOnCheckedChangeListener((button, checked) -> invalidateTarget());
        // Reads the whole asset into memory on the worker, parses its "profiles" array, then hands
        // the list to the main thread, which is the only thread that reads profiles.
        worker.execute(() -> {
            try {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                try (InputStream input = activity.getAssets().open("ir-remotes.json")) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) result.write(buffer, 0, count);
                }
                // The asset is decoded as UTF-8 JSON; any read or parse error jumps to the catch
                // below and leaves the profile list empty.
                JSONArray array = new JSONObject(result.toString("UTF-8")).getJSONArray("profiles");
                List<JSONObject> loaded = new ArrayList<>();
                for (int index = 0; index < array.length(); index++) loaded.add(array.getJSONObject(index));
                ui.post(() -> {
                    if (closed) return;
                    profiles.clear();
                    profiles.addAll(loaded);
                    List<String> preferred = Arrays.asList("Samsung", "LG", "Toshiba", "Sharp", "Hisense", "TCL", "Sony", "Philips", "Panasonic", "Haier", "Xiaomi");
                    // Brands in the preferred list come first in list order; all others follow,
                    // sorted by name ignoring case. Example: "LG" (index 1) sorts before "Sony"
                    // (index 6), and two unlisted brands such as "Akai" and "Zenith" both get 999
                    // and fall back to name order.
                    Collections.sort(profiles, (left, right) -> {
                        int a = preferred.indexOf(left.optString("brand"));
                        int b = preferred.indexOf(right.optString("brand"));
                        int compared = Integer.compare(a < 0 ? 999 : a, b < 0 ? 999 : b);
                        return compared == 0 ? left.optString("brand").compareToIgnoreCase(right.optString("brand")) : compared;
                    });
                    // filter() then builds the model list with the current search text and
                    // restores any remembered profile.
                    filter();
                    irState.setText(EmojiText.format(activity, irHardwareNote + "\nمكتبة محلية: " + profiles.size() + " ملف ريموت. التوافق محتاج تجربة فعلية."));
                });
            } catch (Exception error) {
                // No profile list is loaded, so IR keys stay disabled.
                ui.post(() -> { if (!closed) irState.setText("تعذر تحميل مكتبة IR. مش هنبعت أكواد بديلة عشوائية."); });
            }
        });
        // wifi already equals the argument here, so this only sets card visibility and paints the
        // keys without invalidating anything.
        mode(wifi);
        RemoteRestyle.apply(o, this, activity);
        return activity.wrap(o);
    }

    private void guidedHelp() {
        activity.dialog().setTitle("تشغيل الريموت خطوة بخطوة")
                .setMessage("اختار النظام الفعلي من إعدادات التليفزيون، مش اسم الماركة بس. لو النظام Android TV أو Google TV اختار أندرويد / جوجل تي في، حتى لو الماركة مختلفة. سامسونج وإل جي هنا لبروتوكولاتهما المتوافقة.\n\nفي الواي فاي: شغّل التليفزيون وخلي الموبايل والتليفزيون على نفس الشبكة المحلية. شبكة الضيوف أو عزل الأجهزة ممكن يمنعوا الاتصال. اسمح بالتحكم الشبكي من الشاشة، وراجع خدمة Android TV Remote لو ده نظامها.\n\nلو البحث ما أظهرش جهازك، اكتب عنوان IP من إعدادات شبكة التليفزيون. ظهور جهاز في البحث مش إثبات هوية أو توافق؛ راجع العنوان وبصمة الشهادة بنفسك.\n\nفي IR: الموبايل لازم يكون فيه مرسل فعلي. وجهه ناحية الشاشة من غير عائق، وابحث بماركة أو موديل الريموت الأصلي. الملف المجتمعي مش ضمان توافق؛ ابدأ بزر الصوت. لو مفيش ملف مطابق، ما بنجربش أكواد عشوائية.\n\nلو اقتران قديم اترفض، استخدم نسيان الاقتران ثم اربط من جديد. إعادة الربط مش بتعيد آخر أمر. تشغيل شاشة مقفولة عبر الواي فاي مش متاح هنا، ومفيش أوامر مصنع أو إعادة ضبط.\n\nالتطبيق ما يقدرش يقيس استجابة الشاشة بصريًا. بعد الربط جرّب الصوت وسجّل استجابتها بنفسك؛ مفيش نسبة توافق مضمونة.")
                .setPositiveButton("تمام", null).show();
    }

    /**
     * Each call builds a fresh, fully styled TextView and ignores the recycled view, so every row
     * looks the same whatever was there before.
     */
    private ArrayAdapter<String> adapter(List<String> values) {
        return new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values) {
            @Override
            public View getView(int position, View convert, ViewGroup parent) {
                TextView t = tv(getItem(position), 13);
                t.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
                t.setMinHeight(activity.dp(52));
                t.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                t.setLineSpacing(0, 1.25f);
                GradientDrawable r = new GradientDrawable();
                r.setCornerRadius(activity.dp(12));
                r.setColor(0xff171a22);
                r.setStroke(activity.dp(1), 0x33c9ccd3);
                t.setBackground(r);
                t.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                return t;
            }
            @Override
            public View getDropDownView(int position, View convert, ViewGroup parent) {
                LinearLayout container = new LinearLayout(activity);
                container.setPadding(activity.dp(10), activity.dp(5), activity.dp(10), activity.dp(5));
                container.setBackgroundColor(0xff101216);
                TextView t = (TextView) getView(position, null, parent);
                t.setTextColor(0xffffffff);
                t.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                container.addView(t);
                return container;
            }
        };
    }

    /**
     * selected is the IR profile the model spinner points at; it is null when the filter matches
     * nothing.
     */
    private JSONObject selected;
    /**
     * -1 until the first brand callback, so that callback always builds the series list.
     */
    private int seriesBrand = -1;

    /**
     * Maps the two spinner positions to a protocol key. Example: brand 4 (TCL) with series 1 gives
     * "roku". With no brand position it returns "samsung", and an out-of-range or missing series
     * position falls back to series 0.
     */
    private String brand() {
        int brand = brands.getSelectedItemPosition();
        int selectedSeries = series == null ? 0 : series.getSelectedItemPosition();
        return brand < 0 || brand >= SER_KEYS.length ? "samsung" : SER_KEYS[brand][selectedSeries >= 0 && selectedSeries < SER_KEYS[brand].length ? selectedSeries : 0];
    }

    /**
     * Lowercases the text and rewrites Arabic brand names to their Latin spelling, so Arabic
     * queries match the Latin labels in the profiles. Example: "سامسونج" becomes "samsung", which
     * matches the label "Samsung · ..." after that label is lowercased too.
     */
    private String normalize(String text) {
        return text.toLowerCase(Locale.ROOT).replace("سامسونج", "samsung").replace("سوني", "sony")
                .replace("توشيبا", "toshiba").replace("شارب", "sharp").replace("هايسنس", "hisense")
                .replace("باناسونيك", "panasonic").replace("فيليبس", "philips").replace("تي سي إل", "tcl")
                .replace("تي سي ال", "tcl").replace("شاومي", "xiaomi").replace("هاير", "haier")
                .replace("هيتاشي", "hitachi").replace("تيليفونكن", "telefunken")
                .replace("جاي في سي", "jvc").replace("دايو", "daewoo").replace("إل جي", "lg")
                .replace("ال جي", "lg");
    }

    /**
     * An empty query matches every profile, because every string contains "". The first match is
     * the default pick, and the remembered "source" preference overrides it when it is in the
     * filtered list.
     */
    private void filter() {
        profileConfirmed = false;
        String query = normalize(search.getText().toString().trim());
        filtered.clear();
        List<String> labels = new ArrayList<>();
        for (JSONObject profile : profiles) {
            String label = profile.optString("brand") + " · " + profile.optString("model");
            if (normalize(label).contains(query)) {
                filtered.add(profile);
                labels.add(label);
            }
        }
        models.setAdapter(adapter(labels));
        selected = filtered.isEmpty() ? null : filtered.get(0);
        String remembered = activity.getSharedPreferences("remote", Context.MODE_PRIVATE).getString("profile", "");
        for (int index = 0; index < filtered.size(); index++) {
            if (filtered.get(index).optString("source").equals(remembered)) {
                models.setSelection(index);
                selected = filtered.get(index);
                break;
            }
        }
        // Recorded after the selection above so the spinner's own callback for this position is
        // ignored by the listener in build().
        listedPosition = models.getSelectedItemPosition();
        // The choose-profile button is usable exactly when a profile is selected.
        if (chooseProfile != null) {
            chooseProfile.setEnabled(selected != null);
            chooseProfile.setAlpha(selected != null ? 1f : 0.4f);
        }
        if (filtered.isEmpty()) status("مفيش ملف مطابق للبحث. ده مش معناه إن أي كود تاني مناسب لشاشتك.");
        paintKeys();
    }

    /**
     * Switching mode drops any connection or pending pairing, because the key enablement rules and
     * the visible card both change.
     */
    private void mode(boolean wifiMode) {
        if (wifi != wifiMode) invalidateTarget();
        wifi = wifiMode;
        irBox.setVisibility(wifi ? View.GONE : View.VISIBLE);
        wifiBox.setVisibility(wifi ? View.VISIBLE : View.GONE);
        paintKeys();
    }

    /**
     * Layout params with the same dp margin on all four sides.
     */
    private LinearLayout.LayoutParams marginParams(int width, int height, float weight, int margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height, weight);
        params.setMargins(activity.dp(margin), activity.dp(margin), activity.dp(margin), activity.dp(margin));
        return params;
    }

    /**
     * Every key is rebuilt by paintKeys, so its enabled state is a snapshot. In Wi-Fi mode it
     * needs a connected driver that supports the key; in IR mode it needs an emitter, a confirmed
     * profile, and the key present in the profile's "keys". press() checks again when clicked.
     */
    private Button keyBtn(String label, String key, int color, int deep, float radius) {
        Button button = new Button(activity);
        button.setText(EmojiText.format(activity, label));
        button.setTextColor(0xfff2f3f5);
        button.setTextSize(11);
        button.setTypeface(null, Typeface.BOLD);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, deep});
        background.setCornerRadius(activity.dp(radius));
        background.setStroke(activity.dp(1), 0xff343a47);
        button.setBackground(background);
        button.setOnClickListener(v -> press(key));
        JSONObject keys = selected == null ? null : selected.optJSONObject("keys");
        button.setEnabled(wifi
                ? (driver != null && driver.connected() && driver.supports(key))
                : (hasIr && profileConfirmed && keys != null && keys.has(key)));
        button.setAlpha(button.isEnabled() ? 1f : 0.38f);
        return button;
    }

    /**
     * Throws away and rebuilds the whole key pad. It runs after every change to the mode,
     * connection, selected profile or confirmation, so enablement stays current.
     */
    private void paintKeys() {
        if (keyBox == null) return;
        keyBox.removeAllViews();
        // For LG, Android TV, Roku and old Samsung over Wi-Fi, the power key is labelled as
        // screen-off. Only the label changes; the key code sent is still "power".
        boolean screenOff = wifi && (
                brand().equals("lg") ||
                brand().equals("androidtv") ||
                brand().equals("roku") ||
                brand().equals("samsung_legacy"));
        String powerLabel = screenOff ? "إيقاف الشاشة" : "طاقة";

        LinearLayout row1 = new LinearLayout(activity);
        row1.addView(keyBtn("⏻ " + powerLabel, "power", 0xffff3d47, 0xff8f0a10, 16), marginParams(0, activity.dp(54), 1f, 4));
        row1.addView(keyBtn("المصدر", "source", 0xff232733, 0xff16181f, 16), marginParams(0, activity.dp(54), 1f, 4));
        row1.addView(keyBtn("الرئيسية", "home", 0xff232733, 0xff16181f, 16), marginParams(0, activity.dp(54), 1f, 4));
        keyBox.addView(row1);

        LinearLayout row2 = new LinearLayout(activity);
        row2.setGravity(Gravity.CENTER);
        LinearLayout vLeft = new LinearLayout(activity);
        vLeft.setOrientation(LinearLayout.VERTICAL);
        vLeft.addView(keyBtn("صوت +", "vol_up", 0xff232733, 0xff16181f, 18), marginParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(52), 0f, 3));
        vLeft.addView(keyBtn("صوت −", "vol_down", 0xff232733, 0xff16181f, 18), marginParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(52), 0f, 3));
        row2.addView(vLeft, marginParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 6));

        LinearLayout padCol = new LinearLayout(activity);
        padCol.setOrientation(LinearLayout.VERTICAL);
        padCol.setGravity(Gravity.CENTER);
        padCol.addView(keyBtn("▲", "up", 0xff232733, 0xff16181f, 50), new LinearLayout.LayoutParams(activity.dp(64), activity.dp(44)));
        LinearLayout padMid = new LinearLayout(activity);
        padMid.setGravity(Gravity.CENTER);
        padMid.addView(keyBtn("◀", "left", 0xff232733, 0xff16181f, 50), new LinearLayout.LayoutParams(activity.dp(52), activity.dp(52)));
        Button okBtn = keyBtn("موافق", "ok", 0xffff3d47, 0xff8f0a10, 50);
        LinearLayout.LayoutParams okP = new LinearLayout.LayoutParams(activity.dp(64), activity.dp(64));
        okP.setMargins(activity.dp(6), 0, activity.dp(6), 0);
        padMid.addView(okBtn, okP);
        padMid.addView(keyBtn("▶", "right", 0xff232733, 0xff16181f, 50), new LinearLayout.LayoutParams(activity.dp(52), activity.dp(52)));
        padCol.addView(padMid);
        padCol.addView(keyBtn("▼", "down", 0xff232733, 0xff16181f, 50), new LinearLayout.LayoutParams(activity.dp(64), activity.dp(44)));
        row2.addView(padCol, marginParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f, 6));

        LinearLayout chCol = new LinearLayout(activity);
        chCol.setOrientation(LinearLayout.VERTICAL);
        chCol.addView(keyBtn("قناة +", "ch_up", 0xff232733, 0xff16181f, 18), marginParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(52), 0f, 3));
        chCol.addView(keyBtn("قناة −", "ch_down", 0xff232733, 0xff16181f, 18), marginParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(52), 0f, 3));
        row2.addView(chCol, marginParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 6));
        keyBox.addView(row2);

        LinearLayout row3 = new LinearLayout(activity);
        row3.addView(keyBtn("رجوع", "back", 0xff232733, 0xff16181f, 16), marginParams(0, activity.dp(50), 1f, 4));
        row3.addView(keyBtn("كتم", "mute", 0xff232733, 0xff16181f, 16), marginParams(0, activity.dp(50), 1f, 4));
        row3.addView(keyBtn("القائمة", "menu", 0xff232733, 0xff16181f, 16), marginParams(0, activity.dp(50), 1f, 4));
        keyBox.addView(row3);

        LinearLayout mediaRow = new LinearLayout(activity);
        mediaRow.addView(keyBtn("تشغيل", "play", 0xff232733, 0xff16181f, 16), marginParams(0, activity.dp(50), 1f, 4));
        mediaRow.addView(keyBtn("إيقاف مؤقت", "pause", 0xff232733, 0xff16181f, 16), marginParams(0, activity.dp(50), 1f, 4));
        mediaRow.addView(keyBtn("خروج", "exit", 0xff232733, 0xff16181f, 16), marginParams(0, activity.dp(50), 1f, 4));
        keyBox.addView(mediaRow);

        // Each row holds (key code, label) pairs, so the loop below steps by two. Example: the
        // last row yields keys "info", "0" and "guide" with Arabic labels.
        String[][] numbers = {
                {"1", "١", "2", "٢", "3", "٣"},
                {"4", "٤", "5", "٥", "6", "٦"},
                {"7", "٧", "8", "٨", "9", "٩"},
                {"info", "معلومات", "0", "٠", "guide", "الدليل"}
        };
        for (String[] numberRow : numbers) {
            LinearLayout rowLayout = new LinearLayout(activity);
            for (int index = 0; index < numberRow.length; index += 2) {
                rowLayout.addView(keyBtn(numberRow[index + 1], numberRow[index], 0xff1e222c, 0xff14161c, 50), marginParams(0, activity.dp(48), 1f, 4));
            }
            keyBox.addView(rowLayout);
        }

        // Repainting extras here keeps the touchpad and LG controls in step with the same state as
        // the keys.
        paintExtras();
    }

    /**
     * A press within 250 ms of the last accepted one is dropped, e.g. a second tap 200 ms after
     * the first. Wi-Fi presses run on the worker with the driver and generation captured now. IR
     * presses are checked against the profile and the emitter's carrier ranges before
     * transmitting.
     */
    private void press(String code) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastPress < 250) return;
        lastPress = currentTime;
        if (wifi) {
            TvConnection currentDriver = driver;
            if (currentDriver == null || !currentDriver.connected()) {
                status("اربط الشاشة الأول.");
                paintKeys();
                return;
            }
            // If the target changes before the worker reaches this job, the command is skipped; if
            // it changes afterwards, the result message is suppressed.
            int requestGeneration = generation;
            status("جاري إرسال الأمر...");
            worker.execute(() -> {
                if (closed || requestGeneration != generation) return;
                try {
                    currentDriver.command(code);
                    ui.post(() -> {
                        if (!closed && requestGeneration == generation) {
                            status("تم إرسال الأمر عبر واي فاي. راقب استجابة الشاشة؛ الرسالة دي مش تأكيد بصري.");
                        }
                    });
                } catch (Exception error) {
                    ui.post(() -> {
                        if (closed || requestGeneration != generation) return;
                        // There is no resend. The keys are repainted because the failure may mean
                        // the connection is gone.
                        status("تعذر تأكيد الإرسال. راجع الاتصال وصلاحية الأمر على موديل الشاشة. مفيش إعادة إرسال تلقائية.");
                        paintKeys();
                    });
                }
            });
            return;
        }
        // Looks up this key's entry in the selected profile; a profile without that key leaves
        // keyObject null.
        JSONObject keyObject = selected == null ? null : selected.optJSONObject("keys").optJSONObject(code);
        // The same three conditions keyBtn used, checked again because the button may have been
        // painted before they changed.
        if (!hasIr || !profileConfirmed || keyObject == null) {
            status("الأمر غير متاح على الهاتف أو ملف الريموت المختار.");
            return;
        }
        // The key's "frequency" must fall inside one of the emitter's reported carrier ranges,
        // e.g. 38000 inside a 30000–60000 range. Every pattern entry must be positive, and the sum
        // must stay at or below 1,900,000.
        worker.execute(() -> {
            try {
                int frequency = keyObject.getInt("frequency");
                boolean supported = false;
                ConsumerIrManager.CarrierFrequencyRange[] ranges = ir.getCarrierFrequencies();
                if (ranges != null) {
                    for (ConsumerIrManager.CarrierFrequencyRange range : ranges) {
                        if (frequency >= range.getMinFrequency() && frequency <= range.getMaxFrequency()) supported = true;
                    }
                }
                if (!supported) throw new IOException("unsupported_carrier");
                JSONArray array = keyObject.getJSONArray("pattern");
                int[] pattern = new int[array.length()];
                long total = 0;
                for (int index = 0; index < pattern.length; index++) {
                    pattern[index] = array.getInt(index);
                    if (pattern[index] <= 0) throw new IOException("invalid_pattern");
                    total += pattern[index];
                }
                // The pattern is ConsumerIrManager's on/off durations in microseconds, and
                // transmit accepts at most two seconds in total, so the cap stays just under that.
                if (total > 1_900_000) throw new IOException("pattern_too_long");
                ir.transmit(frequency, pattern);
                // These posts do not check generation; status() itself ignores them after close.
                ui.post(() -> status("اترسلت إشارة الأشعة. مفيش رجوع من الشاشة يأكد الاستجابة؛ جرّب الصوت وانت موجه المرسل ناحيتها."));
            } catch (Exception error) {
                // Unsupported frequency, bad or over-long pattern, and transmit failure all end up
                // with this one message.
                ui.post(() -> status("الهاتف مقدرش يرسل الإشارة أو مش بيدعم ترددها. مفيش نجاح افتراضي."));
            }
        });
    }

    /**
     * The touchpad is always shown. The on-screen text field and app launch buttons appear only in
     * Wi-Fi mode with the "lg" key, enabled from a snapshot of the connection state.
     */
    private void paintExtras() {
        if (extrasBox == null) return;
        extrasBox.removeAllViews();
        boolean lgMode = wifi && "lg".equals(brand());
        TvConnection active = driver;
        boolean connected = active != null && active.connected();

        TextView touchpad = new TextView(activity);
        touchpad.setText(EmojiText.format(activity, "مساحة اللمس\nاسحب للتنقل · اضغط للاختيار"));
        touchpad.setGravity(Gravity.CENTER);
        touchpad.setTextColor(0xff9aa1ad);
        touchpad.setTextSize(12);
        touchpad.setMinHeight(activity.dp(110));
        GradientDrawable touchBackground = new GradientDrawable();
        touchBackground.setColor(0xff14161c);
        touchBackground.setCornerRadius(activity.dp(14));
        touchBackground.setStroke(activity.dp(1), 0xff2a2e38);
        touchpad.setBackground(touchBackground);
        // One-element arrays let the touch lambda keep the gesture start and the moved flag
        // between events.
        final float[] touchStart = {0f, 0f};
        final boolean[] touchMoved = {false};
        // Without a connected Wi-Fi driver it returns false, so the gesture is not consumed.
        // Otherwise DOWN records the start point, MOVE sends one arrow on the dominant axis once
        // either axis passes 44 dp and then resets the start, and UP sends "ok" only if no arrow
        // was sent.
        touchpad.setOnTouchListener((view, event) -> {
            TvConnection current = driver;
            if (!wifi || current == null || !current.connected()) {
                status("مساحة اللمس بتشتغل بعد ربط الشاشة بالواي فاي.");
                return false;
            }
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                touchStart[0] = event.getX();
                touchStart[1] = event.getY();
                touchMoved[0] = false;
                return true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                float deltaX = event.getX() - touchStart[0];
                float deltaY = event.getY() - touchStart[1];
                float threshold = activity.dp(44);
                if (Math.abs(deltaX) > threshold || Math.abs(deltaY) > threshold) {
                    // Example: dx = +60 dp, dy = −20 dp picks the horizontal axis, so "right" is
                    // sent. A long swipe repeats arrows each time it covers another 44 dp, subject
                    // to press()'s 250 ms debounce.
                    String code = Math.abs(deltaX) > Math.abs(deltaY) ? (deltaX > 0 ? "right" : "left") : (deltaY > 0 ? "down" : "up");
                    press(code);
                    touchStart[0] = event.getX();
                    touchStart[1] = event.getY();
                    touchMoved[0] = true;
                }
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                if (!touchMoved[0]) press("ok");
                return true;
            }
            return true;
        });
        LinearLayout.LayoutParams touchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        touchParams.setMargins(activity.dp(3), activity.dp(6), activity.dp(3), activity.dp(6));
        extrasBox.addView(touchpad, touchParams);

        // Everything below is LG-only.
        if (!lgMode) return;
        extrasBox.addView(tv("كيبورد الشاشة وتطبيقاتها متاحين لإل جي ويب أو إس بعد الربط. الإرسال مش تأكيد ظهور النص؛ راقب الشاشة.", 11));
        LinearLayout textRow = new LinearLayout(activity);
        EditText typed = activity.input("اكتب نص البحث على الشاشة");
        textRow.addView(typed, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        // Text input works only when the current driver is a TvDriver, the class pair() uses for
        // the "samsung" and "lg" keys and any other key not handled explicitly. Blank text is
        // refused, and the generation checks match those in press().
        Button send = button("📤 إرسال النص", () -> {
            TvDriver tvDriver = driver instanceof TvDriver ? (TvDriver) driver : null;
            if (tvDriver == null || !tvDriver.connected()) {
                status("اربط شاشة إل جي الأول.");
                return;
            }
            String text = typed.getText().toString();
            if (text.trim().isEmpty()) { status("اكتب النص الأول."); return; }
            int requestGeneration = generation;
            status("جاري إرسال النص...");
            worker.execute(() -> {
                if (closed || requestGeneration != generation) return;
                try {
                    tvDriver.insertText(text);
                    ui.post(() -> {
                        if (!closed && requestGeneration == generation) {
                            status("اتبعت النص. راقب ظهوره في حقل البحث على الشاشة.");
                        }
                    });
                } catch (Exception error) {
                    ui.post(() -> {
                        if (!closed && requestGeneration == generation) {
                            status("تعذر إرسال النص. الشاشة رفضت أو الاتصال اتقطع؛ مفيش إعادة تلقائية.");
                        }
                    });
                }
            });
        });
        send.setEnabled(connected);
        send.setAlpha(connected ? 1f : 0.38f);
        textRow.addView(send, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        extrasBox.addView(textRow);

        LinearLayout appRow = new LinearLayout(activity);
        // Each pair is (button label, app id passed to launchApp).
        String[][] apps =
                {{"يوتيوب", "youtube.leanback.v4"}, {"نتفليكس", "netflix"}, {"شاهد", "shahid"}};
        for (String[] app : apps) {
            Button launch = button(app[0], () -> launchOnTv(app[0], app[1]));
            launch.setEnabled(connected);
            launch.setAlpha(connected ? 1f : 0.38f);
            LinearLayout.LayoutParams launchParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            launchParams.setMargins(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3));
            appRow.addView(launch, launchParams);
        }
        extrasBox.addView(appRow);
    }

    /**
     * Same stale-result rules as text sending: the request is skipped if the target changed before
     * it runs, and its result is dropped if the target changed afterwards.
     */
    private void launchOnTv(String name, String id) {
        TvDriver tvDriver = driver instanceof TvDriver ? (TvDriver) driver : null;
        if (tvDriver == null || !tvDriver.connected()) {
            status("اربط شاشة إل جي الأول.");
            return;
        }
        int requestGeneration = generation;
        status("جاري فتح " + name + "...");
        worker.execute(() -> {
            if (closed || requestGeneration != generation) return;
            try {
                tvDriver.launchApp(id);
                ui.post(() -> {
                    if (!closed && requestGeneration == generation) {
                        status("اتبعت طلب فتح " + name + ". ظهوره بيعتمد على وجود التطبيق على الشاشة.");
                    }
                });
            } catch (Exception error) {
                ui.post(() -> {
                    if (!closed && requestGeneration == generation) {
                        status("الشاشة رفضت فتح " + name + " أو الاتصال اتقطع. مفيش إعادة تلقائية.");
                    }
                });
            }
        });
    }

    /**
     * Saved screens live in the "tvs" preference as a JSON array of objects with b (protocol key),
     * h (host) and l (label). A tap loads an entry, and a long press asks before deleting every
     * entry for that host.
     */
    private void paintSaved() {
        if (savedBox == null) return;
        savedBox.removeAllViews();
        JSONArray saved = savedTvs();
        if (saved.length() > 0) {
            savedBox.addView(tv("شاشات محفوظة على الموبايل (العنوان والنظام فقط):", 11));
            for (int index = 0; index < saved.length(); index++) {
                JSONObject entry = saved.optJSONObject(index);
                if (entry == null) continue;
                Button savedButton = button(entry.optString("l", "شاشة"), () -> selectSaved(entry));
                savedButton.setOnLongClickListener(view -> {
                    activity.dialog().setTitle("حذف الشاشة المحفوظة؟")
                            .setMessage("العنوان والنظام المحفوظين هيتحذفوا من الموبايل. الاقتران نفسه ممكن تحذفه من زر نسيان الاقتران.")
                            .setPositiveButton("حذف", (dialog, which) -> {
                                removeSaved(entry.optString("h", ""));
                                paintSaved();
                                status("اتحذفت الشاشة من القائمة المحفوظة.");
                            }).setNegativeButton("رجوع", null).show();
                    return true;
                });
                savedBox.addView(savedButton);
            }
        }
        savedBox.addView(button("💾 احفظ الشاشة الحالية في القائمة", () -> {
            String host = ip.getText().toString().trim();
            String result;
            // Saving requires an address that TvWebSocket.privateIp accepts; the protocol key
            // stored is whatever brand() returns now.
            if (!TvWebSocket.privateIp(host)) result = "اكتب عنوان الشاشة المحلي الأول قبل الحفظ.";
            else { addSaved(brand(), host); paintSaved(); result = "اتحفظت الشاشة في القائمة على الموبايل فقط."; }
            status(result);
        }));
    }

    /**
     * An unparsable stored value reads as an empty list, and the next write replaces it.
     */
    private JSONArray savedTvs() {
        try {
            return new JSONArray(activity.getSharedPreferences("remote", Context.MODE_PRIVATE).getString("tvs", "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private void writeSaved(JSONArray values) {
        activity.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().putString("tvs", values.toString()).apply();
    }

    private void addSaved(String mode, String host) {
        JSONArray saved = savedTvs();
        try {
            for (int index = 0; index < saved.length(); index++) {
                JSONObject old = saved.optJSONObject(index);
                if (old != null && host.equals(old.optString("h"))) {
                    old.put("b", mode);
                    old.put("l", labelFor(mode, host));
                    writeSaved(saved);
                    return;
                }
            }
            saved.put(new JSONObject().put("b", mode).put("h", host).put("l", labelFor(mode, host)));
        } catch (Exception ignored) {}
        writeSaved(saved);
    }

    /**
     * Keeps every entry whose host differs, so all duplicates of the host go, and null entries are
     * dropped too.
     */
    private void removeSaved(String host) {
        JSONArray old = savedTvs();
        JSONArray filtered = new JSONArray();
        for (int index = 0; index < old.length(); index++) {
            JSONObject entry = old.optJSONObject(index);
            if (entry != null && !host.equals(entry.optString("h"))) filtered.put(entry);
        }
        writeSaved(filtered);
    }

    /**
     * Keys not named here fall back to the Samsung label.
     */
    private String labelFor(String mode, String host) {
        String brandName = mode.equals("androidtv")
                ? "أندرويد / جوجل تي في"
                : mode.equals("lg") ? "إل جي" : mode.equals("roku") ? "روكو"
                : mode.equals("samsung_legacy") ? "سامسونج قديم" : mode.equals("auto") ? "اكتشاف تلقائي" : "سامسونج";
        return brandName + " · " + host;
    }

    private void selectSaved(JSONObject entry) {
        String selectedMode = entry.optString("b");
        String host = entry.optString("h");
        // If no key matches, brand 0 and series 0 are used.
        int brandIndex = 0;
        int modeIndex = 0;
        // The first brand/series whose key matches wins.
        found:
        for (int brand = 0; brand < SER_KEYS.length; brand++) {
            // Because the first match wins, a saved "androidtv" screen reloads as brand 2 (Sony)
            // series 0 and a saved "roku" one as brand 4 (TCL) series 1. Both carry the same
            // protocol key as saved.
            for (int mode = 0; mode < SER_KEYS[brand].length; mode++) {
                if (SER_KEYS[brand][mode].equals(selectedMode)) {
                    brandIndex = brand;
                    modeIndex = mode;
                    break found;
                }
            }
        }
        // ip.setText below fires the address watcher, so choosing a saved screen always drops the
        // current connection and never connects by itself. Setting seriesBrand first makes the
        // brand listener leave the series list below alone.
        seriesBrand = brandIndex;
        brands.setSelection(brandIndex);
        // The series list is set here directly rather than waiting for the brand callback, so the
        // series selection on the next line refers to the right list.
        series.setAdapter(adapter(Arrays.asList(SER_NAMES[brandIndex])));
        series.setSelection(modeIndex);
        ip.setText(host);
        status("اتحمّل النظام والعنوان من القائمة. راجعهم واضغط ربط التليفزيون؛ مفيش اتصال تلقائي.");
    }

    /**
     * Posted so the card has been laid out and has a width; it then asks the parent to scroll the
     * card's top 220 dp into view.
     */
    private void showControls() {
        if (controlCard != null) controlCard.post(() -> {
            if (!closed) controlCard.requestRectangleOnScreen(
                    new Rect(0, 0, controlCard.getWidth(), activity.dp(220)), true);
        });
    }

    /**
     * Offering "*" makes a waiting awaitCode fail as cancelled. Dismissing the dialog also
     * triggers its own dismiss listener, whose extra "*" is harmless in a one-slot queue.
     */
    private void cancelCode() {
        BlockingQueue<String> queue = codeReplies;
        if (queue != null) queue.offer("*");
        if (codeDialog != null) {
            codeDialog.dismiss();
            codeDialog = null;
        }
    }

    /**
     * The generation is bumped first so any worker result already in flight is stale before the
     * driver is closed. Then the code prompt is cancelled, discovery is stopped and the connection
     * is closed. The connect button is reset because pair() disabled it.
     */
    private void invalidateTarget() {
        generation++;
        cancelCode();
        if (discovery != null) {
            discovery.close();
            discovery = null;
        }
        TvConnection current = driver;
        if (current != null) current.close();
        driver = null;
        if (connect != null) {
            connect.setEnabled(true);
            connect.setText("🔗 ربط التليفزيون");
        }
        paintKeys();
    }

    private void forget() {
        String host = ip.getText().toString().trim();
        String selectedMode = brand();
        if ("ir".equals(selectedMode)) {
            status("الموديل ده مفيهوش تحكم واي فاي مدعوم. استخدم الأشعة تحت الحمراء.");
            return;
        }
        if ("auto".equals(selectedMode)) {
            autoDetect();
            return;
        }
        if (!TvWebSocket.privateIp(host)) {
            status("اكتب عنوان الشاشة المحلي الصحيح الأول عشان ننسى اقتران الجهاز المقصود فقط.");
            return;
        }
        activity.dialog().setTitle("نسيان اقتران الشاشة؟")
                .setMessage("مفتاح الاقتران وبصمة الشهادة المحفوظين على الموبايل للجهاز ده هيتحذفوا. إعدادات التليفزيون مش هتتغير.")
                .setPositiveButton("نسيان", (dialog, which) -> {
                    // The live connection is dropped before its stored keys are deleted.
                    invalidateTarget();
                    int requestGeneration = generation;
                    worker.execute(() -> {
                        try {
                            if ("androidtv".equals(selectedMode)) new AndroidTvIdentity(host).forget();
                            secrets.remove("tv:" + selectedMode + ":" + host);
                            activity.getSharedPreferences("remote", Context.MODE_PRIVATE).edit()
                                    .remove("pin:" + selectedMode + ":" + host).apply();
                            ui.post(() -> {
                                if (!closed && requestGeneration == generation) {
                                    status("اتحذف الاقتران وبصمة الشهادة من الموبايل للجهاز ده. الربط القادم هيحتاج موافقتك من جديد.");
                                }
                            });
                        } catch (Exception error) {
                            ui.post(() -> {
                                if (!closed && requestGeneration == generation) {
                                    status("نسيان الاقتران ما اكتملش. ما نقدرش نأكد حذف المفتاح. جرّب تاني.");
                                }
                            });
                        }
                    });
                }).setNegativeButton("رجوع", null).show();
    }

    /**
     * Blocks the calling thread for up to two minutes while the dialog is shown through the main
     * thread, so it must not run on the main thread. It returns the six hex characters in upper
     * case, or throws when cancelled, superseded, closed or timed out.
     */
    private String awaitCode(int requestGeneration) throws Exception {
        // One slot: the first reply wins, whether a code or "*".
        BlockingQueue<String> queue = new ArrayBlockingQueue<>(1);
        codeReplies = queue;
        ui.post(() -> {
            // If the target changed before the dialog could appear, the waiting worker is released
            // at once instead of showing a prompt.
            if (closed || requestGeneration != generation) {
                queue.offer("*");
                return;
            }
            EditText code = activity.input("الكود");
            code.setContentDescription("كود الاقتران الظاهر على التليفزيون");
            code.setSingleLine(true);
            code.setTextDirection(View.TEXT_DIRECTION_LTR);
            code.setGravity(Gravity.CENTER);
            code.setTextSize(22);
            code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // The length filter and the regex below together allow exactly six characters in 0-9
            // and A-F.
            code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            LinearLayout panel = activity.col();
            panel.setPadding(activity.dp(20), activity.dp(4), activity.dp(20), activity.dp(4));
            panel.addView(tv("اكتب كود الاقتران الظاهر على التليفزيون، ٦ خانات إنجليزية من الأرقام أو A إلى F. الكود مؤقت، ما بيتحفظ ولا يدخل تقرير الاختبار. ما تشاركوش مع حد.", 12));
            panel.addView(code);
            AlertDialog dialog = activity.dialog().setTitle("اقتران أندرويد / جوجل تي في").setView(panel)
                    .setPositiveButton("تأكيد الكود", null).setNegativeButton("إلغاء الربط", null).show();
            codeDialog = dialog;
            // Any dismissal, including back or cancel, offers "*". A valid code already waiting in
            // the slot keeps it, because the queue holds one item.
            dialog.setOnDismissListener(value -> {
                queue.offer("*");
                code.setText("");
                // Another prompt may have replaced codeDialog since, so only this dialog's own
                // reference is cleared.
                if (codeDialog == dialog) codeDialog = null;
            });
            // The click handler is replaced after show() so invalid input keeps the dialog open;
            // AlertDialog's default buttons always dismiss.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                String typed = code.getText().toString().trim();
                if (!typed.matches("[0-9a-fA-F]{6}")) {
                    code.setError("استخدم ٦ خانات إنجليزية من 0-9 وA-F");
                    return;
                }
                // Example: "a1b2c3" is handed to the worker as "A1B2C3".
                queue.offer(typed.toUpperCase(Locale.ROOT));
                code.setText("");
                dialog.dismiss();
            });
            status("التليفزيون طلب كود الاقتران. اكتبه في النافذة خلال دقيقتين، أو ألغ الربط.");
        });
        try {
            long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
            // Polling every 250 ms lets the loop notice close() or a generation change within
            // about a quarter second even if no "*" arrives.
            while (!closed && requestGeneration == generation && System.nanoTime() < deadline) {
                String value = queue.poll(250, TimeUnit.MILLISECONDS);
                if (value == null) continue;
                if (value.equals("*")) throw new IOException("tv_pairing_cancelled");
                return value;
            }
            // The timeout error is used only when the loop ended because the deadline passed while
            // this request was still current.
            throw new IOException(!closed && requestGeneration == generation
                    ? "tv_pairing_code_timeout"
                    : "tv_pairing_cancelled");
        } finally {
            // Clearing the queue and unregistering it stops later offers from being read. The
            // dialog is dismissed only if this request is still current, because a newer pairing
            // may own codeDialog.
            queue.clear();
            if (codeReplies == queue) codeReplies = null;
            ui.post(() -> {
                if (requestGeneration == generation && codeDialog != null) {
                    codeDialog.dismiss();
                    codeDialog = null;
                }
            });
        }
    }

    /**
     * Takes the host and protocol key from the form. Unless the key is "androidtv", the legacy box
     * turns encryption off, and that first asks for consent and then re-enters with
     * insecureConfirmed true. It then invalidates the old target, builds the driver with any
     * stored fingerprint pin, and connects on the worker.
     */
    private void pair(boolean insecureConfirmed) {
        String host = ip.getText().toString().trim();
        String selectedMode = brand();
        if (!TvWebSocket.privateIp(host)) {
            status("اكتب عنوان IPv4 محلي صحيح، زي 192.168.1.20، من إعدادات الشبكة في التليفزيون.");
            return;
        }
        boolean secure = "androidtv".equals(selectedMode) || !legacy.isChecked();
        if (!secure && !insecureConfirmed) {
            activity.dialog().setTitle("اتصال محلي غير مشفر")
                    .setMessage("بيانات الاقتران والأوامر هتعدي على الشبكة المحلية من غير تشفير. استخدمه فقط لتليفزيونك على شبكة موثوقة لو الاتصال المشفر غير مدعوم.")
                    .setPositiveButton("استخدم الوضع القديم", (dialog, which) -> pair(true))
                    .setNegativeButton("رجوع", null).show();
            return;
        }
        invalidateTarget();
        int requestGeneration = generation;
        // The pin is the certificate fingerprint the user approved for this protocol key and host.
        // It is null on first contact.
        String storedPin = activity.getSharedPreferences("remote", Context.MODE_PRIVATE).getString("pin:" + selectedMode + ":" + host, null);
        TvConnection connection;
        try {
            if ("androidtv".equals(selectedMode)) {
                // The Android TV driver gets a key store backed by SecurePrefs, a supplier that
                // blocks in awaitCode for this generation, and a callback that reports a dropped
                // connection only while this generation is still current.
                connection = new AndroidTvDriver(host, storedPin, new AndroidTvIdentity(host),
                        new AndroidTvDriver.Store() {
                            @Override public String get(String keyId) {
                                return secrets.get(keyId);
                            }
                            @Override public void put(String keyId, String value) throws Exception {
                                secrets.put(keyId, value);
                            }
                            @Override public void remove(String keyId) {
                                secrets.remove(keyId);
                            }
                        }, () -> awaitCode(requestGeneration), () -> ui.post(() -> {
                    if (closed || requestGeneration != generation) return;
                    connect.setEnabled(true);
                    status("اتقفل اتصال أندرويد تي في أو الشاشة بطلت ترد. الأزرار اتقفلت؛ اربط تاني عند الحاجة.");
                    paintKeys();
                }));
            } else if ("roku".equals(selectedMode)) {
                connection = new RokuDriver(host);
            } else if ("samsung_legacy".equals(selectedMode)) {
                connection = new SamsungLegacyDriver(host);
            } else {
                // Every key not handled above, including "samsung" and "lg", goes to TvDriver,
                // which receives the secure flag, the stored pin and the secrets store.
                connection = new TvDriver(host, selectedMode, secure, storedPin, secrets);
            }
        } catch (Exception error) {
            status("تعذر تجهيز مفتاح الاقتران الآمن على الموبايل. مفيش اتصال نجح.");
            return;
        }
        // The driver is published before connecting, so disconnect, an address edit or close can
        // close it while connect() is still running.
        driver = connection;
        connect.setText("🔄 إعادة الربط");
        connect.setEnabled(false);
        status("جاري الاتصال الآمن. راقب طلب الاقتران أو الكود على التليفزيون ووافق عليه بنفسك...");
        // The address is remembered before the attempt, whatever its outcome.
        activity.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().putString("ip", host).apply();
        worker.execute(() -> {
            try {
                connection.connect();
                ui.post(() -> {
                    // A connection that finishes after the target changed is closed here instead
                    // of being used.
                    if (closed || requestGeneration != generation) { connection.close(); return; }
                    connect.setEnabled(true);
                    status("تم إنشاء اتصال تحكم محلي. ابدأ بزر الصوت وتأكد بنفسك إن الشاشة استجابت.");
                    paintKeys();
                    showControls();
                });
            } catch (TvWebSocket.CertificateRequired needed) {
                connection.close();
                ui.post(() -> {
                    if (closed || requestGeneration != generation) return;
                    connect.setEnabled(true);
                    status("الشاشة بتعرض شهادة محلية محتاجة موافقتك.");
                    activity.dialog().setTitle(storedPin == null ? "تثق في شهادة تليفزيونك؟" : "بصمة الشهادة اتغيرت")
                            .setMessage("تأكد إن العنوان " + host + " يخص تليفزيونك. لا توافق على جهاز غريب. قارن البصمة لو الجهاز بيعرضها.\nSHA-256:\n" + needed.fingerprint)
                            .setPositiveButton("أوافق لهذا التليفزيون", (dialog, which) -> {
                                if (closed || requestGeneration != generation) return;
                                activity.getSharedPreferences("remote", Context.MODE_PRIVATE).edit()
                                        .putString("pin:" + selectedMode + ":" + host,
                                                needed.fingerprint).apply();
                                pair(insecureConfirmed);
                            }).setNegativeButton("لا", null).show();
                    paintKeys();
                });
            } catch (Exception error) {
                connection.close();
                ui.post(() -> {
                    if (closed || requestGeneration != generation) return;
                    connect.setEnabled(true);
                    status(RemoteErrors.message(error, selectedMode));
                    paintKeys();
                });
            }
        });
    }

    /**
     * Tries TCP connections to the ports in order with 900 ms each, so at most about 4.5 s, and
     * the first port that accepts decides the key. Example: 8060 and 8001 refuse, 3000 accepts →
     * "lg". Only an open port is detected; the device's identity is not checked.
     */
    private void autoDetect() {
        String host = ip.getText().toString().trim();
        if (!TvWebSocket.privateIp(host)) { status("اكتب عنوان IPv4 محلي صحيح الأول، زي 192.168.1.20."); return; }
        status("جاري فحص الشبكة المحلية لتحديد نوع الشاشة (حوالي ٥ ثواني)...");
        worker.execute(() -> {
            int[] ports = {8060, 8001, 3000, 6466, 55000};
            String[] modes = {"roku", "samsung", "lg", "androidtv", "samsung_legacy"};
            String found = null;
            for (int index = 0; index < ports.length && found == null; index++) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, ports[index]), 900);
                    found = modes[index];
                } catch (Exception ignored) {}
            }
            String result = found;
            ui.post(() -> {
                if (closed) return;
                String message;
                if (result != null) {
                    int brandIndex = 0, selectedSeries = 0;
                    // The first brand/series whose key matches wins.
                    detected:
                    for (int brand = 0; brand < SER_KEYS.length; brand++) {
                        for (int serie = 0; serie < SER_KEYS[brand].length; serie++) {
                            if (SER_KEYS[brand][serie].equals(result)) {
                                brandIndex = brand;
                                selectedSeries = serie;
                                break detected;
                            }
                        }
                    }
                    // seriesBrand is set before the brand selection so the brand callback keeps
                    // the series list built here. The series pick then triggers the series
                    // listener, which invalidates any old connection.
                    seriesBrand = brandIndex;
                    brands.setSelection(brandIndex);
                    series.setAdapter(adapter(Arrays.asList(SER_NAMES[brandIndex])));
                    series.setSelection(selectedSeries);
                    message = "لقيت خدمة تحكم على العنوان. اتحدد النوع: " + SER_NAMES[brandIndex][selectedSeries] + ". راجعه واضغط ربط التليفزيون. ده كشف منفذ مش تأكيد للموديل.";
                } else {
                    message = "مفيش خدمة تحكم معروفة ظهرت على العنوان ده. تأكد إن الشاشة شغالة وعلى نفس الشبكة، أو استخدم الأشعة. ده مش دليل إن الشاشة مش متوافقة.";
                }
                status(message);
            });
        });
    }

    /**
     * For Android TV it runs AndroidTvDiscovery, whose results are [address, name] pairs, and
     * drops them if the target changed meanwhile. For all other keys it sends an SSDP multicast
     * search for media renderers on the worker and lists the private addresses that answer.
     */
    private void discover() {
        if (closed) return;
        if ("androidtv".equals(brand())) {
            invalidateTarget();
            int requestGeneration = generation;
            status("جاري بحث Android TV Remote محلي لمدة حوالي ٨ ثواني. ده مش فحص إنترنت ولا تأكيد توافق.");
            discovery = new AndroidTvDiscovery(activity, found -> {
                if (closed || requestGeneration != generation) return;
                discovery = null;
                if (found.isEmpty()) { status("مفيش خدمة أندرويد تي في ظهرت. ده مش دليل عدم التوافق؛ تأكد من نفس الشبكة وخدمة Android TV Remote أو اكتب IP يدويًا."); return; }
                String[] labels = new String[found.size()];
                // Shown as "name · address"; only element 0, the address, is copied into the
                // field.
                for (int index = 0; index < labels.length; index++) labels[index] = found.get(index)[1] + " · " + found.get(index)[0];
                activity.dialog().setTitle("أجهزة تعلن خدمة Android TV Remote")
                        .setItems(labels, (dialog, which) -> {
                            ip.setText(found.get(which)[0]);
                            status("اتحدد العنوان فقط. راجعه على التليفزيون واضغط ربط؛ الاسم المعلن مش إثبات هوية.");
                        }).setNegativeButton("إغلاق", null).show();
            });
            discovery.start();
            return;
        }
        status("جاري بحث SSDP محلي لمدة ٤ ثواني، مش فحص إنترنت...");
        worker.execute(() -> {
            Set<String> hosts = new TreeSet<>();
            try (DatagramSocket socket = new DatagramSocket()) {
                // The 600 ms receive timeout wakes the loop regularly so the 4-second deadline
                // below is checked.
                socket.setSoTimeout(600);
                byte[] request = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n".getBytes("US-ASCII");
                socket.send(new DatagramPacket(request, request.length, InetAddress.getByName("239.255.255.250"), 1900));
                long deadline = System.currentTimeMillis() + 4000;
                while (System.currentTimeMillis() < deadline) {
                    try {
                        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                        socket.receive(packet);
                        String address = packet.getAddress().getHostAddress();
                        if (TvWebSocket.privateIp(address)) hosts.add(address);
                    } catch (SocketTimeoutException ignored) {}
                }
            } catch (Exception ignored) {}
            ui.post(() -> {
                if (closed) return;
                if (hosts.isEmpty()) { status("مفيش أجهزة ظهرت في البحث. ده مش دليل إن الشاشة غير مدعومة؛ اكتب IP من إعداداتها."); return; }
                String[] list = hosts.toArray(new String[0]);
                activity.dialog().setTitle("أجهزة ردت في الشبكة، التوافق مش مؤكد")
                        .setItems(list, (dialog, which) -> {
                            ip.setText(list[which]);
                            status("اتحدد العنوان فقط. اختار نوع الشاشة واضغط ربط التليفزيون.");
                        }).setNegativeButton("إغلاق", null).show();
            });
        });
    }

    /**
     * The report contains only phone make and model, SDK level, IR presence, mode with protocol
     * key, the IR profile source and the last status. It includes no address, pin or key.
     */
    private String diagnostics() {
        return "DaldeVia Remote diagnostics\nالهاتف: " + Build.MANUFACTURER + " " + Build.MODEL +
                "\nAndroid SDK: " + Build.VERSION.SDK_INT + "\nIR emitter: " + hasIr +
                "\nالطريقة: " + (wifi ? "Wi-Fi " + brand() : "IR") + "\nملف IR: " +
                (selected == null ? "لا يوجد" : selected.optString("source")) +
                "\nآخر حالة: " + lastState + "\nالاستجابة الفعلية: يؤكدها المستخدم، وليست مقاسة من التطبيق.";
    }

    /**
     * closed is set first so queued callbacks stop touching views. invalidateTarget then closes
     * everything, and shutdownNow interrupts the worker, which ends a blocked awaitCode poll.
     */
    public void close() {
        closed = true;
        invalidateTarget();
        worker.shutdownNow();
    }
}
