package com.daldevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import com.daldevia.stubs.CentreServer;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The tracking tab against the centre stand-in, with the staff hook moving the request on. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
  CentreServer centre;
  JSONObject booking;
  CentreServer.Req request;
  View root;

  @Before public void up() throws Exception {
    centre = Ui.centre();
    booking = Ui.book();
    request = centre.requests.get(booking.getString("requestId"));
  }

  @After public void down() { centre.stop(); }

  /** Starts the app on the tracking tab and looks the booking up. */
  void track() {
    root = Ui.root(Ui.start());
    Ui.tab(root, "تابع");
    Ui.type(root, "كود المتابعة", request.token.toLowerCase());
    show();
  }

  void show() {
    Ui.click(root, "عرض الحالة");
    Ui.awaitText(root, "طلب " + request.id);
  }

  void awaitToast(String text) { Ui.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), text); }

  @Test public void badCodeIsRefused() {
    root = Ui.root(Ui.start());
    Ui.tab(root, "تابع");
    Ui.type(root, "كود المتابعة", "ABC1");
    Ui.click(root, "عرض الحالة");
    assertEquals("كود المتابعة غير صحيح", ShadowToast.getTextOfLatestToast());
  }

  @Test public void timelineAndPaymentLine() throws Exception {
    Ui.staff(booking, "{\"status\":\"diagnosed\"}");
    track();
    for (String shown : new String[] {"اتسجل الطلب", "تم الفحص والتشخيص", "اتسلّم", "التحديثات المسجلة فعليًا",
        "الدفع: فودافون كاش - في انتظار التأكيد"})
      assertNotNull(shown, Ui.find(root, shown));
    Ui.staff(booking, "{\"payment\":{\"confirmed\":true}}");
    show();
    Ui.awaitText(root, "الدفع: تم تأكيد استلام المبلغ");
  }

  @Test public void approvesTheCostTheStaffSet() throws Exception {
    Ui.staff(booking, "{\"status\":\"awaiting_approval\",\"cost\":{\"amount\":750,\"note\":\"تغيير إضاءة\"}}");
    track();
    assertNotNull(Ui.find(root, "750 ج.م"));
    Ui.click(root, "أوافق على التكلفة");
    Ui.awaitText(root, "وافقت على التكلفة ✓ - المركز هيأكد بدء الإصلاح");
    assertTrue(request.cost.getBoolean("approved"));
  }

  @Test public void cancelRequestThen409OnASecondOne() {
    track();
    Ui.click(root, "طلب إلغاء الطلب");
    AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
    Ui.click(root, "طلب إلغاء الطلب");
    first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Ui.awaitText(root, "طلب الإلغاء اتبعت للمركز وقيد المراجعة");
    assertTrue(request.cancelRequested);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    awaitToast("طلب الإلغاء اتبعت قبل كده أو الطلب عدّى المرحلة دي.");
  }

  @Test public void ratingAfterDelivery() throws Exception {
    Ui.staff(booking, "{\"status\":\"delivered\"}");
    track();
    Ui.click(root, "★");
    Ui.click(root, "إرسال التقييم");
    Ui.awaitText(root, "شكرًا! وصلنا تقييمك.");
    assertEquals(1, request.feedback.getInt("rating"));
  }

  @Test public void offlineSnapshotDisablesItsActions() throws Exception {
    Ui.staff(booking, "{\"status\":\"awaiting_approval\",\"cost\":{\"amount\":750}}");
    track();
    Api.BASE_URL = "http://127.0.0.1:1";
    show();
    assertNotNull(Ui.find(root, "حالة محفوظة، مش تحديث مباشر"));
    assertFalse(Ui.find(root, "أوافق على التكلفة").isEnabled());
    assertFalse(Ui.find(root, "طلب إلغاء الطلب").isEnabled());
  }

  @Test public void privateSectionShowsWorkCardAndPhotosDeletesOneAndAcceptsTheAppointment() throws Exception {
    Ui.save(booking);
    for (int i = 0; i < 2; i++) {
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
      Api.upload("/api/private/" + request.id + "/photos", jpeg.toByteArray(), request.manageKey);
    }
    Ui.staff(booking, "{\"workcard\":{\"model\":\"LG 43UN7\",\"warrantyTerms\":\"ضمان ٦ شهور\"},"
        + "\"appointment\":{\"state\":\"proposed\",\"day\":\"السبت\",\"startMinute\":600,\"endMinute\":720}}");
    track();
    Ui.awaitText(root, "LG 43UN7");
    assertEquals(2, deleteButtons());
    Ui.click(root, "حذف الصورة نهائيًا");
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Ui.await(() -> request.photos.size() == 1 && deleteButtons() == 1, "one photo left");
    Ui.click(root, "موافق على الفترة المقترحة");
    Ui.awaitText(root, "الموعد مؤكد من المركز");
    assertEquals("confirmed", request.appointment.getString("state"));
  }

  private int deleteButtons() {
    int n = 0;
    for (TextView t : Ui.all(root, new ArrayList<>())) if (t.isShown() && t.getText().toString().contains("حذف الصورة نهائيًا")) n++;
    return n;
  }
}
