/*
 * Builds a page from the JSON of the DynamicPage stored under pageName in DynamicPageStore. Each
 * entry of its widgets array becomes views appended, in array order, to one vertical LinearLayout.
 * A widget may add a title header and then one body chosen by its type. The action items parsed
 * from its data array are shared by the body and its click handler, so a tapped position maps
 * straight to the item passed to LinkNavigator. The WebViews of html widgets are collected in
 * webViews, which is cleared and refilled each time the view is created.
 */
package com.qualaro.robin.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.qualaro.carplus.R;
import com.qualaro.model.ActionItem;
import com.qualaro.model.BannerData;
import com.qualaro.model.DynamicPage;
import com.qualaro.model.Product2;
import com.qualaro.robin.data.DynamicPageStore;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LinkNavigator;
import com.qualaro.widget.horizontalview.ClickTouchListener;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.verticallist.banner.VerticalBannerAdapter;
import com.qualaro.widget.verticallist.grid.GridAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A native page of the app config: its "widgets" shown one under the other. Each widget has a
 * type (banner, list, grid or html), an optional title {name, textColor} and action items in
 * "data"; a tap opens the item's action.
 */
public class DynamicFragment extends Fragment {

    /**
     * Key into DynamicPageStore; an unknown or null name gives an empty page.
     */
    private String pageName;
    private final List<WebView> webViews = new ArrayList<>();

    public static DynamicFragment newInstance(String pageId) {
        DynamicFragment fragment = new DynamicFragment();
        fragment.setPageName(pageId);
        return fragment;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    /** The html widgets' WebViews, which the activity pauses, resumes and destroys. */
    public List<WebView> getWebViews() {
        return webViews;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dynamic, container, false);
        LinearLayout widgetContainer = view.findViewById(R.id.dynamic_container);
        // Cleared first so a rebuilt view does not keep the previous view's WebViews in the list.
        webViews.clear();
        DynamicPage page = DynamicPageStore.getPage(pageName);
        // A page without a widgets array, or no stored page at all, leaves the container empty.
        JSONArray widgets = page != null ? page.getJson().optJSONArray("widgets") : null;
        for (int i = 0; widgets != null && i < widgets.length(); i++) {
            try {
                addWidget(inflater, widgetContainer, widgets.getJSONObject(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return view;
    }

    private void addWidget(LayoutInflater inflater, LinearLayout container, JSONObject widget) throws JSONException {
        // show defaults to true, so only an explicit false hides a widget.
        if (!widget.optBoolean("show", true)) {
            return;
        }
        JSONObject title = widget.optJSONObject("title");
        // A header needs a non-empty name. Its textColor must be a string Color.parseColor
        // accepts, such as "#FF0000", or the widget fails.
        if (title != null && title.optString("name").length() > 0) {
            FontTextView header = (FontTextView) inflater.inflate(R.layout.template_widget_header, container, false);
            header.setText(title.getString("name"));
            if (title.has("textColor")) {
                header.setTextColor(Color.parseColor(title.getString("textColor")));
            }
            container.addView(header);
        }
        JSONObject config = widget.optJSONObject("config");
        // A missing config becomes an empty object, so the opt lookups below fall back to their
        // defaults.
        if (config == null) {
            config = new JSONObject();
        }
        final List<ActionItem> items = parseItems(widget.optJSONArray("data"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // An unknown type adds no body, only the header if there is one.
        switch (widget.getString("type")) {
            case "banner":
                VerticalBannerAdapter banner = new VerticalBannerAdapter(getContext());
                banner.setItems(items, widget, AppUtils.randomPlaceholderColor());
                banner.addOnItemTouchListener(new ClickTouchListener(getContext(), (v, position) -> openItem(items, position)));
                container.addView(banner, params);
                break;
            case "list":
                BannerData bannerData = new BannerData();
                bannerData.setConfig(config);
                HorizontalRecyclerView list = new HorizontalRecyclerView(getContext());
                list.setupListAdapter(getContext(), bannerData, items);
                // Only item taps are handled here; the cart and removal callbacks are left empty.
                list.setOnItemClickedListener(new HorizontalRecyclerView.OnItemClickedListener() {
                    @Override
                    public void onItemClicked(int index) {
                        openItem(items, index);
                    }

                    @Override
                    public void onCartUpdated(Product2 product, boolean state) {
                    }

                    @Override
                    public void onItemRemoved(int index) {
                    }
                });
                container.addView(list, params);
                break;
            case "grid":
                // Falls back to 2 columns and square tiles (aspect ratio 1) when config lacks
                // these values.
                addGrid(container, items, config.optInt("columnCount", 2), (float) config.optDouble("aspectRatio", 1));
                break;
            case "html":
                WebView webView = new WebView(getContext());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient());
                // A url takes precedence over inline html; with neither, an empty page is loaded.
                if (config.optString("url").length() > 0) {
                    webView.loadUrl(config.getString("url"));
                } else {
                    webView.loadDataWithBaseURL(null, config.optString("html"), "text/html", "UTF-8", null);
                }
                webViews.add(webView);
                container.addView(webView, params);
                break;
        }
    }

    /** The grid's tiles in rows of columnCount, so the whole grid scrolls with the page. */
    private void addGrid(LinearLayout container, final List<ActionItem> items, int columnCount, float aspectRatio) {
        GridAdapter adapter = new GridAdapter(getContext());
        adapter.setItems(items, columnCount, aspectRatio);
        adapter.setItemClickListener(position -> openItem(items, position));
        LinearLayout row = null;
        // The loop runs past the last item until the current row is full. With 5 items and 2
        // columns, i goes from 0 to 5, giving rows [0,1], [2,3] and [4, blank], so the last tile
        // keeps the same width as the others. With no items, no row is made.
        for (int i = 0; i < items.size() || (row != null && i % columnCount != 0); i++) {
            if (i % columnCount == 0) {
                row = new LinearLayout(getContext());
                container.addView(row);
            }
            // Width 0 with weight 1 splits each row evenly among its columnCount cells.
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Every tile is a fresh view from the adapter, since nothing is recycled here.
            row.addView(i < items.size() ? adapter.getView(i, null, row) : new View(getContext()), cellParams);
        }
    }

    private List<ActionItem> parseItems(JSONArray data) throws JSONException {
        List<ActionItem> items = new ArrayList<>();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject json = data.getJSONObject(i);
            ActionItem item = new ActionItem(json);
            // An item's own aspectRatio, when present, is set on it after construction.
            if (json.has("aspectRatio")) {
                item.setAspectRatio(json.getDouble("aspectRatio"));
            }
            items.add(item);
        }
        return items;
    }

    private void openItem(List<ActionItem> items, int position) {
        // Positions outside the item list are ignored, so a click source may report any index.
        if (position >= 0 && position < items.size()) {
            LinkNavigator.openAction(getActivity(), getContext(), items.get(position), "Dynamic Page");
        }
    }
}
