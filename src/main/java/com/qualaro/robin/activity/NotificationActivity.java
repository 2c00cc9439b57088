/*
 * Shows the user's notifications in a list fetched through ApiClient, or an empty-state view with
 * an optional remote image when there are none. onCreate finds the views, starts the fetch and
 * installs the tap handler. Both fetch outcomes end in refreshList, the only place that hides the
 * progress layout and chooses between the list and the empty state. The notifications field is
 * shared by the fetch callback, refreshList and the click listener, so a tapped position indexes
 * the same list the adapter was given.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.qualaro.model.ActionItem;
import com.qualaro.model.AppConstants;
import com.qualaro.model.NotificationItem;
import com.qualaro.carplus.R;
import com.qualaro.robin.adapter.NotificationAdapter;
import com.qualaro.robin.database.CartDatabase;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.utils.LinkNavigator;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends LocalizationActivity {
    ListView listView;

    NotificationAdapter adapter;
    LinearLayout emptyLayout;
    ImageView emptyImageView;
    LinearLayout progressLayout;

    CartDatabase dbHelper;
    List<NotificationItem> notifications;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language must be set before super.onCreate so the localized resources apply to the
        // layout inflated below.
        setLanguage(LanguageUtils.getSelectedLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        dbHelper = new CartDatabase(this);

        emptyLayout = findViewById(R.id.empty_layout);
        emptyImageView = findViewById(R.id.empty_notif_imageview);
        listView = findViewById(R.id.notif_list);
        progressLayout = findViewById(R.id.progress_layout);

        AppUtils.setupToolbar(this);

        // Starts as an empty list rather than null, so a failed fetch still reaches refreshList
        // with size 0 and shows the empty state.
        notifications = new ArrayList<>();

        AnalyticsTracker.trackGoogleScreen(getResources().getString(R.string.screen_notification));


        ApiClient.fetchNotifications(new ApiCallback<List>() {
            @Override
            public void onSuccess(List items) {
                // Replaces the list wholesale with the server result; the raw List is stored
                // unchecked and later read as NotificationItem entries.
                notifications = items;
                refreshList();
            }

            @Override
            public void onFailure(String error) {
                // On failure the list keeps what it held, which here is the empty list, so the
                // user sees the empty layout instead of an endless progress view.
                refreshList();
            }
        });



        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies the tapped notification's action type, value and title into an
                // ActionItem, so LinkNavigator routes it like any other action, tagged with this
                // screen's label.
                ActionItem actionItem = new ActionItem();
                actionItem.setType(notifications.get(position).getActionType());
                actionItem.setValue(notifications.get(position).getActionValue());
                actionItem.setTitle(notifications.get(position).getTitle());

                LinkNavigator.openAction(NotificationActivity.this, NotificationActivity.this, actionItem, "Notification Activity");
            }
        });
    }

    private void refreshList(){
        progressLayout.setVisibility(View.GONE);

        if(notifications.size() == 0){
            listView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);

            try {
                // An empty URL skips the image load and leaves the layout's own image; load errors
                // are printed and otherwise ignored.
                if (AppConstants.Images.emptyNotificationUrl.length() > 0){
                    Glide.with(this)
                            .load(AppConstants.Images.emptyNotificationUrl)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(emptyImageView);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            return;
        }

        listView.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);

        // A fresh adapter is built on each refresh, so no earlier item list lingers in the list
        // view.
        adapter = new NotificationAdapter(this);
        adapter.setItems(notifications);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
