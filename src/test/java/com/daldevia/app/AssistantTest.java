/*
 * Opens the assistant tab of a fresh MainActivity against a local CentreServer. It covers chips, a
 * typed intent answered from the config, working hours, tracking by code, and the consent step
 * before an AI question. open() waits for the greeting, which appears only once the config is
 * loaded, so later steps act on a ready chat. ask() types into the question field and presses the
 * send control found by its description.
 */
package com.daldevia.app;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.view.View;
import com.daldevia.stubs.CentreServer;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The assistant tab against the centre stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AssistantTest {
  CentreServer centre;
  View root;

  @Before public void up() throws Exception { centre = Ui.centre(); }

  @After public void down() { centre.stop(); }

  void open() {
    root = Ui.root(Ui.start());
    Ui.tab(root, "المساعد");
    Ui.awaitText(root, "أهلًا بيك في برايت تك");
  }

  void ask(String text) {
    Ui.type(root, "اكتب سؤالك", text);
    Ui.tab(root, "إرسال الرسالة");
  }

  @Test public void greetingAndChipsOnceTheConfigIsIn() {
    // Starting on an unreachable address makes the tab show its loading line. Switching to the
    // server address afterwards lets the greeting arrive, which the test waits for.
    Api.BASE_URL = "http://127.0.0.1:1";
    root = Ui.root(Ui.start());
    Api.BASE_URL = centre.url();
    ArrayList<View> bar = new ArrayList<>();
    root.findViewsWithText(bar, "المساعد", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    bar.get(0).performClick();
    assertNotNull(Ui.find(root, "جاري تحميل إعدادات المساعد..."));
    Ui.awaitText(root, "أهلًا بيك في برايت تك");
    for (String chip : new String[] {"تسجيل فحص", "متابعة الطلب", "طرق الدفع", "خدمات الفحص", "تنسيق الموعد", "تواصل مع المركز"})
      assertNotNull(chip, Ui.find(root, chip));
  }

  @Test public void typedIntentGetsTheConfigsAnswer() {
    open();
    ask("طرق الدفع إيه؟");
    assertNotNull(Ui.find(root, "طرق الدفع في برايت تك:"));
    assertNotNull(Ui.find(root, "إنستا باي: حوّل على brighttech@instapay"));
  }

  @Test public void hoursComeFromWorkingHours() throws Exception {
    open();
    Ui.click(root, "تنسيق الموعد");
    // The expected line is built by WorkingHours.text from the server's own config, so it follows
    // any change to the configured hours.
    Ui.awaitText(root, WorkingHours.text(centre.config.getJSONObject("workingHours")));
  }

  @Test public void trackingCodeGivesTheStatus() throws Exception {
    // The tracking code comes from a booking made through the API, the first one, hence R-1001.
    String token = Ui.book().getString("token");
    open();
    Ui.click(root, "متابعة الطلب");
    ask(token);
    Ui.awaitText(root, "طلبك R-1001 (شاشة LED)\nالحالة الحالية: استلمنا طلبك");
  }

  @Test public void aiQuestionAfterConsentAndTheMessageFor400() {
    open();
    ask("ليه الشاشة بتزغلل؟");
    // Accepts the consent dialog that appears before a question goes to the AI.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Ui.awaitText(root, "بخصوص «ليه الشاشة بتزغلل؟»");
    assertNotNull(Ui.find(root, "🤖 مساعد ذكي"));
    // A question containing a phone number must get the reply asking to remove private data and
    // numbers.
    ask("الشاشة بتاعتي فيها خطوط، كلموني 01012345678");
    Ui.awaitText(root, "شيل البيانات الخاصة والأرقام");
  }
}
