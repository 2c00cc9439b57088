/*
 * The shop comes from the static currentClient, set here or by the picker screen. If no matching
 * client is held, it is looked up with ApiClient.searchClients. showClient fills the views and
 * enables the open button. openStore copies the shop's app id and platform into AppConstants, then
 * restarts the app at the splash screen in a fresh task.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualaro.model.AppConstants;
import com.qualaro.model.Client;
import com.qualaro.carplus.R;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;

import java.util.List;

/**
 * Preview build: shows the shop picked in PreviewActivity (currentClient) and opens it. Started
 * with the shop's app id in "appid" (saved from an earlier pick) or "query"; when currentClient
 * is not that shop, the shop is looked up by its app id.
 */
public class ClientProfileActivity extends AppCompatActivity {

    /**
     * Static, so the pick survives across screens and instances. loadClient and openStore both
     * depend on it.
     */
    public static Client currentClient;

    TextView nameTextView;
    TextView subtitleTextView;
    TextView platformTextView;
    Button openButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_profile);

        nameTextView = findViewById(R.id.client_name_textview);
        subtitleTextView = findViewById(R.id.client_subtitle_textview);
        platformTextView = findViewById(R.id.client_platform_textview);
        openButton = findViewById(R.id.open_store_button);
        openButton.setOnClickListener(v -> openStore(v));

        String appId = getIntent().getStringExtra("appid");
        if (appId == null) {
            // "appid" is read first, and "query" is used only when it is absent.
            appId = getIntent().getStringExtra("query");
        }

        // The held client is reused when no id was given or when its app id matches. With neither
        // a client nor an id, nothing is loaded and the views keep their layout contents.
        if (currentClient != null && (appId == null || currentClient.getAppId().equals(appId))) {
            showClient();
        } else if (appId != null) {
            loadClient(appId);
        }
    }

    private void loadClient(final String appId) {
        // The button stays disabled until a matching client is shown. If the search fails or has
        // no exact match, it remains disabled.
        openButton.setEnabled(false);
        ApiClient.searchClients(appId, true, new ApiCallback<List>() {
            @Override
            public void onSuccess(List items) {
                // Items are cast to Client, and the first one whose app id equals the requested id
                // exactly is taken.
                for (Object item : items) {
                    Client client = (Client) item;
                    if (client.getAppId().equals(appId)) {
                        currentClient = client;
                        showClient();
                        return;
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                Log.d("Client Profile", error);
            }
        });
    }

    private void showClient() {
        nameTextView.setText(currentClient.getName());
        subtitleTextView.setText(currentClient.getSubtitle());
        platformTextView.setText(currentClient.getPlatform());
        openButton.setEnabled(true);
    }

    private void openStore(View v) {
        // AppConstants is written before the splash screen starts, so the restarted store loads
        // this shop.
        AppConstants.appId = currentClient.getAppId();
        AppConstants.platform = currentClient.getPlatform();
        Intent intent = new Intent(this, SplashScreenActivity.class);
        // NEW_TASK with CLEAR_TASK drops the preview's back stack, so Back cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("preview", false);
        startActivity(intent);
        finish();
    }
}
