/*
 * Paints a backdrop over the full bounds: an opaque diagonal three-colour gradient, then, unless
 * the light flag is set, two translucent radial glows and faint stroked lines. Every position is a
 * fraction of the current width or height, so it scales to any size. Alpha and colour-filter calls
 * have no effect.
 */
package com.daldevia.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Dark gradient background; unless light, adds glows and thin line accents. */
final class CinematicBackground extends Drawable {
    /**
     * One shared Paint. Draw changes its shader, style and colour, then restores them so the next
     * pass starts from a plain opaque fill, whose alpha would otherwise fade the gradients.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean light;

    CinematicBackground(boolean light) {
        this.light = light;
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        float w = b.width();
        float h = b.height();

        paint.setShader(new LinearGradient(0, 0, w, h,
                new int[]{0xFF090C14, 0xFF13151F, 0xFF080B12},
                null,
                Shader.TileMode.CLAMP));
        canvas.drawRect(b, paint);

        if (light) {
            paint.setShader(null);
            return;
        }

        // The glow is centred at 96% of the width and 12% of the height, with a radius of 60% of
        // the longer side. On 1080×1920 that is (1037, 230) with radius 1152. Its outer colour has
        // zero alpha, so CLAMP paints nothing past the radius.
        paint.setShader(new RadialGradient(w * 0.96f, h * 0.12f, Math.max(w, h) * 0.6f,
                new int[]{0x664F142B, 0x003C1525}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(b, paint);
        paint.setShader(new RadialGradient(w * 0.05f, h * 0.74f, Math.max(w, h) * 0.52f,
                new int[]{0x46344570, 0x00131B2C}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(b, paint);
        // The shader is cleared before stroking because a set shader overrides the paint colour.
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        // The stroke scales with width but never gets thinner than 1px: 1080 wide gives about
        // 1.66px, and anything under 650 gives 1.
        paint.setStrokeWidth(Math.max(1f, w / 650f));
        paint.setColor(0x193C527A);
        Path top = new Path();
        top.moveTo(-w * 0.1f, h * 0.3f);
        top.lineTo(w * 0.36f, h * 0.18f);
        top.lineTo(w * 1.15f, h * 0.43f);
        canvas.drawPath(top, paint);
        top.reset();
        top.moveTo(-w * 0.1f, h * 0.32f);
        top.lineTo(w * 0.36f, h * 0.2f);
        top.lineTo(w * 1.15f, h * 0.45f);
        canvas.drawPath(top, paint);

        paint.setColor(0x1DA93250);
        Path accent = new Path();
        accent.moveTo(w * 0.75f, -h * 0.1f);
        accent.lineTo(w * 0.51f, h * 0.48f);
        accent.lineTo(w * 1.2f, h * 0.72f);
        canvas.drawPath(accent, paint);

        paint.setColor(0x142E445F);
        // Seven rays run from (0.5w, 0.58h) to x = w(i−1)/4, which is −0.25w to 1.25w in quarter
        // steps, and end below the bottom edge at 1.1h.
        for (int i = 0; i < 7; i++)
            canvas.drawLine(w * 0.5f, h * 0.58f, w * (i - 1) / 4f, h * 1.1f, paint);
        for (int i = 0; i < 5; i++) {
            // The rows fall at 0.64h, 0.73h, 0.82h, 0.91h and 1.00h, so the last one lies on the
            // bottom edge.
            float y = h * (0.64f + i * 0.09f);
            canvas.drawLine(0, y, w, y, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    /**
     * OPAQUE holds because the base gradient's colours all have full alpha and cover the bounds.
     */
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
