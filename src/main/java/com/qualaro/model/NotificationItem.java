/*
 * An immutable record built once with its title and the action it leads to. actionType and
 * actionValue are kept as plain strings, so the code that opens a notification decides what each
 * type means.
 */
package com.qualaro.model;

/** A push notification kept for the notifications screen, with the action it opens. */
public class NotificationItem {

    private final String title;
    private final String actionType;
    private final String actionValue;

    public NotificationItem(String title, String actionType, String actionValue) {
        this.title = title;
        this.actionType = actionType;
        this.actionValue = actionValue;
    }

    public String getTitle() {
        return title;
    }

    public String getActionType() {
        return actionType;
    }

    public String getActionValue() {
        return actionValue;
    }
}
