/*
 * Restyles an already-built remote-control screen in place. `apply` runs `build`, which finds the
 * screen's cards by their position under root and by reflection on named private fields of the
 * `RemoteScreen`. It then replaces backgrounds, paddings and margins, and inserts header rows,
 * numbered step rows and a tabbed compatibility block. Small factories (`box`, `panel`, `key3d`,
 * `glass`) make a new drawable on each call, and `styleKeys` and `ghost` put them on existing
 * buttons without touching their click listeners. The series spinner is hidden and mirrored by a
 * `Flow` of tappable chips, kept in step by a pre-draw callback. `build` removes and inserts
 * children by index, so it depends on the child order the screen build produced.
 */
package com.daldevia.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Remote UI re-style.
 *
 * Strategy: keep the original screen build intact, then reach into the
 * built view tree and dress it up.  Restyling is best-effort — any failure
 * leaves the screen as it was.
 */
final class RemoteRestyle {

    private RemoteRestyle() {
    }

    /**
     * Any Throwable from build, such as a missing reflected field or a failed cast, is swallowed
     * here, so the caller never sees it. Restyling stops at the step that threw.
     */
    static void apply(LinearLayout root, RemoteScreen s, MainActivity a) {
        try {
            build(root, s, a);
        } catch (Throwable ignored) {
            // best-effort: a failed restyle leaves the screen as it was
        }
    }

    /**
     * Reads a private field by name through reflection. getDeclaredField looks only at the runtime
     * class itself, not its superclasses. A missing name throws NoSuchFieldException, which
     * propagates up to apply.
     */
    private static Object field(Object o, String name) throws Exception {
        Field fld = o.getClass().getDeclaredField(name);
        fld.setAccessible(true);
        return fld.get(o);
    }

    /**
     * ARGB colours with alpha FF, so fully opaque. Elsewhere they are combined with masks that
     * keep the RGB and replace the alpha byte.
     */
    private static final int WHITE = 0xFFF2F3F5;
    private static final int SILVER = 0xFFD6D9DF;
    private static final int MUTED = 0xFFA3A8B3;
    private static final int GREEN = 0xFF3DDC84;
    private static final int AMBER = 0xFFFFB020;
    private static final int RED = 0xFFE01E26;
    private static final int RED_L = 0xFFFF5A63;

    /**
     * Rounded rectangle with a solid fill and a 1dp stroke. The radius is given in dp and
     * converted through a.dp.
     */
    private static GradientDrawable box(int fill, int stroke, float dp, MainActivity a) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(a.dp(dp));
        g.setStroke(a.dp(1), stroke);
        return g;
    }

    /** Card surface: faint top-lit plate + a soft red accent beam on top. */
    private static Drawable panel(MainActivity a) {
        // Base layer: a vertical gradient with a 24dp radius and a translucent white 1dp outline.
        GradientDrawable plate = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF1D2027, 0xFF111318});
        plate.setCornerRadius(a.dp(24));
        plate.setStroke(a.dp(1), 0x3DFFFFFF);
        GradientDrawable beam = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x00E01E26, RED, 0x00E01E26});
        beam.setCornerRadius(a.dp(2));
        // Layer 1, the beam, is inset 40dp from each side, pinned to the top and 3dp tall. This
        // gives a centred red line across the card's top edge that fades to transparent at both
        // ends.
        LayerDrawable ld = new LayerDrawable(new Drawable[]{plate, beam});
        ld.setLayerInset(1, a.dp(40), 0, a.dp(40), a.dp(0));
        ld.setLayerHeight(1, a.dp(3));
        ld.setLayerGravity(1, Gravity.TOP);
        return ld;
    }

    /** 3D key: raised body over a darker bottom lip,
     *  pushed down on press. */
    private static Drawable key3d(boolean accent, MainActivity a) {
        // The lip fills the whole bounds. The body is drawn over it, inset from the bottom, so
        // only a strip of the darker lip shows under the body.
        final int r = a.dp(14);
        GradientDrawable lip = new GradientDrawable();
        lip.setColor(accent ? 0xFF7A0A10 : 0xFF07080A);
        lip.setCornerRadius(r);
        GradientDrawable body = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                accent ? new int[]{0xFFFF4B54, 0xFFC4141C}
                        : new int[]{0xFF343842, 0xFF1C1F26});
        body.setCornerRadius(r);
        body.setStroke(a.dp(1), accent ? 0x44FFFFFF : 0x2BFFFFFF);
        LayerDrawable up = new LayerDrawable(new Drawable[]{lip, body});
        // The 4dp bottom inset leaves a 4dp band of lip visible below the raised body.
        up.setLayerInset(1, 0, 0, 0, a.dp(4));

        GradientDrawable pressedBody = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                accent ? new int[]{0xFFC4141C, 0xFFA30F16}
                        : new int[]{0xFF1C1F26, 0xFF2A2D36});
        pressedBody.setCornerRadius(r);
        LayerDrawable down = new LayerDrawable(new Drawable[]{lip, pressedBody});
        // In the pressed state the body moves 3dp down (top inset 3, bottom inset 1), which reads
        // as the key sinking into its lip.
        down.setLayerInset(1, 0, a.dp(3), 0, a.dp(1));
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first state set that matches. The pressed entry must come
        // before the empty set, because the empty set matches every state.
        states.addState(new int[]{android.R.attr.state_pressed}, down);
        states.addState(new int[]{}, up);
        return states;
    }

    /**
     * Re-skins every Button under the view as a 3D key — keeps the original
     * buttons, their sizes/layout and click handlers, only swaps the face.
     * Red accent for the main actions, neutral graphite for the rest.
     */
    private static void styleKeys(View v, MainActivity a) {
        if (v instanceof Button) {
            Button b = (Button) v;
            CharSequence t = b.getText();
            // Uses the red accent face when the button text contains any of three fixed Arabic
            // words. Any other text, or null text, gets the graphite face.
            boolean accent = t != null
                    && (t.toString().contains("موافق") || t.toString().contains("طاقة")
                    || t.toString().contains("تشغيل"));
            b.setBackground(key3d(accent, a));
            b.setTextColor(WHITE);
            b.setAllCaps(false);
            // The bottom padding is larger than the top by 4dp, matching the lip band, so the
            // label stays centred on the raised body.
            b.setPadding(a.dp(2), a.dp(4), a.dp(2), a.dp(8));
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                styleKeys(g.getChildAt(i), a);
            }
        }
    }

    /** Numbered step row. */
    private static View step(MainActivity a, String num, String text) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // A 28dp circle holding the step number, drawn with a red vertical gradient in OVAL shape,
        // followed by the step text.
        TextView n = a.tv(num, 13, WHITE, Typeface.BOLD);
        n.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFF4B54, 0xFFB5121A});
        circle.setShape(GradientDrawable.OVAL);
        n.setBackground(circle);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(a.dp(28), a.dp(28));
        np.setMarginEnd(a.dp(10));
        row.addView(n, np);
        row.addView(a.tv(text, 14.5f, WHITE, Typeface.BOLD));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = a.dp(18);
        row.setLayoutParams(lp);
        return row;
    }

    /**
     * Flat key face for secondary buttons. The pressed state flips the gradient and strengthens
     * the outline alpha from 0x33 to 0x66. The pressed entry is listed first for the same
     * first-match reason as in key3d.
     */
    private static StateListDrawable glass(MainActivity a) {
        GradientDrawable norm = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF272B33, 0xFF16181D});
        norm.setCornerRadius(a.dp(14));
        norm.setStroke(a.dp(1), 0x33FFFFFF);
        GradientDrawable press = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF16181D, 0xFF1D2027});
        press.setCornerRadius(a.dp(14));
        press.setStroke(a.dp(1), 0x66FFFFFF);
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_pressed}, press);
        s.addState(new int[]{}, norm);
        return s;
    }

    /**
     * Shared card treatment: the panel drawable, 18dp padding on every side and a 6dp elevation
     * shadow.
     */
    private static void cardStyle(LinearLayout c, MainActivity a) {
        c.setBackground(panel(a));
        c.setPadding(a.dp(18), a.dp(18), a.dp(18), a.dp(18));
        c.setElevation(a.dp(6));
    }

    private static TextView label(MainActivity a, String s) {
        TextView t = a.tv(s, 13.5f, SILVER, Typeface.BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = a.dp(14);
        lp.bottomMargin = a.dp(2);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Clears the spinner's padding and gives it full-width LinearLayout params with an 8dp top
     * margin. This replaces any existing params, so the spinner is expected to sit in a
     * LinearLayout.
     */
    private static void spinner(Spinner s, MainActivity a) {
        s.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = a.dp(8);
        s.setLayoutParams(lp);
    }

    /**
     * Gives a button the glass face and a 48dp minimum height. Margins change only when its params
     * are already LinearLayout params. Otherwise the layout is left as it is.
     */
    private static void ghost(Button b, MainActivity a) {
        b.setBackground(glass(a));
        b.setAllCaps(false);
        b.setMinHeight(a.dp(48));
        b.setMinimumHeight(a.dp(48));
        ViewGroup.LayoutParams lp = b.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).setMargins(a.dp(4), a.dp(8), a.dp(4), 0);
        }
    }

    private static View chip(MainActivity a, String s, int color) {
        TextView t = a.tv(s, 12, SILVER, Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        t.setPadding(a.dp(12), a.dp(6), a.dp(12), a.dp(6));
        // Keeps the colour's RGB and sets a low alpha for the fill and a higher one for the
        // stroke. For GREEN 0xFF3DDC84 the fill is 0x1F3DDC84 and the stroke is 0x593DDC84.
        t.setBackground(box((color & 0x00FFFFFF) | 0x1F000000, (color & 0x00FFFFFF) | 0x59000000, 12, a));
        return t;
    }

    /**
     * One connection-type card: icon pill, title,
     * and wrapping pill chips under it.
     */
    private static View typeCard(MainActivity a, String emoji, String title,
                                 String sub, int color, String[] items, String footnote) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF1B1E25, 0xFF13161B});
        bg.setCornerRadius(a.dp(18));
        // Card outline is the type colour at alpha 0x55.
        bg.setStroke(a.dp(1), (color & 0x00FFFFFF) | 0x55000000);
        c.setBackground(bg);
        c.setPadding(a.dp(14), a.dp(14), a.dp(14), a.dp(14));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.topMargin = a.dp(10);
        c.setLayoutParams(cp);

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView icon = a.tv(emoji, 18, WHITE, Typeface.NORMAL);
        icon.setGravity(Gravity.CENTER);
        // Gradient from the opaque colour to a darker copy made by clearing bits 0x4F in each
        // channel. For GREEN this runs from 0xFF3DDC84 to 0xFF309080.
        GradientDrawable pill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{(color & 0x00FFFFFF) | 0xFF000000,
                        ((color & 0x00FFFFFF) | 0xFF000000) & ~0x4F4F4F});
        pill.setCornerRadius(a.dp(12));
        icon.setBackground(pill);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(a.dp(42), a.dp(42));
        ip.setMarginEnd(a.dp(12));
        head.addView(icon, ip);
        LinearLayout tcol = new LinearLayout(a);
        tcol.setOrientation(LinearLayout.VERTICAL);
        tcol.addView(a.tv(title, 15, color, Typeface.BOLD));
        // sub and footnote are optional and their rows are skipped when null. items must be
        // non-null, though it may be empty.
        if (sub != null) {
            TextView s = a.tv(sub, 11.5f, MUTED, Typeface.NORMAL);
            s.setPadding(0, a.dp(3), 0, 0);
            tcol.addView(s);
        }
        head.addView(tcol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        c.addView(head);

        // Chips wrap inside a Flow with an 8dp gap, and each chip is tinted from the card colour.
        Flow chips = new Flow(a, a.dp(8));
        chips.setPadding(0, a.dp(12), 0, 0);
        for (int i = 0; i < items.length; i++) {
            chips.addView(chip(a, items[i], color));
        }
        c.addView(chips, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (footnote != null) {
            TextView n = a.tv(footnote, 11.5f, MUTED, Typeface.NORMAL);
            n.setLineSpacing(0, 1.2f);
            n.setPadding(0, a.dp(10), 0, 0);
            c.addView(n);
        }
        return c;
    }

    /** "الأجهزة المتوافقة" with a tab bar switching between the
     *  3 connection-type cards. */
    private static LinearLayout info(MainActivity a) {
        LinearLayout host = new LinearLayout(a);
        host.setOrientation(LinearLayout.VERTICAL);
        host.addView(a.tv("الأجهزة المتوافقة", 16, WHITE, Typeface.BOLD));
        final String[] labels = {"واي فاي", "أشعة IR", "مش مدعوم"};
        final int[] colors = {GREEN, AMBER, RED_L};
        View wifi = typeCard(a, "📶", "واي فاي", null, GREEN,
                new String[]{"سامسونج (سمارت وقديم)", "إل جي (ويب أو إس)",
                        "أندرويد / جوجل تي في", "روكو"},
                "أندرويد / جوجل تي في محتاج خدمة Android TV Remote.");
        View irCard = typeCard(a, "📡", "أشعة تحت الحمراء IR",
                "الشاشات العادية (بلازما / LED غير سمارت)", AMBER,
                new String[]{"مرسل IR في الهاتف", "الريموت الأصلي"},
                "مكتبة IR مفيهاش أكواد تورنادو أو فريش أو يونيون إير.");
        View unsupportedCard = typeCard(a, "🚫", "مش مدعوم", null, RED_L,
                new String[]{"فاير تي في", "هايسنس VIDAA", "فيزيو", "بلوتوث", "HDMI-CEC"}, null);
        final View[] cards = {wifi, irCard, unsupportedCard};

        // One-element arrays hold the selected tab and the apply routine, because the anonymous
        // classes can only capture effectively final locals.
        final int[] sel = {0};
        final TextView[] tabs = new TextView[3];
        LinearLayout tabbar = new LinearLayout(a);
        tabbar.setBackground(box(0xFF0E1014, 0x2EFFFFFF, 16, a));
        tabbar.setPadding(a.dp(4), a.dp(4), a.dp(4), a.dp(4));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = a.dp(12);
        // The tab listeners are created before apply[0] is assigned. apply[0] is set and run
        // below, before the view is returned, so no click can reach a null runnable.
        final Runnable[] apply = new Runnable[1];
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            TextView t = a.tv(labels[i], 12.5f, MUTED, Typeface.BOLD);
            t.setGravity(Gravity.CENTER);
            t.setPadding(a.dp(4), a.dp(10), a.dp(4), a.dp(10));
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sel[0] = idx;
                    apply[0].run();
                }
            });
            tabs[i] = t;
            tabbar.addView(t, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Redraws all three tabs from sel[0]. The selected tab gets white text and a box tinted
        // with its colour, and only its card is VISIBLE. The other tabs lose their background and
        // their cards are GONE, so they take no space.
        apply[0] = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 3; i++) {
                    boolean on = i == sel[0];
                    tabs[i].setTextColor(on ? WHITE : MUTED);
                    tabs[i].setBackground(on
                            ? box((colors[i] & 0x00FFFFFF) | 0x33000000,
                            (colors[i] & 0x00FFFFFF) | 0x99000000, 12, a)
                            : null);
                    cards[i].setVisibility(on ? View.VISIBLE : View.GONE);
                }
            }
        };
        host.addView(tabbar, tp);
        for (int i = 0; i < 3; i++) {
            host.addView(cards[i]);
        }
        // The initial run selects tab 0 and leaves only the first card shown.
        apply[0].run();

        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.bottomMargin = a.dp(4);
        host.setLayoutParams(hp);
        return host;
    }

    private static void build(LinearLayout root, RemoteScreen s, MainActivity a) throws Exception {
        // --- header card → icon header + subtitle ---
        LinearLayout header = (LinearLayout) root.getChildAt(0);
        {
            // Assumes root's first child is the header LinearLayout. Any other type fails the cast
            // and stops build.
            cardStyle(header, a);
            header.getChildAt(0);
            // Drops the header's original first child and puts the icon and title block in its
            // place at index 0. The children after it therefore keep their indices.
            header.removeViewAt(0);
            LinearLayout hb = new LinearLayout(a);
            hb.setOrientation(LinearLayout.VERTICAL);
            LinearLayout top = new LinearLayout(a);
            top.setGravity(Gravity.CENTER_VERTICAL);
            TextView mark = a.tv("📺", 22, WHITE, Typeface.NORMAL);
            mark.setGravity(Gravity.CENTER);
            GradientDrawable mb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFFFF4B54, 0xFFB5121A});
            mb.setCornerRadius(a.dp(14));
            mark.setBackground(mb);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(a.dp(46), a.dp(46));
            mp.setMarginEnd(a.dp(14));
            top.addView(mark, mp);
            top.addView(a.tv("ريموت شاشتك", 22, WHITE, Typeface.BOLD), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            hb.addView(top);
            TextView sub = a.tv("تحكم محلي للأجهزة المتوافقة. اربط الأول، وبعده جرّب زر الصوت.",
                    13, SILVER, Typeface.NORMAL);
            sub.setLineSpacing(0, 1.3f);
            sub.setPadding(a.dp(14), a.dp(10), a.dp(14), a.dp(10));
            sub.setBackground(box(0x1AE01E26, 0x33E01E26, 14, a));
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sp.topMargin = a.dp(14);
            hb.addView(sub, sp);
            header.addView(hb, 0, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // header's button row → glass
        {
            // Index 1 is still the header's original second child, because one view was removed
            // from index 0 and one was added there.
            View row = header.getChildAt(1);
            if (row instanceof LinearLayout) {
                LinearLayout r = (LinearLayout) row;
                for (int i = 0; i < r.getChildCount(); i++) {
                    if (r.getChildAt(i) instanceof Button) {
                        ghost((Button) r.getChildAt(i), a);
                    }
                }
            }
        }

        // --- connection card → label + glass buttons ---
        {
            LinearLayout conn = (LinearLayout) root.getChildAt(1);
            cardStyle(conn, a);
            conn.setPadding(a.dp(18), a.dp(14), a.dp(18), a.dp(14));
            // Inserting the label at index 0 shifts the original first row to index 1, which is
            // why the next line reads child 1.
            conn.addView(a.tv("طريقة الاتصال", 13.5f, SILVER, Typeface.BOLD), 0);
            View row = conn.getChildAt(1);
            if (row instanceof LinearLayout) {
                LinearLayout r = (LinearLayout) row;
                for (int i = 0; i < r.getChildCount(); i++) {
                    if (r.getChildAt(i) instanceof Button) {
                        ghost((Button) r.getChildAt(i), a);
                    }
                }
            }
        }
        // --- IR card ---
        LinearLayout irBox = (LinearLayout) field(s, "irBox");
        // The IR card is found through the screen's private field rather than by position.
        cardStyle(irBox, a);
        // Called before the button loop below, so that loop restyles whatever Button children
        // irBox holds once this call returns.
        IrSearch.attach(s, a, irBox);
        spinner((Spinner) field(s, "models"), a);
        EditText search = (EditText) field(s, "search");
        search.setBackground(box(0xFF0A0B0E, 0x40FFFFFF, 14, a));
        // Replaces the search field's params with a fixed 52dp height. The cast on the next line
        // is valid because LinearLayout params were just set.
        search.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, a.dp(52)));
        ((LinearLayout.LayoutParams) search.getLayoutParams()).topMargin = a.dp(12);

        // IR buttons → glass
        for (int i = 0; i < irBox.getChildCount(); i++) {
            // Only direct Button children of irBox get the glass face. Buttons nested deeper are
            // not visited.
            if (irBox.getChildAt(i) instanceof Button) {
                ghost((Button) irBox.getChildAt(i), a);
            }
        }

        // --- Wi-Fi card ---
        final LinearLayout wifiBox = (LinearLayout) field(s, "wifiBox");
        // Removes the Wi-Fi card's first row and inserts the tabbed compatibility block from info
        // at the top in its place.
        cardStyle(wifiBox, a);
        // replace the first row with the compatible-info block
        wifiBox.removeViewAt(0);
        wifiBox.addView(info(a), 0);

        // واي فاي path → numbered steps
        final Spinner brands = (Spinner) field(s, "brands");
        final Spinner series = (Spinner) field(s, "series");
        // Each step row goes at the spinner's current index, which pushes the spinner down one
        // slot. The series index is read only after the first insertion, so both step rows land
        // directly above their spinners.
        int bi = wifiBox.indexOfChild(brands);
        wifiBox.addView(step(a, "١", "اختار الماركة"), bi);
        spinner(brands, a);
        int si = wifiBox.indexOfChild(series);
        wifiBox.addView(step(a, "٢", "اختار الموديل أو السلسلة"), si);
        spinner(series, a);
        // keep the invisible spinner in the tree: it doubles as the data
        // source + stores the selection. The user picks by tapping the chips below.
        series.setAlpha(0f);
        // The series spinner stays attached but is transparent, invisible and only 2 pixels tall.
        // It keeps its adapter and selection, and the chips below drive it.
        series.setBackground(null);
        series.setVisibility(View.INVISIBLE);
        series.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 2));
        ((LinearLayout.LayoutParams) series.getLayoutParams()).topMargin = 0;
        
        final Flow seriesChips = new Flow(a, a.dp(8));
        seriesChips.setPadding(0, a.dp(10), 0, 0);
        // The chip row goes immediately after the hidden series spinner.
        wifiBox.addView(seriesChips, wifiBox.indexOfChild(series) + 1,
        new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // Cache of what was last rendered: adapter identity, item count and selected position.
        // Comparing against it lets the per-frame sync do nothing when nothing has changed.
        final Object[] seen = {null, -1, -1}; // adapter, count, selection
        final Runnable sync = new Runnable() {
            @Override
            public void run() {
                try {
                    // A null adapter counts as zero items, which clears all chips.
                    SpinnerAdapter adapter = series.getAdapter();
                    int count = adapter == null ? 0 : adapter.getCount();
                    int sel = series.getSelectedItemPosition();
                    // The chips are rebuilt when a different adapter object appears or its count
                    // changes. For example, a new three-item adapter produces three chips labelled
                    // with String.valueOf of each item.
                    if (seen[0] != adapter || (Integer) seen[1] != count) {
                        seen[0] = adapter;
                        seen[1] = count;
                        // -2 never equals a selected position, because positions are at least -1.
                        // This forces the highlight pass below to run after every rebuild.
                        seen[2] = -2;
                        seriesChips.removeAllViews();
                        for (int i = 0; i < count; i++) {
                            final int idx = i;
                            TextView chip = a.tv(String.valueOf(adapter.getItem(i)), 12.5f,
                            SILVER, Typeface.BOLD);
                            chip.setGravity(Gravity.CENTER);
                            chip.setLineSpacing(0, 1.15f);
                            chip.setPadding(a.dp(14), a.dp(9), a.dp(14), a.dp(9));
                            chip.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Tapping a chip only changes the spinner's selection. The
                                    // next pre-draw sync sees the new position and moves the
                                    // highlight.
                                    series.setSelection(idx);
                                }
                            });
                            seriesChips.addView(chip);
                        }
                    }
                    // The highlight is repainted only when the selection changes. The chip at
                    // index sel gets white text and a red box, the others get muted text and a
                    // dark box. When sel is -1, no chip is highlighted.
                    if ((Integer) seen[2] != sel) {
                        seen[2] = sel;
                        for (int i = 0; i < seriesChips.getChildCount(); i++) {
                            TextView chip = (TextView) seriesChips.getChildAt(i);
                            boolean on = i == sel;
                            chip.setTextColor(on ? WHITE : MUTED);
                            chip.setBackground(on ? box(0x33E01E26, 0xCCE01E26, 14, a)
                            : box(0xFF14171C, 0x33FFFFFF, 14, a));
                        }
                    }
                } catch (Throwable ignored) {
                    // cosmetic only — never break the remote
                }
            }
        };
        // Runs once straight away so the chips exist before the first frame.
        sync.run();
        // Syncs before every draw of the chip row's view tree, picking up adapter changes made
        // elsewhere. Returning true lets the draw go ahead.
        seriesChips.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                sync.run();
                return true;
            }
        });

        // remaining buttons → glass
        for (int i = 0; i < wifiBox.getChildCount(); i++) {
            // This pass runs after the info block and step rows were inserted. Those are not
            // Buttons, so only the card's own direct Button children are restyled.
            if (wifiBox.getChildAt(i) instanceof Button) {
                ghost((Button) wifiBox.getChildAt(i), a);
            }
        }
        // IP field → glass style
        EditText ip = (EditText) field(s, "ip");
        // Same fixed 52dp input style as the search field, with a 10dp top margin.
        ip.setBackground(box(0xFF0A0B0E, 0x40FFFFFF, 14, a));
        ip.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, a.dp(52)));
        ((LinearLayout.LayoutParams) ip.getLayoutParams()).topMargin = a.dp(10);

        // --- control panel card → icon-pill header + 3D keys ---
        LinearLayout controlCard = (LinearLayout) field(s, "controlCard");
        // The icon and title header goes in as the card's first child, above its existing
        // contents.
        cardStyle(controlCard, a);
        {
            LinearLayout head = new LinearLayout(a);
            head.setGravity(Gravity.CENTER_VERTICAL);
            TextView hi = a.tv("🎛", 16, WHITE, Typeface.NORMAL);
            hi.setGravity(Gravity.CENTER);
            GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFFFF4B54, 0xFFB5121A});
            hb.setCornerRadius(a.dp(12));
            hi.setBackground(hb);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(a.dp(38), a.dp(38));
            hp.setMarginEnd(a.dp(12));
            head.addView(hi, hp);
            head.addView(a.tv("لوحة التحكم", 17, WHITE, Typeface.BOLD));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.bottomMargin = a.dp(10);
            controlCard.addView(head, 0, cp);
        }
        // Every Button anywhere under these two containers becomes a 3D key. Labels that match an
        // accent word get the red face.
        styleKeys((View) field(s, "keyBox"), a);
        styleKeys((View) field(s, "extrasBox"), a);

        // last card at the bottom gets the card style too
        View last = root.getChildAt(root.getChildCount() - 1);
        // Styles root's last child as a card, unless it is the header itself, which happens when
        // root has a single child.
        if (last instanceof LinearLayout && last != header) {
            cardStyle((LinearLayout) last, a);
        }
    }

    /** Simple wrapping flow layout for chips. */
    static final class Flow extends ViewGroup {
        /**
         * Horizontal and vertical spacing between chips, in pixels.
         */
        private final int gap;

        Flow(Context ctx, int gap) {
            super(ctx);
            this.gap = gap;
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // Usable width is the spec size minus horizontal padding. Each child is measured with
            // at most that width and an unspecified height.
            int w = MeasureSpec.getSize(wSpec) - getPaddingLeft() - getPaddingRight();
            int x = 0, y = 0, row = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                c.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                        MeasureSpec.UNSPECIFIED);
                int cw = c.getMeasuredWidth();
                int ch = c.getMeasuredHeight();
                // Wraps to a new row when the chip would overflow, except at the start of a row. A
                // chip wider than the row is still placed there alone. For example, with w=300,
                // gap=8 and chips 120, 120 and 100 wide: x goes 128, then 256, and the third chip
                // wraps because 356 is greater than 300.
                if (x > 0 && x + cw > w) {
                    y += row + gap;
                    x = 0;
                    row = 0;
                }
                x += cw + gap;
                row = Math.max(row, ch);
            }
            // Height is all completed rows with their gaps, plus the last row's tallest chip and
            // the vertical padding. Width is the full spec size.
            setMeasuredDimension(MeasureSpec.getSize(wSpec), y + row + getPaddingTop() + getPaddingBottom());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l - getPaddingLeft() - getPaddingRight();
            // RTL: chips fill from the right edge
            boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // Repeats the wrapping walk from onMeasure so the rows match the measured height.
            int x = 0, y = getPaddingTop(), row = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                int cw = c.getMeasuredWidth();
                int ch = c.getMeasuredHeight();
                if (x > 0 && x + cw > w) {
                    y += row + gap;
                    x = 0;
                    row = 0;
                }
                // In RTL, x counts from the right edge. For example, with w=300, the first
                // 120-wide chip starts at paddingLeft + 180.
                int pos = getPaddingLeft() + (rtl ? w - x - cw : x);
                c.layout(pos, y, pos + cw, y + ch);
                x += cw + gap;
                row = Math.max(row, ch);
            }
        }
    }
}
