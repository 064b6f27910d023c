/*
 * Defines parts of the main screen: a view that paints one of four service glyphs, a JavaScript
 * bridge through which a web map reports a chosen pin or a failed locate, and a dialog builder
 * that post-processes every dialog it shows. The bridge changes pinLat, pinLng and the status text
 * only through the main-thread handler, so that state is only touched on the UI thread.
 */
package com.daldevia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * JavascriptInterface callbacks arrive off the UI thread, so the bridge posts its work through
     * this handler before it touches views or fields.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView mapStatus;
    /**
     * Boxed so both stay null until the first pin arrives.
     */
    private Double pinLat, pinLng;

    private class ServiceIcon extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final int kind;
        /**
         * kind % 4 folds any index onto a glyph, so 5 draws glyph 1; a negative kind gives a
         * negative remainder and falls to the last branch.
         */
        ServiceIcon(int kind) { super(MainActivity.this); this.kind = kind % 4; setContentDescription("أيقونة الخدمة"); }
        // Drawn on a 56x56 grid scaled to the view; kind picks one of four glyphs
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            // A 112-pixel-wide view gives a factor of 2, so the 56-unit grid fills it.
            c.save(); c.scale(getWidth()/56f, getHeight()/56f);
            p.setShader(new LinearGradient(0,0,56,56,new int[]{-10280147, -14543589},null,Shader.TileMode.CLAMP));
            // The shader is cleared here so the strokes that follow use the solid color.
            p.setStyle(Paint.Style.FILL); c.drawRoundRect(1,1,55,55,15,15,p); p.setShader(null);
            p.setColor(-16188); p.setStrokeWidth(2f); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
            if(kind==0){c.drawCircle(25,24,10,p);c.drawLine(32,32,43,43,p);c.drawLine(20,24,30,24,p);c.drawLine(25,19,25,29,p);}
            else if(kind==1){c.drawRoundRect(11,14,45,37,3,3,p);c.drawLine(28,37,28,43,p);c.drawLine(21,43,35,43,p);Path z=new Path();z.moveTo(15,31);z.lineTo(23,23);z.lineTo(30,29);z.lineTo(36,21);z.lineTo(41,28);c.drawPath(z,p);}
            else if(kind==2){Path v=new Path();v.moveTo(14,23);v.lineTo(21,23);v.lineTo(29,16);v.lineTo(29,40);v.lineTo(21,33);v.lineTo(14,33);v.close();c.drawPath(v,p);c.drawArc(25,18,42,38,-65,130,false,p);c.drawArc(25,12,50,44,-65,130,false,p);}
            else{c.drawArc(13,13,43,43,-50,280,false,p);c.drawLine(28,10,28,28,p);}
            // Undoes the scale so later drawing on this canvas is unaffected.
            c.restore();
        }
    }

    final class MapBridge {
        /**
         * Locale.US keeps a dot as the decimal separator whatever the device locale, with five
         * decimals shown.
         */
        @JavascriptInterface public void onPin(double lat, double lng) { ui.post(() -> { pinLat=lat; pinLng=lng; if(mapStatus!=null) mapStatus.setText("تم تحديد الموقع: "+String.format(Locale.US,"%.5f, %.5f",lat,lng)); });}
        @JavascriptInterface public void onLocateFail() { ui.post(() -> { if(mapStatus!=null) mapStatus.setText("تعذر الوصول لموقعك - حدده يدويًا على الخريطة."); });}
    }

    private class CairoDialogBuilder extends AlertDialog.Builder {
        CairoDialogBuilder(Context context){super(context);}
        /**
         * super.show() creates the window first, so its decor view exists before fontTree receives
         * it.
         */
        @Override public AlertDialog show(){AlertDialog d=super.show();fontTree(d.getWindow().getDecorView());DialogX.add(d);return d;}
    }
}
