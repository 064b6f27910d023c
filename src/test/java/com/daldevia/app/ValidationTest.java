/*
 * Robolectric tests that pin down the app's input rules: requireFields returns the first problem
 * message or null, templateFill fills known placeholders in one pass, and the rating and comment
 * checks have fixed bounds. WorkingHours turns an hours object into a sentence, or into a fixed
 * notice.
 */
package com.daldevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The booking, order-message and feedback rules, and the working-hours text. */
@RunWith(RobolectricTestRunner.class)
public class ValidationTest {
  /**
   * Issue and address stay fixed, so each case varies only the name, phone, device and payment.
   */
  private static String check(String name, String phone, String device, String pay) {
    return Validation.requireFields(name, phone, device, "الشاشة سوداء", "شارع ١", pay);
  }

  @Test
  public void bookingFieldsGiveTheFirstProblem() {
    assertNull(check("منى", "01512345678", "شاشة LED", "instapay"));
    // Every field is bad here, yet only the name message comes back, so the name is checked first.
    assertEquals("اكتب اسمك.", check("", "bad", "", "visa"));
    // An 013 prefix and a ten-digit number both fail, and only the start of the message is
    // compared.
    assertTrue(check("منى", "01312345678", "شاشة LED", "cash").startsWith("اكتب رقم موبايل مصري صحيح"));
    assertTrue(check("منى", "0101234567", "شاشة LED", "cash").startsWith("اكتب رقم موبايل مصري صحيح"));
    assertEquals("اختار نوع الشاشة.", check("منى", "01012345678", "", "cash"));
    assertEquals("اختار طريقة دفع من المتاحة.", check("منى", "01012345678", "ثلاجة", "visa"));
  }

  @Test
  public void templateKeepsUnknownPlaceholdersAndFillsOnce() {
    Map<String, String> v = new HashMap<>();
    v.put("id", "R7");
    // A filled value that holds a placeholder or a $1 group reference comes out literally.
    // {landmark} is absent from the map, so it stays as written.
    v.put("issue", "{id} $1");
    assertEquals("طلب R7: {id} $1 {landmark}",
        Validation.templateFill("طلب {id}: {issue} {landmark}", v));
  }

  @Test
  public void ratingAndCommentRules() {
    assertFalse(Validation.validRating(0));
    assertTrue(Validation.validRating(1) && Validation.validRating(5));
    assertFalse(Validation.validRating(6));
    StringBuilder s = new StringBuilder();
    // Exactly 500 characters passes and 501 fails.
    for (int i = 0; i < 500; i++) s.append('x');
    assertTrue(Validation.validComment("") && Validation.validComment(s.toString()));
    assertFalse(Validation.validComment(s + "x"));
    assertTrue(Validation.validComment("كويس\nشكرًا"));
    assertFalse(Validation.validComment("<b>"));
    assertFalse(Validation.validComment("a\tb"));
  }

  @Test
  public void workingHoursPublishedUnpublishedAndMissing() throws Exception {
    JSONObject h = new JSONObject(
        "{\"published\":true,\"days\":[\"السبت\",\"الأحد\"],\"openMinute\":570,\"closeMinute\":1260}");
    assertTrue(WorkingHours.published(h));
    assertEquals("مواعيد العمل: السبت، الأحد من 09:30 لحد 21:00 بتوقيت القاهرة", WorkingHours.text(h));
    String none = "مواعيد العمل مش منشورة حاليًا. تواصل مع المركز لمعرفة المواعيد.";
    h.put("published", false);
    assertFalse(WorkingHours.published(h));
    assertEquals(none, WorkingHours.text(h));
    assertFalse(WorkingHours.published(null));
    assertEquals(none, WorkingHours.text(null));
  }
}
