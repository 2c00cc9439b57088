/*
 * Robolectric tests of the address book. Each logs a customer in through Home and My Account,
 * drives the list, the pickers and the form with clicks and typed text, and checks both the
 * screens and the addresses the StubServer holds, read from its /_stub/state JSON. The tall
 * h1200dp screen lets the list lay out every row, because ListView.getChildAt reaches only rows
 * that are laid out. Static screen fields that would carry over between tests are reset, and the
 * screen under a popup is resumed by hand.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaro.ShopTest;
import com.qualaro.carplus.R;
import com.qualaro.launcher.AppRunner;
import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.Order;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** The address book (list, pick, delete; new and edit with the country and state pickers). */
@Config(qualifiers = "h1200dp")
public class AddressJobsTest extends ShopTest {

    /** Logs Asha in from Home's account button and opens her addresses from My Account. */
    private Activity addresses() throws Exception {
        // The customer logged in here is the one the tests later read back from the server as 501.
        return click(account("asha@example.com", "asha1234").findViewById(R.id.address_layout));
    }

    /** Logs a customer in from Home's account button and returns My Account. */
    private Activity account(String email, String password) throws Exception {
        Activity login = click(launch().findViewById(R.id.loginButton));
        ((EditText) login.findViewById(R.id.email_edittext)).setText(email);
        ((EditText) login.findViewById(R.id.user_password)).setText(password);
        return click(login.findViewById(R.id.login_button));
    }

    /**
     * Clicks a view and returns the screen that AppRunner.follow, given 3000, reports.
     */
    Activity click(View view) throws Exception {
        view.performClick();
        return app.follow(3000);
    }

    static View row(Activity screen, int position, int id) {
        ListView list = screen.findViewById(R.id.address_list);
        // position counts laid-out children, so it matches the list row only while every row is on
        // screen.
        return list.getChildAt(position).findViewById(id);
    }

    static List<String> texts(Activity screen) {
        return AppRunner.visibleTexts(screen.getWindow().getDecorView());
    }

    /** Taps a popup's button; the screen under a finished one resumes, as Android does. */
    Activity ok(int id) throws Exception {
        Activity top = click(ShadowDialog.getLatestDialog().findViewById(id));
        // click returns the screen on top once the popup button has acted; that screen is resumed
        // by hand so it can refresh, and follow, given 500, reports where the app settles.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(top);
        return app.follow(500);
    }

    JSONArray stored(String customer) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "/_stub/state").openStream()) {
            // The \A delimiter makes Scanner return the whole body as one token, which is then
            // parsed for the customers array.
            JSONArray customers = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("customers");
            for (int i = 0; i < customers.length(); i++)
                if (customers.getJSONObject(i).getString("id").equals(customer)) return customers.getJSONObject(i).getJSONArray("addresses");
        }
        // null means the server has no customer with that id.
        return null;
    }

    @Before
    public void noAddressInEdit() {
        // existingAddress is static, so an address edited in one test would otherwise open
        // prefilled in the next.
        NewAddressActivity.existingAddress = null;
    }

    @Test
    public void listsAndDeletesOnTheServer() throws Exception {
        Activity list = addresses();
        assertTrue(list instanceof MyAddressActivity);
        assertTrue(texts(list).containsAll(Arrays.asList("12 Lake Road", "7 Hill Street")));
        // Row 1's delete asks for confirmation; ok_button_layout confirms, and the server then
        // holds one address for the customer.
        click(row(list, 1, R.id.delete_button));
        ok(R.id.ok_button_layout);
        assertEquals(1, stored("501").length());
        assertTrue(texts(list).contains("12 Lake Road"));
        assertTrue(!texts(list).contains("7 Hill Street"));
    }

    @Test
    public void newAddressWithCountryAndStatePickers() throws Exception {
        Activity list = addresses();
        Activity form = click(list.findViewById(R.id.new_address_button));
        assertTrue(form instanceof NewAddressActivity);
        click(form.findViewById(R.id.country_container_layout));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView countries = picker.getListView();
        // The country is found by its shown text, so the test does not depend on the list order;
        // the click passes no view, only the position.
        int us = -1;
        for (int i = 0; i < countries.getAdapter().getCount(); i++)
            if (countries.getAdapter().getItem(i).toString().equals("United States")) us = i;
        countries.performItemClick(null, us, us);
        app.follow(500);
        assertEquals("United States", ((TextView) form.findViewById(R.id.country_textview)).getText().toString());
        click(form.findViewById(R.id.state_edittext));
        Dialog states = ShadowDialog.getLatestDialog();
        ListView stateList = states.findViewById(R.id.state_listview);
        // State row 1 is picked by position from the state dialog's list.
        stateList.performItemClick(null, 1, 1);
        app.follow(500);
        ((EditText) form.findViewById(R.id.address_edittext)).setText("9 Pine Ave");
        ((EditText) form.findViewById(R.id.postal_code_edittext)).setText("10001");
        ((EditText) form.findViewById(R.id.phone_edittext)).setText("2125550100");
        // an empty required city is refused
        click(form.findViewById(R.id.save_button));
        assertEquals(form.getString(R.string.enter_city_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_message)).getText().toString());
        // The refused save leaves the server with its two addresses; OK closes the popup and the
        // same form stays open for the city.
        assertEquals(2, stored("501").length());
        ok(R.id.ok_button);
        ((EditText) form.findViewById(R.id.city_edittext)).setText("New York");
        click(form.findViewById(R.id.save_button));
        Activity back = ok(R.id.ok_button);
        // The new address is appended, so it is entry 2 after the two existing ones.
        JSONObject saved = stored("501").getJSONObject(2);
        assertEquals("New York", saved.getString("province"));
        assertEquals("United States", saved.getString("country"));
        assertTrue(back instanceof MyAddressActivity);
        assertTrue(texts(back).contains("9 Pine Ave"));
    }

    @Test
    public void editChangesTheStoredAddress() throws Exception {
        Activity list = addresses();
        Activity form = click(row(list, 1, R.id.edit_button));
        // Editing row 1 opens the form filled from that address, including its state field.
        assertEquals("7 Hill Street", ((EditText) form.findViewById(R.id.address_edittext)).getText().toString());
        assertEquals("Maharashtra", ((EditText) form.findViewById(R.id.state_edittext)).getText().toString());
        ((EditText) form.findViewById(R.id.city_edittext)).setText("Pune");
        click(form.findViewById(R.id.save_button));
        assertEquals("Address saved", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_message)).getText().toString());
        Activity back = ok(R.id.ok_button);
        // The server's entry 1 is changed in place, not added, and the list shows the new city.
        assertEquals("Pune", stored("501").getJSONObject(1).getString("city"));
        assertTrue(texts(back).contains("Pune"));
    }

    @Test
    public void rotatedEditKeepsTheAddressAndItsNewSecondLineShows() throws Exception {
        // This customer, 502 on the server, has a single address.
        Activity account = account("ben@example.com", "ben12345");
        Activity list = click(account.findViewById(R.id.address_layout));
        Activity form = click(row(list, 0, R.id.edit_button));
        // recreate rebuilds the form as a rotation does; follow returns the new instance, which
        // must still be editing the same address.
        form.recreate();
        form = app.follow(500);
        ((EditText) form.findViewById(R.id.address1_edittext)).setText("Suite 2");
        click(form.findViewById(R.id.save_button));
        Activity back = ok(R.id.ok_button);
        // There is still one address, so the save edited it, and the second-line field is stored
        // as address2.
        assertEquals(1, stored("502").length());
        assertEquals("Suite 2", stored("502").getJSONObject(0).getString("address2"));
        assertTrue(texts(back).contains("Suite 2"));
        click(back.findViewById(R.id.done_button));
        // done_button closes the list, and My Account is resumed by hand so it reloads and shows
        // the new second line.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(account);
        assertTrue(texts(account).contains("Suite 2"));
    }

    @Test
    public void pickShipsTheCheckoutToTheChosenAddress() throws Exception {
        addresses();
        // The test sets a new current order and opens the list with the source extra
        // order_summary, which makes a row tap choose an address.
        AppConfig.setCurrentOrder(new Order());
        Activity pick = open(new Intent(RuntimeEnvironment.getApplication(), MyAddressActivity.class).putExtra("source", "order_summary"));
        click(row(pick, 1, R.id.address_layout));
        // done_button finishes the picker and puts the chosen address on the checkout.
        click(pick.findViewById(R.id.done_button));
        assertTrue(pick.isFinishing());
        assertEquals("7 Hill Street", AppConfig.getCheckout().getAddress().getAddress1());
    }

    @Test
    public void pickKeepsTheChosenAddressWhenAnotherIsDeleted() throws Exception {
        addresses();
        AppConfig.setCurrentOrder(new Order());
        Activity pick = open(new Intent(RuntimeEnvironment.getApplication(), MyAddressActivity.class).putExtra("source", "order_summary"));
        click(row(pick, 1, R.id.address_layout));
        // Deleting row 0 after choosing row 1 shifts the rows, yet the chosen address must still
        // be the one shipped to.
        click(row(pick, 0, R.id.delete_button));
        ok(R.id.ok_button_layout);
        click(pick.findViewById(R.id.done_button));
        assertTrue(pick.isFinishing());
        assertEquals("7 Hill Street", AppConfig.getCheckout().getAddress().getAddress1());
    }

    @Test
    public void storeHippoSavesAndDeletesOnTheAppServer() throws Exception {
        // appId is switched after setUp, so saving and deleting run as that platform, and the
        // server's state shows the result.
        AppConstants.appId = "storehippo";
        Activity list = addresses();
        Activity form = click(list.findViewById(R.id.new_address_button));
        ((EditText) form.findViewById(R.id.address_edittext)).setText("5 Fort Road");
        ((EditText) form.findViewById(R.id.city_edittext)).setText("Mumbai");
        ((EditText) form.findViewById(R.id.postal_code_edittext)).setText("400002");
        click(form.findViewById(R.id.save_button));
        Activity back = ok(R.id.ok_button);
        JSONObject saved = stored("501").getJSONObject(2);
        // No name fields were filled on the form; the stored name comes from the logged-in
        // customer.
        assertEquals("Asha Rao", saved.getString("first_name") + " " + saved.getString("last_name"));
        assertTrue(texts(back).contains("5 Fort Road"));
        click(row(back, 0, R.id.delete_button));
        ok(R.id.ok_button_layout);
        // After the first row is deleted, the server's first remaining address has id 302.
        assertEquals("302", stored("501").getJSONObject(0).getString("id"));
    }

    @Test
    public void saveWithoutASessionAsksForTheEmail() throws Exception {
        launch();
        // With no login, the form is opened straight by intent, and saving asks for an email in a
        // popup.
        Activity form = open(new Intent(RuntimeEnvironment.getApplication(), NewAddressActivity.class));
        ((EditText) form.findViewById(R.id.address_edittext)).setText("4 Bay Road");
        ((EditText) form.findViewById(R.id.city_edittext)).setText("Bengaluru");
        click(form.findViewById(R.id.save_button));
        assertEquals(form.getString(R.string.invalid_mail_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_message)).getText().toString());
    }

    @Test
    public void storeHippoFailedSaveClosesTheProgress() throws Exception {
        AppConstants.appId = "storehippo";
        Activity form = click(addresses().findViewById(R.id.new_address_button));
        // The save endpoint fails only after the form is open, so loading the list still works.
        stub("fail", "path", "/putAddress");
        ((EditText) form.findViewById(R.id.address_edittext)).setText("5 Fort Road");
        ((EditText) form.findViewById(R.id.city_edittext)).setText("Mumbai");
        ((EditText) form.findViewById(R.id.postal_code_edittext)).setText("400002");
        click(form.findViewById(R.id.save_button));
        // The form's progressDialog field is read directly because the test shares its package.
        assertTrue(!((NewAddressActivity) form).progressDialog.isShowing());
        assertEquals(2, stored("501").length());
    }

    @Test
    public void localAddressBookOnOtherPlatforms() throws Exception {
        // With this appId the test checks only the screen, adding an address and then deleting it.
        AppConstants.appId = "woocommerce";
        Activity list = addresses();
        Activity form = click(list.findViewById(R.id.new_address_button));
        ((EditText) form.findViewById(R.id.address_edittext)).setText("1 Elm Road");
        ((EditText) form.findViewById(R.id.city_edittext)).setText("Delhi");
        ((EditText) form.findViewById(R.id.postal_code_edittext)).setText("110001");
        ((EditText) form.findViewById(R.id.phone_edittext)).setText("9876500000");
        click(form.findViewById(R.id.save_button));
        Activity back = ok(R.id.ok_button);
        assertTrue(texts(back).contains("1 Elm Road"));
        click(row(back, 0, R.id.delete_button));
        ok(R.id.ok_button_layout);
        assertTrue(!texts(back).contains("1 Elm Road"));
        // With no addresses left, the list's height is set to 0.
        assertEquals(0, back.findViewById(R.id.address_list).getLayoutParams().height);
    }
}
