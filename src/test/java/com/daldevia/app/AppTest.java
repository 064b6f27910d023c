/*
 * Runs MainActivity with no reachable centre and checks the bottom bar, the home FAQ and the
 * BotLogic self-test. Bar entries are found by content description, and the main looper is idled
 * after each click. The FAQ test builds its expectations from Content.FAQ rows: index 0 is the
 * tab, 1 the question and 2 the answer. Changing the FAQ content therefore needs no change here.
 */
package com.daldevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app opens on the home tab, every bar entry shows its tab, the home FAQ works from Content.FAQ,
 * and BotLogic's self-test passes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /** No centre here: its address is a closed local port, so nothing leaves the machine. */
  @Before public void noCentre() { Api.BASE_URL = "http://127.0.0.1:1"; }

  @Test
  public void opensOnHomeAndEveryBarEntryShowsItsTab() {
    MainActivity a = Ui.start();
    View root = Ui.root(a);
    String home = Ui.text(root);
    assertTrue(home, home.contains("برايت تك"));
    String[] labels = {"الرئيسية", "احجز", "تابع", "الخدمات", "المساعد", "المزيد"};
    for (String label : labels) assertTrue(label, home.contains(label));
    // Each entry's own view: the home tools, the booking form, tracking, services, the chat, the web page.
    String[] marks = {"أدوات شاشتك", "احجز فحص شاشتك", "تابع حالة طلبك", "فحص يحدد المشكلة قبل الإصلاح", null, null};
    // Walks the entries from last to first, so the loop ends on home, where the floating assistant
    // button is checked. The assistant and web entries have no mark text and are checked by their
    // own views.
    for (int i = labels.length - 1; i >= 0; i--) {
      ArrayList<View> bar = new ArrayList<>();
      // Matches content descriptions, and the first match is taken as the bar entry.
      root.findViewsWithText(bar, labels[i], View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
      bar.get(0).performClick();
      Ui.idle();
      if (marks[i] != null) assertNotNull(labels[i], Ui.find(root, marks[i]));
      else if (i == 4) assertEquals("اكتب سؤالك...", Ui.first(root, EditText.class).getHint().toString());
      else assertNotNull(labels[i], Ui.first(root, WebView.class));
    }
    // The floating assistant button over home opens the chat.
    ArrayList<View> assistant = new ArrayList<>();
    root.findViewsWithText(assistant, "المساعد", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    // Both the bar entry and the floating button carry this description. Only ImageViews are
    // clicked, which selects the floating button.
    for (View v : assistant) if (v instanceof ImageView) v.performClick();
    Ui.idle();
    assertEquals("اكتب سؤالك...", Ui.first(root, EditText.class).getHint().toString());
  }

  @Test
  public void faqTabsListTheirQuestionsAndOpenOneAnswerAtATime() {
    View root = Ui.root(Ui.start());
    String[] first = Content.FAQ[0], other = null;
    // Picks the first row whose tab differs from row 0's, so clicking its tab hides the first
    // tab's questions.
    for (String[] qa : Content.FAQ) if (!qa[0].equals(first[0]) && other == null) other = qa;
    assertNotNull(Ui.find(root, first[1]));
    Ui.click(root, other[0]);
    assertNull(Ui.find(root, first[1]));
    String[] second = null;
    // Picks another row of that same tab. Opening its question must close the one opened before,
    // and a second click on the same question closes it.
    for (String[] qa : Content.FAQ) if (qa[0].equals(other[0]) && qa != other && second == null) second = qa;
    assertNull(Ui.find(root, other[2]));
    Ui.click(root, other[1]);
    assertNotNull(Ui.find(root, other[2]));
    Ui.click(root, second[1]);
    assertNull(Ui.find(root, other[2]));
    assertNotNull(Ui.find(root, second[2]));
    Ui.click(root, second[1]);
    assertNull(Ui.find(root, second[2]));
  }

  @Test
  public void botLogicSelfTestPasses() throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Captures standard output as UTF-8 so the self-test's report can be searched afterwards.
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try { BotLogic.main(new String[0]); } finally { System.setOut(old); }
    // The expected count is fixed, so adding or removing BotLogic cases means changing this
    // string.
    assertTrue(buf.toString("UTF-8"), buf.toString("UTF-8").contains("BotLogic: 19/19 PASS"));
  }
}
