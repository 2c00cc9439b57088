// Stand-in for io.intercom.android.sdk.Intercom (Intercom chat SDK), of which Maven Central serves no
// support-library version: a plain client that lets the app run; the messenger has no screen here.
package io.intercom.android.sdk;

import android.util.Log;

public class Intercom {

    public enum Visibility { VISIBLE, GONE }

    private static final Intercom client = new Intercom();

    public static Intercom client() {
        return client;
    }

    public void setLauncherVisibility(Visibility visibility) {
        Log.d("Intercom", "launcher " + visibility);
    }

    /**
     * Only logs here, unlike Intercom's SDK, which opens the messenger screen.
     */
    public void displayMessenger() {
        Log.d("Intercom", "messenger opened");
    }
}
