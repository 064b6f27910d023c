/*
 * Runs a tabbed repair-booking app around a chat bot that turns keywords and "#" commands into
 * reply bubbles, chips or tab switches. Live working hours and tracking status are fetched on
 * worker threads and posted back through the main-thread handler. The booking form is saved as a
 * JSON draft in the "sf" preferences on pause, and restoreDraft writes it back into the widgets.
 * applyAccessPreferences rebuilds the header, label sizes and background from the workflow
 * settings, then re-shows the current tab and replays any open tracking lookup.
 */
package com.daldevia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Bound to the main looper, so worker threads post their view updates here; views may only be
     * touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private JSONObject cfg;

    private LinearLayout appRoot;
    private LinearLayout appHeader;
    private int currentTab = 0;
    /**
     * One label per bottom tab; applyAccessPreferences rescales and refits all six, so every slot
     * must be filled before it runs.
     */
    private TextView[] navLabels = new TextView[6];

    private ScrollView botScroll;
    /**
     * Set only after the bot asks for a tracking code; each botHandle call clears it first.
     */
    private boolean botAwaitingToken = false;
    /**
     * The hours lookup captures this value and writes its reply only if it is unchanged when the
     * reply arrives, so a stale reply is dropped once it moves.
     */
    private int botAiSeq = 0;
    private AccountScreen accountScreen;
    private RemoteScreen remoteScreen;
    private Workflow workflow;

    private EditText trackInput;
    /**
     * Remembered so applyAccessPreferences can refill the track tab and repeat the lookup after
     * rebuilding the screen.
     */
    private String trackToken = "";

    // Booking form
    private EditText fName;
    private EditText fPhone;
    private Spinner fDevice;
    private Spinner fDeviceType;
    private EditText fIssue;
    private EditText fAddress;
    private EditText fLandmark;
    private EditText fPreferred;
    private RadioGroup paymentGroup;
    /**
     * Compared against each payment radio button's tag when a draft is restored.
     */
    private String currentPayment = "cash";
    /**
     * Null means no map pin; the draft stores lat and lng only when pinLat is set.
     */
    private Double pinLat;
    private Double pinLng;
    private String bookKey;
    /**
     * One-shot flag: the next preserveDraft call resets it and skips saving.
     */
    private boolean clearBookingDraft = false;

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
        new Thread(() -> { try { String tr = Api.get("/api/track/" + token, null);
            JSONObject o = new JSONObject(tr); final String id = o.optString("requestId"); final String status = o.optString("status"); final String dev = o.optString("device"); final boolean paid = o.optJSONObject("payment") != null && o.optJSONObject("payment").optBoolean("confirmed");
            ui.post(() -> { bubble(false, "طلبك " + id + " (" + dev + ")\nالحالة الحالية: " + statusLabel(status) + "\n" + (paid ? "تم تأكيد استلام المبلغ." : "المركز لم يؤكد استلام المبلغ بعد.")); chips(new String[]{"عرض التفاصيل"}, new String[]{"#track:" + token}); quickChips(); }); }
        catch (Exception e) { ui.post(() -> { bubble(false, rep("track_notfound", "الكود ده مش صحيح. تأكد إنه ١٢ خانة زي ما وصلك وقت الحجز وحاول تاني.")); quickChips(); }); } }).start();
    }

    /**
     * Saves only while the booking tab is showing and the form has been built. Spinners are stored
     * as positions, and apply() writes asynchronously.
     */
    void preserveDraft() { if (clearBookingDraft) { clearBookingDraft = false; return; } if (currentTab != 1 || fName == null || fPreferred == null) return; try { JSONObject d = new JSONObject(); d.put("name", s(fName)); d.put("phone", s(fPhone)); d.put("device", fDevice.getSelectedItemPosition()); d.put("deviceType", fDeviceType.getSelectedItemPosition()); d.put("issue", s(fIssue)); d.put("address", s(fAddress)); d.put("landmark", s(fLandmark)); d.put("preferred", s(fPreferred)); d.put("payment", currentPayment); if (pinLat != null) { d.put("lat", pinLat); d.put("lng", pinLng); } SharedPreferences.Editor editor = getSharedPreferences("sf", 0).edit().putString("bookingDraft", d.toString()); if (bookKey != null) editor.putString("draftClientKey", bookKey); editor.apply(); } catch (Exception ignored) {} }
    /**
     * An absent draft parses from "{}" and returns at once. deviceType is clamped to 0–6 and
     * device to 0–5; the device spinner shows only for type 0. An exception drops the remaining
     * fields.
     */
    private void restoreDraft() { try { JSONObject d = new JSONObject(getSharedPreferences("sf", 0).getString("bookingDraft", "{}")); if (d.length() == 0) return; fName.setText(d.optString("name")); fPhone.setText(d.optString("phone")); int type = Math.max(0, Math.min(6, d.optInt("deviceType"))); fDeviceType.setSelection(type); fDevice.setVisibility(type == 0 ? View.VISIBLE : View.GONE); fDevice.setSelection(Math.max(0, Math.min(5, d.optInt("device")))); fIssue.setText(d.optString("issue")); fAddress.setText(d.optString("address")); fLandmark.setText(d.optString("landmark")); fPreferred.setText(d.optString("preferred")); String payment = d.optString("payment", "cash"); for (int i = 0; i < paymentGroup.getChildCount(); i++) { RadioButton rb = (RadioButton) paymentGroup.getChildAt(i); if (payment.equals(rb.getTag())) rb.setChecked(true); } if (d.has("lat")) { pinLat = d.optDouble("lat"); pinLng = d.optDouble("lng"); } } catch (Exception ignored) {} }

    /**
     * The new header goes back in at index 0 so it stays on top. The token is read before show()
     * so it can be replayed afterward. Label fitting is posted so it runs after layout has
     * measured the labels.
     */
    void applyAccessPreferences() { appRoot.removeView(appHeader); appRoot.addView(appHeader = header(), 0); for (TextView navigationLabel : navLabels) navigationLabel.setTextSize(workflow.scale() * 11f); View root = findViewById(android.R.id.content); if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0) ((ViewGroup) root).getChildAt(0).setBackground(new CinematicBackground(workflow.light())); String token = currentTab == 2 ? trackToken : ""; show(currentTab); appRoot.post(() -> { for (TextView navigationLabel : navLabels) fitNavLabel(navigationLabel); }); if (currentTab == 2 && !token.isEmpty()) { trackInput.setText(token); doTrack(token); } }

    @Override
    protected void onPause() { preserveDraft(); super.onPause(); }
    @Override
    protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request == 41) workflow.photoResult(result, data); }
    @Override
    protected void onDestroy() { if (remoteScreen != null) remoteScreen.close(); if (accountScreen != null) accountScreen.close(); super.onDestroy(); }
    @Override
    public void onBackPressed() { if (currentTab >= 5) { show(0); } else super.onBackPressed(); }
}
