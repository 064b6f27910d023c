/*
 * Restyles an already built settings dialog by editing its root LinearLayout in place. apply wraps
 * build so that exceptions never propagate. build replaces child 0 with a new header whose close
 * button dismisses the passed dialog, then gives each direct-child row containing a Switch a state
 * label that follows the switch through a draw listener, and finally sets top margins on direct
 * Button children. It relies on child 0 being the old header and on switch rows and buttons being
 * direct children of root.
 */
package com.daldevia.app;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/** Re-skins an existing settings dialog layout in place: replaces its header, adds an on/off label next to
 *  each switch row and adjusts the spacing above the buttons. */
final class PrefsRestyle {
    private PrefsRestyle() {}

    private static final int WHITE = 0xFFF2F3F5;
    private static final int SILVER = 0xFFD6D9DF;
    private static final int MUTED = 0xFFA3A8B3;
    private static final int GREEN = 0xFF3DDC84;
    private static final int RED_L = 0xFFFF5A63;
    private static final int RED = 0xFFE01E26;

    /**
     * Must run after the dialog's content is placed in root, since build reads and reorders those
     * children. A failure midway can leave some rows restyled and others not.
     */
    static void apply(LinearLayout root, Dialog d, MainActivity a) {
        try { build(root, d, a); } catch (Throwable ignored) {}
    }

    /**
     * Builds a solid rounded rectangle with a fixed-width border, used for the close button, the
     * state labels and the row backgrounds.
     */
    private static GradientDrawable box(int color, int stroke, float radius, MainActivity a) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(a.dp(radius));
        g.setStroke(a.dp(1), stroke);
        return g;
    }

    private static void build(LinearLayout root, Dialog d, MainActivity a) {
        // Dialog chrome.
        GradientDrawable rootG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFF1D2027, 0xFF111318});
        rootG.setCornerRadius(a.dp(26));
        rootG.setStroke(a.dp(1), 0x33FFFFFF);
        root.setBackground(rootG);
        int pad = a.dp(18);
        root.setPadding(pad, pad, pad, pad);
        // Removing index 0 and then adding the new header back at index 0 keeps the child count
        // unchanged, so the loop below starts at 1 to skip the header.
        root.removeViewAt(0); // drop the existing header

        LinearLayout header = new LinearLayout(a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView gear = a.tv("⚙", 20, WHITE, Typeface.BOLD);
        gear.setGravity(Gravity.CENTER);
        GradientDrawable gearG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFFFF4B54, 0xFFB5121A});
        gearG.setCornerRadius(a.dp(14));
        gear.setBackground(gearG);
        header.addView(gear, new LinearLayout.LayoutParams(a.dp(46), a.dp(46)));
        LinearLayout heads = new LinearLayout(a);
        heads.setOrientation(LinearLayout.VERTICAL);
        heads.setPadding(a.dp(14), 0, a.dp(10), 0);
        TextView title = a.tv("إعدادات العرض", 18, WHITE, Typeface.BOLD);
        heads.addView(title);
        TextView sub = a.tv("خصص شكل التطبيق على راحتك", 12, MUTED, Typeface.NORMAL);
        sub.setPadding(0, a.dp(6), 0, 0);
        heads.addView(sub);
        header.addView(heads, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView x = a.tv("✕", 16, SILVER, Typeface.BOLD);
        x.setGravity(Gravity.CENTER);
        x.setBackground(box(0xFF22262E, 0x40FFFFFF, 20, a));
        x.setContentDescription("إغلاق");
        x.setOnClickListener(v -> d.dismiss());
        header.addView(x, new LinearLayout.LayoutParams(a.dp(40), a.dp(40)));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.bottomMargin = a.dp(6);
        root.addView(header, 0, hlp);

        // Toggle rows: every row holding a Switch gets a state label and a themed background.
        for (int i = 1; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) child;
            Switch sw = findSwitch(row);
            if (sw == null) continue;
            TextView t = a.tv("مغلق", 11, MUTED, Typeface.BOLD);
            t.setGravity(Gravity.CENTER);
            t.setPadding(a.dp(8), a.dp(3), a.dp(8), a.dp(3));
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.setMarginEnd(a.dp(6));
            // Inserting at the switch's index places the label directly before the switch. This
            // changes the row's children, not root's, so the outer loop index stays valid.
            row.addView(t, row.indexOfChild(sw), tlp);
            row.setPadding(a.dp(12), a.dp(12), a.dp(12), a.dp(12));
            // last starts as the opposite of the current state, so the first paint always applies
            // the initial look. Afterwards paint returns early while the state is unchanged, which
            // matters because it runs on every draw.
            final boolean[] last = {!sw.isChecked()};
            final Runnable paint = new Runnable() { public void run() {
                boolean on = sw.isChecked();
                if (last[0] == on) return;
                last[0] = on;
                t.setText(on ? "مفعّل" : "مغلق");
                t.setTextColor(on ? GREEN : MUTED);
                t.setBackground(box(on ? 0x223DDC84 : 0x1AFFFFFF, on ? 0x663DDC84 : 0x33FFFFFF, 10, a));
                row.setBackground(box(on ? 0xFF1E1416 : 0xFF14171C, on ? 0x66E01E26 : 0x26FFFFFF, 18, a));
            }};
            paint.run();
            // The draw listener fires on each draw of the switch's view tree, so toggles made by
            // touch or from code both refresh the label; it stays registered for the life of that
            // tree.
            sw.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
                public void onDraw() { paint.run(); }
            });
        }

        // Action buttons: a wider gap above the button at the second-to-last position.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (!(child instanceof Button)) continue;
            ViewGroup.LayoutParams alp = child.getLayoutParams();
            if (alp instanceof LinearLayout.LayoutParams)
                ((LinearLayout.LayoutParams) alp).topMargin = a.dp(i == root.getChildCount() - 2 ? 18 : 8);
        }
    }

    /**
     * Only direct children are searched and the first Switch found wins, so a row with its Switch
     * nested deeper is left unstyled.
     */
    private static Switch findSwitch(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i) instanceof Switch) return (Switch) parent.getChildAt(i);
        return null;
    }
}
