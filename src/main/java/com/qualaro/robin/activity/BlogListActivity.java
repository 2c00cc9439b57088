/*
 * Builds a "/v1/blogs" request from the intent's handles and fetches it through ApiClient. The
 * articles are collected into one list, and the same order is used for the titles shown in the
 * list. A tap on a row, or the article-handle case, passes that article to openArticle, which
 * hands its title and HTML to HTMLActivity. On failure or an empty result, only the empty-state
 * text is shown.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.carplus.R;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the articles of a blog ("blog_handle"; the store's blogs without it) from the app server.
 * An article opens in HTMLActivity. With "article_handle" that article opens straight away.
 */
public class BlogListActivity extends LocalizationActivity {

    ListView articleListView;
    TextView emptyTextView;
    View progressLayout;
    List<JSONObject> articles = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is set before super.onCreate so the screen's resources load in it.
        setLanguage(LanguageUtils.getSelectedLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_list);

        articleListView = findViewById(R.id.blog_listview);
        emptyTextView = findViewById(R.id.empty_blog_textview);
        progressLayout = findViewById(R.id.progress_wheel_layout);

        String title = getIntent().getStringExtra("toolbarTitle");
        // Without a "toolbarTitle" extra, the title falls back to the app's blog title string.
        if (title == null) {
            title = getResources().getString(R.string.title_activity_blog);
        }
        AppUtils.setupToolbarWithTitle(this, title);

        // position indexes articles directly, which works because titles are added to the adapter
        // in the same order.
        articleListView.setOnItemClickListener((parent, view, position, id) -> openArticle(articles.get(position)));

        String path = "/v1/blogs";
        String articleHandle = getIntent().getStringExtra("article_handle");
        String blogHandle = getIntent().getStringExtra("blog_handle");
        // article_handle takes precedence over blog_handle, and with neither the path stays
        // "/v1/blogs". For example, blog_handle "news" gives "/v1/blogs?blog_handle=news".
        // Uri.encode escapes characters such as spaces or "&" so the handle stays one query value.
        if (articleHandle != null) {
            path += "?article_handle=" + Uri.encode(articleHandle);
        } else if (blogHandle != null) {
            path += "?blog_handle=" + Uri.encode(blogHandle);
        }
        // openFirst is true only when an article handle was given.
        loadArticles(ApiClient.url(path), articleHandle != null);
    }

    private void loadArticles(String url, final boolean openFirst) {
        ApiClient.get(url, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                progressLayout.setVisibility(View.GONE);
                JSONArray items = response.optJSONArray("articles");
                List<String> titles = new ArrayList<>();
                // A response without an "articles" array skips the loop, leaving both lists empty.
                for (int i = 0; items != null && i < items.length(); i++) {
                    articles.add(items.optJSONObject(i));
                    titles.add(items.optJSONObject(i).optString("title"));
                }
                // In the article-handle case the first article opens and this screen finishes, so
                // Back returns to the caller rather than to a list. With no articles, it falls
                // through to the empty state.
                if (openFirst && articles.size() > 0) {
                    openArticle(articles.get(0));
                    finish();
                    return;
                }
                emptyTextView.setVisibility(articles.size() == 0 ? View.VISIBLE : View.GONE);
                articleListView.setAdapter(new ArrayAdapter<>(BlogListActivity.this, R.layout.item_blog_article, R.id.article_title_textview, titles));
            }

            @Override
            public void onFailure(String error) {
                // On failure, articles stays empty and no adapter is set.
                Log.d("Blog error", error);
                progressLayout.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * optString turns a missing "title" or "content" into "", so the article screen always gets
     * both extras.
     */
    private void openArticle(JSONObject article) {
        Intent intent = new Intent(this, HTMLActivity.class);
        intent.putExtra("title", article.optString("title"));
        intent.putExtra("html", article.optString("content"));
        startActivity(intent);
    }
}
