/*
 * Runs the repair-request side of the screen: a display-preferences dialog, a photo picker that
 * compresses images on the device, a queue that uploads photos and can retry them, a small
 * snapshot cache, and the tracking view with its private details. The `selecting` field links the
 * picker launch to the later `photoResult` call. The `booking` selection feeds `booked`. The
 * `pending` and `uploading` collections let the UI thread and worker threads share upload state.
 * Network and image work runs on plain threads. Every view change goes back through
 * `runOnUiThread`.
 */
package com.daldevia.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Workflow {
    /**
     * Request code passed to `startActivityForResult` when the document picker opens;
     * `photoResult` does not check it itself.
     */
    static final int PICK_PHOTOS = 41;

    /**
     * One photo choice in progress: compressed JPEG bytes, the most photos allowed, the preview
     * and status views bound by `picker`, and `preparing`, which is true while a background
     * compression runs and blocks a new pick or an upload.
     */
    static final class Selection {
        final ArrayList<byte[]> items = new ArrayList<>(); int limit = 3; LinearLayout preview; TextView state; boolean preparing;
    }

    /**
     * `selecting` remembers which `Selection` opened the picker, because the result only arrives
     * later in `photoResult`. `booking` is the selection on the booking form, and `booked`
     * consumes it.
     */
    final MainActivity activity; final SharedPreferences prefs; Selection selecting; final Selection booking = new Selection();
    /**
     * `uploading` holds the request ids whose upload is running now. `pending` maps a request id
     * to photos not yet sent. Worker threads and the UI thread both touch them, so they are
     * concurrent collections.
     */
    final Set<String> uploading = ConcurrentHashMap.newKeySet(); final Map<String, ArrayList<byte[]>> pending = new ConcurrentHashMap<>();
    Workflow(MainActivity activity){this.activity=activity; prefs=activity.getSharedPreferences("sf",Context.MODE_PRIVATE);}
    /**
     * The text scale is 1.17 when the "large" preference is on and 1 otherwise.
     */
    boolean light(){return prefs.getBoolean("light",false);} float scale(){return prefs.getBoolean("large",false)?1.17f:1f;}
    /**
     * Builds and shows a modal with three toggles. Their values live only in the local array until
     * Save writes them, so Cancel or dismissing leaves the stored preferences unchanged.
     */
    void preferences() {
        SharedPreferences p = prefs;
        // The order reduce, large, light must match both the `opts` rows and the keys written on
        // save, because index `i` ties all three together.
        boolean[] v = {p.getBoolean("reduce",false),p.getBoolean("large",false),light()};
        String[][] opts = {{"✨","تقليل المؤثرات والحركة","يهدّي الأنيميشن والظلال لراحة عينك وجهاز أهدأ."},
            {"🔠","خط أكبر","يكبّر النصوص في كل شاشات التطبيق."},
            {"⚡","الوضع الخفيف","من غير تحميل صورة وخريطة تلقائيًا، لباقة أقل وسرعة أعلى."}};
        Dialog dialog = new Dialog(activity);
        LinearLayout root = activity.col();
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFF1A1C23,0xFF121318}); bg.setCornerRadius(activity.dp(22)); bg.setStroke(activity.dp(1),0xFF2E323C); root.setBackground(bg); root.setPadding(activity.dp(16),activity.dp(14),activity.dp(16),activity.dp(14));
        LinearLayout head = new LinearLayout(activity); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView gi=activity.tv("\u2699",18,Color.WHITE,Typeface.BOLD); GradientDrawable gb=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFFFF3D47,0xFF8F0A10}); gb.setCornerRadius(activity.dp(12)); gi.setBackground(gb); gi.setGravity(Gravity.CENTER); head.addView(gi,new LinearLayout.LayoutParams(activity.dp(42),activity.dp(42)));
        LinearLayout hc=activity.col(); hc.setPadding(activity.dp(12),0,0,0); hc.addView(activity.tv("إعدادات العرض",17,0xFFF2F3F5,Typeface.BOLD)); hc.addView(activity.tv("خصص شكل التطبيق على راحتك",11.5f,0xFF9AA0AB,Typeface.NORMAL)); head.addView(hc); root.addView(head);
        // Builds one row per option. `idx` is a final copy of `i` so the switch listener can
        // capture it. Only the first row gets the larger 12dp top margin, which separates the rows
        // from the header.
        for (int i=0;i<3;i++){ final int idx=i; LinearLayout row=new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); GradientDrawable rb=new GradientDrawable(); rb.setColor(0xFF17181E); rb.setCornerRadius(activity.dp(14)); rb.setStroke(activity.dp(1),0xFF262A33); row.setBackground(rb); row.setPadding(activity.dp(10),activity.dp(8),activity.dp(10),activity.dp(8)); LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); rp.setMargins(0,activity.dp(i==0?12:6),0,0); row.setLayoutParams(rp);
            TextView ic=activity.tv(opts[i][0],14,0xFFFFA4A8,Typeface.BOLD); ic.setGravity(Gravity.CENTER); GradientDrawable ib=new GradientDrawable(); ib.setColor(0xFF2A1418); ib.setCornerRadius(activity.dp(10)); ic.setBackground(ib); row.addView(ic,new LinearLayout.LayoutParams(activity.dp(34),activity.dp(34)));
            LinearLayout tc=activity.col(); tc.setPadding(activity.dp(10),0,activity.dp(10),0); tc.addView(activity.tv(opts[i][1],13.5f,0xFFF2F3F5,Typeface.BOLD)); tc.addView(activity.tv(opts[i][2],11f,0xFF9AA0AB,Typeface.NORMAL)); row.addView(tc,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
            Switch sw=new Switch(activity); sw.setChecked(v[i]);
            ColorStateList thumb=new ColorStateList(new int[][]{{android.R.attr.state_checked},{-android.R.attr.state_checked}},new int[]{0xFFFF4D55,0xFF8A8F9A});
            sw.setThumbTintList(thumb); ColorStateList track=new ColorStateList(new int[][]{{android.R.attr.state_checked},{-android.R.attr.state_checked}},new int[]{0xFF7A1A20,0xFF33383F});
            // The listener only updates `v[idx]`; nothing is stored until Save.
            sw.setTrackTintList(track); sw.setOnCheckedChangeListener((b,c)->v[idx]=c);
            // Tapping anywhere on the row toggles the switch, and that fires the listener above,
            // so both paths update `v`.
            row.setOnClickListener(x->sw.toggle()); row.setContentDescription(opts[i][1]+". "+opts[i][2]); row.addView(sw); root.addView(row); }
        Button save=activity.primaryBtn("حفظ التفضيلات"); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); sp.setMargins(0,activity.dp(14),0,0); root.addView(save,sp);
        // The draft is preserved before the three values are written in one edit.
        // `applyAccessPreferences` runs after dismiss. `apply()` updates the in-memory preferences
        // at once, so `light()` and `scale()` already see the new values then.
        save.setOnClickListener(x->{activity.preserveDraft(); p.edit().putBoolean("reduce",v[0]).putBoolean("large",v[1]).putBoolean("light",v[2]).apply(); dialog.dismiss(); activity.applyAccessPreferences(); });
        Button cancel=activity.ghostBtn("رجوع من غير حفظ"); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); cp.setMargins(0,activity.dp(6),0,0); root.addView(cancel,cp); cancel.setOnClickListener(x->dialog.dismiss());
        // A transparent window background lets the rounded gradient of `root` show. The width
        // matches the parent and the height wraps the content.
        dialog.setContentView(root); if(dialog.getWindow()!=null){dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);}
        // `PrefsRestyle.apply` runs before `show()` and `fontTree` runs after it, on the same
        // root.
        PrefsRestyle.apply(root,dialog,activity); dialog.show(); activity.fontTree(root); }
    /**
     * Returns a titled card with 10dp vertical margins and 12dp padding; callers append their
     * content under the title.
     */
    LinearLayout section(String title){LinearLayout l=activity.card();LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.setMargins(0,activity.dp(10),0,activity.dp(10));l.setLayoutParams(p);l.setPadding(activity.dp(12),activity.dp(12),activity.dp(12),activity.dp(12));l.addView(activity.tv(title,17,0xFFF2F3F5,Typeface.BOLD));return l;}
    TextView text(String t){TextView x=activity.tv(t,13,0xFFB9BDC6,Typeface.NORMAL);x.setPadding(0,activity.dp(7),0,activity.dp(7));return x;}
    /**
     * Wraps a `Runnable` as a ghost button with at least 48dp height.
     */
    Button button(String t,Runnable action){Button b=activity.ghostBtn(t);b.setOnClickListener(v->action.run());b.setMinHeight(activity.dp(48));return b;}
    void toast(String t){Toast.makeText(activity,t,Toast.LENGTH_LONG).show();}

    /**
     * Binds the selection's preview and status views to newly made views, so rebuilding a screen
     * replaces the old bindings. The closing `previews(s)` call redraws any photos already chosen.
     */
    LinearLayout picker(Selection s){LinearLayout l=activity.col();s.preview=activity.col();s.state=text("");
        l.addView(text("لحد "+s.limit+" صور. بنضغطها على الجهاز، وكل صورة بحد أقصى ١٥٠ كيلوبايت. تجنب تصوير أشخاص أو بيانات خاصة."));
        // A pick is ignored while a compression is running. `selecting` is set before launching,
        // so the result can find its selection. If no app can handle the intent, a toast is shown
        // instead.
        l.addView(button("اختار صور العطل",()->{if(s.preparing)return;selecting=s;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.setType("image/*");i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);i.addCategory(Intent.CATEGORY_OPENABLE);try{activity.startActivityForResult(i,PICK_PHOTOS);}catch(Exception e){toast("مفيش تطبيق لاختيار الصور على الجهاز.");}}));
        l.addView(s.preview);l.addView(s.state);previews(s);return l;}
    View bookingPhotos(){LinearLayout p=section("صور توضح العطل، اختياري");p.addView(text("الصور للمركز ووصول طلبك الخاص، ومش في رابط المتابعة المشترك. تفضل محفوظة لحد حذفها يدويًا منك أو من صاحب المركز."));p.addView(picker(booking));return p;}

    /**
     * `selecting` is cleared first so one result cannot land twice. Photos come from ClipData when
     * several are picked, else from `getData`. Too many is rejected as a whole: with a limit of 3
     * and 4 picked, only the message changes. Compression runs on a worker thread. One failed
     * image discards the whole batch. Existing items are replaced only when every image succeeds.
     */
    void photoResult(int code, Intent data){Selection s=selecting;selecting=null;if(code!=MainActivity.RESULT_OK||data==null||s==null)return;ArrayList<Uri> uris=new ArrayList<>();if(data.getClipData()!=null){for(int i=0;i<data.getClipData().getItemCount();i++)uris.add(data.getClipData().getItemAt(i).getUri());}else if(data.getData()!=null)uris.add(data.getData());if(uris.size()>s.limit){s.state.setText("اختار لحد "+s.limit+" صور بس.");return;}s.preparing=true;s.state.setText("جاري تجهيز الصور على جهازك...");new Thread(()->{ArrayList<byte[]> out=new ArrayList<>();String error=null;try{for(Uri u:uris)out.add(compress(u));}catch(Exception e){error="تعذر تجهيز الصورة. اختار صورة تانية أصغر من ١٥ ميجابايت.";}String result=error;activity.runOnUiThread(()->{s.preparing=false;if(result!=null)s.state.setText(result);else{s.items.clear();s.items.addAll(out);previews(s);s.state.setText("اتجهزت "+out.size()+" صور. لسه ما اترفعتش.");}});}).start();}
    /**
     * Copies the image to a temp file, failing above 15,728,640 bytes. It decodes bounds, then
     * doubles `inSampleSize` until the longest side divided by it is at most 2400 (6000px gives 1,
     * 2, then 4). It applies the EXIF orientation, scales the longest side to 1200, then writes
     * JPEG at qualities 82, 72, 62, 52, 42, 32 until the size is ≤153,600 bytes. Otherwise it
     * shrinks by 0.8 (1200, 960, 768…) and retries from 72. It fails once the longest side is
     * under 320. The temp file is deleted in `finally`.
     */
    byte[] compress(Uri uri)throws Exception{File temp=File.createTempFile("sf-image-",".tmp",activity.getCacheDir());try{try(InputStream in=activity.getContentResolver().openInputStream(uri);OutputStream out=new FileOutputStream(temp)){byte[] buffer=new byte[8192];int read,total=0;while((read=in.read(buffer))!=-1){total+=read;if(total>15*1024*1024)throw new IOException("large");out.write(buffer,0,read);}}BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(temp.getPath(),bounds);if(bounds.outWidth<1||bounds.outHeight<1)throw new IOException("image");BitmapFactory.Options decode=new BitmapFactory.Options();decode.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/decode.inSampleSize>2400)decode.inSampleSize*=2;Bitmap source=BitmapFactory.decodeFile(temp.getPath(),decode);if(source==null)throw new IOException("decode");int orientation;try{orientation=new ExifInterface(temp.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);}catch(Exception e){orientation=ExifInterface.ORIENTATION_NORMAL;}Matrix matrix=new Matrix();switch(orientation){case ExifInterface.ORIENTATION_ROTATE_90:matrix.setRotate(90);break;case ExifInterface.ORIENTATION_ROTATE_180:matrix.setRotate(180);break;case ExifInterface.ORIENTATION_ROTATE_270:matrix.setRotate(-90);break;case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:matrix.setScale(-1,1);break;case ExifInterface.ORIENTATION_FLIP_VERTICAL:matrix.setScale(1,-1);break;case ExifInterface.ORIENTATION_TRANSPOSE:matrix.setRotate(90);matrix.postScale(-1,1);break;case ExifInterface.ORIENTATION_TRANSVERSE:matrix.setRotate(-90);matrix.postScale(-1,1);break;default:}if(!matrix.isIdentity()){Bitmap rotated=Bitmap.createBitmap(source,0,0,source.getWidth(),source.getHeight(),matrix,true);if(rotated!=source)source.recycle();source=rotated;}float scale=Math.min(1f,1200f/Math.max(source.getWidth(),source.getHeight()));if(scale<1f){Bitmap scaled=Bitmap.createScaledBitmap(source,Math.max(1,Math.round(source.getWidth()*scale)),Math.max(1,Math.round(source.getHeight()*scale)),true);if(scaled!=source)source.recycle();source=scaled;}ByteArrayOutputStream out=new ByteArrayOutputStream();int quality=82;while(true){out.reset();source.compress(Bitmap.CompressFormat.JPEG,quality,out);if(out.size()<=150*1024){source.recycle();return out.toByteArray();}if(quality>38){quality-=10;continue;}if(Math.max(source.getWidth(),source.getHeight())<320){source.recycle();throw new IOException("size");}Bitmap smaller=Bitmap.createScaledBitmap(source,Math.max(1,Math.round(source.getWidth()*.8f)),Math.max(1,Math.round(source.getHeight()*.8f)),true);source.recycle();source=smaller;quality=72;}}finally{temp.delete();}}
    /**
     * Rebuilds the preview from scratch by decoding each stored byte array into an `ImageView`
     * 150dp tall; it does nothing before `picker` has bound a preview.
     */
    void previews(Selection s){if(s.preview==null)return;s.preview.removeAllViews();for(byte[] item:s.items){android.widget.ImageView image=new android.widget.ImageView(activity);image.setImageBitmap(BitmapFactory.decodeByteArray(item,0,item.length));image.setAdjustViewBounds(true);image.setMaxHeight(activity.dp(180));image.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);image.setContentDescription("معاينة صورة العطل قبل الرفع");s.preview.addView(image,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,activity.dp(150)));}
        // The remove button appears only when photos exist. It clears the local list and redraws;
        // nothing on the server is touched.
        if(!s.items.isEmpty())s.preview.addView(button("إزالة الصور المختارة من الجهاز فقط",()->{s.items.clear();previews(s);s.state.setText("");}));}

    /**
     * Copies and clears the booking photos so they belong to this request only. It returns null
     * when there are none. Otherwise it queues them under the id and tries the upload, returning
     * null on success or a message for the user.
     */
    String booked(String id,String manageKey){ArrayList<byte[]> photos=new ArrayList<>(booking.items);booking.items.clear();if(photos.isEmpty())return null;pending.put(id,photos);return uploadPending(id,manageKey);}
    /**
     * `uploading.add` returns false when another thread is already sending this id, which gives
     * the busy message. Each photo is removed from the head only after its upload succeeds, so a
     * failure leaves the unsent ones queued. If the second of three fails, photos 2 and 3 stay in
     * `pending` for a retry. `finally` always releases the id.
     */
    String uploadPending(String id,String manageKey){ArrayList<byte[]> photos=pending.get(id);if(photos==null)return null;if(!uploading.add(id))return"رفع صور الطلب شغال بالفعل. استنى شوية.";try{while(!photos.isEmpty()){Api.upload("/api/private/"+id+"/photos",photos.get(0),manageKey);photos.remove(0);}pending.remove(id);return null;}catch(Exception e){return"طلبك محفوظ. بعض الصور ما اترفعتش؛ تقدر تعيد رفعها من تفاصيل الطلب الخاص من غير حجز جديد.";}finally{uploading.remove(id);}}

    /**
     * Scans the stored "requests" array for a matching `requestId` and returns its `manageKey`. It
     * returns an empty string when nothing matches or the JSON fails to parse, and `attach` treats
     * that as having no private access.
     */
    String keyFor(String id){try{JSONArray a=new JSONArray(prefs.getString("requests","[]"));for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);if(id.equals(o.optString("requestId")))return o.optString("manageKey");}}catch(Exception ignored){}return"";}
    /**
     * Stores the data with an `asOf` time under the id. Past 20 entries, it removes the one with
     * the smallest `asOf`, so the 21st snapshot evicts the oldest and keeps the new one. Any JSON
     * or storage error is silently dropped.
     */
    void cache(String id,JSONObject data){try{JSONObject all=new JSONObject(prefs.getString("trackSnapshots","{}")),entry=new JSONObject();entry.put("data",data);entry.put("asOf",System.currentTimeMillis());all.put(id,entry);if(all.length()>20){String old=null;long oldest=Long.MAX_VALUE;java.util.Iterator<String> keys=all.keys();while(keys.hasNext()){String key=keys.next();long t=all.getJSONObject(key).optLong("asOf");if(t<oldest){oldest=t;old=key;}}if(old!=null)all.remove(old);}prefs.edit().putString("trackSnapshots",all.toString()).apply();}catch(Exception ignored){}}
    /**
     * Returns the stored wrapper holding `data` and `asOf`, not the data itself, or null when it
     * is absent or unreadable.
     */
    JSONObject cached(String id){try{return new JSONObject(prefs.getString("trackSnapshots","{}")).optJSONObject(id);}catch(Exception e){return null;}}
    /**
     * Formats the time in the Cairo time zone with an Egyptian Arabic locale and appends a
     * Cairo-time label.
     */
    String at(long time){SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd HH:mm",new Locale("ar","EG"));f.setTimeZone(TimeZone.getTimeZone("Africa/Cairo"));return f.format(new Date(time))+" بتوقيت القاهرة";}
    /**
     * Turns minutes since midnight into zero-padded HH:MM with US digits; for example, 570 gives
     * 09:30.
     */
    String clock(int minutes){return String.format(Locale.US,"%02d:%02d",minutes/60,minutes%60);}

    /**
     * Appends one column to `root` with a freshness line, the appointment and the status history.
     * The private section is added only for fresh data with a stored key. `token` and `generation`
     * let late network results be dropped.
     */
    void attach(LinearLayout root,JSONObject data,String token,int generation,boolean stale,long asOf){
        LinearLayout out=activity.col();root.addView(out);out.addView(text((stale?"حالة محفوظة، مش تحديث مباشر. ":"آخر تحديث: ")+at(asOf)+(stale?". اتصل بالنت قبل أي قرار.":"")));
        // Known states get their own label. Any other state, including `change_requested`, falls
        // through to the "under review" text.
        JSONObject appt=data.optJSONObject("appointment");if(appt!=null){LinearLayout a=section("موعد التنسيق");String st=appt.optString("state");a.addView(activity.tv("confirmed".equals(st)?"الموعد مؤكد من المركز":"proposed".equals(st)?"موعد مقترح، لسه مش مؤكد":"cancelled".equals(st)?"الموعد ملغي":"طلب تغيير الموعد قيد المراجعة",14,0xFFE8A13C,Typeface.BOLD));a.addView(text(appt.optString("day")+" من "+clock(appt.optInt("startMinute"))+" لحد "+clock(appt.optInt("endMinute"))+" بتوقيت القاهرة"));out.addView(a);}
        // In each event time, `T` becomes a space and `Z` becomes " UTC". A note is added when the
        // server says the history is not complete.
        JSONArray events=data.optJSONArray("events");if(events!=null&&events.length()>0){LinearLayout statusCard=section("التحديثات المسجلة فعليًا");for(int i=0;i<events.length();i++){JSONObject e=events.optJSONObject(i);if(e!=null)statusCard.addView(text(activity.statusLabel(e.optString("to"))+" · "+e.optString("at").replace('T',' ').replace("Z"," UTC")));}if(!data.optBoolean("historyComplete"))statusCard.addView(text("السجل التفصيلي بدأ بعد تسجيل الطلب. المدد الأقدم مش مفترضة."));out.addView(statusCard);}
        // Cached (stale) data stops here, so no private calls are made offline. Without a stored
        // key, only an explanatory line is shown.
        if(stale)return;String id=data.optString("requestId"),manageKey=keyFor(id);if(manageKey.isEmpty()){out.addView(text("الصور والملخص الخاص للطلب متاحين من جهاز الحجز بعد تحديث الخدمة، مش بكود المتابعة المشترك."));return;}
        LinearLayout privacyCard=section("تفاصيل طلبك الخاصة");privacyCard.addView(text("الوصول ده محفوظ على جهاز الحجز، ومش بيتشارك مع كود المتابعة."));out.addView(privacyCard);
        // Actions appear only for `proposed`, `confirmed` and `change_requested`, and accept only
        // for `proposed`. The note is limited to 200 characters. The displayed revision is sent
        // with the decision.
        if(appt!=null&&Arrays.asList("proposed","confirmed","change_requested").contains(appt.optString("state"))){if("proposed".equals(appt.optString("state")))privacyCard.addView(button("موافق على الفترة المقترحة",()->appointment(id,manageKey,token,appt.optInt("revision"),"accept","")));EditText note=activity.input("وقت أنسب ليك (اختياري)");note.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});privacyCard.addView(note);privacyCard.addView(button("اطلب تغيير الموعد",()->appointment(id,manageKey,token,appt.optInt("revision"),"change_requested",note.getText().toString().trim())));}
        TextView loading=text("جاري تحميل الملخص والصور الخاصة...");privacyCard.addView(loading);
        // The worker fetches the workcard, then the photo list, then each photo's bytes in order;
        // any failure goes to the catch below. On the UI thread, the result is discarded unless
        // `isCurrentTrack` still accepts this token and generation. Workcard fields are shown only
        // when they are not empty.
        new Thread(()->{try{JSONObject cardResponse=new JSONObject(Api.privateJson("GET","/api/private/"+id+"/workcard",null,manageKey));JSONObject card=cardResponse.optJSONObject("workcard");JSONObject photoResponse=new JSONObject(Api.privateJson("GET","/api/private/"+id+"/photos",null,manageKey));JSONArray photos=photoResponse.getJSONArray("photos");ArrayList<byte[]> bytes=new ArrayList<>();for(int i=0;i<photos.length();i++)bytes.add(Api.privateBytes("/api/private/"+id+"/photos/"+photos.getJSONObject(i).getString("photo_id"),manageKey));activity.runOnUiThread(()->{if(!activity.isCurrentTrack(token,generation))return;loading.setText("");if(card!=null){LinearLayout deviceCard=section("ملخص شغل الجهاز");String[][] fields={{"model","الموديل"},{"serial","السيريال"},{"summary","ملخص المركز"},{"warrantyTerms","شروط الضمان المسجلة"}};for(String[] field:fields){String value=card.optString(field[0]);if(!value.isEmpty()){deviceCard.addView(activity.tv(field[1],13,0xFFF2F3F5,Typeface.BOLD));deviceCard.addView(text(value));}}privacyCard.addView(deviceCard);}LinearLayout photoCard=section("صور العطل الخاصة");photoCard.addView(text("الصور مش في الرابط المشترك. مفيش حذف تلقائي."));
            // `bytes` is filled in the same order as `photos`, so index `i` pairs each image with
            // its id. Deleting asks for confirmation, sends the DELETE off the UI thread, and
            // re-renders through `doTrack` on success.
            for(int i=0;i<photos.length();i++){JSONObject info=photos.optJSONObject(i);byte[] raw=bytes.get(i);android.widget.ImageView preview=new android.widget.ImageView(activity);preview.setImageBitmap(BitmapFactory.decodeByteArray(raw,0,raw.length));preview.setContentDescription("صورة عطل محفوظة للطلب "+id);preview.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);photoCard.addView(preview,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,activity.dp(190)));String photoId=info.optString("photo_id");photoCard.addView(button("حذف الصورة نهائيًا",()->new AlertDialog.Builder(activity).setMessage("تحذف الصورة دي نهائيًا؟ بيانات الطلب هتفضل.").setPositiveButton("حذف",(d,w)->new Thread(()->{try{Api.privateJson("DELETE","/api/private/"+id+"/photos/"+photoId,null,manageKey);activity.runOnUiThread(()->activity.doTrack(token));}catch(Exception e){activity.runOnUiThread(()->toast("تعذر الحذف. حاول تاني."));}}).start()).setNegativeButton("رجوع",null).show()));}
            if(photos.length()==0)photoCard.addView(text("مفيش صور مرفوعة لحد دلوقتي."));
            // The retry button shows only while photos for this id wait in `pending`. Its result
            // re-renders the view whether or not the retry succeeds.
            if(pending.containsKey(id))photoCard.addView(button("إعادة رفع الصور اللي ما اترفعتش",()->new Thread(()->{String errorMessage=uploadPending(id,manageKey);activity.runOnUiThread(()->{if(errorMessage!=null)toast(errorMessage);activity.doTrack(token);});}).start()));
            // More photos are allowed only below 3 and in the listed statuses; the limit is 3
            // minus the count, so 1 uploaded allows 2. An upload is refused while preparing, when
            // empty, or while an earlier batch waits, so batches never mix in `pending`.
            if(photos.length()<3&&Arrays.asList("received","diagnosed","awaiting_approval").contains(data.optString("status"))){Selection extra=new Selection();extra.limit=3-photos.length();photoCard.addView(picker(extra));photoCard.addView(button("رفع الصور المختارة للطلب",()->{if(extra.preparing||extra.items.isEmpty()){toast("اختار الصور واستنى تجهيزها الأول.");return;}if(pending.containsKey(id)){toast("فيه صور مستنية إعادة الرفع. خلصها الأول أو احذف الاختيار الجديد.");return;}pending.put(id,new ArrayList<>(extra.items));extra.items.clear();new Thread(()->{String error=uploadPending(id,manageKey);activity.runOnUiThread(()->{if(error!=null)toast(error);activity.doTrack(token);});}).start();}));}
            // On failure, a message and a reload button are added, but only if this render is
            // still current.
            privacyCard.addView(photoCard);activity.fontTree(privacyCard);});}catch(Exception e){activity.runOnUiThread(()->{if(activity.isCurrentTrack(token,generation)){loading.setText("تعذر تحميل التفاصيل الخاصة دلوقتي. الحالة العامة فوق محفوظة.");privacyCard.addView(button("إعادة تحميل التفاصيل",()->activity.doTrack(token)));}});}}).start();}

    /**
     * Posts the decision, revision and note on a worker thread. Success re-renders through
     * `doTrack`; any failure only shows a toast asking the user to refresh.
     */
    void appointment(String id,String manageKey,String token,int revision,String decision,String note){new Thread(()->{try{JSONObject body=new JSONObject();body.put("decision",decision);body.put("revision",revision);body.put("note",note);Api.privateJson("POST","/api/private/"+id+"/appointment",body.toString(),manageKey);activity.runOnUiThread(()->activity.doTrack(token));}catch(Exception e){activity.runOnUiThread(()->toast("الموعد اتغير أو الاتصال مش متاح. حدث الحالة وراجع الموعد قبل المحاولة."));}}).start();}}
