/*
 * Holds one tappable entry, read from config JSON or built empty and filled through setters.
 */
package com.qualaro.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tappable entry of the app's make-up (tab, banner, menu item, toolbar button, notification):
 * what it opens (type and value) and how it shows (title, image).
 */
public class ActionItem {

    private String title;
    private String type;
    private String value;
    private String imageUrl;
    private String link;
    /**
     * Not read by the JSON constructor; only setAspectRatio sets it.
     */
    private Double aspectRatio;

    public ActionItem() {
    }

    /** Reads {name|title, type, value, imageUrl?, link?}. */
    public ActionItem(JSONObject json) throws JSONException {
        // title wins over name; with neither the title is "", and {name: "Sale"} gives Sale.
        title = json.has("title") ? json.getString("title") : json.optString("name", "");
        // type and value are required: getString throws a JSONException when either is missing, so
        // the caller gets no half-read item.
        type = json.getString("type");
        value = json.getString("value");
        // A missing imageUrl stays null, unlike link, which defaults to "".
        imageUrl = json.optString("imageUrl", null);
        link = json.optString("link", "");
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLink() {
        // Never null, even after the no-argument constructor.
        return link != null ? link : "";
    }

    /** Width over height of the image, null when not given. */
    public Double getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(Double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }
}
