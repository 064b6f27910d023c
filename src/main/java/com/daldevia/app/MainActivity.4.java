/*
 * Builds two parts of the main screen by hand in code: a contact card filled from the "contact"
 * section of the loaded config, and the booking form view. fillContactCard first collects each
 * available channel as a label, a shown number, a link and an icon kind, then renders every entry
 * as a tappable row. bookView assembles the form in its section order and keeps the fields in
 * instance variables for code elsewhere to read. The device-type spinner drives the screen-type
 * spinner and the issue hint, and the payment radios keep currentPayment and the
 * payment-destination text in sync.
 */
package com.daldevia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Parsed app config; fillContactCard treats a null value the same as a missing "contact"
     * section and hides the card.
     */
    private JSONObject cfg;

    // حقول نموذج الحجز والعناصر القابلة للتحديث من الكود
    private Spinner fDevice, fDeviceType;
    private EditText fName,fPhone,fAddress,fLandmark,fIssue,fPreferred;
    private TextView errBox, payDest, mapStatus;
    private FrameLayout mapHolder; // حاوية الخريطة؛ في النسخة الخفيفة تعرض زر فتح الخريطة بدلاً منها
    private WebView mapView;
    private LinearLayout contactCard;
    private RadioGroup paymentGroup;
    private Workflow workflow;
    /**
     * Starts as "cash" to match the radio button that bookView checks initially, so it is valid
     * before the user touches the payment group.
     */
    private String currentPayment = "cash";

    
    /**
     * Rebuilds the card from scratch on every call, because removeAllViews runs first, so calling
     * it again after the config changes does not duplicate rows.
     */
    private void fillContactCard(){
        contactCard.removeAllViews();
        JSONObject c=cfg==null?null:cfg.optJSONObject("contact");
        if(c==null){contactCard.setVisibility(View.GONE);return;}
        List<String[]> items=new ArrayList<>();
        // The booking call row is skipped when WhatsApp already covers the same number. With phone
        // "0100" and whatsapp "20100", the check compares "20100" to "20100" and drops the call
        // row, while the WhatsApp row shows "0100" after its leading 20 becomes 0.
        if(!c.optString("phone").isEmpty()&&!("2"+c.optString("phone")).equals(c.optString("whatsapp")))items.add(new String[]{"حجز الصيانة",c.optString("phone"),"tel:+2"+c.optString("phone"),"call"});
        if(!c.optString("supportPhone").isEmpty())items.add(new String[]{"الدعم الفني",c.optString("supportPhone"),"tel:+2"+c.optString("supportPhone"),"call"});
        if(!c.optString("whatsapp").isEmpty())items.add(new String[]{"محادثة واتساب",c.optString("whatsapp").replaceFirst("^20","0"),"https://wa.me/"+c.optString("whatsapp"),"chat"});
        // Telegram and Facebook rows carry an empty display number, so the row builder adds no
        // number line under their labels.
        if(!c.optString("telegram").isEmpty())items.add(new String[]{"تيليجرام","","https://t.me/"+c.optString("telegram"),"chat"});
        if(!c.optString("facebook").isEmpty())items.add(new String[]{"فيسبوك","",c.optString("facebook"),"chat"});
        // Only the channel list decides visibility; the title and working-hours line are still
        // added and stay hidden when no channel qualifies.
        contactCard.setVisibility(items.isEmpty()?View.GONE:View.VISIBLE);
        contactCard.addView(tv("تواصل مع المركز",19,0xFFF2F3F5,Typeface.BOLD));
        // cfg is known to be non-null here, because a null cfg already returned when c came out
        // null.
        if(WorkingHours.published(cfg.optJSONObject("workingHours"))){TextView wh=tv(WorkingHours.text(cfg.optJSONObject("workingHours")),13,0xFFC9CCD3,Typeface.NORMAL);wh.setPadding(0,dp(8),0,dp(8));contactCard.addView(wh);}
        for(String[] it:items){
            // The WhatsApp row is recognised by its Arabic label text, and that flag alone chooses
            // the green palette over the red one for both the row and its icon.
            final String link=it[2];final boolean whatsapp=it[0].contains("واتساب");
            LinearLayout option=new LinearLayout(this);option.setGravity(Gravity.CENTER_VERTICAL);option.setPadding(dp(15),dp(13),dp(15),dp(13));GradientDrawable cardBg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{whatsapp?0xFF214A3B:0xFF3B2932,whatsapp?0xFF14231F:0xFF1A1D28});cardBg.setCornerRadius(dp(17));cardBg.setStroke(dp(1),whatsapp?0xFF31664F:0xFF5B343D);option.setBackground(cardBg);option.setElevation(dp(7));LinearLayout.LayoutParams os=new LinearLayout.LayoutParams(-1,-2);os.setMargins(0,dp(13),0,dp(4));contactCard.addView(option,os);
            // The fourth array slot, "call" or "chat", is the only input to the icon choice.
            ImageView icon=new ImageView(this);icon.setImageResource("call".equals(it[3])?R.drawable.contact_call:R.drawable.contact_chat);icon.setPadding(dp(12),dp(12),dp(12),dp(12));GradientDrawable iconBg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{whatsapp?0xFF73E4A5:0xFFFF916F,whatsapp?0xFF137545:0xFFA4142C});iconBg.setCornerRadius(dp(15));iconBg.setStroke(dp(1),0x55FFFFFF);icon.setBackground(iconBg);icon.setElevation(dp(5));option.addView(icon,new LinearLayout.LayoutParams(dp(50),dp(50)));
            // tel: links open the dialer with ACTION_DIAL, which lets the user confirm the number
            // rather than placing the call. Every other link goes to ACTION_VIEW, and any failure,
            // such as no handling app, ends in a toast instead of a crash.
            LinearLayout labels=col();labels.setPadding(dp(14),0,dp(14),0);labels.addView(tv(it[0],14,0xFFF2F3F5,Typeface.BOLD));if(!it[1].isEmpty()){TextView number=tv(it[1],20,0xFFFFFFFF,Typeface.BOLD);number.setTextDirection(View.TEXT_DIRECTION_LTR);number.setGravity(Gravity.RIGHT);labels.addView(number);}option.addView(labels,new LinearLayout.LayoutParams(0,-2,1));TextView arrow=tv("↗",22,0xFFACADB7,Typeface.NORMAL);option.addView(arrow);option.setContentDescription(it[0]+" "+it[1]);option.setFocusable(true);option.setClickable(true);option.setOnClickListener(v->{try{startActivity(new Intent(link.startsWith("tel:")?Intent.ACTION_DIAL:Intent.ACTION_VIEW,Uri.parse(link)));}catch(Exception ignored){Toast.makeText(this,"لا يوجد تطبيق مناسب لهذا الرابط",Toast.LENGTH_SHORT).show();}});
        }
    }
    private View bookView(){LinearLayout r=col();LinearLayout f=card();f.addView(screenHead("احجز فحص شاشتك","املأ البيانات وهيوصلك رقم الطلب وكود المتابعة فورًا."));
        // The adapter overrides apply the custom font to both the closed and dropdown views. Only
        // the closed view gets the light text colour, which keeps it readable on the dark spinner
        // background.
        f.addView(tv("١. الجهاز والعطل",14,0xFFE01E26,Typeface.BOLD)); fDeviceType=new Spinner(this); ArrayAdapter<String> ta=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"شاشة تليفزيون","غسالة ملابس","ثلاجة","ديب فريزر","غسالة أطباق","تكييف","مجففات"}){public View getView(int p,View c,ViewGroup g){View v=super.getView(p,c,g);fontTree(v);if(v instanceof TextView)((TextView)v).setTextColor(0xFFF2F3F5);return v;}public View getDropDownView(int p,View c,ViewGroup g){View v=super.getDropDownView(p,c,g);fontTree(v);return v;}}; fDeviceType.setAdapter(ta);fDeviceType.setBackgroundResource(getResources().getIdentifier("bg_spinner","drawable",getPackageName()));LinearLayout.LayoutParams tlp=new LinearLayout.LayoutParams(-1,-2);tlp.topMargin=dp(10);f.addView(fDeviceType,tlp);
        fDevice = new Spinner(this); ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"اختار نوع الشاشة", "شاشة LED", "شاشة LCD", "شاشة سمارت", "شاشة بلازما", "مش متأكد"}){public View getView(int p,View c,ViewGroup g){View v=super.getView(p,c,g);fontTree(v);if(v instanceof TextView)((TextView)v).setTextColor(0xFFF2F3F5);return v;}public View getDropDownView(int p,View c,ViewGroup g){View v=super.getDropDownView(p,c,g);fontTree(v);return v;}}; fDevice.setAdapter(ad); fDevice.setBackgroundResource(getResources().getIdentifier("bg_spinner","drawable",getPackageName()));
        LinearLayout.LayoutParams spLp=new LinearLayout.LayoutParams(-1,-2); spLp.topMargin=dp(10); f.addView(fDevice,spLp);
        final String[] issueHints={"وصف العطل - مثال: الشاشة سوداء والصوت شغال","وصف عطل الغسالة - مثال: بتقف في نص البرنامج ومش بتعصر","وصف عطل التلاجة - مثال: مش بتبرد زي الأول والفريزر بيسيّب","وصف عطل الفريزر - مثال: بيكوّن تلج كتير والتبريد ضعيف","وصف عطل غسالة الأطباق - مثال: مش بتسخن المية والأطباق طالعة متسخة","وصف عطل التكييف - مثال: بيطلع هوا عادي مش ساقع","وصف عطل المجفف - مثال: تسخينه ضعيف والهدوم بتاخد وقت طويل"};
        // Index 0 is the TV-screen entry, the only device type that shows the screen-type spinner.
        fDeviceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){fDevice.setVisibility(i==0?View.VISIBLE:View.GONE);
                // issueHints follows the same order as the device-type array, seven entries each.
                // fIssue is only created after this listener is attached, so the null check covers
                // a selection callback that arrives before it exists.
                if(fIssue!=null&&i>=0&&i<issueHints.length)fIssue.setHint(issueHints[i]);
            }public void onNothingSelected(AdapterView<?> p){}});
        // Caps the issue description at 470 characters.
        fIssue=input("وصف العطل - مثال: الشاشة سوداء والصوت شغال");fIssue.setMinLines(2);fIssue.setFilters(new InputFilter[]{new InputFilter.LengthFilter(470)});
        f.addView(fIssue);
        f.addView(tv("٢. بياناتك",14,0xFFE01E26,Typeface.BOLD));
        fName=input("الاسم بالكامل");
        f.addView(fName);
        fPhone=input("رقم الموبايل 01xxxxxxxxx");fPhone.setInputType(InputType.TYPE_CLASS_NUMBER);
        f.addView(fPhone);
        // The name and phone saved in the "sf" preferences pre-fill the form, but only when
        // non-empty, so the hints stay visible on a first booking.
        SharedPreferences prf=getSharedPreferences("sf",MODE_PRIVATE);
        String savedName=prf.getString("name","");
        String savedPhone=prf.getString("phone","");
        if(!savedName.isEmpty())fName.setText(savedName);
        if(!savedPhone.isEmpty())fPhone.setText(savedPhone);
        f.addView(tv("٣. العنوان",14,0xFFE01E26,Typeface.BOLD));
        fAddress=input("المنطقة، الشارع، رقم العمارة والدور");
        f.addView(fAddress);
        fLandmark=input("علامة مميزة (اختياري)");
        f.addView(fLandmark);
        f.addView(tv("حدّد موقعك على الخريطة (اختياري لكن بيسهّل الوصول)",12.5f,0xFF9AA0AB,Typeface.NORMAL));
        LinearLayout.LayoutParams mLp=new LinearLayout.LayoutParams(-1,dp(220));mLp.topMargin=dp(8);
        mapHolder=new FrameLayout(this);
        // In light mode the holder shrinks to 66dp and shows only a button that calls
        // openBookingMap. Otherwise it keeps its 220dp height and embeds the map view directly.
        if(workflow.light()){mLp.height=dp(66);Button mapBtn=ghostBtn("افتح الخريطة الاختيارية");mapBtn.setOnClickListener(v->openBookingMap());mapHolder.addView(mapBtn,new FrameLayout.LayoutParams(-1,-1));}else mapHolder.addView(mapView(),new FrameLayout.LayoutParams(-1,-1));
        f.addView(mapHolder,mLp);
        LinearLayout locRow=new LinearLayout(this);locRow.setGravity(Gravity.CENTER_VERTICAL);
        Button useBtn=ghostBtn("استخدم موقعي الحالي");useBtn.setOnClickListener(v->locateMe());
        locRow.addView(useBtn,new LinearLayout.LayoutParams(-2,-2));
        mapStatus=tv("",12,0xFF9AA0AB,Typeface.NORMAL);mapStatus.setPadding(dp(10),0,0,0);
        locRow.addView(mapStatus,new LinearLayout.LayoutParams(0,-2,1));
        LinearLayout.LayoutParams locLp=new LinearLayout.LayoutParams(-1,-2);locLp.topMargin=dp(6);
        f.addView(locRow,locLp);
        // مفضّلة زمنية اختيارية فقط؛ تأكيد الموعد يتم من المركز بعد مراجعة الطلب.
        fPreferred=input("اليوم والفترة المناسبة للتنسيق (اختياري)");fPreferred.setFilters(new InputFilter[]{new InputFilter.LengthFilter(90)});
        f.addView(fPreferred);f.addView(tv("الموعد المفضل للتنسيق فقط، والمركز يؤكده معاك بعد مراجعة الطلب.",12,0xFF9AA0AB,Typeface.NORMAL));
        f.addView(workflow.bookingPhotos());

        f.addView(tv("٤. طريقة الدفع",14,0xFFE01E26,Typeface.BOLD));
        // Each pair is a stored key, which becomes the radio tag and the value of currentPayment,
        // followed by its on-screen label.
        String[][] paymentMethods={{"cash","كاش عند الاستلام"},{"vodafone_cash","فودافون كاش"},{"orange_cash","أورانج كاش"},{"etisalat_cash","اتصالات كاش"},{"instapay","إنستا باي"}};
        paymentGroup=new RadioGroup(this);
        // setChecked runs before the listener is attached, so the initial cash selection triggers
        // no callback. The first updatePayDest therefore happens only after payDest exists.
        for(int i=0;i<paymentMethods.length;i++){RadioButton rb=new RadioButton(this);rb.setText(paymentMethods[i][1]);rb.setTextColor(0xFFF2F3F5);rb.setTextSize(14);rb.setTypeface(font(1));rb.setTag(paymentMethods[i][0]);rb.setChecked(paymentMethods[i][0].equals("cash"));rb.setOnCheckedChangeListener((b,ch)->{if(ch){currentPayment=(String)b.getTag();updatePayDest();}});paymentGroup.addView(rb);}
        f.addView(paymentGroup);
        payDest=tv("",13,0xFFFFC107,Typeface.BOLD);
        payDest.setPadding(0,dp(6),0,0);
        // This explicit call fills the destination text for the default cash choice, since no
        // radio change has fired yet.
        f.addView(payDest);updatePayDest();
        errBox=tv("",13,0xFFFF9B9E,Typeface.NORMAL);f.addView(errBox);
        Button br=primaryBtn("تأكيد الحجز");LinearLayout.LayoutParams brLp=new LinearLayout.LayoutParams(-1,-2);brLp.topMargin=dp(14);br.setOnClickListener(v->submitBooking());f.addView(br,brLp);
        // Runs last, once every field above exists and the saved name and phone have been applied.
        restoreDraft();
        r.addView(f);return wrap(r);}
}
