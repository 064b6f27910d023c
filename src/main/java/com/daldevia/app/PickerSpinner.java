/*
 * Replaces the spinner's click with a custom picker when the spinner sits in a MainActivity and
 * has at least one item. performClick builds a panel with a header (close button plus the spinner
 * prompt) and a height-capped list that mirrors the spinner's own adapter, then shows the panel
 * through a dialog obtained from the activity. Picking a row writes the position back with
 * setSelection on the spinner and dismisses the dialog, so the spinner remains the owner of the
 * chosen position. The static shape helper supplies the rounded gradients for the panel, close
 * button and rows, and Capped limits the list to half the screen height.
 */
package com.daldevia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/** A Spinner that opens a themed picker dialog instead of the stock dropdown.
 *  Falls back to the default Spinner behavior for any non-MainActivity context or empty/missing adapter. */
class PickerSpinner extends Spinner {
    PickerSpinner(Context c) { super(c); }
    /**
     * The mode is passed to Spinner and only affects the stock popup used on the fallback paths.
     */
    PickerSpinner(Context c, int mode) { super(c, mode); }

    @Override public boolean performClick() {
        try {
            Context ctx = getContext();
            SpinnerAdapter ad = getAdapter();
            // The picker needs MainActivity for its view helpers and needs at least one item, so
            // an empty or missing adapter gets the stock behavior.
            if (!(ctx instanceof MainActivity) || ad == null || ad.getCount() == 0)
                return super.performClick();
            MainActivity a = (MainActivity) ctx;
            float dp = getResources().getDisplayMetrics().density;
            int screenW = getResources().getDisplayMetrics().widthPixels;
            int screenH = getResources().getDisplayMetrics().heightPixels;
            // The selection is captured once when the picker opens; the row highlight and the
            // initial scroll both use this snapshot.
            int checked = getSelectedItemPosition();

            LinearLayout dialog = new LinearLayout(ctx);
            dialog.setOrientation(LinearLayout.VERTICAL);
            dialog.setBackground(shape(new int[]{0xFF0D0D10, 0xFF160A0C}, 22f, 2, 0xFFE01E26, dp));

            LinearLayout header = new LinearLayout(ctx);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            int hp = (int) (12 * dp);
            header.setPadding(hp, hp, (int) (18 * dp), hp);
            GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF8E0F16, 0xFFE01E26});
            // Radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left, so
            // only the top corners round to follow the panel while the header's bottom stays flat
            // against the list.
            hb.setCornerRadii(new float[]{20 * dp, 20 * dp, 20 * dp, 20 * dp, 0, 0, 0, 0});
            header.setBackground(hb);

            // A one-element array lets the close and row listeners, created before the dialog
            // exists, reach the dialog assigned later; the null checks cover the reference not yet
            // being set.
            final AlertDialog[] dialogRef = new AlertDialog[1];
            TextView x = a.tv("✕", 16, 0xFFFFFFFF, Typeface.BOLD);
            x.setGravity(Gravity.CENTER);
            x.setBackground(shape(new int[]{0x55000000, 0x55000000}, 18f, 1, 0x66FFFFFF, dp));
            x.setContentDescription("إغلاق");
            x.setOnClickListener(v -> { if (dialogRef[0] != null) dialogRef[0].dismiss(); });
            header.addView(x, new LinearLayout.LayoutParams((int) (36 * dp), (int) (36 * dp)));
            CharSequence prompt = getPrompt();
            // A null prompt yields an empty title rather than the text "null".
            TextView title = a.tv(prompt == null ? "" : prompt.toString(), 17, 0xFFFFFFFF, Typeface.BOLD);
            title.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            dialog.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The list height cap is half the screen height: on a 2000 px tall screen the list
            // measures at most 1000 px and scrolls past that.
            Capped list = new Capped(ctx, (int) (screenH * 0.50f));
            list.setDivider(null); list.setDividerHeight(0);
            list.setSelector(new android.graphics.drawable.ColorDrawable(0));
            list.setCacheColorHint(0); list.setBackground(null);
            list.setVerticalScrollBarEnabled(false);
            list.setPadding(hp, (int) (10 * dp), hp, hp);
            list.setClipToPadding(false);

            // Count, items and ids are delegated to the spinner's adapter, but each row is built
            // fresh from String.valueOf of the item. The spinner's own item views and convertView
            // are not reused.
            list.setAdapter(new android.widget.BaseAdapter() {
                @Override public int getCount() { return ad.getCount(); }
                @Override public Object getItem(int p) { return ad.getItem(p); }
                @Override public long getItemId(int p) { return ad.getItemId(p); }
                @Override public View getView(int p, View cv, ViewGroup parent) {
                    boolean sel = p == checked;
                    LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding((int) (16 * dp), (int) (13 * dp), (int) (16 * dp), (int) (13 * dp));
                    row.setBackground(sel ? shape(new int[]{0xFFE01E26, 0xFF9A1018}, 14f, 1, 0xFFFF5A60, dp)
                            : shape(new int[]{0xFF17171B, 0xFF121215}, 14f, 1, 0x4DE01E26, dp));
                    TextView check = a.tv(sel ? "✓" : "", 16, 0xFFFFFFFF, Typeface.BOLD);
                    row.addView(check, new LinearLayout.LayoutParams((int) (24 * dp), ViewGroup.LayoutParams.WRAP_CONTENT));
                    TextView text = a.tv(String.valueOf(ad.getItem(p)), 15, sel ? 0xFFFFFFFF : 0xFFE6E8EC, sel ? Typeface.BOLD : Typeface.NORMAL);
                    text.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    AbsListView.LayoutParams alp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Wrap the row in a FrameLayout that carries the vertical spacing between list items.
                    android.widget.FrameLayout w = new android.widget.FrameLayout(a);
                    android.widget.FrameLayout.LayoutParams wlp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Margins on the inner row give 4 dp above and below each row, so adjacent
                    // rows end up 8 dp apart; the list does not apply margins to its direct
                    // children.
                    wlp.setMargins(0, (int) (4 * dp), 0, (int) (4 * dp));
                    w.addView(row, wlp);
                    w.setLayoutParams(alp);
                    return w;
                }
            });
            dialog.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            list.setOnItemClickListener((parent, v, pos, id) -> {
                setSelection(pos);
                if (dialogRef[0] != null) dialogRef[0].dismiss();
            });
            // Scrolls so the checked row appears with up to two rows above it. For example, a
            // checked position of 7 puts row 5 at the top, and 0 or 1 clamps to row 0.
            list.setSelection(Math.max(0, checked - 2));

            // The window exists only after show, so styling follows it. A transparent window
            // background lets the rounded panel show through. The width is the smaller of 90% of
            // the screen width and 380 dp: at density 3 on a 1080 px wide screen, 972 beats 1140.
            dialogRef[0] = a.dialog().setView(dialog).show();
            if (dialogRef[0].getWindow() != null) {
                dialogRef[0].getWindow().setBackgroundDrawable(new ColorDrawable(0));
                dialogRef[0].getWindow().setLayout(Math.min((int) (screenW * 0.90f), (int) (380 * dp)), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            ViewParent p = dialog.getParent();
            // Every ancestor wrapped around the panel loses its background and padding, so only
            // the panel's own rounded frame is visible. The walk stops at the first parent that is
            // not a View.
            while (p instanceof View) { View pv = (View) p; pv.setBackground(null); pv.setPadding(0, 0, 0, 0); p = pv.getParent(); }
            // Returning true reports that the click was handled.
            return true;
        } catch (Throwable eat) {
            // If building the picker fails, degrade to the stock dropdown.
            return super.performClick();
        }
    }

    /**
     * Radius and stroke width are given in dp and scaled by density; a stroke of 0 or less leaves
     * the border off. For example, a radius of 22 at density 2 gives 44 px corners.
     */
    static GradientDrawable shape(int[] colors, float radius, int strokeDp, int strokeColor, float density) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        g.setCornerRadius(radius * density);
        if (strokeDp > 0) g.setStroke((int) (strokeDp * density), strokeColor);
        return g;
    }

    /** ListView capped to a max pixel height so a long option list does not push the dialog off-screen. */
    static final class Capped extends ListView {
        final int max;
        Capped(Context c, int max) { super(c); this.max = max; }
        @Override protected void onMeasure(int wms, int hms) {
            // The parent's height spec is replaced with AT_MOST max, so a short list wraps its
            // rows while a long one never measures taller than max, whatever the parent allows.
            super.onMeasure(wms, MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST));
        }
    }
}
