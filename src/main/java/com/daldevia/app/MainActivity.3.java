/*
 * Builds the home screen as one vertical column of cards: screen-tool shortcuts, a hero card with
 * optional art and the booking and tracking buttons, contact numbers, this device's request
 * history, trust points, three how-it-works steps, daily tips and a FAQ accordion. Most of it is
 * built synchronously. The tips list is filled later from a background thread that calls Api.get,
 * falls back to a copy cached in SharedPreferences, and hands the result to fillTips on the main
 * thread through the ui handler. The FAQ keeps its tab and open-answer state in locals captured by
 * click listeners, and a tab is clicked in code once at the end so the panel starts filled.
 */
package com.daldevia.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Bound to the main looper so the tips worker thread can post its fillTips calls there, since
     * views may only be changed on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * homeView reads this through light(); if it is still null at that point, the
     * NullPointerException lands in the hero catch and the art is silently left out.
     */
    private Workflow workflow;
    /**
     * Reassigned to a new card on every homeView call, always before fillContactCard runs for that
     * card.
     */
    private LinearLayout contactCard;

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
        quick.addView(tv("تحكم بالأشعة تحت الحمراء أو واي فاي للأجهزة المتوافقة، مع اقتران وتشخيص واضح.", 11, -4735542, 0));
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
            hero.addView(art, new LinearLayout.LayoutParams(-1,
                dp((getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density
                    - 68) * 9f / 16f)));
            TextView cap = tv("تصميم توضيحي لمكونات الشاشة", 9, -6643541, 0);
            cap.setGravity(Gravity.LEFT);
            hero.addView(cap);
        } catch (Exception ignored) {
        }
        hero.addView(tv("شاشتك في أيد أمينة", 24, -855051, Typeface.BOLD));
        TextView hp = tv("طلب فحص منظم، تكلفة تراجعها بنفسك، ومتابعة واضحة لحد استلام شاشتك.", 14, -3552045, 0);
        hp.setPadding(0, dp(4), 0, dp(14));
        hero.addView(hp);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        Button book = primaryBtn("احجز دلوقتي");
        book.setOnClickListener(v -> show(1));
        Button track = ghostBtn("تابع طلبك");
        track.setTextSize(15);
        track.setOnClickListener(v -> show(2));
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(0, -2, 1f);
        bl.setMarginEnd(dp(8));
        row.addView(book, bl);
        row.addView(track, new LinearLayout.LayoutParams(0, -2, 1f));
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
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1f);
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
        trust.addView(tv("سجّل الأعراض من غير ما تفتح الشاشة. راجع التشخيص والتكلفة من متابعة الطلب، وخلّي قرار الإصلاح مبني على فحص فعلي وموافقتك. المركز ينسق معاك التفاصيل بعد مراجعة الحجز.", 13, -6643541, 0));
        col.addView(trust);

            // Daily tips — fetched and cached; the cached copy is shown when the fetch fails.
            LinearLayout tip = card();
            tip.addView(tv("نصائح اليوم للعناية بشاشتك", 16, -855051, Typeface.BOLD));
            tip.addView(tv("إرشادات للعناية اليومية والاستخدام الآمن للشاشة", 12, -6643541, 0));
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
            ft.addView(tv("اختار التصنيف واضغط على السؤال لعرض الإجابة", 11.5f, -6643541, 0));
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
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, dp(36));
                tp.setMargins(dp(3), 0, dp(3), 0);
                tabRow.addView(tab, tp);
                tabBtns.add(tab);

                // Each click rebuilds the whole panel from Content.FAQ instead of hiding the other
                // categories, so only the selected category's views exist at any time.
                tab.setOnClickListener(v -> {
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
                        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
                        ip.setMargins(0, dp(4), 0, dp(4));
                        item.setLayoutParams(ip);

                        LinearLayout head = new LinearLayout(this);
                        head.setGravity(Gravity.CENTER_VERTICAL);
                        head.setPadding(dp(12), dp(2), dp(12), dp(2));
                        TextView q = tv(qa[1], 13.5f, -855051, Typeface.BOLD);
                        q.setPadding(0, dp(8), 0, dp(8));
                        head.addView(q, new LinearLayout.LayoutParams(0, -2, 1));
                        // ＋ / − toggle glyph.
                        final TextView tog = tv("＋", 16, -2089434, Typeface.BOLD);
                        tog.setPadding(dp(8), 0, 0, 0);
                        head.addView(tog);

                        final TextView ans = tv(qa[2], 12.5f, -3552045, 0);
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
                });
            }
            // Select the first category on load.
            tabBtns.get(0).performClick();
            col.addView(faq);

        return wrap(col);
    }
}
