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
package com.daldevia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Bound to the main looper, so background threads post all view changes here; views may only
     * be touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * applyConfig compares this to 0 and 4 to decide whether the visible tab needs redrawing.
     */
    private int currentTab = 0;

    /**
     * Stays null until the config fetch succeeds, and statusLabel falls back to its built-in
     * labels while it is null.
     */
    private JSONObject cfg;
    private Workflow workflow;

    // واجهة التتبع
    private EditText trackInput;

    /**
     * Clears y and rebuilds it: a horizontal strip of numbered pills, one per tip, then a card
     * showing one tip with previous, copy and next buttons, then an optional note. Every control
     * changes idx[0] and runs refresh, which redraws the header, body, enabled states and all pill
     * styles. With an empty tip list only the note is added, and only if it is not null.
     */
    private void fillTips(LinearLayout y, List<String> tips, String mediaNote) {
        y.removeAllViews();
        if (!tips.isEmpty()) {
            HorizontalScrollView sc = new HorizontalScrollView(this); sc.setHorizontalScrollBarEnabled(false);
            LinearLayout row = new LinearLayout(this); sc.addView(row); y.addView(sc);
            LinearLayout c = col(); c.setPadding(dp(14), dp(14), dp(14), dp(14));
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF30191F, 0xFF14171E}); bg.setCornerRadius(dp(16)); bg.setStroke(dp(1), 0xFF54323B); c.setBackground(bg); c.setElevation(dp(5));
            TextView head = tv("", 12, 0xFFFFA4A8, Typeface.BOLD), body = tv("", 15, 0xFFF2F3F5, Typeface.NORMAL); body.setLineSpacing(dp(4), 1);
            c.addView(head); c.addView(body);
            LinearLayout nav = new LinearLayout(this);
            Button prev = ghostBtn("\u0627\u0644\u0633\u0627\u0628\u0642"), copy = ghostBtn("نسخ"), next = ghostBtn("التالي");
            nav.addView(prev, new LinearLayout.LayoutParams(0, -2, 1)); nav.addView(copy, new LinearLayout.LayoutParams(0, -2, 1)); nav.addView(next, new LinearLayout.LayoutParams(0, -2, 1));
            c.addView(nav);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.topMargin = dp(12); y.addView(c, cp);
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
                { Button b = ghostBtn(tipTopic(tips.get(i)) + " \u00b7 " + (i + 1)); b.setTextSize(12); b.setTextDirection(View.TEXT_DIRECTION_RTL); b.setPadding(dp(14), 0, dp(14), 0); b.setMinWidth(0); b.setMinimumWidth(0); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(48)); lp.setMarginEnd(dp(5)); row.addView(b, lp); pills.add(b); final int k = i; b.setOnClickListener(v -> { idx[0] = k; refresh.run(); }); }
            // Copy puts the tip now on screen on the clipboard. The closing refresh.run() draws
            // the first tip before any tap.
            copy.setOnClickListener(v -> { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("نصيحة ديفايس هب", tips.get(idx[0]))); Toast.makeText(this, "اتنسخت النصيحة.", Toast.LENGTH_SHORT).show(); }); prev.setOnClickListener(v -> { idx[0]--; refresh.run(); }); next.setOnClickListener(v -> { idx[0]++; refresh.run(); }); refresh.run(); } if (mediaNote != null) { TextView n = tv(mediaNote, 11, 0xFF9AA0AB, Typeface.NORMAL); LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2); np.topMargin = dp(8); y.addView(n, np); }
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
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(dp(16), dp(8), dp(16), dp(8)); c.setLayoutParams(lp); return c;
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
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(10); e.setLayoutParams(lp); return e;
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
            row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1)); TextView st = tv("...", 12.5f, 0xFFFFC107, Typeface.BOLD); row.addView(st);
            // Switches to tab 2 first, then fills the tracking field with the saved token and
            // starts tracking it.
            row.setOnClickListener(v -> { show(2); trackInput.setText(ref); doTrack(ref); });
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2); rp.topMargin = dp(6); box.addView(row, rp);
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
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.setMargins(dp(5), dp(4), dp(5), dp(4)); s.setLayoutParams(lp); s.setPadding(dp(6), dp(14), dp(6), dp(12));
            TextView a = tv(it[0], 15, 0xFFF2F3F5, Typeface.BOLD); a.setGravity(Gravity.CENTER); s.addView(a);
            // Captions carry their own line breaks and are capped at two lines.
            TextView b = tv(it[1], 11, 0xFF9AA0AB, Typeface.NORMAL); b.setGravity(Gravity.CENTER); b.setMaxLines(2); b.setPadding(0, dp(4), 0, 0); s.addView(b); row.addView(s); } return row;
    }

}
