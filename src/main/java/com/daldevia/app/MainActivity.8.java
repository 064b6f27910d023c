/*
 * Builds the in-app assistant chat: quick-reply chips, contact cards, and routing of typed text to
 * tracking, a keyword intent handler, or a remote AI endpoint. botSend decides the route, and
 * botAiAsk asks once for privacy consent, stored in SharedPreferences. botAiAsk then makes its
 * network calls on a background thread and posts every view update back through the main-thread
 * handler. The methods share the botAwaitingToken, botAiBusy and botAiSeq flags, which control
 * what the next message does and whether late replies are applied.
 */
package com.daldevia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Locale;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * The background thread in botAiAsk posts all bubble and chip changes through this handler,
     * because views may only be changed on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private JSONObject cfg;
    private ScrollView botScroll;
    private LinearLayout botLog;
    private EditText botInput;
    /**
     * botSend clears this on the very next message, so only that one message is tried as a
     * tracking code.
     */
    private boolean botAwaitingToken = false;
    /**
     * Blocks a second AI question until the pending one ends in a reply, an error, or the disabled
     * notice.
     */
    private boolean botAiBusy = false;
    /**
     * Each request captures this value, and its callbacks return early if it has changed. Changing
     * it therefore drops stale replies and also leaves botAiBusy untouched for them.
     */
    private int botAiSeq = 0;
    /**
     * show() applies fontTree to the dialog's decor view and registers the dialog with DialogX
     * before returning it.
     */
    private class CairoDialogBuilder extends AlertDialog.Builder {
        CairoDialogBuilder(Context c) { super(c); }
        @Override public AlertDialog show() { AlertDialog d = super.show(); fontTree(d.getWindow().getDecorView()); DialogX.add(d); return d; }
    }

    // ===================== Assistant =====================
    private void quickChips() {
        String[] labels={"تسجيل فحص","متابعة الطلب","طرق الدفع","خدمات الفحص","تنسيق الموعد","تواصل مع المركز"};
        // row takes 0, 2 and 4, and j covers row and row+1, giving three rows of two chips.
        // labels[j] must therefore match BotLogic.QUICK_IDS[j] at the same index.
        for (int row=0; row<6; row+=2) {
            LinearLayout rr=new LinearLayout(this);
            for(int j=row; j<row+2; j++) { final String id=BotLogic.QUICK_IDS[j]; final String txt=labels[j];
            LinearLayout b=new LinearLayout(this); b.setGravity(Gravity.CENTER); b.setPadding(dp(7),dp(10),dp(7),dp(10)); b.setBackgroundResource(R.drawable.bg_input);
            // The drawable is looked up by the name "ic_bot_"+id at runtime, and getIdentifier
            // returns 0 when no drawable has that name.
            ImageView icon=new ImageView(this); icon.setImageResource(getResources().getIdentifier("ic_bot_"+id,"drawable",getPackageName()));
            LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(dp(17),dp(17)); ip.setMarginEnd(dp(5)); b.addView(icon,ip);
            TextView t=tv(txt,11,-855051,1); b.addView(t, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); t.setGravity(Gravity.CENTER);
            // A tap echoes the label as a user bubble, then runs the same handler that a matched
            // intent would run.
            b.setContentDescription(txt); b.setOnClickListener(v->{ bubble(true, txt); botHandle(id); });
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1); lp.setMargins(dp(3),dp(3),dp(3),dp(3)); rr.addView(b,lp); }
            botLog.addView(rr);
        }
        // Posted so the scroll runs after the new rows are laid out.
        botScroll.post(() -> botScroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * c holds a title, optional display text, a URI, and a kind. A kind of "call" picks the call
     * icon, and any other kind picks the chat icon.
     */
    private void botContact(final String[] c) {
        LinearLayout b=new LinearLayout(this); b.setGravity(Gravity.CENTER_VERTICAL); b.setPadding(dp(12),dp(10),dp(12),dp(10)); b.setMinimumHeight(dp(66)); b.setBackgroundResource(R.drawable.bg_input);
        ImageView icon=new ImageView(this); icon.setImageResource("call".equals(c[3])?R.drawable.contact_call:R.drawable.contact_chat);
        LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(dp(26),dp(26)); ip.setMarginEnd(dp(12)); b.addView(icon,ip);
        LinearLayout lines=col(); lines.addView(tv(c[0],12,-4274992,1), new LinearLayout.LayoutParams(-1,-2));
        // Forced left-to-right so numbers keep their digit order inside right-to-left text.
        if(!c[1].isEmpty()){ TextView p=tv(c[1],18,-855051,1); p.setTextDirection(View.TEXT_DIRECTION_LTR); p.setGravity(Gravity.RIGHT); p.setTextIsSelectable(false); lines.addView(p, new LinearLayout.LayoutParams(-1,-2)); }
        b.addView(lines, new LinearLayout.LayoutParams(0,-2,1)); b.setContentDescription(c[0]+(c[1].isEmpty()?"":" "+c[1])); b.setFocusable(true);
        // tel: URIs open the dialer rather than placing a call. If no app can handle the intent,
        // the exception becomes a toast.
        b.setOnClickListener(v->{ try { startActivity(new Intent(c[2].startsWith("tel:")?Intent.ACTION_DIAL:Intent.ACTION_VIEW, Uri.parse(c[2]))); }
        catch(Exception e){ Toast.makeText(this,"لا يوجد تطبيق مناسب لهذا الرابط",0).show(); } });
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=dp(8); botLog.addView(b,lp);
    }

    private void botSend() {
        String t = s(botInput); if(t.isEmpty()) return;
        // The input is cleared before the availability check, so the text is discarded even when
        // the assistant is off.
        botInput.setText(""); if(!botEnabled() || cfg==null){ bubble(false,"المساعد غير متاح حاليًا. تقدر تستخدم الحجز والمتابعة من القائمة."); return; }
        // Tracking codes are not echoed verbatim; a placeholder bubble is shown instead.
        bubble(true, BotLogic.isToken(t)?"تم إدخال كود المتابعة":t);
        // The flag is cleared for any message, and text that is not a token falls through to
        // intent matching. Locale.US keeps the uppercasing free of locale-specific case rules.
        if(botAwaitingToken){ botAwaitingToken=false; if(BotLogic.isToken(t)){ botTrack(t.toUpperCase(Locale.US)); return; } }
        String intent=BotLogic.intentOf(t); if(intent==null) botAiAsk(t); else botHandle(intent);
    }

    private void botAiAsk(String question) {
        if(botAiBusy){ bubble(false,"في رد لسه بيتجهز. استنى ظهوره قبل السؤال الجديد."); return; }
        SharedPreferences p=getSharedPreferences("assistant",MODE_PRIVATE);
        // Accepting saves the flag and retries the same question. Declining shows the quick chips
        // instead.
        if(!p.getBoolean("privacyV1",false)){
            new CairoDialogBuilder(this).setTitle("🤖 قبل أول سؤال ذكي").setMessage("رسالتك وبيانات المركز العامة هتتبعث لـ Cloudflare Workers AI لتجهيز الرد. ما تبعتش اسم أو رقم تليفون أو عنوان أو كلمات سر أو بيانات دفع. المحادثة مش بتتحفظ كسجل دردشة على خادم المركز.")
            .setPositiveButton("موافق، أرسل السؤال",(d,w)->{ getSharedPreferences("assistant",MODE_PRIVATE).edit().putBoolean("privacyV1",true).apply(); botAiAsk(question); })
            .setNegativeButton("استخدم الاختصارات",(d,w)->quickChips()).show(); return;
        }
        // This bubble is later overwritten in place with the answer or the error text.
        botAiBusy=true; int seq=botAiSeq; TextView pending=bubble(false,"⏳ جاري تجهيز الإجابة...");
        // Status is checked before every question, and a disabled assistant stops before the
        // message is sent.
        new Thread(()->{ try{ JSONObject s=new JSONObject(Api.get("/api/assistant/status",null));
        if(!s.optBoolean("enabled")){ ui.post(()->{ if(seq!=botAiSeq) return; botAiBusy=false; pending.setText("الإجابات الذكية غير متاحة دلوقتي. الحجز والمتابعة والتواصل والنصائح لسه متاحين."); quickChips(); }); return; }
        String body=new JSONObject().put("message",question).put("privacyAccepted",true).toString(); JSONObject r=new JSONObject(Api.post("/api/assistant/message",body,null));
        // Only kind "verified" gets the centre-info heading. Any other kind, including a missing
        // one, gets the AI disclaimer.
        String txt=("verified".equals(r.optString("kind"))?"📌 معلومات المركز\n\n":"🤖 مساعد ذكي، راجع المعلومات المهمة مع المركز\n\n")+r.optString("response");
        ui.post(()->{ if(seq!=botAiSeq) return; botAiBusy=false; pending.setText(EmojiText.format(this,txt)); }); }catch(Exception e){
        String msg="تعذر تجهيز الإجابة. استخدم الحجز أو المتابعة أو كلم المركز.";
        // Only HTTP 400 and 429 get specific advice. Network, parsing and other errors keep the
        // generic message.
        if (e instanceof Api.HttpError){
            int c=((Api.HttpError)e).code;
            if(c==400) msg="شيل البيانات الخاصة والأرقام واكتب سؤال عام، من حرفين لحد ٩٠٠ حرف.";
            else if(c==429) msg="الحصة انتهت أو الأسئلة متقاربة. جرّب لاحقا أو استخدم الاختصارات.";
        }
        // Copied because msg is reassigned, and a lambda can only capture effectively final
        // locals.
        String finalMsg=msg;
        // Unlike the success path, failures show the quick chips again.
        ui.post(()->{if(seq!=botAiSeq) return; botAiBusy=false;pending.setText(EmojiText.format(this,finalMsg));quickChips();}); } }).start(); }
}
