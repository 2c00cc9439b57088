/*
 * Turns server JSON into the app's static configuration and model lists. parse handles the config
 * answer: it copies values by reflection into AppConfig and AppConstants, starts analytics, builds
 * the drawer items and the collection tree, and registers every page. It also keeps the pages
 * object so that loadPage can read it later. The other parse methods each read one server answer
 * into a list and tolerate missing arrays, except parseKeywords. parseFilters stores its result in
 * FilterActivity.filterGroups instead of returning it.
 */
package com.qualaro.robin.network;

import android.app.Application;
import android.content.Context;

import com.qualaro.model.ActionItem;
import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.CollectionNode;
import com.qualaro.model.Country;
import com.qualaro.model.DeliveryPromiseItem;
import com.qualaro.model.DynamicPage;
import com.qualaro.model.FilterGroup;
import com.qualaro.model.Page;
import com.qualaro.robin.activity.FilterActivity;
import com.qualaro.robin.data.DynamicPageStore;
import com.qualaro.utils.AnalyticsTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the app config and the lists that come inside server answers.
 */
public class ConfigLoader {

    /**
     * Holds the pages object from the last successful parse; it stays empty until one succeeds.
     */
    private static JSONObject pages = new JSONObject();

    /**
     * Fills AppConfig and AppConstants from the app config: "appConfig" and "appConstants" hold
     * values for their static fields of the same names, "actionItems" the drawer's extra items
     * and "pages" each page by name. False when the config is not usable.
     */
    public static boolean parse(JSONObject config, Context context) {
        try {
            // Both objects are required, so a missing one returns false before any field changes.
            JSONObject appConfig = config.getJSONObject("appConfig");
            JSONObject appConstants = config.getJSONObject("appConstants");
            // Fields are written as they are read. A later failure therefore returns false with
            // AppConfig and AppConstants already partly changed.
            setFields(AppConfig.class, appConfig);
            setFields(AppConstants.class, appConstants);
            // The launch checks take no default: a config without them is not usable.
            AppConstants.storeActive = appConstants.getBoolean("storeActive");
            AppConstants.forcedUpdateEnabled = appConstants.getBoolean("forcedUpdateEnabled");
            AppConfig.subscriptionCheckEnabled = appConfig.getBoolean("subscriptionCheckEnabled");
            // The analytics provider the config names, kept where AnalyticsTracker.start reads it.
            context.getSharedPreferences("Analytics", Context.MODE_PRIVATE).edit()
                    .putString("Analytics", AppConstants.analyticsProvider)
                    .putString("AnalyticId", AppConstants.analyticsId).apply();
            AnalyticsTracker.start(context, (Application) context.getApplicationContext());
            List<ActionItem> actionItems = new ArrayList<>();
            JSONArray items = config.optJSONArray("actionItems");
            // A missing "actionItems" array leaves an empty list instead of keeping the previous
            // one.
            for (int i = 0; items != null && i < items.length(); i++) {
                actionItems.add(new ActionItem(items.getJSONObject(i)));
            }
            AppConfig.actionItems = actionItems;
            // A missing "collections" array also gives an empty list.
            AppConfig.collectionNodes = parseCollections(config.optJSONArray("collections"));
            // Replaces the pages kept for loadPage. If "pages" is missing, parse returns false and
            // the earlier pages stay.
            pages = config.getJSONObject("pages");
            for (Iterator<String> names = pages.keys(); names.hasNext(); ) {
                String name = names.next();
                DynamicPage page = new DynamicPage();
                // Each page keeps its title and its whole JSON. A page that is not an object fails
                // the parse, and pages stored before it remain.
                page.setTitle(pages.getJSONObject(name).optString("title"));
                page.setJson(pages.getJSONObject(name));
                DynamicPageStore.putPage(name, page);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The shop's collection tree: [{"title","type","url","children":[...]}]. */
    private static List<CollectionNode> parseCollections(JSONArray array) {
        List<CollectionNode> nodes = new ArrayList<>();
        // Each child array is parsed the same way, so a node without "children" gets an empty
        // list, not null.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            CollectionNode node = new CollectionNode();
            node.title = item.optString("title");
            node.type = item.optString("type");
            node.url = item.optString("url");
            node.children = parseCollections(item.optJSONArray("children"));
            nodes.add(node);
        }
        return nodes;
    }

    /** Sets each static field of the class named by a key of the JSON object. */
    private static void setFields(Class<?> target, JSONObject values) throws Exception {
        // Keys with no public field of that name are skipped, so the config can carry extra
        // values.
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Field field;
            try {
                field = target.getField(key);
            } catch (NoSuchFieldException e) {
                continue;
            }
            // The field's declared type picks the JSON getter. A value of the wrong kind throws
            // JSONException, and parse returns false. Fields of any other type keep their value.
            Class<?> type = field.getType();
            if (type == boolean.class || type == Boolean.class) {
                field.set(null, values.getBoolean(key));
            } else if (type == int.class || type == Integer.class) {
                field.set(null, values.getInt(key));
            } else if (type == long.class || type == Long.class) {
                field.set(null, values.getLong(key));
            } else if (type == float.class || type == Float.class) {
                // JSON numbers come as doubles and are narrowed here; for example, 2.5 gives 2.5f.
                field.set(null, (float) values.getDouble(key));
            } else if (type == double.class || type == Double.class) {
                field.set(null, values.getDouble(key));
            } else if (type == String.class) {
                field.set(null, values.getString(key));
            } else if (type == JSONObject.class) {
                field.set(null, values.getJSONObject(key));
            } else if (type == JSONArray.class) {
                field.set(null, values.getJSONArray(key));
            }
        }
    }

    /** The page of that name from the last parsed config. */
    public static Page loadPage(String name) throws JSONException {
        // Before any successful parse pages is empty, so every name throws JSONException, as does
        // any name the config lacks.
        return new Page(pages.getJSONObject(name));
    }

    /** {"countries":[{"code","name","states":[{"code","name"}]}]} */
    public static List<Country> parseCountries(JSONObject data) {
        List<Country> countries = new ArrayList<>();
        JSONArray array = data.optJSONArray("countries");
        // A missing "countries" array gives an empty list, and a country without "states" gets no
        // states added.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            Country country = new Country(item.optString("code"), item.optString("name"));
            JSONArray states = item.optJSONArray("states");
            for (int j = 0; states != null && j < states.length(); j++) {
                country.getStates().add(new Country.State(states.optJSONObject(j).optString("code"), states.optJSONObject(j).optString("name")));
            }
            countries.add(country);
        }
        return countries;
    }

    /** {"data":[{"available","message"}]} */
    public static List<DeliveryPromiseItem> parseDeliveryInfo(JSONObject data) {
        List<DeliveryPromiseItem> items = new ArrayList<>();
        JSONArray array = data.optJSONArray("data");
        // A missing "data" array gives an empty list. A missing "available" counts as false and a
        // missing message becomes an empty string.
        for (int i = 0; array != null && i < array.length(); i++) {
            DeliveryPromiseItem item = new DeliveryPromiseItem();
            item.setAvailable(array.optJSONObject(i).optBoolean("available"));
            item.setMessage(array.optJSONObject(i).optString("message"));
            items.add(item);
        }
        return items;
    }

    /** The search suggestions: {"keywords":["..."]}. */
    public static List<String> parseKeywords(JSONObject data) throws JSONException {
        List<String> keywords = new ArrayList<>();
        // Unlike the other parsers, this one requires the array and throws when "keywords" is
        // absent.
        JSONArray array = data.getJSONArray("keywords");
        for (int i = 0; i < array.length(); i++) {
            keywords.add(array.getString(i));
        }
        return keywords;
    }

    /** Fills FilterActivity.filterGroups from {"filters":[{"name","key","values":[{"label","value"}]}]}. */
    public static void parseFilters(JSONObject data) {
        List<FilterGroup> groups = new ArrayList<>();
        JSONArray array = data.optJSONArray("filters");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            FilterGroup group = new FilterGroup(item.optString("name"), item.optString("key"));
            JSONArray values = item.optJSONArray("values");
            for (int j = 0; values != null && j < values.length(); j++) {
                group.getValues().add(new FilterGroup.Option(values.optJSONObject(j).optString("label"), values.optJSONObject(j).optString("value")));
            }
            groups.add(group);
        }
        // Replaces the shared filter list every time, with an empty list when the answer has no
        // "filters".
        FilterActivity.filterGroups = groups;
    }
}
