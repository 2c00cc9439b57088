/*
 * Holds one flag that ChatHelper sets and isOpen reads and clears, so each opening of the chat is
 * reported once.
 */
package com.qualaro.boldsubscription;

/**
 * Whether the chat opened by ChatHelper is on screen. A back press on the home screen closes an
 * open chat instead of counting towards leaving the app.
 */
public class ChatLauncher {

    public static boolean open = false;

    public static boolean isOpen() {
        boolean wasOpen = open;
        open = false;
        return wasOpen;
    }
}
