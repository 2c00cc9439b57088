/*
 * Wraps one page's config object and answers each question by reading a key at call time, so
 * nothing is cached and a missing key gives the default written in that call. Most switches
 * default to false, but in_app and toolbar default to true, so a blank Page still has a toolbar.
 * getTabs does more than read a key: it builds TabItem objects, and as a side effect it writes the
 * shared TabItem colours.
 */
package com.qualaro.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the app's make-up, read from its config JSON: a web page or a native page, with its
 * toolbar, drawer, bottom tabs and floating button. A blank Page shows a plain native page.
 */
public class Page {

    private final JSONObject json;

    public Page() {
        this(new JSONObject());
    }

    public Page(JSONObject json) {
        this.json = json;
    }

    /** True when the page is a web page (url), false for a native page. */
    public boolean usesBrowser() {
        return json.optBoolean("browser");
    }

    /** A web page opens in the app's own browser, or else in a Custom Tab. */
    public boolean isInAppBrowser() {
        return json.optBoolean("in_app", true);
    }

    public boolean isShowControls() {
        return json.optBoolean("show_controls");
    }

    public String getUrl() {
        return json.optString("url");
    }

    public boolean hasBottomNav() {
        return json.optBoolean("bottom_nav");
    }

    public boolean isDrawerEnabled() {
        return json.optBoolean("drawer");
    }

    public boolean isToolbarEnabled() {
        return json.optBoolean("toolbar", true);
    }

    public String getToolbarTitle() {
        // Falls back to the page's title when toolbar_title is missing, and to "" when both keys
        // are missing.
        return json.optString("toolbar_title", json.optString("title"));
    }

    /** {flags{account,cart,search,wishlist,searchbar?}, data{imageurl?,...}}, or null. */
    public JSONObject getToolbarData() {
        return json.optJSONObject("toolbar_data");
    }

    /** The floating button's action {name,type,value}, or null when the page has none. */
    public JSONObject getFabData() {
        return json.optJSONObject("fab");
    }

    /** The bottom tabs, or null when the page has none; tabs_config sets the tab colours. */
    public List<TabItem> getTabs() {
        JSONArray array = json.optJSONArray("tabs");
        if (array == null) {
            return null;
        }
        JSONObject colors = json.optJSONObject("tabs_config");
        if (colors != null) {
            // These are static fields, so every tab bar drawn afterwards uses the colours of the
            // last page whose tabs were read; a missing colour key keeps the current colour.
            TabItem.accentColor = colors.optString("accent", TabItem.accentColor);
            TabItem.backgroundColor = colors.optString("background", TabItem.backgroundColor);
            TabItem.iconColor = colors.optString("icon", TabItem.iconColor);
        }
        List<TabItem> tabs = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Missing keys become "", so a tab without an image gets an empty url rather than
            // null.
            tabs.add(new TabItem(item.optString("title"), item.optString("pageId"), item.optString("imageUrl")));
        }
        return tabs;
    }
}
