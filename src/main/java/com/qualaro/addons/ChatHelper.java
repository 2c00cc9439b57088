/*
 * Shows the Intercom messenger and marks it open in ChatLauncher so the home screen's next back
 * press closes it.
 */
package com.qualaro.addons;

import android.app.Activity;
import android.content.Context;

import com.qualaro.boldsubscription.ChatLauncher;

import io.intercom.android.sdk.Intercom;

/**
 * Opens the store's chat (Intercom messenger).
 */
public class ChatHelper {

    public static void openChat(Context context, Activity activity) {
        Intercom.client().displayMessenger();
        ChatLauncher.open = true;
    }
}
