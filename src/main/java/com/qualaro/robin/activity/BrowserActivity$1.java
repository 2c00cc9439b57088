package com.qualaro.robin.activity;

import android.os.Handler;
import android.os.Looper;

import com.qualaro.b.AppConfig;
import com.qualaro.robin.d.ApiClient;
import com.qualaro.robin.d.ApiCallback;

class BrowserActivity$1 implements ApiCallback {


    @Override
    public void onResult(Object o) {
        String message = (String) o;
        refreshCart(message);
    }

    /**
     * The sync is posted to the main looper, so it runs on the UI thread whichever thread delivers
     * the result. The message text is unused.
     */
    public void refreshCart(String message){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ApiClient.syncCart(AppConfig.getCart());
            }
        });

    }

    @Override
    public void onNoResult(String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
