/*
 * The app's start, standing in for a phone: starts the centre's server stand-in, points
 * Api.BASE_URL at it (or at the address in the system property centre.url), opens MainActivity
 * under Robolectric, prints the texts the home screen shows and writes a PNG of the window to the
 * path in start.png (default target/home.png). Its name matches no test pattern, so only
 * `mvn test -Dtest=Start` runs it.
 */
package com.daldevia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.daldevia.app.Api;
import com.daldevia.app.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class Start {
  @Test
  public void start() throws Exception {
    AndroidKeyStoreStandIn.install();
    CentreServer server = new CentreServer(Integer.getInteger("centre.port", 0));
    Api.BASE_URL = System.getProperty("centre.url", server.url());
    System.out.println("centre: " + Api.BASE_URL);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View window = activity.getWindow().getDecorView();
    // The config and the tips arrive on worker threads.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
        && !(text(window).contains("تواصل مع المركز") && text(window).contains("نسخ")); Thread.sleep(50))
      shadowOf(Looper.getMainLooper()).idle();
    System.out.println(text(window));
    window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1520, View.MeasureSpec.EXACTLY));
    window.layout(0, 0, 720, 1520);
    Bitmap picture = Bitmap.createBitmap(720, 1520, Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(picture));
    File png = new File(System.getProperty("start.png", "target/home.png"));
    png.getAbsoluteFile().getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(png)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("picture: " + png.getAbsolutePath());
    server.stop();
  }

  /** The shown texts, one a line, in tree order. */
  private static String text(View v) {
    StringBuilder b = new StringBuilder();
    if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
      b.append(((TextView) v).getText()).append('\n');
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
    return b.toString();
  }
}
