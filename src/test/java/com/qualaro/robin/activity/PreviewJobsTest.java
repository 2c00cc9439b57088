/*
 * Tests the preview build's shop picker. previewBuild sets AppConstants.previewApp before each
 * test so that launch opens PreviewActivity. search types a query and reads the result list, and a
 * pick leads through a passcode or straight to the shop profile. Opening the store lands on
 * HomeActivity with appId set. The pick is saved, so a later launch returns to its profile until
 * the APP_ID preference is cleared.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.qualaro.ShopTest;
import com.qualaro.carplus.R;
import com.qualaro.launcher.AppRunner;
import com.qualaro.model.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class PreviewJobsTest extends ShopTest {

    @Before
    public void previewBuild() {
        AppConstants.previewApp = true;
    }

    /**
     * Types the query, lets 2000 ms pass for the results to arrive, and then returns the result
     * list.
     */
    private ListView search(Activity preview, String query) throws Exception {
        ((EditText) preview.findViewById(R.id.search_edit_txt)).setText(query);
        app.follow(2000);
        return preview.findViewById(R.id.srch_list);
    }

    /**
     * Puts one character of code in each of the four fields and then sends the done action from
     * the last one, which is what submits the passcode. code needs at least four characters, or
     * substring throws.
     */
    private void passcode(Activity preview, String code) {
        int[] ids = {R.id.passcode1_textview, R.id.passcode2_textview, R.id.passcode3_textview, R.id.passcode4_textview};
        for (int i = 0; i < 4; i++) ((EditText) preview.findViewById(ids[i])).setText(code.substring(i, i + 1));
        ((EditText) preview.findViewById(ids[3])).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static String texts(Activity activity) {
        return AppRunner.visibleTexts(activity.getWindow().getDecorView()).toString();
    }

    @Test
    public void shopifyShopOpensAfterItsPasscode() throws Exception {
        Activity preview = launch();
        assertTrue(preview instanceof PreviewActivity);
        ListView list = search(preview, "demo shop");
        assertEquals("Maple Outfitters (Shopify demo shop)", list.getAdapter().getItem(0));
        assertEquals("Birch Goods (WooCommerce demo shop)", list.getAdapter().getItem(1));
        list.performItemClick(list, 0, 0);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.passcode_layout).getVisibility());
        passcode(preview, "1234");
        assertTrue(app.follow(1000) instanceof PreviewActivity); // a wrong passcode opens nothing
        passcode(preview, "4321");
        // The right passcode opens the shop's profile, from which the store is opened.
        Activity profile = app.follow(3000);
        assertTrue(profile instanceof ClientProfileActivity);
        assertTrue(texts(profile).contains("Maple Outfitters"));
        profile.findViewById(R.id.open_store_button).performClick();
        assertTrue(app.follow(15000) instanceof HomeActivity);
        assertEquals("shopify", AppConstants.appId);
    }

    @Test
    public void otherShopOpensItsProfileAndDeveloperModeSkipsIt() throws Exception {
        Activity preview = launch();
        ListView list = search(preview, "birch");
        list.performItemClick(list, 0, 0);
        // This shop opens its profile without a passcode. The looper is idled so the delayed start
        // happens, and the queue is then read twice: the first read holds the profile intent and
        // the second must be empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent profileIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // the profile opens once
        Activity profile = open(profileIntent);
        assertTrue(texts(profile).contains("Birch Goods"));
        assertEquals("woocommerce", AppConstants.appId);

        preview = open(new android.content.Intent(preview, PreviewActivity.class));
        assertTrue(preview instanceof ClientProfileActivity); // the saved pick opens again
        assertTrue(texts(preview).contains("Birch Goods"));
        // Clearing the saved pick makes the next launch stay on the picker instead of reopening
        // the profile.
        com.qualaro.robin.database.PreferenceStore.putString("APP_ID", "");
        preview = open(new android.content.Intent(preview, PreviewActivity.class));
        // Five taps on the hidden frame switch on developer mode, in which a picked shop opens
        // straight to HomeActivity with no passcode or profile screen.
        for (int i = 0; i < 5; i++) preview.findViewById(R.id.hidden_frame).performClick();
        list = search(preview, "aspen");
        list.performItemClick(list, 0, 0);
        assertTrue(app.follow(15000) instanceof HomeActivity);
        assertEquals("opencart", AppConstants.appId);
    }
}
