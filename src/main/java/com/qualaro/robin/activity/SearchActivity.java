/*
 * Runs the search screen. With an empty box it shows recent keywords from the local cart database.
 * While the user types, and only when AppConfig.searchSuggestionsEnabled is set, it shows live
 * product and keyword suggestions. Each text change starts a SearchTask, which calls
 * ApiClient.search on a worker thread, replaces the shared products and keywords fields, and then
 * fills the product and keyword cards on the UI thread. A submitted term, from the keyboard's
 * search key or a tapped recent keyword, is stored in the database and opened in
 * SearchResultsActivity. A voice result only fills the box.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.Product2;
import com.qualaro.carplus.R;
import com.qualaro.robin.adapter.KeywordAdapter;
import com.qualaro.robin.adapter.ProductSearchAdapter;
import com.qualaro.robin.adapter.SuggestionAdapter;
import com.qualaro.robin.database.CartDatabase;
import com.qualaro.robin.database.CartManager;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ConfigLoader;
import com.qualaro.robin.network.ProductParser2;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends LocalizationActivity {


    FrameLayout backButton;
    ImageView micButton;
    EditText searchBox;
    /**
     * Replaced by each SearchTask on the worker thread and read on the UI thread by onResume and
     * showResults; it holds the latest fetched results.
     */
    List<Product2> products = new ArrayList<>();
    ProductSearchAdapter productAdapter;
    SuggestionAdapter suggestionAdapter;
    List<String> suggestions;
    ListView suggestionList;
    ListView productList;
    CardView productCard, suggestionCard, keywordCard;
    LinearLayout keywordHeader, suggestionHeader;
    /**
     * Set on every text change and read by SearchTask when its background work runs, not when the
     * task is started.
     */
    String query;
    KeywordAdapter keywordAdapter;

    /**
     * Replaced by SearchTask along with products, from the same response.
     */
    ArrayList<String> keywords = new ArrayList<>();
    ListView keywordList;
    FontTextView keywordLabel, suggestedLabel;

    /**
     * Each read and write through CartManager first checks isOpen.
     */
    CartDatabase database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLanguage(LanguageUtils.getSelectedLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        micButton = findViewById(R.id.mic);
        searchBox = findViewById(R.id.suggestion_product_textview);
        backButton = findViewById(R.id.ripple_action_back);
        database = new CartDatabase(this);
        keywordLabel = findViewById(R.id.keywrd_text);
        suggestionList = findViewById(R.id.search_lists);
        productList = findViewById(R.id.search_listview);
        keywordList = findViewById(R.id.keyword_listview);
        suggestedLabel = findViewById(R.id.suggested_text);
        productCard = findViewById(R.id.search_listview_cardview);
        suggestionCard = findViewById(R.id.search_lists_cardview);
        keywordCard = findViewById(R.id.keyword_listview_cardview);
        keywordHeader = findViewById(R.id.keyword_textt);
        suggestionHeader = findViewById(R.id.sugg_text);

        suggestionAdapter = new SuggestionAdapter(this);

        productAdapter = new ProductSearchAdapter(this, products);
        keywordAdapter = new KeywordAdapter(this, keywords);

        // Uses the translated hint if one exists for the key, otherwise the hint from the layout.
        searchBox.setHint(LanguageUtils.translateOrDefault("def_key_searchbox_hint", searchBox.getHint().toString()));
        AppUtils.setStatusBarColor(this, Color.parseColor(AppConstants.primaryColor));
        AnalyticsTracker.trackGoogleScreen(getResources().getString(R.string.screen_search));
        micButton.setOnClickListener(this::onMicClick);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action submits the trimmed text; other actions return
                // false so their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(textView.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        // When this flag is off no watcher is attached, so typing fetches nothing and searches
        // happen only on submit.
        if (AppConfig.searchSuggestionsEnabled) {
            searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    query = s.toString();
                    // Each keystroke starts a new task. The empty argument array is ignored,
                    // because the task reads the query field instead.
                    new SearchTask().execute(new String[0]);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Clearing the box brings back the recent-keyword card as it was, without
                    // reloading it from the database.
                    if (searchBox.getText().toString().equals("")) {
                        keywordCard.setVisibility(View.GONE);
                        productCard.setVisibility(View.GONE);
                        keywordLabel.setVisibility(View.GONE);
                        suggestedLabel.setVisibility(View.GONE);
                        suggestionCard.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        backButton.setOnClickListener(this::onBackClick);
        showSuggestionList();
    }


    /**
     * Starts free-form speech recognition under request code 1234, which onActivityResult matches.
     * If no activity can handle the intent, startActivityForResult throws and a toast is shown
     * instead.
     */
    private void onMicClick(View v) {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak the search term(s)...");
            startActivityForResult(intent, 1234);
        } catch (Exception e) {
            Toast.makeText(SearchActivity.this, getResources().getString(R.string.device_donot_support_voice_text), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    private void onBackClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful voice result is handled. Its first match is put in the box; with
        // suggestions enabled, the text watcher then fetches live results, but no search is
        // submitted.
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            try {
                super.onActivityResult(requestCode, resultCode, data);
                List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String spokenText = results.get(0);
                searchBox.setText(spokenText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onResume() {

        try {
            if (AppConfig.searchSuggestionsEnabled) {

                // Returning with fetched results keeps the product card showing; otherwise the
                // recent keywords are reloaded so a newly stored term appears.
                if (products.size() > 0) {
                    suggestionCard.setVisibility(View.GONE);
                    productCard.setVisibility(View.VISIBLE);
                } else {
                    showSuggestionList();
                }
            } else {
                // With suggestions off, old results are dropped each time the screen resumes.
                products = new ArrayList<>();
                showSuggestionList();

            }
        } catch (Exception e) {
            e.printStackTrace();
            products = new ArrayList<>();
            showSuggestionList();
        }

        super.onResume();
    }

    /**
     * Reloads recent keywords from the database, rebinds the tap handler to that list and shows
     * only the suggestion card. It does nothing while suggestionAdapter is null.
     */
    private void showSuggestionList() {
        if (suggestionAdapter != null) {
            suggestions = loadRecentKeywords();
            suggestionAdapter.setSuggestions(suggestions);
            suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Setting the text fires the text watcher (when one is attached) before the
                    // search is submitted.
                    searchBox.setText(suggestions.get(i));
                    performSearch(searchBox.getText().toString().trim());
                }
            });

            suggestionCard.setVisibility(View.VISIBLE);
            productCard.setVisibility(View.GONE);
            keywordCard.setVisibility(View.GONE);
            // The height is reset before the adapter is set again.
            AppUtils.resetListViewHeight(suggestionList);
            suggestionList.setAdapter(suggestionAdapter);
            suggestionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Newest first. If the database is closed, the previous list is kept. An empty list replaces
     * null, so the caller never gets null.
     */
    private List<String> loadRecentKeywords() {
        if (database.isOpen()) suggestions = CartManager.getKeywords(" ORDER BY timestamp DESC", database);
        if (suggestions == null) {
            suggestions = new ArrayList<>();
        }
        return suggestions;
    }

    private void performSearch(String search) {

        // Needs at least two characters: "a" is ignored and "ab" is searched.
        if (search.length() > 1) {

            // The term is stored before the results screen opens, so it shows up among the recent
            // keywords on return.
            if (database.isOpen()) CartManager.addKeyword(search, 1, database);

            Intent intent = new Intent(SearchActivity.this, SearchResultsActivity.class);
            // The title keeps the user's casing while the keyword is lowercased, e.g. "Brake Pads"
            // gives the title "Brake Pads" and the keyword "brake pads".
            intent.putExtra("toolbarTitle", search.trim());
            intent.putExtra("keyword", search.trim().toLowerCase());
            startActivity(intent);

            // The analytics event is sent after the results screen starts. A failure while filling
            // its properties is only printed, and the event is still sent.
            JSONObject properties = new JSONObject();
            try {
                properties.put("Name", search);
                properties.put("App Name", AppConstants.appName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AnalyticsTracker.trackEvent("Product Search", properties, this);
        }
    }

    /**
     * doInBackground runs searchProducts on a worker thread; onPostExecute hands the result to
     * showResults on the UI thread.
     */
    public class SearchTask extends AsyncTask {
        protected Void searchProducts(String... query) {
            // Reads the query field as it stands now, which may be newer than the text that
            // started this task.
            JSONObject rawProducts = ApiClient.search(SearchActivity.this.query, 1, "", "relevence", "", true);
            // A null response leaves products and keywords as they were, so showResults shows the
            // previous results again.
            if (rawProducts != null) {
                products = ProductParser2.parseProducts(rawProducts);
                try {
                    // Long result lists are cut down; e.g. 30 results keep the first 20.
                    if (products.size() > 21) {
                        products = products.subList(0, 20);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // If parsing fails, the exception is printed and the previous keywords are
                    // kept.
                    keywords = (ArrayList<String>) ConfigLoader.parseKeywords(rawProducts);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
            return null;
        }

        /**
         * A null list brings back the recent keywords, an empty list leaves the screen unchanged,
         * and a non-empty list shows the product suggestions.
         */
        protected void showResults(Void r) {
            if (products != null) {
                if (products.size() > 0) {
                    showProductSuggestions(products);
                }
            } else {
                showSuggestionList();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return searchProducts((String[]) params);
        }

        @Override
        protected void onPostExecute(Object resp) {
            showResults((Void) resp);
        }
    }

    /**
     * Fills the product and keyword cards from the latest results. It lists at most 10 product
     * titles, so 15 products give 10 titles, and leaves the recent keywords as they are.
     */
    private void showProductSuggestions(List<Product2> products) {
        // A newer SearchTask replaces the fields off the UI thread, so the rows and their taps keep
        // to the lists given here.
        final ArrayList<String> keywords = this.keywords;
        List<String> suggestions = new ArrayList<>();
        if (products.size() > 10) {
            for (int i = 0; i < 10; i++) {
                suggestions.add(products.get(i).getName());
            }
        } else {
            for (int i = 0; i < products.size(); i++) {
                suggestions.add(products.get(i).getName());
            }
        }
        // A product tap opens ProductDetailsActivity with the id of the product at the tapped
        // position.
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(SearchActivity.this, ProductDetailsActivity.class);
                intent.putExtra("productID", products.get(i).getProductId());
                startActivity(intent);
            }
        });

        // Unlike performSearch, a keyword tap passes the keyword with its casing unchanged and
        // does not store it in the database.
        keywordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(SearchActivity.this, SearchResultsActivity.class);
                intent.putExtra("toolbarTitle", keywords.get(i));
                intent.putExtra("keyword", keywords.get(i));
                startActivity(intent);
            }
        });


        // With zero keywords the keyword card, list, header and label are all hidden; with e.g.
        // three keywords all four are shown.
        if (keywords.size() == 0) {

            keywordCard.setVisibility(View.GONE);
            keywordList.setVisibility(View.GONE);
            keywordHeader.setVisibility(View.GONE);
            keywordLabel.setVisibility(View.GONE);

        } else {
            keywordCard.setVisibility(View.VISIBLE);
            keywordList.setVisibility(View.VISIBLE);
            keywordHeader.setVisibility(View.VISIBLE);
            keywordLabel.setVisibility(View.VISIBLE);
        }
        // The product card takes the place of the recent-keyword card.
        suggestionCard.setVisibility(View.GONE);
        productCard.setVisibility(View.VISIBLE);
        suggestionHeader.setVisibility(View.VISIBLE);
        productAdapter.setProducts(products);
        productList.setAdapter(productAdapter);
        // The list height is fitted after the new adapter is set.
        AppUtils.fitListViewHeight(productList);

        productAdapter.notifyDataSetChanged();
        suggestedLabel.setVisibility(View.VISIBLE);
        keywordAdapter.setKeywords(keywords);
        keywordList.setAdapter(keywordAdapter);
        AppUtils.fitListViewHeight(keywordList);

        keywordAdapter.notifyDataSetChanged();
    }

}
