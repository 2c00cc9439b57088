/*
 * Lets the user pick filter values from the static filterGroups list, with group titles on the
 * left list and the chosen group's options on the right. Ticking an option writes straight into
 * the shared FilterGroup.Option objects, so choices stay in the static list after this screen
 * closes. Apply turns the checked options into a JSON object and returns it with the incoming
 * keyword as RESULT_OK. Clear unchecks everything, and the close icon leaves without setting a
 * result.
 */
package com.qualaro.robin.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.carplus.R;
import com.qualaro.model.AppConfig;
import com.qualaro.model.FilterGroup;
import com.qualaro.robin.adapters.FilterTitleAdapter;
import com.qualaro.robin.adapters.FilterValueAdapter;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

import org.json.JSONObject;

public class FilterActivity extends LocalizationActivity {

    ListView titleList, valueList;
    CardView applyButton;
    FilterTitleAdapter titleAdapter;
    FilterValueAdapter valueAdapter;
    /**
     * Built once per activity and only added to by collectFilters, which runs just before finish.
     */
    JSONObject filterJson;
    FrameLayout clearButton;
    String keyword;
    /**
     * Index of the group whose options are on screen; clearFilters uses it to show that group
     * again.
     */
    int selectedIndex = 0;

    /**
     * Must be assigned and hold at least one group before this activity starts, because onCreate
     * calls showValues(0) on it unconditionally.
     */
    public static List<FilterGroup> filterGroups;
    public static List<FilterGroup> savedFilterGroups;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLanguage(LanguageUtils.getSelectedLanguage());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        titleList = findViewById(R.id.filter_title_lists);
        valueList = findViewById(R.id.filter_value_lists);
        clearButton = findViewById(R.id.clear_button);
        applyButton = findViewById(R.id.apply_button);

        ((RelativeLayout)findViewById(R.id.activity_filter)).setBackgroundColor(Color.parseColor(com.qualaro.model.AppConstants.themeColor));
        filterJson = new JSONObject();
        keyword = getIntent().getStringExtra("keyword");


        setupToolbar(this);
        // Runs after setupToolbar, which sets the status bar to primary_color_dark, so the theme
        // color set here is the final one.
        AppUtils.setStatusBarColor(this, Color.parseColor(com.qualaro.model.AppConstants.themeColor));
        setupTitleList();
        AnalyticsTracker.trackGoogleScreen(getResources().getString(R.string.screen_filter));

        valueAdapter = new FilterValueAdapter(this);
        valueList.setAdapter(valueAdapter);
        showValues(0);

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilters();

            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilters();
            }
        });
    }

    private void setupTitleList(){
        titleAdapter = new FilterTitleAdapter(this);

        titleAdapter.setData(filterGroups, 0);
        titleList.setAdapter(titleAdapter);
        titleAdapter.notifyDataSetChanged();

        titleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only ever sets the flag to true; nothing in this class clears it when another
                // group is picked.
                filterGroups.get(position).setSelected(true);
                titleAdapter.setData(filterGroups, position);
                titleAdapter.notifyDataSetChanged();
                showValues(position);
                selectedIndex = position;
            }
        });
    }

    private void showValues(final int position){

        // The match is case-sensitive and substring-based: "price_range" counts as a price group,
        // while "Price" does not.
        boolean isPrice = filterGroups.get(position).getName().contains("price");

        List<FilterGroup.Option> values = filterGroups.get(position).getValues();

        valueAdapter.setData(values,isPrice);

        valueAdapter.notifyDataSetChanged();

        // Replaced on every call, and each listener captures its own position, so a tick always
        // writes into the group that is currently displayed. A bad valuePosition is only logged.
        valueAdapter.setOnValueCheckedListener(new FilterValueAdapter.OnValueCheckedListener() {
            @Override
            public void onValueChecked(int valuePosition, boolean checked) {
                try {
                    filterGroups.get(position).getValues().get(valuePosition).setChecked(checked);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The close icon calls onBackPressed, which ends the screen with no result set. Options ticked
     * so far stay checked in filterGroups.
     */
    private void setupToolbar(AppCompatActivity currentActivity){

        Toolbar toolBar = currentActivity.findViewById(R.id.toolbar);
        final FontTextView titleTextView = currentActivity.findViewById(R.id.text_view_toolbar_title);

        try {
            currentActivity.setSupportActionBar(toolBar);
            titleTextView.setTextColor(getResources().getColor(R.color.content_text));
            currentActivity.getSupportActionBar().setHomeButtonEnabled(false);
            currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            currentActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }catch(Exception e){
            e.printStackTrace();
        }

        toolBar.setNavigationIcon(R.mipmap.ic_close);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 currentActivity.onBackPressed();
             }
        });


        AppUtils.setStatusBarColor(currentActivity,currentActivity.getResources().getColor(R.color.primary_color_dark));
     }

    /**
     * Unchecks every option in every group and rebinds the value list for each group in turn. The
     * final call restores the group the user was viewing; with three groups and selectedIndex 1,
     * the adapter shows groups 0, 1 and 2, then 1 again.
     */
    private void clearFilters(){
        for(int i = 0; i < filterGroups.size(); i++){
            for(int j = 0; j < filterGroups.get(i).getValues().size(); j++){
                filterGroups.get(i).getValues().get(j).setChecked(false);
            }
            showValues(i);
        }
        showValues(selectedIndex);
    }

    private void applyFilters(){
        collectFilters();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("keyword", keyword);
        resultIntent.putExtra("filter", filterJson.toString());
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Each checked option is keyed by the group's key, or by its name when the key is empty. Its
     * value is the option's value, or its label when the value is empty. JSONObject.accumulate
     * stores a single value as-is and turns repeats into an array. For example, labels "Red" and
     * "Blue" checked under key "color" give {"color":["Red","Blue"]}, while one check gives
     * {"color":"Red"}.
     */
    private void collectFilters(){

        for(int i = 0; i < filterGroups.size(); i++){
            for(int j = 0; j < filterGroups.get(i).getValues().size(); j++) {
                try {
                    FilterGroup.Option value = filterGroups.get(i).getValues().get(j);
                    if(value.isChecked()){
                        String key = filterGroups.get(i).getName();

                        if(filterGroups.get(i).getKey().length() > 0){
                            key = filterGroups.get(i).getKey();
                        }

                        String filterValue = "";

                        if(value.getValue().length() > 0){
                            filterValue = value.getValue();
                        }else{
                            filterValue = value.getLabel();
                        }

                        filterJson.accumulate(key,filterValue);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
}
