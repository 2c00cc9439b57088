/*
 * Lists the customer's saved addresses and, depending on the "source" extra, lets the user pick
 * one for checkout or only edit and delete. Addresses come from the session customer when
 * AppConfig.useSessionAddresses is set, otherwise from a local CartDatabase. In session mode the
 * field is the session customer's own list object, so removals here also change the session.
 * selectedPosition is an index into that list and is shifted after every removal. Deletion is
 * confirmed in a popup and then routed by platform: remote calls for Shopify and StoreHippo, the
 * local database otherwise.
 */
package com.qualaro.robin.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.model.Address;
import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.CustomerSession;
import com.qualaro.carplus.R;
import com.qualaro.robin.database.CartDatabase;
import com.qualaro.robin.database.CartManager;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.CheckoutApi;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.widget.other.PopupHelper;
import com.qualaro.widget.verticallist.address.AddressListView;

import java.util.List;

import org.json.JSONObject;

public class MyAddressActivity extends LocalizationActivity {
    AddressListView addressListView;
    Button newAddressButton, doneButton;
    /**
     * Local address store, used by loadLocalAddresses and by the local delete path.
     */
    CartDatabase addressDatabase;
    PopupHelper popup;
    View popupView;

    private List<Address> addresses;

    /**
     * -1 means nothing is picked; otherwise an index into addresses, kept in step by
     * onAddressRemoved.
     */
    int selectedPosition = -1;
    String source = "";
    /**
     * Passed to every updateAddresses call; it becomes false only for the "myaccount" source.
     */
    Boolean selectable = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLanguage(LanguageUtils.getSelectedLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaddress);
        addressListView = findViewById(R.id.address_list);
        newAddressButton = findViewById(R.id.new_address_button);
        doneButton = findViewById(R.id.done_button);

        AppUtils.setupToolbar(this);

        addressDatabase = new CartDatabase(this);

        // Callers must pass "source"; a missing extra leaves null and the equals call below
        // throws.
        source = getIntent().getStringExtra("source");

        AnalyticsTracker.trackGoogleScreen(getResources().getString(R.string.screen_myaddress));

        // Only "myaccount" turns selection off; "cart", "order_summary" and any other value leave
        // it on.
        if (source.equals("myaccount"))
            selectable = false;

        popup = new PopupHelper();
        popupView = findViewById(R.id.popup_view);

        // First load; onResume and onPostResume reload again, so the list is rebuilt more than
        // once during startup.
        refreshAddresses();

        newAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(MyAddressActivity.this, NewAddressActivity.class);
                    i.putExtra("source", source);
                    // A fixed marker value sent with every new-address launch from this screen.
                    i.putExtra("userDetail", "New User");
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            // The cast assumes the button background is a GradientDrawable; a different drawable
            // throws, the exception is swallowed, and the button keeps its default look.
            GradientDrawable bgShape = (GradientDrawable) doneButton.getBackground();
            bgShape.setColor(Color.parseColor(AppConstants.buttonColor));
        } catch (Exception e) {
        }


        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Done behaves per source: "cart" stores the pick and opens the order summary,
                    // "order_summary" returns the pick to the caller, and anything else just
                    // closes.
                    if (source.equals("cart")) {
                        // In cart mode Done with no pick shows a warning. In "order_summary" mode
                        // (below) Done with no pick does nothing at all.
                        if (selectedPosition != -1) {
                            AppConfig.getCheckout().setAddress(addresses.get(selectedPosition));

                            Intent i = new Intent(MyAddressActivity.this, OrderSummaryActivity.class);
                            startActivity(i);
                        } else {
                            showPopup(getResources().getString(R.string.popup_title_warning), getResources().getString(R.string.choose_address_text));
                        }
                    } else if (source.equals("order_summary")) {
                        if (selectedPosition != -1) {
                            AppConfig.getCheckout().setAddress(addresses.get(selectedPosition));

                            // The caller reads "address_changed" together with RESULT_OK; the
                            // chosen address itself has already been set on the checkout.
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("address_changed", true);
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        }
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The selection listener is registered only for the two checkout sources, so in other
        // modes taps never change selectedPosition.
        if (source.equals("cart") || source.equals("order_summary")) {
            addressListView.setOnAddressSelectedListener(new AddressListView.AddressSelectionListener() {
                @Override
                public void onSelect(int position) {
                    selectedPosition = position;
                }

                @Override
                public void onDelete(int position) {

                }

                @Override
                public void onEdit(int position) {

                }
            });
        }

        addressListView.setOnEditButtonClickedListener(new AddressListView.AddressSelectionListener() {
            @Override
            public void onEdit(int position) {
                // The address to edit is handed over through a static field on NewAddressActivity
                // rather than an intent extra, and no "source" extra is sent.
                NewAddressActivity.existingAddress = addresses.get(position);

                Intent i = new Intent(MyAddressActivity.this, NewAddressActivity.class);
                MyAddressActivity.this.startActivity(i);
            }

            @Override
            public void onDelete(int position) {

            }

            @Override
            public void onSelect(int position) {

            }
        });

        addressListView.setOnDeleteButtonClickedListener(new AddressListView.AddressSelectionListener() {
            @Override
            public void onEdit(int position) {

            }

            @Override
            public void onDelete(final int position) {
                // A fresh PopupHelper, separate from the popup field, so this confirmation has its
                // own callback.
                PopupHelper popup = new PopupHelper();
                popup.showPopup(MyAddressActivity.this, getResources().getString(R.string.popup_title_warning), getResources().getString(R.string.want_to_removeaddress_message));

                popup.setCallback(new PopupHelper.PopupCallback() {
                    @Override
                    public void onOk() {
                        // Shopify and StoreHippo delete remotely and update the list in their
                        // callbacks; other platforms delete locally and update at once.
                        if (AppConstants.platform.equals("Shopify")) {
                            deleteShopifyAddress(position);
                        } else if (AppConstants.platform.equals("StoreHippo")) {
                            deleteStoreHippoAddress(position);
                        } else {
                            // The id is read before the row is removed from the list. The order of
                            // the next steps matters: remove the row, shift the selection, then
                            // redraw.
                            CartManager.removeAddress(addresses.get(position).getId(), addressDatabase);
                            addresses.remove(position);
                            onAddressRemoved(position);
                            addressListView.updateAddresses(addresses, selectable);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }

            @Override
            public void onSelect(int position) {

            }
        });

    }

    @Override
    public void onResume() {
        // Reloads before super.onResume, so changes made in NewAddressActivity show when the user
        // returns.
        refreshAddresses();

        super.onResume();
    }

    @Override
    protected void onPostResume() {
        refreshAddresses();

        super.onPostResume();
    }

    private void refreshAddresses() {
        // In session mode a null or empty list does not redraw, so the view keeps whatever it
        // showed before. A missing session customer throws here.
        if (AppConfig.useSessionAddresses) {
            addresses = CustomerSession.getCustomer().addresses;

            if (addresses != null && addresses.size() > 0) {
                addressListView.updateAddresses(addresses, selectable);
            }

            // For Shopify this repeats the same non-empty check and redraw.
            if (AppConstants.platform.equals("Shopify"))
                updateAddressList();
        } else {
            loadLocalAddresses();
        }


    }

    private void updateAddressList() {
        if (addresses != null && addresses.size() > 0) {
            addressListView.updateAddresses(addresses, selectable);
        }
    }

    private void loadLocalAddresses() {
        addresses = CartManager.getAddresses("", addressDatabase);
        // The local path always redraws, even with an empty list.
        addressListView.updateAddresses(addresses, selectable);
    }

    /**
     * Reuses the popup field and installs a callback that ignores both buttons.
     */
    void showPopup(String title, String description) {
        popup.showOptionalTitlePopup(MyAddressActivity.this, title, description);
        popup.setCallback(new PopupHelper.PopupCallback() {
            @Override
            public void onOk() {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    /** Keeps the picked position on the same address after the row at position is removed. */
    private void onAddressRemoved(int position) {
        // Worked cases: picked 3, remove 1 gives 2; picked 1, remove 1 gives -1; picked 0, remove
        // 2 stays 0.
        if (selectedPosition == position)
            selectedPosition = -1;
        else if (selectedPosition > position)
            selectedPosition--;
    }

    private void deleteShopifyAddress(final int position) {
        try {
            // The id is captured before the async call so the callback compares the session
            // default against the address that was actually deleted.
            final String addressId = addresses.get(position).getId();

            CheckoutApi.deleteAddress(addressId, new ApiCallback() {

                @Override
                public void onSuccess(Object response) {
                    // The response is cast to String, so the API must deliver the deleted id as a
                    // String or this throws a ClassCastException.
                    onDeleteSuccess((String) response);

                }

                public void onDeleteSuccess(String deletedId) {
                    // The list and UI changes are posted to the main looper, so they run on the UI
                    // thread whichever thread delivers the callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            //deselect if it is selected address
                            boolean isSelectedAddress = CustomerSession.getCustomer().defaultAddress != null
                                    && addressId.equalsIgnoreCase(CustomerSession.getCustomer().defaultAddress.getId());

                            showPopup(getResources().getString(R.string.popup_title_message), getResources().getString(R.string.address_deleted_message));
                            // Uses the position captured when delete was tapped. The
                            // default-address check above was computed before this removal.
                            addresses.remove(position);
                            onAddressRemoved(position);
                            addressListView.updateAddresses(addresses, selectable);

                            if (isSelectedAddress) { //if the selected address was deleted, fall back to the first one
                                if (addresses.size() > 0) {
                                    // The fallback default is the new first element of the list
                                    // after removal.
                                    CustomerSession.getCustomer().defaultAddress = addresses.get(0);
                                } else {
                                    CustomerSession.getCustomer().defaultAddress = null;
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure(String error) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showPopup(getResources().getString(R.string.popup_title_oops), getResources().getString(R.string.delete_address_error_message));
                        }
                    });
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void deleteStoreHippoAddress(final int position) {
        // The body carries appid and address_id. If building it fails, the error is printed and
        // the request is still sent with whatever fields were added.
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("appid", AppConstants.appId);
            requestBody.put("address_id", addresses.get(position).getId());

            Log.e("request", "body" + requestBody.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The delete endpoint path is appended to AppConstants.apiBaseUrl.
        ApiClient.post(AppConstants.apiBaseUrl + "/v1/deleteAddress", requestBody, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    Address removed = addresses.remove(position);
                    onAddressRemoved(position);
                    // Deleting index 0 or the selected address resets the selection to the new
                    // first one. For example, deleting A from [A, B, C] selects B, and deleting the
                    // last address sets null.
                    if (position == 0 || CustomerSession.getCustomer().defaultAddress != null
                            && removed.getId().equalsIgnoreCase(CustomerSession.getCustomer().defaultAddress.getId())) {
                        if (addresses.size() > 0) {
                            //set default address for first one
                            CustomerSession.getCustomer().defaultAddress = addresses.get(0);
                        } else {
                            CustomerSession.getCustomer().defaultAddress = null;
                        }
                    }
                    // Redraws after the default-address fallback, so the list and the session
                    // agree.
                    addressListView.updateAddresses(addresses, selectable);

                    showPopup(MyAddressActivity.this.getResources().getString(R.string.title_message_text),
                            MyAddressActivity.this.getResources().getString(R.string.address_deleted_success_message));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                // On failure the list is left unchanged, and pressing OK closes the whole screen.
                PopupHelper popupHelper = new PopupHelper();
                popupHelper.showOptionalTitlePopup(MyAddressActivity.this, getResources().getString(R.string.title_message_text),
                        getResources().getString(R.string.address_error_message));
                popupHelper.setCallback(new PopupHelper.PopupCallback() {
                    @Override
                    public void onOk() {
                        finish();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }
}
