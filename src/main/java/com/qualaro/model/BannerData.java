/*
 * A plain holder for one banner block, filled through setters and read by the code that draws it.
 * The config, title and items stay as raw org.json objects, so each reader looks up its own keys.
 */
package com.qualaro.model;

import org.json.JSONArray;
import org.json.JSONObject;

/** A banner block of a page: its style config, header title and items. */
public class BannerData {

    private Integer id;
    private Integer sort;
    private boolean show;
    private JSONObject config;
    private JSONObject title;
    private JSONArray data;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    /** The title block ({name, ...}) shown above the banner. */
    public JSONObject getHeader() {
        return title;
    }

    public boolean hasHeader() {
        // The header is shown only when a title object exists and has a name key; a null title or
        // {} counts as no header.
        return title != null && title.has("name");
    }

    public void setTitle(JSONObject title) {
        this.title = title;
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }
}
