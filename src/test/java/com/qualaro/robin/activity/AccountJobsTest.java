/*
 * End-to-end Robolectric tests of the account screens. Each test starts from Home or opens a
 * screen by intent, drives it by typing into fields and clicking views, and lets AppRunner follow
 * to the screen the app settles on. It then checks visible texts, toasts, popups, CustomerSession
 * and what the StubServer did. Small helpers keep that pattern short: click and okPopup return the
 * next screen, and texts gathers what is shown.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
import com.qualaro.model.CustomerSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Login and logout, register, reset password, my account, orders, rewards, wishlist, notifications. */
public class AccountJobsTest extends ShopTest {

    /** From Home's account button, which sends a guest to the login screen. */
    private Activity login(String email, String password) throws Exception {
        // Returns whatever screen the login settles on: My Account when the server accepts the
        // credentials, or the login screen itself when it refuses them.
        Activity login = click(launch(), R.id.loginButton);
        assertTrue(login instanceof LoginActivity);
        type(login, R.id.email_edittext, email);
        type(login, R.id.user_password, password);
        return click(login, R.id.login_button);
    }

    /**
     * Sets the text directly, with no key events; the view under id must be an EditText or the
     * cast fails.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    Activity click(Activity screen, int id) throws Exception {
        // performClick runs the click handler at once. AppRunner.follow, given 3000, then reports
        // the screen the app settles on, and click returns that screen.
        screen.findViewById(id).performClick();
        return app.follow(3000);
    }

    static List<String> texts(Activity screen) {
        return AppRunner.visibleTexts(screen.getWindow().getDecorView());
    }

    Activity okPopup(int id) throws Exception {
        // Takes the newest dialog Robolectric has recorded, so it must be called right after the
        // step that shows the popup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        return app.follow(3000);
    }

    @Test
    public void loginShowsMyAccountAndLogoutEndsTheSession() throws Exception {
        // The account screen shows the customer's name, the latest order's status and number, and
        // the address the server holds for this login.
        Activity account = login("asha@example.com", "asha1234");
        assertTrue(account instanceof MyAccountActivity);
        List<String> texts = texts(account);
        assertTrue(texts.contains("Asha Rao"));
        assertTrue(texts.contains("Pending"));
        assertTrue(texts.contains("#9002"));
        assertTrue(texts.contains("12 Lake Road"));
        account.findViewById(R.id.logout_layout).performClick();
        // follow is called only to let the logout's work finish; the assertions read the old
        // account screen, not the screen that follows.
        app.follow(1000);
        assertTrue(account.isFinishing());
        assertNull(CustomerSession.getCustomer());
    }

    @Test
    public void wrongPasswordStaysOnLogin() throws Exception {
        Activity screen = login("asha@example.com", "nope");
        assertTrue(screen instanceof LoginActivity);
        assertNull(CustomerSession.getCustomer());
        // The refusal is a toast with the app's login_error_message text, not a popup.
        assertEquals(screen.getString(R.string.login_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerFromLoginStoresTheCustomer() throws Exception {
        // Home's account button leads a guest to login, and the login screen's register link leads
        // to the register screen.
        Activity register = click(click(launch(), R.id.loginButton), R.id.register_textview);
        assertTrue(register instanceof RegisterActivity);
        type(register, R.id.user_first_name, "Cara");
        type(register, R.id.user_last_name, "Diaz");
        type(register, R.id.email_edittext, "cara@example.com");
        type(register, R.id.user_password, "cara12345");
        click(register, R.id.register_button);
        // The stored customer's name is the first and last names joined by one space.
        assertEquals("Cara Diaz", CustomerSession.getCustomer().name);
        assertTrue(register.isFinishing());
    }

    @Test
    public void registerRefusesAnEmptyFirstName() throws Exception {
        // The launcher flow runs first; the register screen is then opened straight from an
        // intent, with the first name left empty.
        launch();
        Activity register = open(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
        type(register, R.id.email_edittext, "cara@example.com");
        type(register, R.id.user_password, "cara12345");
        click(register, R.id.register_button);
        // Validation stops at the missing first name: the toast asks for it and no customer is
        // stored.
        assertEquals(register.getString(R.string.enter_your_first_name_message), ShadowToast.getTextOfLatestToast());
        assertNull(CustomerSession.getCustomer());
    }

    @Test
    public void storeHippoRegistersThroughTheAppServer() throws Exception {
        // appId is switched after setUp, so the whole flow below runs as that platform, and the
        // session then holds a customer with the typed email.
        AppConstants.appId = "storehippo";
        Activity register = click(click(launch(), R.id.loginButton), R.id.register_textview);
        type(register, R.id.user_first_name, "Cara");
        type(register, R.id.user_last_name, "Diaz");
        type(register, R.id.email_edittext, "cara@example.com");
        type(register, R.id.user_password, "cara12345");
        click(register, R.id.register_button);
        assertEquals("cara@example.com", CustomerSession.getCustomer().email);
        assertTrue(register.isFinishing());
    }

    @Test
    public void guestCheckoutRegistersTheEmailAndGoesOnToTheSummary() throws Exception {
        // The static existingAddress is cleared so the address form opens blank and does not carry
        // an address over from an earlier test.
        NewAddressActivity.existingAddress = null;
        // These two config values are set on the server before the cart opens, so the checkout
        // below reads them.
        stub("set", "appid", "shopify", "key", "appConfig.remoteCheckout", "value", "true");
        stub("set", "appid", "shopify", "key", "appConfig.localDeliveryEnabled", "value", "false");
        Activity cart = CartJobsTest.openCart(app, "1001:1");
        Activity login = click(cart, R.id.checkout_button);
        // Guest checkout reuses the register screen in a mode whose button reads proceed_text, and
        // only an email is typed.
        Activity register = click(login, R.id.guest_checkout_textview);
        assertTrue(texts(register).contains(register.getString(R.string.proceed_text)));
        type(register, R.id.email_edittext, "gia@example.com");
        Activity form = click(register, R.id.register_button);
        assertTrue(form instanceof NewAddressActivity);
        type(form, R.id.first_name_edittext, "Gia");
        type(form, R.id.last_name_edittext, "Moss");
        type(form, R.id.address_edittext, "4 Bay Road");
        type(form, R.id.city_edittext, "Bengaluru");
        type(form, R.id.postal_code_edittext, "560001");
        type(form, R.id.phone_edittext, "9000000001");
        click(form, R.id.save_button);
        // Saving the form shows a popup, and its OK leads on to the order summary. By then the
        // checkout holds the typed address and the session holds a customer with the typed first
        // name.
        Activity summary = okPopup(R.id.ok_button);
        assertTrue(summary instanceof OrderSummaryActivity);
        assertEquals("4 Bay Road", AppConfig.getCheckout().getAddress().getAddress1());
        assertEquals("Gia", CustomerSession.getCustomer().firstName);
    }

    @Test
    public void resetPasswordAsksTheServerForAKnownEmailOnly() throws Exception {
        // Forgot-password on the login screen opens the reset screen; the first try uses an email
        // the server does not know.
        Activity reset = click(click(launch(), R.id.loginButton), R.id.forgot_password_textview);
        type(reset, R.id.email_edittext, "nobody@example.com");
        click(reset, R.id.button_reset_password);
        // An unknown email gives a toast, while a known one gives a popup; the popup's OK returns
        // to login and finishes the reset screen.
        assertEquals("Could not send a reset link to this email", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.email_edittext, "asha@example.com");
        click(reset, R.id.button_reset_password);
        assertEquals("A link to reset your password was sent to your email",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_message)).getText().toString());
        assertTrue(okPopup(R.id.ok_button) instanceof LoginActivity);
        assertTrue(reset.isFinishing());
    }

    @Test
    public void myOrdersListsBothOrders() throws Exception {
        Activity account = login("asha@example.com", "asha1234");
        Activity orders = click(account, R.id.orders_layout);
        assertTrue(orders instanceof MyOrdersActivity);
        // The list shows statuses in lowercase, while My Account showed the capitalised Pending.
        assertTrue(texts(orders).containsAll(Arrays.asList("#9002", "pending", "#9001", "delivered")));
    }

    @Test
    public void failedRequestsCloseTheirProgress() throws Exception {
        Activity account = login("asha@example.com", "asha1234");
        // The three endpoints are made to fail only after login, so the login itself still
        // succeeds.
        for (String path : new String[]{"/v1/orders", "/v1/get_store_credits", "/v1/notifications"})
            stub("fail", "path", path);
        MyOrdersActivity orders = (MyOrdersActivity) click(account, R.id.orders_layout);
        // The screens' progressDialog fields are read directly because the test shares their
        // package; each dialog must be closed after its failed load.
        assertTrue(!orders.progressDialog.isShowing());
        assertEquals(View.GONE, orders.findViewById(R.id.progress_wheel).getVisibility());
        RewardsActivity rewards = (RewardsActivity) click(account, R.id.rewards_layout);
        assertTrue(!rewards.progressDialog.isShowing());
        Activity notifications = open(new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class));
        assertEquals(View.GONE, notifications.findViewById(R.id.progress_layout).getVisibility());
        // With notifications failing, the screen hides its progress and shows its empty state.
        assertEquals(View.VISIBLE, notifications.findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void ordersClosedDuringTheRequestCloseTheDialog() throws Exception {
        login("asha@example.com", "asha1234");
        // Built straight through Robolectric instead of AppRunner, so the screen goes from create
        // to destroy in one go; its dialog must not be left showing afterwards.
        ActivityController<MyOrdersActivity> orders = Robolectric.buildActivity(MyOrdersActivity.class).create().start().resume();
        orders.pause().stop().destroy();
        assertTrue(!orders.get().progressDialog.isShowing());
    }

    @Test
    public void rewardsShowCreditsAndHistory() throws Exception {
        Activity rewards = click(login("asha@example.com", "asha1234"), R.id.rewards_layout);
        assertTrue(rewards instanceof RewardsActivity);
        // earned, current and spent credits, then the history row
        assertTrue(texts(rewards).toString(), texts(rewards).containsAll(Arrays.asList("150", "120", "30", "Refund")));
        // The float 1.05f must come out as the text 1.05.
        assertEquals("1.05", ((RewardsActivity) rewards).formatPoints(1.05f));
        ListView history = rewards.findViewById(R.id.credit_history_list);
        // couponCode is reset first so that the check below proves the tap itself wrote to it.
        OrderSummaryActivity.couponCode = null;
        history.performItemClick(history.getChildAt(0), 0, 0);
        // a store credit has no code: the summary's coupon stays empty, not null
        assertEquals("", OrderSummaryActivity.couponCode);
    }

    @Test
    public void discountCodesAreListedAndATapKeepsTheCode() throws Exception {
        // With store credits off and discount codes on, the same list holds discount codes
        // instead: one row, showing the customer's code.
        stub("set", "appid", "shopify", "key", "appConfig.storeCreditsEnabled", "value", "false");
        stub("set", "appid", "shopify", "key", "appConfig.discountCodesEnabled", "value", "true");
        Activity rewards = click(login("asha@example.com", "asha1234"), R.id.rewards_layout);
        ListView history = rewards.findViewById(R.id.credit_history_list);
        assertEquals(1, history.getAdapter().getCount());
        assertTrue(texts(rewards).contains("ASHA10"));
        history.performItemClick(history.getChildAt(0), 0, 0);
        // Tapping the row copies its code into OrderSummaryActivity.couponCode for the summary to
        // use.
        assertEquals("ASHA10", OrderSummaryActivity.couponCode);
    }

    @Test
    public void wishlistShowsTheSavedProductAndOpensIt() throws Exception {
        launch();
        // Product 1004 is opened through its productID extra and saved with its wish button.
        Activity product = open(new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("productID", "1004"));
        product.findViewById(R.id.wish_button).performClick();
        Activity wishlist = open(new Intent(RuntimeEnvironment.getApplication(), WishlistActivity.class));
        android.widget.GridView grid = wishlist.findViewById(R.id.favlist);
        // The wishlist grid holds exactly the saved product, and tapping it opens the product page
        // with the same productID extra.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Activity opened = app.follow(3000);
        assertTrue(opened instanceof ProductDetailsActivity);
        assertEquals("1004", opened.getIntent().getStringExtra("productID"));
    }

    @Test
    public void notificationTapOpensItsAction() throws Exception {
        launch();
        Activity screen = open(new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class));
        assertTrue(texts(screen).contains("New: Travel Backpack"));
        ListView list = screen.findViewById(R.id.notif_list);
        // Row 1 is a product notification, and tapping it opens the product page for the product
        // id it carries.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity opened = app.follow(3000);
        assertTrue(opened instanceof ProductDetailsActivity);
        assertEquals("1007", opened.getIntent().getStringExtra("productID"));
        list.performItemClick(list.getChildAt(0), 0, 0); // a url notification opens its collection
        assertEquals("summer-sale", app.follow(3000).getIntent().getStringExtra("handle"));
    }
}
