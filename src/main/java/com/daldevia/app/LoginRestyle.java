/*
 * Re-skins an existing login screen in place by finding the header, form, social and tray groups
 * of a LinearLayout by their shape rather than by id. It detaches the views it keeps, restyles
 * them, and rebuilds the root in a fixed order with new hero, divider and footnote views. apply is
 * the only entry point, and it wraps build so any Throwable raised while building is caught and
 * ignored. The static reduce flag, read from preferences, is state shared between build and
 * MonitorView: build skips the entrance animation when it is set, and MonitorView skips its
 * looping animation when it is set. Drawable factories and small custom-drawn views supply every
 * new visual.
 */
package com.daldevia.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Login screen restyle.
 *
 * Purely cosmetic: re-skins and re-arranges the login screen's existing view
 * tree. Any failure is swallowed, leaving the default-styled screen.
 */
final class LoginRestyle {

    /* ---- palette (cool charcoal + silver, strong red) ---- */
    private static final int PANEL1   = 0xFF1D2027, PANEL2 = 0xFF111318;
    private static final int SILVER   = 0xFFE9EBEF, WHITE = 0xFFF2F3F5;
    private static final int RED_L    = 0xFFFF5A63, RED = 0xFFE01E26, RED_D = 0xFF8D0C13;
    private static final int MUTED    = 0xFFA3A8B3, INK = 0xFF0B0C0F;

    /**
     * Set by each build call before the new views are attached, so MonitorView.onAttachedToWindow
     * reads the value from the same call that created it.
     */
    private static boolean reduce;
    private LoginRestyle() {}

    static void apply(LinearLayout root, MainActivity a) {
        // Catching Throwable also covers the ClassCastException and IndexOutOfBoundsException that
        // the positional casts in build raise when the tree does not have the expected shape.
        try { build(root, a); } catch (Throwable t) { /* keep the original screen */ }
    }

    /* ---------------- tree helpers ---------------- */

    private static List<View> kids(ViewGroup g) {
        // Copies the children into a list so callers can remove or re-parent them while iterating
        // without index shifts affecting the loop.
        List<View> list = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) list.add(g.getChildAt(i));
        return list;
    }

    /**
     * A view must have no parent before addView, so every view that moves to a new container
     * passes through here first; null and parentless views are ignored.
     */
    private static void detach(View v) {
        if (v == null) return;
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    /**
     * Runs in five phases: read the reduce flag, classify the existing groups, return early if the
     * form is not found, build the new child list, then swap it into root and start animations.
     * Nothing in the tree is modified before the form and its two inputs and three buttons are
     * confirmed.
     */
    private static void build(LinearLayout root, MainActivity a) {
        Context cx = root.getContext();
        SharedPreferences sp = cx.getSharedPreferences("sf", Context.MODE_PRIVATE);
        // Stored statically rather than locally because MonitorView reads it later, from its own
        // attach callback.
        reduce = sp.getBoolean("reduce", false);

        /* ---- collect the original body groups structurally ---- */
        List<View> top = kids(root);
        // Assumes the first root child is a LinearLayout header whose children at indexes 1 and 2
        // are the subtitle and the back button.
        LinearLayout head = (LinearLayout) top.get(0);
        // Snapshot of the header's children; the header itself is never re-added, because
        // root.removeAllViews later drops it and only the subtitle and back button survive.
        List<View> headKids = kids(head);
        TextView subtitle = (TextView) headKids.get(1);
        Button backBtn = (Button) headKids.get(2);

        LinearLayout form = null, whatsAppTray = null, socialGroup = null;
        // Starts at 1 to skip the header, and casts every later child to LinearLayout, so any
        // other view type there throws and aborts the restyle. If two groups match the same rule,
        // the later one wins.
        for (int i = 1; i < top.size(); i++) {
            LinearLayout g = (LinearLayout) top.get(i);
            int editCount = 0, buttonCount = 0;
            for (View c : kids(g)) {
                if (c instanceof EditText) editCount++;
                if (c instanceof Button) buttonCount++;
            }
            // Example: a group with EditTexts for email and PIN plus buttons gives editCount 2 and
            // becomes form, a group with one phone EditText becomes the tray, and a group with
            // only buttons becomes socialGroup.
            if (editCount >= 2) form = g;                        // the login form
            else if (editCount == 1) whatsAppTray = g;           // collapsed WhatsApp tray
            else if (buttonCount > 0) socialGroup = g;           // other sign-in buttons
        }
        // Without a form there is nothing to rebuild around, and since no view has been moved yet
        // the screen stays exactly as it was.
        if (form == null) return;

        List<View> formKids = kids(form);
        List<Button> buttons = new ArrayList<>();
        List<EditText> edits = new ArrayList<>();
        for (View c : formKids) {
            if (c instanceof EditText) edits.add((EditText) c);
            else if (c instanceof Button) buttons.add((Button) c);
        }
        // Roles come from child order. The first two EditTexts are email and PIN. The first three
        // Buttons are submit, register and recover.
        if (edits.size() < 2 || buttons.size() < 3) return;      // two inputs and three buttons expected
        // Extra EditTexts or Buttons beyond these positions stay in formKids but are not re-added,
        // because the form is rebuilt only from the named views.
        EditText email = edits.get(0), pin = edits.get(1);
        Button submit = buttons.get(0), register = buttons.get(1), recover = buttons.get(2);

        // Three typefaces are read once here and reused on every restyled label below, so all of
        // them match the faces used elsewhere in MainActivity.
        Typeface boldFace   = a.tv("x", 10, 0, Typeface.BOLD).getTypeface();
        Typeface mediumFace = a.tv("x", 10, 0, 2).getTypeface();
        Typeface baseFace   = a.tv("x", 10, 0, Typeface.NORMAL).getTypeface();

        /* ---- rebuild, in order: mode | hero | form | divider | social | whatsapp | footnote ---- */
        List<View> newChildren = new ArrayList<>();

        // back button: slim frosted pill pinned at the top edge
        detach(backBtn);
        // The back button is styled only after detaching it from the header, whose removal would
        // otherwise take it along.
        backBtn.setBackground(roundRect(0x99111318, 0x33FFFFFF, a.dp(20), a));
        backBtn.setTextColor(SILVER);
        backBtn.setTypeface(boldFace);
        backBtn.setTextSize(13f);
        backBtn.setAllCaps(false);
        // TextView's minHeight and View's minimumHeight are separate floors; both are zeroed so
        // the 38dp height and 8dp vertical padding are not enlarged by a theme default.
        backBtn.setMinHeight(0);
        backBtn.setMinimumHeight(0);
        backBtn.setPadding(a.dp(16), a.dp(8), a.dp(16), a.dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, a.dp(38));
        lp.setMargins(a.dp(16), a.dp(10), a.dp(16), 0);
        lp.gravity = Gravity.START;
        backBtn.setLayoutParams(lp);
        newChildren.add(backBtn);

        // brand hero: monitor guy + tagline + headline + subtitle, centred
        LinearLayout hero = new LinearLayout(cx);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(a.dp(20), a.dp(6), a.dp(20), a.dp(4));

        MonitorView guy = new MonitorView(cx);
        // The fixed 150x124dp box sets the canvas that MonitorView.onDraw scales its drawing into.
        hero.addView(guy, new LinearLayout.LayoutParams(a.dp(150), a.dp(124)));

        TextView tagline = a.tv("حسابك في تك بوينت", 13, RED, Typeface.BOLD);
        tagline.setGravity(Gravity.CENTER);
        tagline.setLetterSpacing(0.04f);
        hero.addView(tagline, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = a.tv("سجل دخولك", 31, SILVER, 2);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(a.dp(6), 0, a.dp(3), 0xAA000000);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = a.dp(2);
        hero.addView(title, tp);

        // Detached here because the subtitle still belongs to the old header at this point.
        detach(subtitle);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setTextColor(MUTED);
        subtitle.setTextSize(14f);
        subtitle.setLineSpacing(0f, 1.25f);
        subtitle.setPadding(a.dp(8), a.dp(6), a.dp(8), a.dp(6));
        hero.addView(subtitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        newChildren.add(hero);

        // login form card (elevated, frosted) with inputs + submit + links
        for (View c : formKids) form.removeView(c);
        form.removeAllViews();
        form.setBackground(card(a));
        form.setElevation(a.dp(10));
        form.setPadding(a.dp(16), a.dp(18), a.dp(16), a.dp(16));

        // styleInput replaces each input's layout params with LinearLayout params carrying a 12dp
        // top margin, which the form and pinRow rely on.
        styleInput(email, a, baseFace);
        form.addView(email);

        styleInput(pin, a, baseFace);
        // password field + eye toggle grouped in one relative row
        FrameLayout pinRow = new FrameLayout(cx);
        // pinRow takes over the LinearLayout params that styleInput just gave pin, so the row
        // keeps the 12dp gap, and pin gets FrameLayout params of its own; swapping these two lines
        // would give pinRow FrameLayout params inside a LinearLayout.
        pinRow.setLayoutParams(pin.getLayoutParams());
        pin.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pinRow.addView(pin);
        // The 48dp start padding overrides styleInput's 16dp and keeps text clear of the eye,
        // which takes 4dp margin plus 44dp width at the start edge.
        pin.setPaddingRelative(a.dp(48), a.dp(14), a.dp(16), a.dp(14));

        EyeView eye = new EyeView(cx);
        FrameLayout.LayoutParams el = new FrameLayout.LayoutParams(a.dp(44), a.dp(44));
        el.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        el.setMarginStart(a.dp(4));
        eye.setLayoutParams(el);
        eye.setContentDescription("إظهار كلمة السر");
        eye.setOnClickListener(new View.OnClickListener() {
            // Starts false, so the first tap switches to the visible-password variation and draws
            // the slashed eye.
            boolean shown;
            @Override public void onClick(View v) {
                shown = !shown;
                // setInputType can reset the typeface and cursor, so both are captured before the
                // change and restored after it. The selection is clamped into 0..length, which
                // turns a -1 "no selection" into 0.
                int sel = pin.getSelectionEnd();
                Typeface saved = pin.getTypeface();
                int keepClass = android.text.InputType.TYPE_CLASS_TEXT;
                pin.setInputType(keepClass | (shown
                        ? android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD));
                pin.setTypeface(saved);
                pin.setSelection(Math.max(0, Math.min(sel, pin.length())));
                ((EyeView) v).setSlashed(shown);
            }
        });
        pinRow.addView(eye);
        form.addView(pinRow);

        // primary CTA: raised red gradient pill + enter glyph + press-scale
        FrameLayout subWrap = new FrameLayout(cx);
        // A wrapper is needed so the glyph can overlay the button and both can be scaled together
        // by pressScale.
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(58));
        sl.topMargin = a.dp(16);
        subWrap.setLayoutParams(sl);
        detach(submit);
        submit.setBackground(redBtn(a));
        submit.setTextColor(0xFFFFFFFF);
        submit.setTypeface(mediumFace);
        submit.setTextSize(18f);
        submit.setAllCaps(false);
        submit.setShadowLayer(a.dp(2), 0, a.dp(1), 0x66000000);
        // 48dp side padding keeps the label clear of the glyph, which ends at 20 + 24 = 44dp from
        // the start. The 4dp bottom padding lifts the text onto the raised face that redBtn draws
        // 5dp above the bottom.
        submit.setPadding(a.dp(48), 0, a.dp(48), a.dp(4));
        submit.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        subWrap.addView(submit);

        EnterView glyph = new EnterView(cx);
        FrameLayout.LayoutParams gl = new FrameLayout.LayoutParams(a.dp(24), a.dp(24));
        gl.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        gl.setMarginStart(a.dp(20));
        gl.bottomMargin = a.dp(3);
        glyph.setLayoutParams(gl);
        // Not clickable, so touches on the glyph fall through to the submit button beneath it.
        glyph.setClickable(false);
        subWrap.addView(glyph);
        // The touch listener sits on submit, but the scale is applied to subWrap, so the glyph
        // shrinks with the button.
        pressScale(submit, subWrap);
        form.addView(subWrap);

        // secondary links
        LinearLayout links = new LinearLayout(cx);
        links.setOrientation(LinearLayout.HORIZONTAL);
        links.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lk = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lk.topMargin = a.dp(6);
        links.setLayoutParams(lk);
        // link gives each button width 0 and weight 1, so register and recover split the row into
        // equal halves.
        link(register, links, a, boldFace);
        link(recover, links, a, boldFace);
        form.addView(links);
        newChildren.add(form);

        // "other ways" divider
        LinearLayout meta = new LinearLayout(cx);
        meta.setOrientation(LinearLayout.HORIZONTAL);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mp.setMargins(a.dp(28), a.dp(14), a.dp(28), a.dp(4));
        meta.setLayoutParams(mp);
        // Both lines have width 0 and weight 1, so they share whatever width the centred label
        // leaves, in equal parts.
        meta.addView(line(cx, true, a), new LinearLayout.LayoutParams(0, a.dp(1), 1f));
        TextView or = a.tv("أو كمل بطريقة أسرع", 13, MUTED, Typeface.BOLD);
        or.setPadding(a.dp(12), 0, a.dp(12), 0);
        meta.addView(or);
        meta.addView(line(cx, false, a), new LinearLayout.LayoutParams(0, a.dp(1), 1f));
        // The divider is built unconditionally but added only when at least one alternative
        // sign-in group will follow it.
        if (socialGroup != null || whatsAppTray != null) newChildren.add(meta);

        if (socialGroup != null) {
            List<View> mkids = kids(socialGroup);
            LinearLayout glass = new LinearLayout(cx);
            glass.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            gp.setMargins(a.dp(16), a.dp(8), a.dp(16), a.dp(2));
            glass.setLayoutParams(gp);

            TextView instHint = null;
            // Buttons keep their original order in the new container. The first non-button
            // TextView that is not the group's first child becomes the hint and is placed after
            // all buttons. Other views stay behind in socialGroup, which is never re-added.
            for (View c : mkids) {
                if (c instanceof Button) {
                    socialGroup.removeView(c);
                    Button b = (Button) c;
                    b.setBackground(glass(a));
                    b.setTextColor(WHITE);
                    b.setTypeface(boldFace);
                    b.setTextSize(15f);
                    b.setAllCaps(false);
                    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(54));
                    bp.bottomMargin = a.dp(8);
                    b.setLayoutParams(bp);
                    glass.addView(b);
                } else if (c instanceof TextView && instHint == null && mkids.indexOf(c) > 0) {
                    instHint = (TextView) c;
                }
            }
            if (instHint != null) {
                socialGroup.removeView(instHint);
                instHint.setTextColor(MUTED);
                instHint.setTextSize(12.5f);
                instHint.setGravity(Gravity.CENTER);
                glass.addView(instHint);
            }
            // glass replaces socialGroup in the new order; the old group is discarded once root is
            // emptied.
            newChildren.add(glass);
        }

        if (whatsAppTray != null) {
            // trayKids is taken before the header row is removed, so index 0 is the old row.
            // Everything after it becomes the collapsible content.
            List<View> trayKids = kids(whatsAppTray);       // first row, then hidden content
            List<View> hidden = new ArrayList<>();
            // Example: with children [row, label, phone input, send button], hidden becomes
            // [label, phone input, send button], and only row is removed below.
            for (int i = 1; i < trayKids.size(); i++) hidden.add(trayKids.get(i));
            whatsAppTray.removeViewAt(0);                  // drop the original first row
            whatsAppTray.setBackground(card(a));
            whatsAppTray.setElevation(a.dp(4));
            ((LinearLayout.LayoutParams) whatsAppTray.getLayoutParams()).setMargins(
                    a.dp(16), a.dp(8), a.dp(16), a.dp(8));
            whatsAppTray.setPadding(a.dp(16), a.dp(4), a.dp(16), a.dp(8));

            // tappable tray header
            LinearLayout header = new LinearLayout(cx);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setMinimumHeight(a.dp(52));
            header.setClickable(true);
            WaDot badge = new WaDot(cx);
            header.addView(badge, new LinearLayout.LayoutParams(a.dp(26), a.dp(26)));
            TextView trayTitle = a.tv("الدخول برقم الموبايل عبر واتساب", 14.5f, WHITE, Typeface.BOLD);
            trayTitle.setPadding(a.dp(10), 0, a.dp(10), 0);
            header.addView(trayTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView chev = a.tv("‹", 22f, MUTED, Typeface.BOLD);
            header.addView(chev);
            // Inserted at index 0 so the header sits above the hidden views that remain in the
            // tray.
            whatsAppTray.addView(header, 0);

            // re-skin the hidden internals to the shared vocabulary
            for (View v : hidden) {
                // Every hidden view starts GONE, which matches the listener's open flag starting
                // false.
                v.setVisibility(View.GONE);
                // Button and EditText both extend TextView, so they are excluded here and styled
                // by their own branches instead.
                if (v instanceof TextView && !(v instanceof Button) && !(v instanceof EditText)) {
                    ((TextView) v).setTextColor(MUTED);
                    ((TextView) v).setTextSize(13f);
                }
                if (v instanceof EditText) styleInput((EditText) v, a, baseFace);
                if (v instanceof Button) {
                    Button b = (Button) v;
                    b.setBackground(glass(a));
                    b.setTextColor(WHITE);
                    b.setTypeface(boldFace);
                    b.setTextSize(14.5f);
                    b.setAllCaps(false);
                    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(50));
                    bp.topMargin = a.dp(10);
                    b.setLayoutParams(bp);
                }
            }
            header.setOnClickListener(new View.OnClickListener() {
                boolean open;
                @Override public void onClick(View v) {
                    open = !open;
                    // Each tap flips open, shows or hides every collected view together, and turns
                    // the chevron by -90 degrees while open.
                    for (View h : hidden) h.setVisibility(open ? View.VISIBLE : View.GONE);
                    chev.setRotation(open ? -90f : 0f);
                }
            });
            newChildren.add(whatsAppTray);
        }

        // tiny muted footnote
        TextView foot = a.tv("تقدر تحجز وتتابع طلبك بالكود من غير حساب.",
                13f, MUTED, Typeface.NORMAL);
        foot.setGravity(Gravity.CENTER);
        foot.setPadding(a.dp(24), a.dp(12), a.dp(24), a.dp(24));
        newChildren.add(foot);

        // form and whatsAppTray are still children of root, so root must be emptied before they
        // are added again. Adding a view that still has a parent throws.
        root.removeAllViews();
        // newChildren order is back, hero, form, optional divider, optional social container,
        // optional tray, then footnote.
        for (View c : newChildren) root.addView(c);

        /* ---- chrome refinements ---- */
        // silver-gradient headline, applied once laid out
        title.post(new Runnable() { @Override public void run() {
            // Posted so it runs after layout, when the height is known; Math.max keeps the
            // gradient span at least 1px if the height is still 0. The three stops run from white
            // at the top to grey at the bottom of the view.
            int h = Math.max(1, title.getHeight());
            title.getPaint().setShader(new LinearGradient(0, 0, 0, h,
                    new int[]{0xFFFFFFFF, 0xFFC4C8D0, 0xFF7C818C},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            title.invalidate();
        }});

        // staggered fade/slide on first appearance
        if (!reduce) {
            // Index 4 of root is the view right after the divider when the divider was added: the
            // social container if present, otherwise the tray. Example: with no social group and
            // no tray there are four children, so the slot is null and skipped.
            View[] stagger = new View[]{hero, form, meta,
                    root.getChildCount() > 4 ? root.getChildAt(4) : null};
            int delay = 0;
            for (View v : stagger) {
                if (v == null) continue;
                v.setAlpha(0f);
                v.setTranslationY(a.dp(22));
                v.animate().alpha(1f).translationY(0f)
                        .setStartDelay(delay).setDuration(480)
                        .setInterpolator(new DecelerateInterpolator(1.6f)).start();
                // Successive views start 90ms apart, for example delays of 0, 90, 180 and 270ms
                // for four views, each fading in over 480ms while sliding up 22dp.
                delay += 90;
            }
        }
    }

    /* ---------------- drawables ---------------- */

    private static GradientDrawable roundRect(int bg, int stroke, int radius, MainActivity a) {
        // Used only for the back button's translucent pill, with a 1dp outline in the given stroke
        // colour.
        GradientDrawable d = new GradientDrawable();
        d.setColor(bg);
        d.setCornerRadius(radius);
        d.setStroke(a.dp(1), stroke);
        return d;
    }

    /**
     * Returns a new drawable on every call, so the form and the tray each get their own instance;
     * the vertical gradient runs from PANEL1 to PANEL2 with 26dp corners.
     */
    private static Drawable card(MainActivity a) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{PANEL1, PANEL2});
        d.setCornerRadius(a.dp(26));
        d.setStroke(a.dp(1), 0x2EFFFFFF);
        return d;
    }

    /**
     * StateListDrawable returns the first matching entry, so the pressed state must come before
     * the empty catch-all state or it would never be chosen.
     */
    private static Drawable glass(MainActivity a) {
        GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF272B33, 0xFF16181D});
        top.setCornerRadius(a.dp(16));
        top.setStroke(a.dp(1), 0x33FFFFFF);
        GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF16181D, 0xFF1D2027});
        pressed.setCornerRadius(a.dp(16));
        pressed.setStroke(a.dp(1), 0x55FFFFFF);
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sl.addState(new int[]{}, top);
        return sl;
    }

    /**
     * Builds a raised button from two layers. In idle the face is inset 5dp from the bottom,
     * exposing RED_D as a lip. In down the face is inset 3dp at the top and 2dp at the bottom, so
     * it moves down and the lip shrinks to 2dp.
     */
    private static Drawable redBtn(MainActivity a) {
        int r = a.dp(17);
        GradientDrawable base = new GradientDrawable();
        base.setColor(RED_D);
        base.setCornerRadius(r);
        GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFF4B54, RED, 0xFFC4141C});
        top.setCornerRadius(r);
        GradientDrawable bottom = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFE8343C, 0xFFC4141C, 0xFFA30F16});
        bottom.setCornerRadius(r);
        final int rise = a.dp(5);
        LayerDrawable idle = new LayerDrawable(new Drawable[]{base, top});
        idle.setLayerInset(1, 0, 0, 0, rise);
        LayerDrawable down = new LayerDrawable(new Drawable[]{base, bottom});
        down.setLayerInset(1, 0, a.dp(3), 0, a.dp(2));
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_pressed}, down);
        sl.addState(new int[]{}, idle);
        return sl;
    }

    /**
     * The focused state swaps the 1dp translucent outline for a 2dp RED one; both share the same
     * fill and 16dp corners, so only the edge changes on focus.
     */
    private static void styleInput(EditText e, MainActivity a, Typeface face) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF0A0B0E);
        bg.setCornerRadius(a.dp(16));
        bg.setStroke(a.dp(1), 0x33FFFFFF);
        GradientDrawable focus = new GradientDrawable();
        focus.setColor(0xFF0A0B0E);
        focus.setCornerRadius(a.dp(16));
        focus.setStroke(a.dp(2), RED);
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_focused}, focus);
        sl.addState(new int[]{}, bg);
        e.setBackground(sl);
        e.setTextColor(WHITE);
        e.setHintTextColor(0xFF7F8590);
        e.setPadding(a.dp(16), a.dp(14), a.dp(16), a.dp(14));
        e.setMinHeight(a.dp(54));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = a.dp(12);
        e.setLayoutParams(lp);
    }

    /**
     * Strips the button to underlined text with no background or minimum size, so each link is
     * only as tall as its text plus 10dp padding.
     */
    private static void link(Button b, LinearLayout parent, MainActivity a, Typeface face) {
        detach(b);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setTextColor(SILVER);
        b.setTypeface(face);
        b.setTextSize(13.5f);
        b.setAllCaps(false);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPaintFlags(b.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        b.setPadding(a.dp(12), a.dp(10), a.dp(12), a.dp(10));
        b.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        parent.addView(b);
    }

    /**
     * Horizontal gradient from transparent to 0x44 white or the reverse. The divider uses true on
     * the left and false on the right, so both lines are brightest next to the label and fade
     * toward the edges.
     */
    private static View line(Context cx, boolean fromEnd, MainActivity a) {
        View v = new View(cx);
        v.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                fromEnd ? new int[]{0x00FFFFFF, 0x44FFFFFF} : new int[]{0x44FFFFFF, 0x00FFFFFF}));
        return v;
    }

    /**
     * Returning false leaves the event unconsumed, so the trigger still handles its own press
     * state and click. The target shrinks to 98% in 90ms and returns to 100% in 140ms on release
     * or cancel.
     */
    private static void pressScale(View trigger, View target) {
        trigger.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        target.animate().scaleX(0.98f).scaleY(0.98f).setDuration(90).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        target.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
                        break;
                }
                return false;
            }
        });
    }

    /* ---------------- drawn views ---------------- */

    private static Paint fill() {
        // fill and stroke create a fresh Paint on every call, so callers can set a shader or
        // colour on the result without affecting other shapes.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        return p;
    }

    private static Paint stroke(float w, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(w);
        p.setColor(color);
        return p;
    }

    /** Animated boxy monitor mascot. */
    static final class MonitorView extends View {
        /**
         * Phase of the 6-second loop in 0..1; it stays 0 when reduce is set, giving a still pose.
         */
        private float progress;
        private ValueAnimator anim;

        MonitorView(Context cx) {
            super(cx);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // With reduce set no animator is created, so onDetachedFromWindow finds anim null and
            // has nothing to cancel.
            if (reduce) return;
            anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(6000L);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator va) {
                    progress = (Float) va.getAnimatedValue();
                    invalidate();
                }
            });
            anim.start();
        }

        @Override protected void onDetachedFromWindow() {
            // Cancelling on detach stops the infinite animator from invalidating a view that is no
            // longer shown.
            if (anim != null) anim.cancel();
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(Canvas c) {
            final float w = getWidth(), h = getHeight();
            // Fits a 176x150 design box into the view. Example: at 300x248px, 300/176 ≈ 1.70 and
            // 248/150 ≈ 1.65, so s ≈ 1.65 × 0.98 ≈ 1.62.
            final float s = Math.min(w / 176f, h / 150f) * 0.98f;
            // One sine cycle per loop, in -1..1. It drives a 6% aura pulse, a vertical bob of 3.5
            // design units and a tilt of 1.2 degrees.
            float wave = (float) Math.sin(progress * 2 * Math.PI);

            // aura behind the guy
            Paint aura = fill();
            float ar = 70f * s * (1f + 0.06f * wave);
            aura.setShader(new RadialGradient(w / 2f, h * 0.52f, ar, 0x88E01E26, 0x00E01E26,
                    Shader.TileMode.CLAMP));
            c.drawCircle(w / 2f, h * 0.52f, ar, aura);

            c.save();

            // The transforms apply in order: move to the view centre plus the bob, tilt, scale to
            // design units, then shift by (-80, -70). This places design point (80, 70) at the
            // pivot, so every shape below uses design coordinates.
            c.translate(w / 2f, h / 2f + wave * 3.5f * s);
            c.rotate(wave * 1.2f);
            c.scale(s, s);
            c.translate(-80f, -70f);

            // ground shadow
            Paint shd = fill(); shd.setColor(0x80000000);
            c.drawOval(new RectF(34, 124, 126, 136), shd);

            // stand
            Paint stand = fill();
            stand.setShader(new LinearGradient(0, 104, 0, 130, 0xFFD9DCE2, 0xFF6E737E, Shader.TileMode.CLAMP));
            Path standPath = new Path();
            standPath.moveTo(62, 104); standPath.lineTo(98, 104); standPath.lineTo(104, 124); standPath.lineTo(56, 124); standPath.close();
            c.drawPath(standPath, stand);
            c.drawRoundRect(new RectF(46, 122, 114, 130), 4, 4, stand);

            // monitor casing
            Paint casing = fill(); casing.setColor(0xFF5A0A10);
            // The dark casing is drawn 6 units lower than the shell on top of it, so only a strip
            // shows along its bottom edge.
            c.drawRoundRect(new RectF(8, 14, 152, 110), 14, 14, casing);
            Paint shell = fill();
            shell.setShader(new LinearGradient(0, 8, 0, 104, new int[]{0xFFFAFBFD, 0xFFB9BDC6, 0xFF6B707B},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            c.drawRoundRect(new RectF(8, 8, 152, 104), 14, 14, shell);

            // bezel + red screen
            Paint bez = fill(); bez.setColor(INK);
            c.drawRoundRect(new RectF(17, 17, 143, 95), 8, 8, bez);
            Paint screen = fill();
            screen.setShader(new LinearGradient(0, 21, 0, 91, new int[]{RED_L, RED, RED_D},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            // The screen is inset 4 units inside the bezel, so a thin INK border surrounds it.
            c.drawRoundRect(new RectF(21, 21, 139, 91), 6, 6, screen);

            // glass sheen
            Paint sheen = fill();
            sheen.setShader(new LinearGradient(21, 21, 80, 80, 0x8CFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            Path sh = new Path();
            // The sheen outline follows the screen's 6-unit rounded corners on the left, with a
            // diagonal edge from (85, 21) to (45, 91).
            sh.moveTo(21, 27); sh.quadTo(21, 21, 27, 21); sh.lineTo(85, 21);
            sh.lineTo(45, 91); sh.lineTo(27, 91); sh.quadTo(21, 91, 21, 85); sh.close();
            c.drawPath(sh, sheen);

            // first tool: ring head and handle, tilted right
            c.save();
            // Both tools share the screen centre (80, 56) as the pivot and are rotated by +40 and
            // -40 degrees, so they cross there; each save/restore pair keeps one rotation from
            // affecting the other.
            c.translate(80f, 56f);
            c.rotate(40f);
            c.drawArc(new RectF(-7, -21, 7, -7), -55, 290, false, stroke(6f, 0xF2FFFFFF));
            c.drawLine(0, -8, 0, 24, stroke(7f, 0xF2FFFFFF));
            c.restore();

            // second tool: grip, shaft and tip, tilted left
            c.save();
            c.translate(80f, 56f);
            c.rotate(-40f);
            c.drawLine(0, 26, 0, 12, stroke(9f, 0xF2FFFFFF));
            c.drawLine(0, 12, 0, -20, stroke(3.5f, 0xF2FFFFFF));
            c.drawLine(-3.5f, -22, 3.5f, -22, stroke(2.5f, 0xF2FFFFFF));
            c.restore();

            c.restore();
        }
    }

    /** Line eye / crossed-out eye toggle icon. */
    static final class EyeView extends View {
        /**
         * True when the password is shown; it selects the white slashed icon over the grey open
         * one.
         */
        private boolean slashed;

        EyeView(Context cx) { super(cx); setClickable(true); }

        void setSlashed(boolean s) { slashed = s; invalidate(); }

        @Override protected void onDraw(Canvas c) {
            // The icon is designed in a 24-unit box, and the translate centres that box. Example:
            // a 44px view gives s = 1, so the icon is 24px wide with its top-left at (10, 10).
            float s = Math.min(getWidth(), getHeight()) / 44f;
            c.save();
            c.translate(getWidth() / 2f - 12f * s, getHeight() / 2f - 12f * s);
            c.scale(s, s);
            Paint p = stroke(1.9f, slashed ? WHITE : 0xFF8A909B);
            Path eye = new Path();
            eye.moveTo(2, 12); eye.cubicTo(6, 5, 18, 5, 22, 12);
            eye.cubicTo(18, 19, 6, 19, 2, 12); eye.close();
            c.drawPath(eye, p);
            c.drawCircle(12, 12, 3.2f, p);
            if (slashed) c.drawLine(4, 20, 20, 4, p);
            c.restore();
        }
    }

    /** Minimal stroke glyph: door + entering arrow. */
    static final class EnterView extends View {
        EnterView(Context cx) { super(cx); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

        @Override protected void onDraw(Canvas c) {
            // Example: at 24px square, s = 1 and design x = 12 lands on the centre line. The
            // door's outer edge at x = 21 lands 9px left of centre, so the door sits on the left.
            float s = Math.min(getWidth(), getHeight()) / 24f;
            c.save();
            c.scale(-s, s, getWidth() / 2f, 0f);          // mirrored horizontally
            c.translate(getWidth() / 2f - 12f, 0f);    // glyph centre (12) onto the pivot
            Paint p = stroke(2.1f, 0xFFFFFFFF);
            // door frame, open on the trailing side
            Path door = new Path();
            door.moveTo(15, 3); door.lineTo(19, 3); door.quadTo(21, 3, 21, 5);
            door.lineTo(21, 19); door.quadTo(21, 21, 19, 21); door.lineTo(15, 21);
            c.drawPath(door, p);
            // arrow entering the door
            Path arrow = new Path();
            arrow.moveTo(10, 17); arrow.lineTo(15, 12); arrow.lineTo(10, 7);
            c.drawPath(arrow, p);
            c.drawLine(15, 12, 3, 12, p);
            c.restore();
        }
    }

    /** Green WhatsApp-style mark for the tray header. */
    static final class WaDot extends View {
        WaDot(Context cx) { super(cx); }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // Every size is a fraction of half the shorter side. Example: at 26px, r = 13, the
            // ring radius is ≈ 6.8 with a ≈ 2.1 stroke, and the centre dot radius is ≈ 1.8.
            float r = Math.min(w, h) / 2f;
            Paint bg = fill(); bg.setColor(0xFF25D366);
            c.drawCircle(w / 2f, h / 2f, r, bg);
            Paint glyph = stroke(r * 0.16f, 0xFFFFFFFF);
            c.drawCircle(w / 2f, h / 2f, r * 0.52f, glyph);
            Paint dot = fill(); dot.setColor(0xFFFFFFFF);
            c.drawCircle(w / 2f, h / 2f, r * 0.14f, dot);
        }
    }
}
