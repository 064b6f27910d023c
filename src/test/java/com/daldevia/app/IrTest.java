/*
 * Tests the remote screen's IR side under Robolectric, with the API unreachable, so only the
 * bundled ir-remotes.json library is used. Each transmit is recorded in
 * ShadowConsumerIrManager.SENT, which setup clears. Setup then opens the remote screen from home
 * and waits until the library line reports 5 files. power() reads the same asset, so each expected
 * code comes from the library and not from the test.
 */
package com.daldevia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import com.daldevia.stubs.ShadowConsumerIrManager;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** IR on the remote screen (tab 6, from home) with the bundled library and the emitter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IrTest {
  MainActivity a;
  View root;

  @Before public void open() {
    Api.BASE_URL = "http://127.0.0.1:1";
    ShadowConsumerIrManager.SENT.clear();
    a = Ui.start();
    root = Ui.root(a);
    Ui.click(root, "افتح ريموت الشاشة");
    Ui.awaitText(root, "مكتبة محلية: 5 ملف");
  }

  /** The library's power code of the profile with this model, as the emitter records it. */
  String power(String model) throws Exception {
    try (InputStream in = a.getAssets().open("ir-remotes.json")) {
      JSONArray profiles = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("profiles");
      // The loop has no bound. A model that is not in the library ends in a JSONException once
      // getJSONObject passes the last index.
      for (int i = 0; ; i++)
        if (profiles.getJSONObject(i).getString("model").equals(model))
          return IrSearch.key(profiles.getJSONObject(i).getJSONObject("keys").getJSONObject("power"));
    }
  }

  @Test public void arabicBrandSearchFiltersAndTheChosenProfilesPowerReachesTheEmitter() throws Exception {
    // A search by the brand's Arabic name must narrow the model spinner to one entry, labelled
    // brand · model.
    Ui.type(root, "ابحث بالماركة", "سامسونج");
    Ui.idle();
    Spinner models = Ui.first(root, Spinner.class);
    assertEquals(1, models.getAdapter().getCount());
    assertEquals("Samsung · BN59-01199F", models.getAdapter().getItem(0));
    Ui.click(root, "استخدم ملف الريموت المختار");
    Ui.click(root, "طاقة");
    // Waits for exactly one transmit before comparing it with the chosen profile's library power
    // code.
    Ui.await(() -> ShadowConsumerIrManager.SENT.size() == 1, "a transmit");
    assertEquals(power("BN59-01199F"), ShadowConsumerIrManager.SENT.get(0));
  }

  @Test public void trialSendsTheBiggestGroupsPowerAndYesSelectsItsProfile() throws Exception {
    Ui.type(root, "ابحث بالماركة", "سامسونج"); // a search the pick below doesn't match
    Ui.click(root, "بحث عن كود بالتجربة");
    // The positive button of the first dialog starts the trial.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Ui.idle();
    // The two LG profiles share one power code, the biggest of the four groups.
    assertEquals(Arrays.asList(power("AKB72915207")), ShadowConsumerIrManager.SENT);
    AlertDialog step = ShadowAlertDialog.getLatestAlertDialog();
    // The title counts the code groups: this is code 1 of 4.
    assertEquals("كود 1 من 4", shadowOf(step).getTitle().toString());
    // Answering yes to a code opens a list of the profiles that share it, in library order.
    step.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Ui.idle();
    List<CharSequence> models = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    assertEquals(Arrays.asList("AKB72915207", "6710V00090D"), models);
    // Item 1 is the second LG profile. Its id must be stored as "profile" in the "remote"
    // preferences.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    Ui.idle();
    assertEquals("nec-04-6710v00090d", a.getSharedPreferences("remote", 0).getString("profile", null));
    Ui.awaitText(root, "اتحدد ملف 6710V00090D بالتجربة");
    // SENT is cleared so that the only transmit recorded is the one from the power button, which
    // must now use the selected profile's code.
    ShadowConsumerIrManager.SENT.clear();
    Ui.click(root, "⏻ طاقة");
    Ui.await(() -> ShadowConsumerIrManager.SENT.size() == 1, "a transmit");
    assertEquals(power("6710V00090D"), ShadowConsumerIrManager.SENT.get(0));
  }
}
