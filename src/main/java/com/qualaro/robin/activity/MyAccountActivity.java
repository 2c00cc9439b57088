/*
 * Shows the signed-in customer's account screen: profile details, the newest order, the default
 * address, and links to orders, rewards, addresses and logout. onCreate binds the views, applies
 * config-driven visibility and colours, and wires the tap handlers. onResume re-reads the shared
 * CustomerSession each time the screen comes back, so session values changed elsewhere are shown
 * again. refreshAccount fills the profile and address views at once and starts an order request.
 * That request's callback writes the list back onto the session customer and passes it to
 * showLatestOrder.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.jetradarmobile.snowfall.SnowfallView;
import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.CustomerSession;
import com.qualaro.model.Order;
import com.qualaro.carplus.R;
import com.qualaro.robin.database.PreferenceStore;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

public class MyAccountActivity extends LocalizationActivity {

    /**
     * Containers whose visibility or tap handler is set in code; ordersLayout, rewardsLayout,
     * addressLayout, addNewAddressLayout and logoutLayout are the tap targets.
     */
    LinearLayout
            userDetailsLayout,
            ordersLayout,
            recentOrderContainer,
            defaultAddressLayout,
            addressLayout,
            addNewAddressLayout,
            logoutLayout,
            rewardsLayout;

    /**
     * Filled by refreshAccount and showLatestOrder; userPhone holds the profile phone while
     * phoneNumber holds the default address's phone.
     */
    FontTextView
            userName,
            userPhone,
            email,

            addressLine1,
            addressLine2,
            city,
            state,
            pincode,
            country,
            orderStatus,
            orderId,
            customerName,
            phoneNumber;

    SnowfallView snowfallView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is set before super.onCreate and setContentView, so the layout inflates
        // with the selected language.
        setLanguage(LanguageUtils.getSelectedLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);

        userDetailsLayout = findViewById(R.id.userdetails_layout);
        recentOrderContainer = findViewById(R.id.recent_order_container);
        defaultAddressLayout = findViewById(R.id.default_address_layout);
        addNewAddressLayout = findViewById(R.id.addnew_address_layout);
        logoutLayout = findViewById(R.id.logout_layout);
        rewardsLayout = findViewById(R.id.rewards_layout);

        userName = findViewById(R.id.user_name);
        phoneNumber = findViewById(R.id.tvPhoneNumber);
        userPhone = findViewById(R.id.user_phone);
        email = findViewById(R.id.email);
        ordersLayout = findViewById(R.id.orders_layout);
        orderStatus = findViewById(R.id.order_status);
        orderId = findViewById(R.id.order_id);
        addressLayout = findViewById(R.id.address_layout);
        addressLine1 = findViewById(R.id.tv_address1);
        customerName = findViewById(R.id.tv_customername);
        addressLine2 = findViewById(R.id.tv_address2);
        city = findViewById(R.id.tv_city);
        state = findViewById(R.id.tv_state);
        pincode = findViewById(R.id.tv_pincode);
        country = findViewById(R.id.tv_country);

        AppUtils.setupToolbarWithTitle(MyAccountActivity.this,getResources().getString(R.string.title_activity_my_account));

        // Enable Rewards option
        if(AppConfig.rewardsEnabled || AppConfig.storeCreditsEnabled) {
            ((FontTextView)findViewById(R.id.my_rewards_title_textview)).
                    setText(LanguageUtils.translateOrDefault("static_key_my_rewards_title",getResources().getString(R.string.my_rewards_title_text)));
            ((FontTextView)findViewById(R.id.my_rewards_view_all_textview)).
                    setText(LanguageUtils.translateOrDefault("static_key_my_rewards_view_all_text",getResources().getString(R.string.view_text)));

            // Either rewards or store credits being enabled is enough to show the section and set
            // its two labels.
            rewardsLayout.setVisibility(View.VISIBLE);
        } else {
            rewardsLayout.setVisibility(View.GONE);
        }

        // Any exception while finding or toggling the snowfall view is printed and ignored; the
        // rest of onCreate still runs.
        try {
            snowfallView = findViewById(R.id.snowfall_view);
            // Hidden first, then shown only when AppConfig.snowfallEnabled is set.
            snowfallView.setVisibility(View.GONE);
            if (AppConfig.snowfallEnabled)
                snowfallView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AnalyticsTracker.trackGoogleScreen(getResources().getString(R.string.screen_myaccount));

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // primaryColor must hold a valid colour string such as a "#RRGGBB" value.
        userDetailsLayout.setBackgroundColor(Color.parseColor(AppConstants.primaryColor));

        ordersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyAccountActivity.this, MyOrdersActivity.class);
                // Needs a session customer with a non-null customerId, or the tap throws;
                // MyOrdersActivity reads the id from CustomerSession rather than from this extra.
                intent.putExtra("customerId",CustomerSession.getCustomer().customerId.toString());
                startActivity(intent);
            }
        });

        // Method references; the clicked View argument is ignored by both handlers.
        rewardsLayout.setOnClickListener(this::openRewards);

        addressLayout.setOnClickListener(this::openAddresses);

        addNewAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyAccountActivity.this, NewAddressActivity.class);
                i.putExtra("source", "myaccount");
                startActivity(i);
            }
        });

        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overwrites the stored password with an empty string and clears the session
                // before closing this screen.
                PreferenceStore.putString("CustomerPassword", "");
                CustomerSession.clear();
                finish();
            }
        });
    }

    private void openRewards(View view) {
        Intent intent = new Intent(this, RewardsActivity.class);
        startActivity(intent);
    }

    private void openAddresses(View view) {
        Intent i = new Intent(MyAccountActivity.this, MyAddressActivity.class);
        i.putExtra("source", "myaccount");
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a session customer, for example after logout, the views keep their layout
        // defaults instead of being filled.
        if (CustomerSession.getCustomer() != null)
            refreshAccount();
    }

    /**
     * The single outer try means any exception partway stops every later step silently; a null
     * phone, for example, throws at isEmpty and skips the order request and the address section.
     */
    private void refreshAccount() {
        try {
            userName.setText(CustomerSession.getCustomer().name);
            email.setText(CustomerSession.getCustomer().email);
            userPhone.setText(CustomerSession.getCustomer().phone);

            if (CustomerSession.getCustomer().phone.isEmpty())
                userPhone.setVisibility(View.GONE);
            else
                userPhone.setVisibility(View.VISIBLE);

            // Asynchronous. On success the list is stored on the session customer, so
            // MyOrdersActivity can draw it at once before running its own fetch.
            ApiClient.getOrders(CustomerSession.getCustomer().customerId, new ApiCallback<List<Order>>() {
                @Override
                public void onSuccess(List<Order> orders) {
                    try {
                        CustomerSession.getCustomer().orders = orders;
                        showLatestOrder(orders);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    // Failure is only logged; the recent-order container keeps whatever visibility
                    // it already had.
                    Log.d("Latest order", errorMessage);
                }
            });

            // With a default address, its card is shown and the "add new" entry is hidden; without
            // one, the reverse.
            if (CustomerSession.getCustomer().defaultAddress != null) {
                defaultAddressLayout.setVisibility(View.VISIBLE);
                addNewAddressLayout.setVisibility(View.GONE);

                addressLine1.setText(CustomerSession.getCustomer().defaultAddress.getAddress1());
                addressLine2.setText(CustomerSession.getCustomer().defaultAddress.getAddress2());

                // An empty second address line is hidden rather than left as a blank row.
                if (CustomerSession.getCustomer().defaultAddress.getAddress2().length() == 0)
                    addressLine2.setVisibility(View.GONE);
                else
                    addressLine2.setVisibility(View.VISIBLE);

                customerName.setText(CustomerSession.getCustomer().defaultAddress.getName());

                city.setText(CustomerSession.getCustomer().defaultAddress.getCity());
                state.setText(CustomerSession.getCustomer().defaultAddress.getState());
                country.setText(CustomerSession.getCustomer().defaultAddress.getCountry());
                phoneNumber.setText(CustomerSession.getCustomer().defaultAddress.getPhone());
                // Separate try, so a failure setting the zip skips only the pincode and not the
                // rest of the card.
                try {
                    pincode.setText(CustomerSession.getCustomer().defaultAddress.getZip());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                defaultAddressLayout.setVisibility(View.GONE);
                addNewAddressLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats the first element of the list as the order to show; an empty list hides the
     * container.
     */
    private void showLatestOrder(List<Order> orders) {
        if(orders.size() > 0) {
            Order order = orders.get(0);

            String orderStatusString = order.getStatus();
            // For example "pending" becomes "Pending". An empty status makes substring throw, and
            // the try in onSuccess catches it, leaving the view unchanged.
            orderStatusString = orderStatusString.substring(0, 1).toUpperCase() + orderStatusString.substring(1);//capitalize first letter
            // Each known status maps to a fixed colour, and refunded, paid and delivered share
            // one. Any other status keeps the view's current colour, which can be left over from
            // an earlier refresh.
            if (order.getStatus().equalsIgnoreCase("pending")) {
                orderStatus.setTextColor(Color.parseColor("#DAA520"));
            } else if (order.getStatus().equalsIgnoreCase("refunded")) {
                orderStatus.setTextColor(Color.parseColor("#008000"));
            } else if (order.getStatus().equalsIgnoreCase("voided")) {
                orderStatus.setTextColor(Color.parseColor("#FF0000"));
            } else if (order.getStatus().equalsIgnoreCase("paid") ||
                    order.getStatus().equalsIgnoreCase("delivered")) {
                orderStatus.setTextColor(Color.parseColor("#008000"));
            }

            orderStatus.setText(orderStatusString);
            orderId.setText(order.getOrderNumber());
            recentOrderContainer.setVisibility(View.VISIBLE);
        } else {
            recentOrderContainer.setVisibility(View.GONE);
        }
    }
}
