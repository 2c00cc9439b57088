/*
 * An immutable record of one shop, built once with all five values through the constructor and
 * read through getters.
 */
package com.qualaro.model;

/** A shop the preview build can open: found by the store search, chosen by name. */
public class Client {

    private final String name;
    private final String subtitle;
    private final String appId;
    private final String platform;
    private final String passcode;

    public Client(String name, String subtitle, String appId, String platform, String passcode) {
        this.name = name;
        this.subtitle = subtitle;
        this.appId = appId;
        this.platform = platform;
        this.passcode = passcode;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getAppId() {
        return appId;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPasscode() {
        return passcode;
    }

    @Override
    public String toString() {
        // Joins name and subtitle for a list entry, e.g. name "Alpha" and subtitle "Demo" give
        // "Alpha (Demo)"; a null subtitle prints as "null".
        return name + " (" + subtitle + ")";
    }
}
