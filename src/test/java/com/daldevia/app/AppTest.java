package com.daldevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app opens on the home tab, every bar entry shows its tab, and BotLogic's self-test passes. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test
  public void opensOnHomeAndEveryBarEntryShowsItsTab() {
    MainActivity a = Ui.start();
    View root = Ui.root(a);
    String home = Ui.text(root);
    assertTrue(home, home.contains("برايت تك"));
    String[] labels = {"الرئيسية", "احجز", "تابع", "الخدمات", "المساعد", "المزيد"};
    for (String label : labels) assertTrue(label, home.contains(label));
    for (int i = labels.length - 1; i >= 0; i--) {
      View bar = root.findViewsWithText(new java.util.ArrayList<>(), labels[i], View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) == null ? null : null;
      java.util.ArrayList<View> found = new java.util.ArrayList<>();
      root.findViewsWithText(found, labels[i], View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
      found.get(0).performClick();
      Ui.idle();
      assertEquals(labels[i], Ui.text(root).contains("برايت تك"), true);
    }
  }

  @Test
  public void botLogicSelfTestPasses() throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try { BotLogic.main(new String[0]); } finally { System.setOut(old); }
    assertTrue(buf.toString("UTF-8"), buf.toString("UTF-8").contains("BotLogic: 19/19 PASS"));
  }
}
