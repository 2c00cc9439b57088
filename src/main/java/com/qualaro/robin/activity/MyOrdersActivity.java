/*
 * Shows the signed-in customer's orders in a RecyclerView, switching to an empty-state layout when
 * there are none. onCreate first draws any orders already cached on CustomerSession, then shows a
 * progress dialog and fetches fresh orders. On success it redraws with a new adapter; on failure
 * it only hides the progress indicators. The dialog is also dismissed in onDestroy, so it is not
 * left open when the screen goes away.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.model.CustomerSession;
import com.qualaro.model.Order;
import com.qualaro.carplus.R;
import com.qualaro.robin.adapter.OrdersAdapter;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;

import java.util.List;

public class MyOrdersActivity extends LocalizationActivity {
    RecyclerView ordersRecyclerView;
    OrdersAdapter ordersAdapter;
    ProgressWheel progressWheel;
    LinearLayout emptyOrdersLayout;
    Intent intent;
    String customerId;
    AlertDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLanguage(LanguageUtils.getSelectedLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);
        intent = getIntent();
        // Taken from the session, not from the "customerId" extra; this throws if there is no
        // session customer.
        customerId = CustomerSession.getCustomer().customerId;

        ordersRecyclerView = findViewById(R.id.orders_listview);
        progressWheel = findViewById(R.id.progress_wheel);
        emptyOrdersLayout = findViewById(R.id.empty_orders_layout);

        AppUtils.setupToolbarWithTitle(MyOrdersActivity.this, "My Orders");

        AnalyticsTracker.trackGoogleScreen(getResources().getString(R.string.screen_myorders));

        try {
            // Cached orders exist only after an earlier fetch stored them on the session, such as
            // the one in MyAccountActivity. A null orders list throws here and is caught.
            if (CustomerSession.getCustomer() != null &&
                    CustomerSession.getCustomer().orders.size() > 0)
                showOrders(CustomerSession.getCustomer().orders);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dialog is shown even when cached orders are already drawn.
        showProgressDialog();
        ApiClient.getOrders(CustomerSession.getCustomer().customerId, new ApiCallback<List<Order>>() {
            @Override
            public void onSuccess(List<Order> orders) {
                dismissProgressDialog();

                // Replaces any cached list with a new adapter. Unlike MyAccountActivity, the fresh
                // list is not stored back on the session.
                showOrders(orders);
            }

            @Override
            public void onFailure(String errorMessage) {
                dismissProgressDialog();
                // On failure, any cached list stays on screen; with none, neither the list nor the
                // empty layout is toggled.
                progressWheel.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Dismissed before super.onDestroy so a showing dialog is not left attached to a destroyed
        // window.
        dismissProgressDialog();
        super.onDestroy();
    }

    private void showOrders(List<Order> orders) {
        progressWheel.setVisibility(View.GONE);

        // An empty list hides the RecyclerView and shows the empty-state layout instead.
        if (orders.size() == 0) {
            ordersRecyclerView.setVisibility(View.GONE);
            emptyOrdersLayout.setVisibility(View.VISIBLE);
        } else {
            ordersRecyclerView.setVisibility(View.VISIBLE);
            emptyOrdersLayout.setVisibility(View.GONE);

            ordersAdapter = new OrdersAdapter(MyOrdersActivity.this, orders);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
            ordersRecyclerView.setLayoutManager(layoutManager);

            ordersRecyclerView.setAdapter(ordersAdapter);
        }
    }

    private void dismissProgressDialog() {
        // The null check covers the case where showProgressDialog failed before create.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showProgressDialog() {
        try {
            LayoutInflater inflater = (LayoutInflater) MyOrdersActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View loadingDialogView = inflater.inflate(R.layout.template_progress_popup, null, false);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            dialogBuilder.setView(loadingDialogView);
            // Cancelable, so back dismisses the dialog, but the fetch keeps running and its
            // callback still redraws.
            dialogBuilder.setCancelable(true);

            progressDialog = dialogBuilder.create();
            progressDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
