/*
 * Lets the user choose which client app to preview, either by forwarding straight to
 * ClientProfileActivity with a saved APP_ID or through a name search run by ApiClient. Choosing a
 * result stores the client's app id in AppConstants.appId, in PreferenceStore under "APP_ID" and
 * in ClientProfileActivity.currentClient; openClientProfile then starts the next screen. Clients
 * on the Shopify platform must first pass a four-digit passcode check. Every fifth tap on a hidden
 * frame toggles a stored developer mode, in which a result opens SplashScreenActivity directly.
 * The clients list and the adapter's display rows share one order, so a list position indexes
 * both.
 */
package com.qualaro.robin.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.Client;
import com.qualaro.carplus.R;
import com.qualaro.robin.database.CartDatabase;
import com.qualaro.robin.database.PreferenceStore;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.PopupHelper;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.List;

public class PreviewActivity extends AppCompatActivity {
    SearchView searchView;

    EditText passcode1Edit;
    EditText passcode2Edit;
    EditText passcode3Edit;
    EditText passcode4Edit;
    EditText suggestionEditText;
    EditText searchEditText;
    EditText appIdEditText;
    String appId;
    FontButton submitButton;

    LinearLayout searchBar;
    RelativeLayout searchContainer;
    FrameLayout hiddenFrame;
    Button hiddenButton;
    LinearLayout passcodeLayout;

    /**
     * Raw search results; position i matches row i of searchAdapter because searchClients rebuilds
     * both from the same response.
     */
    List<Client> clients = new ArrayList<>();
    ListView searchList;
    ArrayAdapter searchAdapter;
    /**
     * Set by selectClient and read by verifyPasscode and the delayed launch; while it is null,
     * verifyPasscode does nothing.
     */
    Client selectedClient = null;
    String query;


    CartDatabase dbHelper;
    /**
     * Counts hidden-frame taps for the life of this activity and is never reset, so developer mode
     * toggles on taps 5, 10, 15 and so on.
     */
    int tapCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        searchContainer = findViewById(R.id.searchview_container);
        searchBar = findViewById(R.id.linearlayout_searchbar);
        LinearLayout appIdLayout = findViewById(R.id.linearlayout_appid);
        searchEditText = findViewById(R.id.search_edit_txt);
        // Hides the Intercom launcher on this screen.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);

        searchContainer.setVisibility(View.GONE);
        searchList = findViewById(R.id.srch_list);
        dbHelper = new CartDatabase(this);
        boolean isNetworkAvailable = false;
        try {
            isNetworkAvailable = AppUtils.isNetworkConnected(this);
            // Without a network the warning popup is shown and setup stops here, so the search bar
            // and its listeners are never wired and the search container stays hidden.
            if(!isNetworkAvailable){

                PopupHelper popupHelper = new PopupHelper();
                popupHelper.showBasicPopup(this,
                        getResources().getString(R.string.popup_title_warning),
                        getResources().getString(R.string.internet_unavailable_message),
                        true);
                return;
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The app-id entry layout stays hidden; this screen opens on the search bar.
        appIdLayout.setVisibility(View.GONE);
        searchBar.setVisibility(View.VISIBLE);
        String appIdPreference = PreferenceStore.getString("APP_ID", "");
        // don't show search view if appid already saved
        if(!appIdPreference.equalsIgnoreCase("")){

            Intent intent = new Intent(PreviewActivity.this, ClientProfileActivity.class);
            intent.putExtra("appid", appIdPreference);
            startActivity(intent);

            // finish removes this screen, so back from the client profile does not return here.
            finish();
        }else{

            setupSearch();

        }

    }

    @Override
    public void onBackPressed() {
        try {
            // Back closes layers in order: an open search container first, then the passcode
            // layout (restoring the search bar and clearing the query), and only then the
            // activity.
            if (searchContainer.getVisibility() == View.VISIBLE) {
                searchContainer.setVisibility(View.GONE);
            }  else if (passcodeLayout.getVisibility() == View.VISIBLE) {
                passcodeLayout.setVisibility(View.GONE);
                searchBar.setVisibility(View.VISIBLE);
                searchList.setVisibility(View.GONE);
                searchEditText.setText("");
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.onBackPressed();
        }
    }

    private void setupAppIdInput(){
        appIdEditText = findViewById(R.id.application_id);
        submitButton = findViewById(R.id.submit_appid);

        // Prefills the field with the saved app id, so the user can edit it instead of retyping
        // it.
        appIdEditText.setText(PreferenceStore.getString("APP_ID"));
        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.preview_toolbar_color));


        submitButton.setOnClickListener(view -> onSubmitClicked(view));


        appIdEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action submits; returning false lets the default editor handling run
                // as well.
                submitAppId();
                return false;
            }
        });
    }

    private void onSubmitClicked(View view){
        submitAppId();
    }

    private void submitAppId(){
        if (appIdEditText.getText()!=null) {
            // The id is lowercased before it is stored, so "MyStore" and "mystore" end up as the
            // same id.
            appId = appIdEditText.getText().toString().toLowerCase();
            AppConstants.appId = appId;

            PreferenceStore.putString("APP_ID", appId);

            // showSplash true sends the user through SplashScreenActivity in a fresh task,
            // provided the id is longer than one character.
            openClientProfile("",true);
        }
    }


    private void showPasscodeLayout(){
        // Swaps the search UI for four single-character passcode fields; they are looked up here,
        // so the key listener and verifyPasscode need this method to run first.
        suggestionEditText.setVisibility(View.GONE);
        searchBar.setVisibility(View.GONE);
        passcodeLayout = findViewById(R.id.passcode_layout);
        passcodeLayout.setVisibility(View.VISIBLE);
        passcode1Edit = findViewById(R.id.passcode1_textview);
        passcode2Edit = findViewById(R.id.passcode2_textview);
        passcode3Edit = findViewById(R.id.passcode3_textview);
        passcode4Edit = findViewById(R.id.passcode4_textview);

        // setShowSoftInputOnFocus exists only from API 21 (Lollipop), hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            passcode1Edit.setShowSoftInputOnFocus(true);
            passcode2Edit.setShowSoftInputOnFocus(true);
            passcode3Edit.setShowSoftInputOnFocus(true);
            passcode4Edit.setShowSoftInputOnFocus(true);
        }



        // Focusing the first field and asking for the keyboard lets the user start typing right
        // away.
        passcode1Edit.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(passcode1Edit, InputMethodManager.SHOW_IMPLICIT);


        // moves focus between the passcode fields and verifies after the last one
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // One listener serves all four fields, so the view is compared by identity to
                // decide which neighbour gets focus.
                EditText curTextView = (EditText) view;

                int len = curTextView.getText().length();
                // Delete in an empty field moves focus back one field; for example, Delete in an
                // empty field 3 focuses field 2, and field 1 has nowhere to go.
                if(len==0){
                    if (keyEvent.getKeyCode() == keyEvent.KEYCODE_DEL) {
                        if (curTextView == passcode2Edit) {
                            passcode1Edit.requestFocus();
                        } else if (curTextView == passcode3Edit) {
                            passcode2Edit.requestFocus();
                        } else if (curTextView == passcode4Edit) {
                            passcode3Edit.requestFocus();
                        }
                    }

                    // Both paths return false, so the EditText still processes the key itself and
                    // typed digits and deletions reach the field.
                    return false;
                }

                // Any key in a non-empty field moves focus forward; in the last field it runs the
                // passcode check instead.
                if (curTextView == passcode1Edit) {
                    passcode2Edit.requestFocus();
                } else if (curTextView == passcode2Edit) {
                    passcode3Edit.requestFocus();
                } else if (curTextView == passcode3Edit) {
                    passcode4Edit.requestFocus();
                } else if (curTextView == passcode4Edit) {
                    verifyPasscode();
                }

                return false;
            }
        };

        passcode4Edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Verifies only when the last field holds exactly one character.
                if(passcode4Edit.length() == 1)
                verifyPasscode();
                return false;
            }
        });

        passcode1Edit.setOnKeyListener(keyListener);
        passcode2Edit.setOnKeyListener(keyListener);
        passcode3Edit.setOnKeyListener(keyListener);
        passcode4Edit.setOnKeyListener(keyListener);
    }

    private void verifyPasscode(){
        String code1 = passcode1Edit.getText().toString();
        String code2 = passcode2Edit.getText().toString();
        String code3 = passcode3Edit.getText().toString();
        String code4 = passcode4Edit.getText().toString();

        // Joins the four fields, e.g. "1", "2", "3", "4" gives "1234"; the length check below
        // rejects any blank field.
        String passcode = code1 + code2 + code3 + code4;

        if(selectedClient != null && passcode.length() == 4){
            // A wrong code does nothing: the fields keep their text and no message is shown.
            if(selectedClient.getPasscode().equals(passcode)){
                if(passcodeLayout!=null)
                    passcodeLayout.setVisibility(View.GONE);

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(passcode4Edit, InputMethodManager.SHOW_IMPLICIT);

                // Publishes the client and sets the app id before openClientProfile, whose
                // non-splash branch returns early when currentClient is null or the app id is too
                // short.
                ClientProfileActivity.currentClient = selectedClient;
                appId = selectedClient.getAppId();
                AppConstants.appId = appId;
                openClientProfile("", false);

                // The id is saved after the launch, so the next cold start forwards straight to
                // this client.
                PreferenceStore.putString("APP_ID", selectedClient.getAppId());

            }
        }
    }
    private void setupSearch() {
        try {
            searchEditText = findViewById(R.id.search_edit_txt);
            searchView = findViewById(R.id.searchview);
            suggestionEditText = findViewById(R.id.suggestion_product_textview);
            searchBar = findViewById(R.id.linearlayout_searchbar);
            hiddenButton = findViewById(R.id.button_hidden);
            hiddenFrame = findViewById(R.id.hidden_frame);

            // Copies the stored flag into AppConfig at setup; the click handler below reads the
            // preference again, so a toggle made later still applies.
            AppConfig.developerMode = PreferenceStore.getBoolean("developer_mode_enabled");

            searchView.setQueryHint(getResources().getString(R.string.store_name_hint_text));

            searchEditText.setFocusable(true);



            searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parentView, View v, int position, long id) {
                    // Read fresh on each click, so hidden-frame toggles take effect without
                    // reopening the screen.
                    boolean developerMode = PreferenceStore.getBoolean("developer_mode_enabled");

                    if (developerMode) {
                        // Developer mode skips the client profile and any passcode and restarts
                        // through SplashScreenActivity with the chosen app id.
                        AppConstants.appId = clients.get(position).getAppId();
                        Intent intent = new Intent(PreviewActivity.this, SplashScreenActivity.class);
                        intent.putExtra("preview", false);
                        startActivity(intent);
                    } else {
                        selectClient(position);
                    }
                }
            });


            hiddenFrame.setOnClickListener(view -> onHiddenButtonTap(view));


            searchEditText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // For one edit, afterTextChanged runs after onTextChanged, so the list ends up
                    // hidden until the search callback shows it again with results.
                    searchList.setVisibility(View.GONE);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    searchEditText.setCursorVisible(true);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    searchList.setVisibility(View.VISIBLE);
                    // Every text change starts a new search with the full current text.
                    query = searchEditText.getText().toString();
                    searchClients(query);
                }
            });

            searchBar.setOnClickListener(view -> onSearchBarClick(view));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // every fifth tap toggles developer mode
    private void onHiddenButtonTap(View view){
        tapCount++;

        if (tapCount % 5 == 0) {
            if (PreferenceStore.getBoolean("developer_mode_enabled")) {
                PreferenceStore.putBoolean("developer_mode_enabled", false);
                Toast.makeText(this, getResources().getString(R.string.dev_mode_disabled_text), Toast.LENGTH_SHORT).show();
            } else {
                PreferenceStore.putBoolean("developer_mode_enabled", true);
                Toast.makeText(this, getResources().getString(R.string.dev_mode_enabled_text), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the search overlay, focuses the search field and raises the keyboard for it.
     */
    private void onSearchBarClick(View view){
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        searchContainer.setVisibility(View.VISIBLE);
        searchEditText.setFocusable(true);
    }

    private void selectClient(final int position) {
        // The row text is captured now, so the delayed check below can compare it with whichever
        // client is selected when the delay ends.
        final String clientText = clients.get(position).toString();

        if (clients.size() > position) {

            searchContainer.setVisibility(View.GONE);

            selectedClient = clients.get(position);

            AppConstants.platform = selectedClient.getPlatform();

            // The platform comparison ignores case; Shopify clients go to the passcode screen and
            // all others proceed without one.
            if(!selectedClient.getPlatform().toLowerCase().equals("Shopify".toLowerCase())){

                // The client state is set right away below and again after 300 ms, when the
                // profile opens only if selectedClient still matches the tapped row's name; a
                // different selection made within the delay stops this launch.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (clientText.contains(selectedClient.getName())) {
                            ClientProfileActivity.currentClient = selectedClient;
                            appId = selectedClient.getAppId();
                            AppConstants.appId = appId;

                            PreferenceStore.putString("APP_ID", selectedClient.getAppId());

                            openClientProfile("", false);
                        }
                    }
                }, 300);

                ClientProfileActivity.currentClient = selectedClient;
                appId = selectedClient.getAppId();
                Log.e("app_id", "is" + appId);
                AppConstants.appId = appId;

                PreferenceStore.putString("APP_ID", selectedClient.getAppId());
            }else{
                showPasscodeLayout();
            }
        } else {

            // Takes the text before the first "(" and its first word, e.g. "Blue Lake (Cars)"
            // gives "blue", which openClientProfile sends as a search query.
            String storeName = clientText.split("\\(")[0].trim().toLowerCase();
            String firstWord = storeName.toLowerCase().split(" ")[0];

            openClientProfile(firstWord, false);

        }
    }

    private void searchClients(String query) {

        // Empty text, such as after clearing the field, starts no request and leaves the previous
        // results in place.
        if(query.length() < 1) return;

        ApiClient.searchClients(query, true, new ApiCallback<List>() {
            @Override
            public void onSuccess(List items) {
                // An empty result keeps the earlier clients and adapter, so positions still line
                // up with the visible rows.
                if (items.size() == 0)
                    return;

                clients = items;

                List<String> list = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    Client client = (Client) items.get(i);
                    // Rows read as "Name (Subtitle)", the format selectClient's fallback splits on
                    // "(".
                    String text = client.getName() + " (" + client.getSubtitle() + ")";
                    list.add(text);
                }

                searchAdapter = new ArrayAdapter<>(PreviewActivity.this, android.R.layout.simple_list_item_1, list);

                searchList.setVisibility(View.VISIBLE);
                searchList.setAdapter(searchAdapter);
                searchAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String error) {
                Log.d("Client Profile", error);
            }
        });
    }

    /**
     * A non-empty query opens ClientProfileActivity to search for it; otherwise an app id longer
     * than one character opens either the splash screen or the current client's profile in a new,
     * cleared task, and anything shorter shows an invalid-id popup.
     */
    private void openClientProfile(String query, boolean showSplash) {
        if (query.length() > 0) {
            Intent intent = new Intent(PreviewActivity.this, ClientProfileActivity.class);
            intent.putExtra("query", query);
            startActivity(intent);

        } else if (AppConstants.appId.length() > 1) {
            if(showSplash){
                Intent intent = new Intent(this, SplashScreenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("preview", false);
                startActivity(intent);
            }else{
                if(ClientProfileActivity.currentClient == null){
                    // With no chosen client nothing launches and no message appears.
                    return;
                }
                Intent intent = new Intent(PreviewActivity.this, ClientProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // The app id travels under the "query" extra key, the same key the search path
                // uses.
                intent.putExtra("query", appId);
                startActivity(intent);
            }

        } else {
            PopupHelper popupHelper = new PopupHelper();
            popupHelper.showOptionalTitlePopup(PreviewActivity.this,
                    getResources().getString(R.string.title_message_text),
                    getResources().getString(R.string.valid_appid_text));
        }
    }

}
