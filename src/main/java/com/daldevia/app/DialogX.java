/*
 * Decorates an AlertDialog's window. add first prefixes button icons through BtnEmoji, then scans
 * the decor view tree with has. Only when there is no EditText and no existing ✕ label, the dialog
 * is cancelable and the decor is a FrameLayout does it overlay a 36dp round ✕ in the top-left that
 * dismisses the dialog. Any exception is swallowed.
 */
package com.daldevia.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Adds a round close control to cancelable dialogs that have no input field
 * and no close control of their own.
 */
final class DialogX {
    private DialogX() { }

    /**
     * Walks the whole tree without stopping early. It sets flags[0] on any EditText and flags[1]
     * on any text equal to ✕ after trimming. That is the glyph add inserts, so a repeat call adds
     * no second control. flags needs two slots.
     */
    static boolean has(View view, boolean[] flags) {
        if (view instanceof EditText) flags[0] = true;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().equals("\u2715")) flags[1] = true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) has(group.getChildAt(i), flags);
        }
        return flags[0] || flags[1];
    }

    /**
     * Reads Dialog's private mCancelable field by reflection; if the field cannot be read, the
     * dialog is treated as cancelable.
     */
    static boolean cancelable(AlertDialog dialog) {
        try {
            Field field = Dialog.class.getDeclaredField("mCancelable");
            field.setAccessible(true);
            return field.getBoolean(dialog);
        } catch (Throwable ignored) {
            return true;
        }
    }

    static void add(final AlertDialog dialog) {
        try {
            if (dialog == null || dialog.getWindow() == null) return;
            View root = dialog.getWindow().getDecorView();
            BtnEmoji.apply(root);
            boolean[] content = new boolean[2];
            has(root, content);
            if (content[0] || content[1]) return;
            if (!cancelable(dialog)) return;
            if (!(root instanceof FrameLayout)) return;

            float density = root.getResources().getDisplayMetrics().density;
            TextView close = new TextView(root.getContext());
            close.setText("\u2715");
            close.setTextSize(16f);
            close.setTextColor(0xFFD6D9DF);
            close.setGravity(Gravity.CENTER);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xFF22262E);
            circle.setStroke((int) density, 0x40FFFFFF);
            close.setBackground(circle);
            close.setContentDescription("إغلاق");
            close.setElevation(8f * density);
            close.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { dialog.dismiss(); }
            });

            // Sizes are converted from dp and truncated: at density 2.75 the circle is 99px and
            // the margin 22px.
            int size = (int) (36f * density);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            // LEFT rather than START, so the control stays at the left edge in right-to-left
            // layouts.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            int margin = (int) (8f * density);
            params.setMargins(margin, margin, 0, 0);
            ((FrameLayout) root).addView(close, params);
        } catch (Throwable ignored) {
        }
    }
}
