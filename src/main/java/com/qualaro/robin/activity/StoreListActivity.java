/*
 * Lets the user choose a pickup store. Locations are loaded through PickupLocationService behind a
 * non-cancelable progress dialog and shown in a list. The list is filtered on every keystroke
 * across the name and address fields. Tapping a row stores the location in
 * CartActivity.selectedStore and closes the screen. Because selectedIndex is static, the
 * highlighted row carries over to the next time this screen opens.
 */
package com.qualaro.robin.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.qualaro.boldsubscription.pickup.PickupLocationAdapter;
import com.qualaro.boldsubscription.pickup.PickupLocationService;
import com.qualaro.carplus.R;
import com.qualaro.model.AppConstants;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class StoreListActivity extends AppCompatActivity  {

    // Views
    ListView storeList;
    EditText searchField;
    AlertDialog progressDialog;
    LinearLayout searchLayout;
    FrameLayout backButton;
    ImageView clearIcon;

    // Data
    private PickupLocationService.LocationList storeData;
    private PickupLocationAdapter storeAdapter;
    /**
     * Static, so it survives across instances; -1 means no row is highlighted. It holds a position
     * in whichever list was shown when tapped, which may be a filtered list, and is reapplied to
     * every new adapter.
     */
    private static int selectedIndex = -1;

    /**
     * onCreate — entry point of the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_locations);

        storeList = findViewById(R.id.store_lists);
        backButton = findViewById(R.id.ripple_action_back);
        clearIcon = findViewById(R.id.closed_icon);

        searchField = findViewById(R.id.suggestion_stoe_list_textview);
        searchField.setFocusable(true);
        searchLayout = findViewById(R.id.search_linear_layout);
        loadStores();

        AppUtils.setStatusBarColor(this, Color.parseColor(AppConstants.primaryColor));

            backButton.setOnClickListener(v -> onBackClicked(v));
            clearIcon.setOnClickListener(v -> onClearClicked(v));

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                searchField.setCursorVisible(true);
            }

            @Override
            public void onTextChanged(CharSequence text, int startPos, int before, int count) {
                // The keyword and the concatenated fields are both lowercased, making the match
                // case-insensitive. Fields are joined without separators, so a keyword can span
                // two of them: city "Oslo" followed by country "Norway" matches "slonor". An empty
                // keyword matches every store.
                String keyword = text.toString().toLowerCase();
                List<PickupLocationService.Location> filtered = new ArrayList<>();

                for (PickupLocationService.Location store : storeData.locations) {

                    String searchableText = store.getName() + store.getAddressLine1() + store.getAddressLine2()
                            + store.getCity() + store.getCountry() + store.getRegion() + store.getPostalCode();
                    if (searchableText.toLowerCase().contains(keyword)) {
                        filtered.add(store);
                    }
                }

                try {
                    // A new adapter is built for each change, so item positions always refer to
                    // the filtered list now on screen.
                    storeAdapter = new PickupLocationAdapter(StoreListActivity.this, filtered);
                    storeAdapter.setSelectedPosition(selectedIndex);
                    storeList.setAdapter(storeAdapter);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // finish only schedules closing the screen, so the lines after it still run. The
                // store is taken from the current adapter, which may be the filtered one.
                if (storeAdapter != null && position != AdapterView.INVALID_POSITION) { // Check for valid selection
                    finish();
                    CartActivity.selectedStore = (PickupLocationService.Location) storeAdapter.getItem(position);
                    storeAdapter.setSelectedPosition(position);
                    selectedIndex = position; // Save the selected index
                    storeAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void onBackClicked(View view)
    {
        onBackPressed();
    }

    private void onClearClicked(View view)
    {
        // Clearing the text fires onTextChanged with an empty keyword, which rebuilds the full
        // list.
        searchField.setText("");
    }

    /**
     * Fetch store list from API and populate the UI
     */
    public void loadStores() {
        // The dialog stays up until either callback hides it, because it cannot be cancelled by
        // the user.
        showProgress();

        PickupLocationService.fetch(new ApiCallback<PickupLocationService.LocationList>() {
            @Override
            public void onSuccess(PickupLocationService.LocationList response) {
                hideProgress();
                // The search bar is revealed only after a successful response, even when the
                // response is null or empty.
                searchLayout.setVisibility(View.VISIBLE);

                if (response != null) {
                    storeData = response;

                    // An empty location list hides the list view and creates no adapter.
                    if (storeData.locations.size() == 0) {
                        storeList.setVisibility(View.GONE);
                        return;
                    }

                    storeList.setVisibility(View.VISIBLE);
                    storeAdapter = new PickupLocationAdapter(
                            StoreListActivity.this,
                            storeData.locations
                    );
                    storeAdapter.setSelectedPosition(selectedIndex);
                    storeList.setAdapter(storeAdapter);

                } else {
                    storeList.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String error) {
                // On failure only the dialog is dismissed: the search bar stays hidden and no list
                // is shown.
                hideProgress();
            }
        });
    }

    private void showProgress() {
        try {
            // Prevents stacking a second dialog when one is already showing.
            if (progressDialog != null && progressDialog.isShowing()) return;

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(
                    R.layout.template_progress_popup, null, false
            );

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setView(dialogView);
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
