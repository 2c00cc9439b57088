/*
 * A tree node with public fields and getters. children starts as an empty list, so a leaf can be
 * walked without a null check, and sub-collections nest through that same list.
 */
package com.qualaro.model;

import java.util.ArrayList;
import java.util.List;

/** A node of the shop's collection tree (drawer menu, sub-collections). */
public class CollectionNode {

    public String title;
    public String type;
    public String url;
    public List<CollectionNode> children = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public List<CollectionNode> getChildren() {
        return children;
    }
}
