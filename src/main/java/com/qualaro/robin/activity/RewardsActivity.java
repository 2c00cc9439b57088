/*
 * Shows the customer's reward balance and history in one of two modes chosen from AppConfig flags:
 * store credits (earned, spent and current totals plus a credit history) or discount codes
 * (current balance as a price plus a list of codes). onCreate picks the mode, styles the screen
 * and calls loadCredits. loadCredits shows a blocking progress dialog and requests the balance for
 * the customer in CustomerSession. On success it fills historyItems and the counters; on failure
 * it shows a popup. historyItems is shared with the list's tap handler, which copies the tapped
 * code to the clipboard and into OrderSummaryActivity.couponCode.
 */
package com.qualaro.robin.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.CustomerSession;
import com.qualaro.model.RewardEntry;
import com.qualaro.carplus.R;
import com.qualaro.robin.adapter.CreditHistoryAdapter;
import com.qualaro.robin.adapter.DiscountCodeAdapter;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.PopupHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardsActivity extends LocalizationActivity {
    LinearLayout rewardsLayout;
    ImageView backArrow;
    FontTextView earnedCredit, currentCredit, spentCredit, historyTitle, currentCreditsLabel;
    LinearLayout transactionHistoryContainer, earnedCreditContainer, spentCreditContainer;
    LinearLayout currentCreditsContainer;
    FrameLayout emptyRewardFrame;
    /**
     * Filled by loadCredits' success callback, one entry per parsed history row, and handed to the
     * adapter; the tap handler reads it by row position, so its order must match the rows shown.
     */
    List<RewardEntry> historyItems = new ArrayList<>();
    ListView historyList;
    /**
     * Stays null until the first showProgress call, which creates it.
     */
    AlertDialog progressDialog;
    FrameLayout headerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLanguage(LanguageUtils.getSelectedLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards);

        historyList = findViewById(R.id.credit_history_list);
        backArrow = findViewById(R.id.back_arrow);
        earnedCredit = findViewById(R.id.earned_credit_textview);
        currentCredit = findViewById(R.id.current_credit_textview);
        spentCredit = findViewById(R.id.spent_credit_textview);
        earnedCreditContainer = findViewById(R.id.earned_credit_container);
        spentCreditContainer = findViewById(R.id.spent_credit_container);
        currentCreditsContainer = findViewById(R.id.current_credits_container);
        historyTitle = findViewById(R.id.credit_history_textview);
        emptyRewardFrame = findViewById(R.id.empty_reward_frame);
        transactionHistoryContainer = findViewById(R.id.transaction_history_container);
        currentCreditsLabel = findViewById(R.id.current_credits_static_text);
        headerLayout = findViewById(R.id.header_layout);
        // Color.parseColor throws on a string it cannot read, so AppConstants.primaryColor must be
        // a colour string such as "#RRGGBB" or onCreate fails here.
        headerLayout.setBackgroundColor(Color.parseColor(AppConstants.primaryColor));
        rewardsLayout = findViewById(R.id.rewards_layout);

        rewardsLayout.setBackgroundColor(Color.parseColor(AppConstants.primaryColor));

        rewardsLayout.setVisibility(View.VISIBLE);
        // Store credits win when both flags are set; with neither set, the rewards layout is
        // hidden and nothing is fetched.
        if (AppConfig.storeCreditsEnabled) {
            earnedCreditContainer.setVisibility(View.VISIBLE);
            spentCreditContainer.setVisibility(View.VISIBLE);
            currentCreditsContainer.setVisibility(View.VISIBLE);
            historyTitle.setText(getResources().getString(R.string.credit_history_title_text));
            loadCredits();
        } else if (AppConfig.discountCodesEnabled) {
            // INVISIBLE rather than GONE, so the earned and spent containers still take up their
            // space in the layout and the current-credits block keeps its position.
            earnedCreditContainer.setVisibility(View.INVISIBLE);
            spentCreditContainer.setVisibility(View.INVISIBLE);
            currentCreditsContainer.setVisibility(View.VISIBLE);
            rewardsLayout.setVisibility(View.VISIBLE);
            historyTitle.setText(getResources().getString(R.string.transaction_history_title_text));
            loadCredits();
        } else {
            rewardsLayout.setVisibility(View.GONE);
        }
        // Uses the translated label if one exists for the key, otherwise the bundled string
        // resource.
        currentCreditsLabel.setText(LanguageUtils.translateOrDefault("static_key_current_credits", getResources().getString(R.string.current_credits_text)));
        AppUtils.setStatusBarColor(this, Color.parseColor(AppConstants.primaryColor));
        backArrow.setOnClickListener(this::onBackClick);

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // The row position indexes historyItems directly, because the adapter in
                // loadCredits was given this same list.
                String discountCode = historyItems.get(position).getCode();

                ClipboardManager clipboard = (ClipboardManager) RewardsActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Discount Code", discountCode);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), "Discount code copied successfully", Toast.LENGTH_SHORT).show();

                // The code also goes into the static OrderSummaryActivity.couponCode, where it
                // outlives this activity.
                OrderSummaryActivity.couponCode = discountCode;

            }
        });

    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Both callbacks hide the dialog before doing anything else. An exception while building the
     * request is only printed.
     */
    public void loadCredits() {
        showProgress();
        try {
            // The customer id is passed through AppUtils.encode before it is put into the query
            // string.
            final String encodedCustomerId = AppUtils.encode(CustomerSession.getCustomer().customerId);
            final String creditsUrl = AppConstants.apiBaseUrl + "/v1/get_store_credits?appid=" + AppConstants.appId + "&customer_id=" + encodedCustomerId;
            ApiClient.get(creditsUrl, new ApiCallback<JSONObject>() {
                @SuppressLint("NewApi")
                @Override
                public void onSuccess(JSONObject object) {
                    hideProgress();
                    try {
                        // spent_points and total_points are optional and stay "0" when absent.
                        // current_points and history are required: if either is missing, the
                        // resulting exception goes to the outer catch, and the counters and list
                        // are left as they were.
                        String totalPoints = "0", currentPoints = "0", spentPoints = "0";
                        if (object.has("spent_points")) {
                            spentPoints = object.getString("spent_points");
                            // E.g. "40.0" parses to 40.0 and formats to "40".
                            spentPoints = formatPoints(Float.valueOf(spentPoints));
                        }
                        if (object.has("total_points")) {
                            totalPoints = object.getString("total_points");
                            totalPoints = formatPoints(Float.valueOf(totalPoints));
                        }
                        currentPoints = object.getString("current_points");
                        currentPoints = formatPoints(Float.valueOf(currentPoints));

                        JSONArray histArray = object.getJSONArray("history");
                        for (int i = 0; i < histArray.length(); i++) {
                            // This per-row try means a bad row is skipped and the remaining rows
                            // are still parsed.
                            try {
                                // In store-credit mode a row needs all nine keys, because
                                // getString throws on any missing key. In discount-code mode only
                                // code and amount are read.
                                if (AppConfig.storeCreditsEnabled) {
                                    String custId = histArray.getJSONObject(i).getString("customer_id");
                                    String credits = histArray.getJSONObject(i).getString("credits");
                                    String used_credits = histArray.getJSONObject(i).getString("used_credits");
                                    String credit_from = histArray.getJSONObject(i).getString("credit_from");
                                    String expiry_date = histArray.getJSONObject(i).getString("expiry_date");
                                    String created_at = histArray.getJSONObject(i).getString("created_at");
                                    String updated_at = histArray.getJSONObject(i).getString("updated_at");
                                    String deleted_at = histArray.getJSONObject(i).getString("deleted_at");
                                    String comment = histArray.getJSONObject(i).getString("comment");
                                    historyItems.add(new RewardEntry(custId, credits, used_credits, credit_from, expiry_date, created_at, updated_at, deleted_at, comment));
                                } else if (AppConfig.discountCodesEnabled) {
                                    String code = histArray.getJSONObject(i).getString("code");
                                    String amount = histArray.getJSONObject(i).getString("amount");
                                    historyItems.add(new RewardEntry(code, amount));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (AppConfig.storeCreditsEnabled) {
                            // The adapter is chosen by the same flag order as onCreate, so the
                            // rows match the fields parsed above.
                            CreditHistoryAdapter adapter = new CreditHistoryAdapter(RewardsActivity.this, historyItems);
                            historyList.setAdapter(adapter);
                        } else if (AppConfig.discountCodesEnabled) {
                            DiscountCodeAdapter adapter = new DiscountCodeAdapter(RewardsActivity.this, historyItems);
                            historyList.setAdapter(adapter);
                        }

                        AppUtils.fitListViewHeight(historyList);

                        // reduce the text size of current credit if the earned total is longer than 4 characters
                        if (totalPoints.length() > 4) {
                            // E.g. a total of "12345" or "10.50" (five characters) gives 22sp,
                            // while "999" gives 30sp.
                            currentCredit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                        } else {
                            currentCredit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                        }

                        earnedCredit.setText(totalPoints);
                        if (AppConfig.discountCodesEnabled) {
                            // The already formatted current points are parsed back to a float for
                            // PriceFormatter, e.g. "40" becomes 40.0. Store-credit mode shows the
                            // bare number instead.
                            currentCredit.setText(PriceFormatter.formatPrice(Float.valueOf(currentPoints)));
                        } else {
                            currentCredit.setText(currentPoints);
                        }
                        spentCredit.setText(spentPoints);

                        // With no usable rows, the empty-reward frame replaces the history
                        // container.
                        if (historyItems.isEmpty()) {
                            emptyRewardFrame.setVisibility(View.VISIBLE);
                            transactionHistoryContainer.setVisibility(View.GONE);
                        } else {
                            emptyRewardFrame.setVisibility(View.GONE);
                            transactionHistoryContainer.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    hideProgress();
                    PopupHelper popupHelper = new PopupHelper();
                    popupHelper.showOptionalTitlePopup(RewardsActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.rewardry_response_failed_msg));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds to two decimals and drops a ".00" ending, so 40.0 gives "40" and 12.5 gives "12.50".
     * If formatting throws, it falls back to the float's own string.
     */
    String formatPoints(float point) {
        try {
            String v = String.format("%.2f", point);
            v = v.replace(".00", "");
            return v.replaceAll("\\.0$", "");
        } catch (Exception e) {
            return point + "";
        }
    }


    /**
     * Any exception, including one raised when no dialog has been created yet, is caught and
     * printed.
     */
    private void hideProgress() {
        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early when a dialog is already showing, so overlapping loads share a single dialog.
     */
    private void showProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                return;
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.template_progress_popup, null, false);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
            dialogBuilder.setView(popupView);
            // Not cancelable, so the back key cannot dismiss it; it stays up until hideProgress
            // runs.
            dialogBuilder.setCancelable(false);
            progressDialog = dialogBuilder.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
