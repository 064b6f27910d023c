/*
 * Adds an icon in front of known button captions across a view tree. map trims the caption and
 * looks it up in a fixed table filled once at class load. It also has one prefix fallback and one
 * caption that it rewrites outright. apply walks a view and all its descendants and re-sets a
 * Button's text through EmojiText.format only when map changed it. Captions that already start
 * with a symbol are skipped, so applying twice never adds a second icon.
 */
package com.daldevia.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.HashMap;

/**
 * Prefixes known Arabic button labels with a matching icon. Labels that
 * already start with a symbol, unknown labels and any failure leave the
 * original text unchanged.
 */
final class BtnEmoji {
    /**
     * Keys are whole captions after trimming and must match exactly; values are the icon to
     * prepend.
     */
    private static final HashMap<String, String> MAP = new HashMap<String, String>();
    static {
        MAP.put("المتابعة بحساب Google", "🔐"); MAP.put("المتابعة بحساب Facebook", "🔐");
        MAP.put("العودة للرئيسية", "🏠"); MAP.put("إعادة المحاولة", "🔄");
        MAP.put("ابدأ تأكيد الرقم", "📱"); MAP.put("دخول", "🔑");
        MAP.put("إنشاء حساب جديد", "➕"); MAP.put("استرداد بكود محفوظ", "🔑");
        MAP.put("حفظ كلمة السر وتجديد الأكواد", "💾"); MAP.put("رجوع للحساب", "↩️");
        MAP.put("تحديث سجل الطلبات", "🔄"); MAP.put("خروج من هذا الجهاز", "🚪");
        MAP.put("إضافة كلمة سر وأكواد استرداد", "🔒");
        MAP.put("تأكيد الرقم للحساب الحالي", "📱"); MAP.put("تحميل السجل", "📥");
        MAP.put("استرداد وتغيير كلمة السر", "🔑"); MAP.put("رجوع للدخول", "↩️");
        MAP.put("إنشاء الحساب", "✅"); MAP.put("عندي حساب بالفعل", "👤");
        MAP.put("فك الربط من الحساب فقط", "⛔"); MAP.put("نسخ الكود", "📋");
        MAP.put("فتح واتساب المركز", "💬"); MAP.put("حفظتها", "✅");
        MAP.put("نسخ الأكواد", "📋"); MAP.put("ربط الطلب", "🔗");
        MAP.put("فك الربط", "⛔"); MAP.put("رجوع", "↩️");
        MAP.put("افتح الخريطة الاختيارية", "🗺️"); MAP.put("استخدم موقعي الحالي", "📍");
        MAP.put("تأكيد الحجز", "✅"); MAP.put("جديد", "➕");
        MAP.put("السابق", "⏪"); MAP.put("التالي", "⏩");
        MAP.put("نسخ", "📋"); MAP.put("العرض", "👁️");
        MAP.put("احجز دلوقتي", "📅"); MAP.put("تابع طلبك", "🔎");
        MAP.put("تسجيل طلب فحص", "🧪"); MAP.put("عرض الحالة", "📊");
        MAP.put("مشاركة كود المتابعة", "📤"); MAP.put("أوافق على التكلفة", "✅");
        MAP.put("أرفض - أتكلم مع المركز", "💬"); MAP.put("طلب إلغاء الطلب", "🚫");
        MAP.put("إرسال التقييم", "⭐"); MAP.put("موافق على الفترة المقترحة", "✅");
        MAP.put("اطلب تغيير الموعد", "📅"); MAP.put("حذف الصورة نهائيًا", "🗑️");
        MAP.put("إعادة رفع الصور اللي ما اترفعتش", "🔄"); MAP.put("رفع الصور المختارة للطلب", "📤");
        MAP.put("إعادة تحميل التفاصيل", "🔄"); MAP.put("اختار صور العطل", "📷");
        MAP.put("حفظ التفضيلات", "💾"); MAP.put("رجوع من غير حفظ", "↩️");
        MAP.put("إزالة الصور المختارة من الجهاز فقط", "🗑️"); MAP.put("استخدم ملف الريموت المختار", "✅");
        MAP.put("مشاركة التقرير والملاحظات", "📤"); MAP.put("ابعت الطلب", "📤");
        MAP.put("لأ", "❌"); MAP.put("موافق، أرسل السؤال", "✅");
        MAP.put("استخدم الاختصارات", "⚡"); MAP.put("فتح واتساب", "💬");
        MAP.put("لاحقًا", "⏳"); MAP.put("حذف", "🗑️");
        MAP.put("أعد الإرسال", "🔁"); MAP.put("وقف البحث", "⏹️");
        MAP.put("ابدأ", "▶️"); MAP.put("إلغاء", "❌");
        MAP.put("تمام", "✅"); MAP.put("نعم، اشتغل", "✅");
        MAP.put("لا، الكود التالي", "⏭️"); MAP.put("إعادة الإرسال / وقف", "🔁");
        MAP.put("نسيان", "🗑️"); MAP.put("استخدم الوضع القديم", "📺");
        MAP.put("تأكيد الكود", "✅"); MAP.put("إلغاء الربط", "⛔");
        MAP.put("إغلاق", "✖️"); MAP.put("أوافق لهذا التلفزيون", "✅");
        MAP.put("لا", "❌");
    }
    private BtnEmoji() {}
    /**
     * Returns null for null and the input unchanged for blank text, symbol-led or unknown
     * captions, or any thrown error. Otherwise it returns the icon, one space, then the untrimmed
     * original, so leading spaces in the caption survive after the icon.
     */
    static String map(String s) {
        if (s == null) return s;
        try {
            String k = s.trim();
            if (k.length() == 0) return s;
            // 0x2190 is where the Unicode Arrows block starts. Latin letters, digits and Arabic
            // letters (0x0600–0x06FF and 0xFB50–0xFEFF) pass on to the lookup, while a caption
            // starting with ✅ (0x2705) is returned as is.
            int c = k.codePointAt(0);
            // Labels that already begin with a non-Arabic symbol are left alone.
            if (c >= 0x2190 && (c < 0x0600 || c > 0x06FF) && (c < 0xFB50 || c > 0xFEFF)) return s;
            // This label is also replaced by a shorter text.
            if (k.equals("استرداد بكود محفوظ")) return "🔑 استرداد بالكود";
            // The lookup uses the trimmed key, and the prefix test below runs only when the exact
            // caption is not in the table.
            String e = MAP.get(k);
            // Any unlisted caption that begins with this word and a space still gets the link
            // icon.
            if (e == null && k.startsWith("ربط ")) e = "🔗";
            if (e == null) return s;
            return e + " " + s;
        } catch (Throwable t) { return s; }
    }
    /**
     * Recurses depth-first into every child. Each call has its own catch, so an error on one child
     * is swallowed there and its siblings are still processed.
     */
    static void apply(View v) {
        try {
            if (v instanceof Button) {
                Button b = (Button) v;
                CharSequence a = b.getText();
                if (a != null) {
                    String old = a.toString(); String now = map(old);
                    // Comparing the plain strings first means the spannable is built only for
                    // captions that map actually changed.
                    if (!now.equals(old)) b.setText(EmojiText.format(b.getContext(), now));
                }
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) apply(g.getChildAt(i));
            }
        } catch (Throwable ignored) {}
    }
}
