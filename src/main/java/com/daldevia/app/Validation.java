package com.daldevia.app;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shared input rules of the booking form, the order message and the tracking tab: which
 * booking may be sent, how a config template is filled, and which rating, comment and tracking
 * code are accepted.
 */
public final class Validation {
  private Validation() {}

  /** The payment method keys the booking form offers. */
  private static final String[] PAYMENTS =
      {"cash", "vodafone_cash", "orange_cash", "etisalat_cash", "instapay"};

  /**
   * Null when the booking may be sent, else the message for the first failing field, checked in
   * the order name, phone, device, issue, address, payment. The phone must be an Egyptian mobile
   * number: 11 digits starting 010, 011, 012 or 015. An empty device means the screen type was
   * left unchosen.
   */
  public static String requireFields(String name, String phone, String device, String issue,
      String address, String paymentMethod) {
    if (name.isEmpty()) return "اكتب اسمك.";
    if (!phone.matches("01[0125][0-9]{8}"))
      return "اكتب رقم موبايل مصري صحيح: ١١ رقم بيبدأ بـ 010 أو 011 أو 012 أو 015.";
    if (device.isEmpty()) return "اختار نوع الشاشة.";
    if (issue.isEmpty()) return "اكتب وصف العطل.";
    if (address.isEmpty()) return "اكتب العنوان.";
    if (!Arrays.asList(PAYMENTS).contains(paymentMethod)) return "اختار طريقة دفع من المتاحة.";
    return null;
  }

  /**
   * Replaces each {key} with its value in one pass, so a value holding a placeholder is not
   * filled again. A placeholder without a value stays as written.
   */
  public static String templateFill(String template, Map<String, String> values) {
    Matcher m = Pattern.compile("\\{([^{}]*)\\}").matcher(template);
    StringBuffer out = new StringBuffer();
    while (m.find()) {
      String value = values.get(m.group(1));
      m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
    }
    m.appendTail(out);
    return out.toString();
  }

  public static boolean validRating(int stars) {
    return stars >= 1 && stars <= 5;
  }

  /**
   * Empty is allowed. At most 500 characters, with no '<', '>' or control character except a line
   * break.
   */
  public static boolean validComment(String text) {
    if (text.length() > 500) return false;
    for (char c : text.toCharArray())
      if (c == '<' || c == '>' || (Character.isISOControl(c) && c != '\n')) return false;
    return true;
  }

  /** The tracking-code rule lives in BotLogic.isToken. */
  public static boolean validToken(String token) {
    return BotLogic.isToken(token);
  }
}
