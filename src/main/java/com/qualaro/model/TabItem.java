/*
 * Holds one bottom-navigation tab's title, target page id and icon image URL, all fixed at
 * construction.
 */
package com.qualaro.model;

/** A tab of the bottom navigation; the colours are shared by all tabs. */
public class TabItem {

    /**
     * These colours are static, so changing one changes it for every tab. They start as a black
     * accent and icon on a white background.
     */
    public static String accentColor = "#000000";
    public static String backgroundColor = "#FFFFFF";
    public static String iconColor = "#000000";

    private final String title;
    private final String pageId;
    private final String imageUrl;

    public TabItem(String title, String pageId, String imageUrl) {
        this.title = title;
        this.pageId = pageId;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getPageId() {
        return pageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
