/*
 * Holds dynamic page definitions in one static map keyed by page name. putPage stores a page or
 * replaces the one under that name, and getPage returns it, or null for a name never stored.
 */
package com.qualaro.robin.data;

import com.qualaro.model.DynamicPage;

import java.util.HashMap;
import java.util.Map;

/**
 * The dynamic pages of the app config, by page name. ConfigLoader stores them while it parses the
 * config; DynamicActivity looks them up. An unknown name gives null.
 */
public class DynamicPageStore {
    private static final Map<String, DynamicPage> pages = new HashMap<>();

    public static void putPage(String name, DynamicPage page) {
        pages.put(name, page);
    }

    public static DynamicPage getPage(String name) {
        return pages.get(name);
    }
}
