// Stand-in for com.crashreport.sdk.CrashReporter, a crash-report SDK that Maven Central does not serve:
// logs the reported exception instead of uploading it.
package com.crashreport.sdk;

import android.util.Log;

public class CrashReporter {

    public static void logException(Throwable throwable) {
        Log.e("CrashReporter", "reported exception", throwable);
    }
}
