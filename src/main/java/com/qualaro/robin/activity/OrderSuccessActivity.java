/*
 * Confirmation screen for the order returned by AppConfig.getCheckout(): it shows the order number
 * and the purchased items and builds a JSON summary of the order for analytics. onCreate loads the
 * order before populateOrder, which needs it for every view it fills. Leaving through the done
 * button or the back key goes through goHome, which empties the cart database before returning to
 * HomeActivity.
 */
package com.qualaro.robin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.Order;
import com.qualaro.model.Product2;
import com.qualaro.carplus.R;
import com.qualaro.robin.adapter.OrderItemAdapter;
import com.qualaro.robin.database.CartDatabase;
import com.qualaro.robin.database.CartManager;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.PopupHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSuccessActivity extends AppCompatActivity{
    Order order;
    PopupHelper loadingDialog;
    /**
     * onBackPressed leaves the screen only while this is false; it starts false.
     */
    boolean orderComplete = false;
    JSONObject analyticsData;
    /**
     * Written into the analytics data as "Order Mode"; this class never assigns it, so it stays
     * the empty string.
     */
    String orderMode = "";
    FontTextView loadingTextView;
    View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_success);

        AppUtils.setupToolbar(this);

        order = AppConfig.getCheckout();


        AnalyticsTracker.trackGoogleScreen(getResources().getString(R.string.screen_order_success));




            populateOrder();

    }

    @Override
    public void onBackPressed() {
        if(!orderComplete)
            goHome();
    }


    private void populateOrder(){

        FontButton doneButton = findViewById(R.id.done_button);
        TextView orderNumberTextView = findViewById(R.id.order_number_textview);
        ListView orderedItemsListView = findViewById(R.id.ordered_items_listview);

        loadingDialog = new PopupHelper();
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadingView = inflater.inflate(R.layout.template_progress_popup, null, false);
        loadingTextView = loadingView.findViewById(R.id.loading_textview);



        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });



        // display order number

        orderNumberTextView.setText("#"+order.getOrderNumber());
        // Items come straight from the checkout order; fitListViewHeight runs after setAdapter
        // because it sizes the list from the attached adapter's rows.
        OrderItemAdapter orderItemAdapter = new OrderItemAdapter(this);
        orderItemAdapter.setItems(order.getItems());
        orderedItemsListView.setAdapter(orderItemAdapter);
        AppUtils.fitListViewHeight(orderedItemsListView);

        // build analytics data for the order
        StringBuilder namesBuilder = new StringBuilder();
        for (Product2 product : order.getItems()) {
            namesBuilder.append(product.getName()+", ");
        }

        // Removes only the last character of the trailing ", ", so items "Tyre" and "Oil" give
        // "Tyre, Oil,".
        namesBuilder.deleteCharAt(namesBuilder.length() - 1);

        analyticsData = new JSONObject();
        try {
            analyticsData.put("Name", namesBuilder.toString());
            analyticsData.put("Order Mode", orderMode);
            analyticsData.put("Order Number", order.getOrderNumber());
            // The total goes in as its toString text, not as a JSON number.
            analyticsData.put("Total Price", order.getTotal().toString());
            analyticsData.put("App Name", AppConstants.appName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void goHome(){


        try {
            // Errors while clearing the cart are printed and swallowed, so the user still reaches
            // the home screen.
            CartDatabase cartDatabase = new CartDatabase(this);
            CartManager.clearCart(cartDatabase);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
