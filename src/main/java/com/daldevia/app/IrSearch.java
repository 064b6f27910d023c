/*
 * Runs a guess-and-check search for an infrared power code on behalf of RemoteScreen, reading and
 * calling its private fields and methods by reflection. attach adds a button whose tap calls
 * start. start checks the hasIr flag, groups the profiles list by identical power code and asks
 * the user to confirm. step then sends one group's power code per dialog and moves on: to itself
 * with the next index on "no", to again for resend or stop, or to choose and select on "yes".
 * select stores the picked profile's source in the "remote" preferences and writes selected and
 * profileConfirmed back into the screen before repainting it.
 */
package com.daldevia.app;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.ConsumerIrManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Trial-and-error IR code search: groups the loaded profiles by their power code,
 *  sends one power code at a time and asks whether the screen reacted.
 *  Reaches into RemoteScreen's private state by reflection. */
final class IrSearch {
    private IrSearch() {}

    // field getter for the private state of RemoteScreen
    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so the
        // name must be declared directly on the target's class. A missing name throws
        // NoSuchFieldException to the caller.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    // invokes a declared (possibly private) method of the target by reflection
    static void call(Object target, String name, Class<?>[] types, Object... args) {
        // Any lookup, access or invocation failure is swallowed, including an exception thrown
        // inside the invoked method, so callers get no signal that nothing happened.
        try {
            Method m = target.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(target, args);
        } catch (Throwable t) {
            // best-effort: failures are ignored
        }
    }

    /**
     * Shows text through RemoteScreen's private status(String) method; if that call fails, the
     * message is silently dropped.
     */
    static void say(RemoteScreen screen, String text) {
        call(screen, "status", new Class[]{String.class}, text);
    }

    /** entry point — adds the search button to the given layout. */
    static void attach(RemoteScreen screen, MainActivity activity, LinearLayout root) {
        // Button creation and insertion are wrapped so that a failure leaves the layout without
        // the button instead of crashing the screen.
        try {
            Button search = new Button(activity);
            search.setText("🔍 بحث عن كود بالتجربة (لو ماركتك مش في القائمة)");
            search.setTextColor(0xFFF2F3F5);
            // Each tap calls start again, so the search restarts from the first group with freshly
            // read screen state.
            search.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View ignored) {
                    start(screen, activity);
                }
            });
            root.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Throwable t) {
            // best-effort: the screen works without the button
        }
    }

    // signature of a code: frequency and pattern
    static String key(JSONObject code) {
        // Two codes share a key only when both the frequency and the exact pattern JSON text
        // match; for example, 38000 with [9000,4500] gives "38000:[9000,4500]". A missing
        // frequency becomes 0, and a missing pattern would throw here, which groups rules out
        // before calling.
        return code.optInt("frequency") + ":" + code.optJSONArray("pattern").toString();
    }

    // group profiles by their power code signature, biggest group first
    static List<List<JSONObject>> groups(List<JSONObject> profiles) {
        // LinkedHashMap keeps groups in first-seen order. Collections.sort is stable, so groups of
        // equal size stay in that order after sorting.
        Map<String, List<JSONObject>> map = new LinkedHashMap<String, List<JSONObject>>();
        for (JSONObject profile : profiles) {
            JSONObject keys = profile.optJSONObject("keys");
            JSONObject power = keys == null ? null : keys.optJSONObject("power");
            // Profiles without keys, a power entry or a pattern array are skipped, so they never
            // take part in the search.
            if (power == null || power.optJSONArray("pattern") == null) continue;
            String k = key(power);
            List<JSONObject> group = map.get(k);
            if (group == null) { group = new ArrayList<JSONObject>(); map.put(k, group); }
            group.add(profile);
        }
        List<List<JSONObject>> out = new ArrayList<List<JSONObject>>(map.values());
        Collections.sort(out, new Comparator<List<JSONObject>>() {
            @Override public int compare(List<JSONObject> a, List<JSONObject> b) {
                // Sorts by descending size: a group of 5 profiles comes before a group of 2, so
                // the power code shared by the most profiles is tried first. The subtraction
                // cannot overflow because both sizes are non-negative.
                return b.size() - a.size();
            }
        });
        return out;
    }

    // guarded raw send for one code
    static void transmit(ConsumerIrManager ir, JSONObject code) throws Exception {
        // getInt throws if frequency is missing or not numeric; step turns that into its
        // send-failure message.
        int freq = code.getInt("frequency");
        ConsumerIrManager.CarrierFrequencyRange[] ranges = ir.getCarrierFrequencies();
        boolean supported = false;
        // The carrier must fall inside at least one range the hardware reports. A null array
        // leaves supported false, so the code is refused.
        if (ranges != null) for (ConsumerIrManager.CarrierFrequencyRange range : ranges)
            if (freq >= range.getMinFrequency() && freq <= range.getMaxFrequency()) supported = true;
        if (!supported) throw new java.io.IOException("unsupported_carrier"); // يتقبض في الكولر
        JSONArray array = code.getJSONArray("pattern");
        int[] pattern = new int[array.length()];
        long total = 0; // avoid int overflow
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = array.getInt(i);
            // Every duration must be positive; a single zero or negative entry rejects the whole
            // code before anything is sent.
            if (pattern[i] <= 0) throw new java.io.IOException("invalid_pattern");
            total += pattern[i];
        }
        // The summed durations must not exceed 1900000. The check uses the long total, so a long
        // pattern cannot wrap to a small int value and pass.
        if (total > 1900000) throw new java.io.IOException("pattern_too_long");
        ir.transmit(freq, pattern);
    }

    /** checks the blaster and the library, confirms, starts. */
    static void start(final RemoteScreen screen, final MainActivity activity) {
        // hasIr, ir and profiles are read by name from the screen; a missing field or a wrong type
        // lands in the catch below and only shows a status line.
        try {
            // no blaster → no point
            if (!(Boolean) field(screen, "hasIr")) {
                activity.dialog().setTitle("مفيش مرسل أشعة")
                        .setMessage("الهاتف ده مفيهوش مرسل أشعة تحت الحمراء حسب نظامه، فالبحث مش هيشتغل. استخدم واي فاي لو الشاشة سمارت.")
                        .setPositiveButton("تمام", null).show();
                return;
            }
            final ConsumerIrManager ir = (ConsumerIrManager) field(screen, "ir");
            @SuppressWarnings("unchecked") List<JSONObject> profiles =
                    (List<JSONObject>) field(screen, "profiles");
            // An empty result means no loaded profile has a usable power code, for example while
            // the profiles list is still empty, so the user is told to retry.
            final List<List<JSONObject>> work = groups(profiles);
            if (work.isEmpty()) {
                activity.dialog().setTitle("المكتبة لسه بتتحمل")
                        .setMessage("جرّب تاني بعد ثواني.").setPositiveButton("تمام", null).show();
                return;
            }
            // The count shown in the message is the number of distinct power codes (groups), not
            // the number of profiles.
            activity.dialog()
                    .setTitle("🔍 بحث عن كود بالتجربة")
                    .setMessage("ده بحث في مكتبة أكواد مجتمعية، مش أكواد رسمية من الماركة، ومش مضمون إنه يلاقي. هنبعت زر الطاقة بس، كود واحد كل مرة (" + work.size() + " كود).\n\nوجّه الهاتف ناحية الشاشة وهي شغالة. لو اتطفت اضغط «نعم»، وبعدها شغّلها بالريموت الأصلي.")
                    .setPositiveButton("ابدأ", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface di, int which) {
                            // The search always begins at index 0, which is the largest group.
                            step(screen, activity, ir, work, 0);
                        }
                    }).setNegativeButton("إلغاء", null).show();
        } catch (Throwable t) {
            say(screen, "البحث مش متاح دلوقتي.");
        }
    }

    // distinct brand names of a group, first 4 shown
    static String names(List<JSONObject> group) {
        // Brands are deduplicated in first-seen order; for example, A, B, A, C, D, E yields four
        // names A to D, followed by the suffix, because there are five distinct names.
        StringBuilder sb = new StringBuilder();
        List<String> seen = new ArrayList<String>();
        for (JSONObject profile : group) {
            String brand = profile.optString("brand");
            if (!seen.contains(brand)) seen.add(brand);
        }
        for (int i = 0; i < seen.size() && i < 4; i++) {
            if (i > 0) sb.append("، ");
            sb.append(seen.get(i));
        }
        if (seen.size() > 4) sb.append(" وغيرهم");
        return sb.toString();
    }

    // sends one code, asks yes/no, moves on to the next code
    static void step(final RemoteScreen screen, final MainActivity activity,
                     final ConsumerIrManager ir, final List<List<JSONObject>> work, final int index) {
        // Passing the last group ends the search with an explanatory dialog and leaves the profile
        // unchanged.
        if (index >= work.size()) {
            activity.dialog().setTitle("خلصت الأكواد")
                    .setMessage("مفيش كود في المكتبة اشتغل مع شاشتك. ده مش معناه إن الشاشة معطلة؛ المكتبة مفيهاش كودها. استخدم الريموت الأصلي أو واي فاي لو سمارت.")
                    .setPositiveButton("تمام", null).show();
            return;
        }
        final List<JSONObject> group = work.get(index);
        String error = null;
        try {
            // Only the group's first profile is sent, because every profile in a group has the
            // same frequency and pattern by construction.
            transmit(ir, group.get(0).getJSONObject("keys").getJSONObject("power"));
        } catch (Exception e) {
            // Any failure in transmit or in reading the JSON becomes one message; the user is
            // still asked about the screen and can move on.
            error = "الهاتف مقدرش يبعت الكود ده.";
        }
        // The dialog cannot be cancelled, so it closes only through one of its three buttons. The
        // counter is 1-based: index 0 of 12 groups shows 1 of 12.
        activity.dialog().setTitle("كود " + (index + 1) + " من " + work.size())
                .setMessage((error != null ? error + "\n" : "اتبعتت إشارة الطاقة.\n")
                        + "من ملفات: " + names(group) + "\nالشاشة استجابت؟")
                .setCancelable(false)
                .setPositiveButton("نعم، اشتغل", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface di, int which) {
                        choose(screen, activity, group); // pick the profile for this set
                    }
                })
                .setNegativeButton("لا، الكود التالي", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface di, int which) {
                        // Each "no" opens a new dialog one index further instead of looping, so
                        // the search advances only when the user taps.
                        step(screen, activity, ir, work, index + 1);
                    }
                })
                .setNeutralButton("إعادة الإرسال / وقف", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface di, int which) {
                        // Passes the same index, so a resend repeats the current group without
                        // advancing.
                        again(screen, activity, ir, work, index);
                    }
                }).show();
    }

    static void again(final RemoteScreen screen, final MainActivity activity,
                      final ConsumerIrManager ir, final List<List<JSONObject>> work, final int index) {
        activity.dialog().setTitle("إعادة الإرسال؟")
                .setMessage("تبعت نفس الكود تاني أو توقف البحث.")
                .setPositiveButton("أعد الإرسال", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface di, int which) {
                        // Re-entering step with the unchanged index transmits the same code again;
                        // the stop button just closes the dialog, which ends the chain.
                        step(screen, activity, ir, work, index);
                    }
                }).setNegativeButton("وقف البحث", null).show();
    }

    // choose between profiles in the group
    static void choose(final RemoteScreen screen, final MainActivity activity, final List<JSONObject> group) {
        // Only the first max profiles are listed, so the which index from setItems maps directly
        // into group.
        int max = Math.min(group.size(), 40); // up to 40 options in dialog
        final String[] labels = new String[max];
        for (int i = 0; i < max; i++) labels[i] = group.get(i).optString("model");
        activity.dialog().setTitle("اختار ملف الريموت الأقرب")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface di, int which) {
                        select(screen, activity, group.get(which));
                    }
                }).setNegativeButton("رجوع", null).show();
    }

    // commit the picked profile — remember it as manual and refresh the screen
    static void select(RemoteScreen screen, MainActivity activity, JSONObject profile) {
        try {
            // source identifies the profile in preferences. It is written both as the current
            // profile and under a key built from the brand currently selected in the brands
            // spinner.
            String source = profile.optString("source");
            String brand = "";
            try {
                // A failure reading the spinner is ignored, and brand keeps its initial value.
                Object picked = ((Spinner) field(screen, "brands")).getSelectedItem();
                if (picked != null) brand = picked.toString();
            } catch (Throwable ignored) {}
            // remember this as a manual choice
            activity.getSharedPreferences("remote", Context.MODE_PRIVATE).edit()
                    .putString("profile", source).putString("search:" + brand, source).apply();
            // Order matters: filter runs first, then selected and profileConfirmed are written,
            // then paintKeys and showControls run, so the repaint sees the new selection.
            call(screen, "filter", new Class[0]);
            // These lookups use RemoteScreen.class directly, and their failures are not handled
            // one by one. They fall to the outer catch and report that the choice could not be
            // saved, even though the preferences were already written by then.
            Field selected = RemoteScreen.class.getDeclaredField("selected");
            selected.setAccessible(true);
            selected.set(screen, profile);
            Field confirmed = RemoteScreen.class.getDeclaredField("profileConfirmed");
            confirmed.setAccessible(true);
            confirmed.setBoolean(screen, true);
            call(screen, "paintKeys", new Class[0]);
            try {
                // showControls is optional: its failure is ignored, and the success message is
                // still shown.
                Method show = RemoteScreen.class.getDeclaredMethod("showControls");
                show.setAccessible(true);
                show.invoke(screen);
            } catch (Throwable ignored) {}
            say(screen, "اتحدد ملف " + profile.optString("model")
                    + " بالتجربة على زر الطاقة بس. مش تأكيد توافق للماركة؛ جرّب باقي الأزرار، والأزرار اللي مش في الملف مقفولة.");
        } catch (Throwable t) {
            say(screen, "ما قدرتش أحفظ الملف المختار.");
        }
    }
}
