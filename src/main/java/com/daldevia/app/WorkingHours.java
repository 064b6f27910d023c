package com.daldevia.app;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the config's "workingHours" object into the hours line of the contact card and the
 * assistant. The object's shape:
 *
 * <pre>
 * {"published": true, "days": ["السبت", "الأحد", "الاتنين"], "openMinute": 600, "closeMinute": 1260}
 * </pre>
 *
 * days are the open days as shown, and openMinute and closeMinute are minutes since midnight in
 * Cairo time (600 is 10:00, 1260 is 21:00).
 */
public final class WorkingHours {
  private WorkingHours() {}

  /** False for null and for an object without "published": true. */
  public static boolean published(JSONObject hours) {
    return hours != null && hours.optBoolean("published");
  }

  /**
   * For example "مواعيد العمل: السبت، الأحد من 10:00 لحد 21:00 بتوقيت القاهرة". Unpublished or
   * missing hours give a line that sends the user to the centre instead.
   */
  public static String text(JSONObject hours) {
    if (!published(hours))
      return "مواعيد العمل مش منشورة حاليًا. تواصل مع المركز لمعرفة المواعيد.";
    JSONArray days = hours.optJSONArray("days");
    StringBuilder sb = new StringBuilder("مواعيد العمل: ");
    for (int i = 0; days != null && i < days.length(); i++)
      sb.append(i > 0 ? "، " : "").append(days.optString(i));
    return sb.append(" من ").append(clock(hours.optInt("openMinute")))
        .append(" لحد ").append(clock(hours.optInt("closeMinute")))
        .append(" بتوقيت القاهرة").toString();
  }

  /** Same display as Workflow.clock: 570 becomes "09:30". */
  private static String clock(int minutes) {
    return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
  }
}
