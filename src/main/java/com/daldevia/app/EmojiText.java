package com.daldevia.app;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Applies the bundled emoji font to the supported symbol code points only;
 * all other text keeps the normal font.
 */
public final class EmojiText {
    /**
     * Loaded on the first successful call and reused. The assets of that first Context are used.
     */
    private static Typeface emoji;

    /**
     * Only these code points use the bundled font. Other icons, e.g. 🔐 0x1F510, stay in the
     * default font.
     */
    private static boolean supported(int c) {
        switch (c) {
            case 0x23F3: // hourglass
            case 0x23F8: // pause
            case 0x23F9: // stop
            case 0x23FB: // power
            case 0x25B6: // play
            case 0x26A0: // warning
            case 0x2705: // check
            case 0x2795: // plus
            case 0x1F39B: // control knobs
            case 0x1F3AE: // gamepad / remote
            case 0x1F464: // user
            case 0x1F4A1: // light bulb
            case 0x1F4AC: // chat
            case 0x1F4C5: // calendar
            case 0x1F4CB: // clipboard
            case 0x1F4CC: // pushpin
            case 0x1F4DA: // books
            case 0x1F4DE: // phone
            case 0x1F4F1: // mobile
            case 0x1F4F6: // signal bars
            case 0x1F4F7: // camera
            case 0x1F4FA: // TV
            case 0x1F504: // refresh
            case 0x1F507: // muted speaker
            case 0x1F50A: // loud speaker
            case 0x1F50C: // plug
            case 0x1F511: // key
            case 0x1F512: // lock
            case 0x1F527: // wrench
            case 0x1F6E0: // hammer and wrench
            case 0x1F916: // robot
            case 0x1F9EA: // test tube
            case 0x1F9FC: // soap
                return true;
            default:
                return false;
        }
    }

    public static CharSequence format(Context context, String input) {
        // Null gives an empty string.
        if (input == null) return "";
        try {
            // Load the bundled emoji font once.
            if (emoji == null)
                emoji = Typeface.createFromAsset(context.getAssets(), "fonts/DaldeViaEmoji.ttf");
        } catch (Exception ignored) {
            // Without the font the text stays plain.
            return input;
        }
        SpannableString result = new SpannableString(input);
        // Steps by code point. A supplementary character such as 0x1F511 spans two chars, so next
        // = i + 2.
        for (int i = 0; i < input.length();) {
            int code = input.codePointAt(i);
            int next = i + Character.charCount(code);
            if (supported(code)) {
                // Include a trailing variation selector in the span.
                if (next < input.length() && input.charAt(next) == '\uFE0F') next++;
                // Affects both measuring and drawing, so width matches the emoji glyphs. Fake bold
                // is turned off so bold labels do not thicken them.
                result.setSpan(new MetricAffectingSpan() {
                    private void apply(TextPaint paint) {
                        paint.setTypeface(emoji);
                        paint.setFakeBoldText(false);
                    }
                    @Override public void updateDrawState(TextPaint tp) { apply(tp); }
                    @Override public void updateMeasureState(TextPaint tp) { apply(tp); }
                }, i, next, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i = next;
        }
        return result;
    }
}
