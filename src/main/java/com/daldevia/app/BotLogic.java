/*
 * Maps free Arabic chat text to a quick-reply intent id by substring matching, and checks whether
 * a string has the shape of a 12-character token. intentOf first tests fixed phrases for cancel,
 * privacy and cost, then walks the KEYWORDS table. main runs sample phrases and tokens through
 * both methods as a self-test.
 */
package com.daldevia.app;

public final class BotLogic {
  /**
   * The ids match the first entry of each KEYWORDS group, in the same order.
   */
  public static final String[] QUICK_IDS =
      {"book", "track", "payment", "services", "hours", "contact"};

  /**
   * Each row starts with the intent id it returns; only the entries after it are searched, so the
   * English id itself never matches.
   */
  private static final String[][] KEYWORDS = {
      {"book", "احجز", "حجز", "عايز اصلح", "عايز أصلح", "فحص", "صيانه", "صيانة"},
      {"track", "تابع", "تتبع", "حاله", "حالة", "فين طلبي", "طلبي", "متابعة", "كود"},
      {
        "payment",
        "دفع",
        "ادفع",
        "أدفع",
        "فلوس",
        "كاش",
        "فودافون",
        "اورانج",
        "أورانج",
        "اتصالات",
        "انستا",
        "إنستا",
        "محفظة",
        "تحويل",
        "فيزا",
      },
      {
        "services",
        "خدمات",
        "خدمه",
        "خدمة",
        "اسعار",
        "أسعار",
        "سعر",
        "بكام",
        "تكلفة",
        "تكلفه",
      },
      {
        "hours",
        "مواعيد",
        "المواعيد",
        "بيفتح",
        "ساعات",
        "وقت العمل",
        "شغالين امتى",
        "شغالين إمتى",
      },
      {
        "contact",
        "اكلم",
        "أكلم",
        "تواصل",
        "واتساب",
        "واتس",
        "اتصال",
        "رقم",
        "تليفون",
        "تلفون",
        "موبايل",
        "حد من المركز",
        "موظف",
        "انسان",
        "إنسان",
        "فيسبوك",
        "تيليجرام",
      },
  };

  /**
   * Matching is plain substring search with no normalising, so each spelling variant needs its own
   * entry, and a short entry also matches longer words that contain it.
   */
  public static String intentOf(String text) {
    if (text == null) return null;
    // These three checks come before the table and win over it: "عايز إلغاء طلبي" contains the
    // track keyword "طلبي" but still returns cancel.
    if (text.contains("إلغاء")
        || text.contains("الغاء")
        || text.contains("الغي")
        || text.contains("ألغي")) {
      return "cancel";
    }
    if (text.contains("خصوصية")
        || text.contains("بياناتي")
        || text.contains("بيانات")
        || text.contains("خصوصيه")) {
      return "privacy";
    }
    if (text.contains("موافق")
        || text.contains("التكلفة")
        || text.contains("التكلفه")) {
      return "cost";
    }
    // The first group in table order with a matching entry wins, so text holding both a book and a
    // track keyword returns book; text with no match, including the empty string, returns null.
    for (String[] group : KEYWORDS) {
      for (int index = 1; index < group.length; index++) {
        if (text.contains(group[index])) {
          return group[0];
        }
      }
    }
    return null;
  }

  public static boolean isToken(String value) {
    // Exactly 12 characters drawn from ASCII letters of either case and the digits 2 to 9; 0 and 1
    // are rejected.
    return value != null && value.matches("[A-Za-z2-9]{12}");
  }

  // Self-test of the intent and token matchers; exits with 1 unless all 19 checks pass.
  public static void main(String[] args) {
    int fail = 0;
    if (!"book".equals(intentOf("عايز أحجز فحص"))) { fail++; System.out.println("FAIL intent book"); }
    if (!"book".equals(intentOf("عندي صيانة"))) { fail++; System.out.println("FAIL intent book2"); }
    if (!"track".equals(intentOf("فين طلبي"))) { fail++; System.out.println("FAIL intent track"); }
    if (!"track".equals(intentOf("عايز أتابع حالة الطلب"))) { fail++; System.out.println("FAIL intent track2"); }
    if (!"payment".equals(intentOf("طرق الدفع إيه"))) { fail++; System.out.println("FAIL intent payment"); }
    if (!"payment".equals(intentOf("عندكم فودافون كاش"))) { fail++; System.out.println("FAIL intent payment2"); }
    if (!"services".equals(intentOf("الأسعار بكام"))) { fail++; System.out.println("FAIL intent services"); }
    if (!"hours".equals(intentOf("مواعيد العمل"))) { fail++; System.out.println("FAIL intent hours"); }
    if (!"contact".equals(intentOf("عايز أكلم حد من المركز"))) { fail++; System.out.println("FAIL intent contact"); }
    if (!"contact".equals(intentOf("رقم الواتساب"))) { fail++; System.out.println("FAIL intent contact2"); }
    if (null != intentOf("السلام عليكم")) { fail++; System.out.println("FAIL intent none"); }
    if (null != intentOf("")) { fail++; System.out.println("FAIL intent empty"); }
    if (!isToken("GEVQ4DVAUJ8Z")) { fail++; System.out.println("FAIL token upper"); }
    if (!isToken("gevq4dvauj8z")) { fail++; System.out.println("FAIL token lower accepted like web"); }
    // A 0 lies outside the allowed digit range, so this token must be rejected.
    if (isToken("GEVQ4DVAUJ0Z")) { fail++; System.out.println("FAIL token 13 rejected"); }
    if (isToken("GEVQ4DVAUJ1Z")) { fail++; System.out.println("FAIL token 1 not in alphabet"); }
    // These three checks count failures without printing a label.
    if (!"cancel".equals(intentOf("عايز إلغاء طلبي"))) { fail++; }
    if (!"cost".equals(intentOf("موافق على التكلفة"))) { fail++; }
    if (!"privacy".equals(intentOf("بياناتي بتظهر لمين"))) { fail++; }
    System.out.println("BotLogic: " + (19 - fail) + "/19 PASS");
    if (fail != 0) System.exit(1);
  }
}
