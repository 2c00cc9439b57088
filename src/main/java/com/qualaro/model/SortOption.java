/*
 * A plain bean pairing the sort label shown to the shopper with the alias sent to the server; both
 * stay null until set.
 */
package com.qualaro.model;

/** A sort order of the search results: its label and the key the server knows it by. */
public class SortOption {

    private String title;
    private String alias;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
