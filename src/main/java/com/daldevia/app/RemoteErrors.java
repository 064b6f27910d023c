/*
 * Turns a failure from a TV remote connection into a short category code, then into Arabic text
 * for the user. code walks the exception and its causes, matching known message strings and
 * network exception types. message switches on that code, so each code returned by code needs its
 * own case there or the default text is shown.
 */
package com.daldevia.app;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

public final class RemoteErrors {
  private RemoteErrors() {}

  /**
   * Returns on the first match, checking the outermost exception before its causes. For example, a
   * RuntimeException with message "wrapper" caused by a SocketTimeoutException matches nothing at
   * depth 0 and yields "timeout" at depth 1.
   */
  public static String code(Throwable throwable) {
    Throwable current = throwable;
    // At most ten levels are examined, which also ends a cause chain that loops back on itself. A
    // null throwable skips the loop and gets connection_failed.
    for (int depth = 0; current != null && depth < 10; depth++, current = current.getCause()) {
      // A null message becomes empty so the equals and startsWith checks never see null.
      String message = current.getMessage() == null ? "" : current.getMessage();
      if (message.equals("tv_pairing_cancelled")
          || message.equals("tv_connection_cancelled")
          || current instanceof InterruptedException) return "cancelled";
      if (message.equals("tv_pairing_code_invalid")) return "bad_code";
      if (message.equals("tv_pairing_code_timeout")) return "code_timeout";
      if (message.equals("tv_pairing_rejected")
          || message.equals("pairing_rejected")
          || message.equals("tv_remote_rejected")
          || message.equals("tv_rejected_or_permission_denied")) return "rejected";
      if (message.equals("tv_key_injection_unsupported")
          || message.equals("tv_pairing_encoding_unsupported")
          || message.equals("unsupported_tv_protocol")) return "unsupported_service";
      // Type checks run after the message checks at the same level, so an SSLException whose
      // message is tv_pairing_rejected counts as rejected, not tls.
      if (current instanceof SocketTimeoutException) return "timeout";
      if (current instanceof ConnectException) return "refused";
      if (current instanceof NoRouteToHostException) return "no_route";
      if (current instanceof EOFException) return "closed";
      if (current instanceof SSLException) return "tls";
      if (message.startsWith("protobuf_")
          || message.startsWith("tv_frame_")
          || message.startsWith("ws_invalid_")
          || message.equals("tv_remote_started_before_configuration")) return "invalid_response";
    }
    // Reached for any message not listed above, such as tv_rejected_command.
    return "connection_failed";
  }

  public static String message(Throwable throwable, String targetBrand) {
    switch (code(throwable)) {
      case "cancelled":
        return "اتلغى الربط. مفيش اتصال تحكم نجح، ومفيش أمر اتعاد.";
      case "bad_code":
        return "كود الاقتران مش صحيح للجهاز ده. ابدأ ربط جديد واكتب الكود الحالي الظاهر على التلفزيون بالإنجليزي.";
      case "code_timeout":
        return "انتهت مهلة كود الاقتران. اضغط إعادة الربط لو عايز تبدأ بكود جديد.";
      case "rejected":
        return "الجهاز رفض الاقتران أو صلاحية التحكم. راقب رسالة السماح على التلفزيون. لو كان مربوط قبل كده واتمسحت صلاحياته، اختار نسيان الاقتران ثم اربط من جديد.";
      case "unsupported_service":
        return "الخدمة ردت، لكن طريقة الاقتران أو إرسال الأزرار مش متوافقة مع البروتوكول الحالي. الأزرار هتفضل مقفولة. راجع نوع نظام التلفزيون وخدمة الريموت، أو استخدم IR لو موبايلك بيدعمه ومعاك ملف مطابق.";
      case "timeout":
        return "انتهت مهلة الرد. شغّل الشاشة وتأكد من نفس شبكة الواي فاي، بعيد عن شبكة الضيوف أو عزل الأجهزة. جرّب إعادة الربط بعد المراجعة؛ الأمر السابق مش هيتكرر.";
      case "refused":
        return "العنوان المختار مش بيقبل اتصال الريموت حاليًا. راجع نوع نظام الشاشة والسماح بالتحكم الشبكي."
            + ("androidtv".equals(targetBrand)
                ? " أندرويد / جوجل تي في محتاج خدمة Android TV Remote مفعّلة."
                : " اختار نظام التلفزيون الفعلي من القائمة.");
      case "no_route":
        return "الموبايل مش واصل للعنوان المحلي. راجع الواي فاي والعنوان من إعدادات التلفزيون، واقفل VPN لو هو اللي بيعزل الشبكة المحلية.";
      case "closed":
        return "الجهاز قفل الاتصال. اضغط إعادة الربط لما يكون متاح. إعادة الربط ما بتعيدش آخر زرار.";
      case "tls":
        return "الاتصال المشفر ما اكتملش. ما توافقش على جهاز غريب. لو الاقتران القديم اتلغى من التلفزيون، اختار نسيان الاقتران ثم اربط من جديد. ما نعتبرش فشل التشفير اتصال ناجح.";
      case "invalid_response":
        return "الجهاز بعت رد مش متوافق أو غير مكتمل. الاتصال اتوقف من غير إرسال أكواد بديلة. راجع نوع النظام وخدمة الريموت.";
      default:
        return "الربط ما اكتملش. راجع نفس الشبكة وتشغيل الشاشة وخدمة الريموت والصلاحيات. لو اقتران محفوظ اترفض، استخدم نسيان اقتران الشاشة ثم اربط من جديد. مفيش نجاح افتراضي.";
    }
  }
}
