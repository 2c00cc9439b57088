/*
 * A mutable holder whose title and JSON are both null until set; the JSON stays a raw org.json
 * object that its readers query for keys.
 */
package com.qualaro.model;

import org.json.JSONObject;

/** A native page built from the config: its title and its JSON (flags, widgets). */
public class DynamicPage {

    private String title;
    private JSONObject json;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }
}
