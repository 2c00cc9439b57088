/*
 * Gives every test its own StubServer, points the app's API, payment and site URLs at it, clears
 * the customer session and makes a new AppRunner, all before the test body runs; the server stops
 * afterwards. Subclasses drive screens through launch and open, and change the server's answers
 * with stub, which fails the test if the server refuses.
 */
package com.qualaro;

import android.app.Activity;
import android.content.Intent;

import com.qualaro.launcher.AppRunner;
import com.qualaro.model.AppConstants;
import com.qualaro.model.CustomerSession;
import com.qualaro.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Base of the job tests: a fresh stand-in app server per test, the app's settings pointed at it, every shop made
 * active through the /_stub/ control, and an AppRunner that starts activities as Android does and follows the
 * ones the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {
    protected StubServer server;
    protected AppRunner app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // AppConstants fields are static, so they are set again for each test to reach this test's
        // server and not the previous one.
        AppConstants.apiBaseUrl = server.baseUrl();
        AppConstants.paymentServerUrl = server.baseUrl() + "/pushorder";
        AppConstants.paymentSiteUrl = server.baseUrl();
        CustomerSession.clear();
        app = new AppRunner();
        // the stand-in answers every shop unpaid: the test's own call passes the subscription gate
        for (String shop : new String[]{"shopify", "woocommerce", "storehippo", "opencart", "kartrocket", "closed-shopify"})
            stub("set", "appid", shop, "key", "appConfig.subscriptionStatus", "value", "active");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches the app from the launcher intent and returns the screen it settles on. */
    protected Activity launch() throws Exception {
        return app.start(AppRunner.launcherIntent(), 15000);
    }

    /** Starts one activity with the given intent and returns the screen the app settles on. */
    protected Activity open(Intent intent) throws Exception {
        return app.start(intent, 10000);
    }

    /** Sets a value of the stand-in server's state: POST /_stub/set (config) or another /_stub/ control. */
    protected void stub(String control, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        // Params are read as key, value pairs: stub("fail", "path", "/v1/orders") posts to
        // /_stub/fail?path=%2Fv1%2Forders. Only the values are URL-encoded, and an unpaired last
        // param is dropped.
        for (int i = 0; i + 1 < params.length; i += 2)
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/_stub/" + control + query).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Writing an empty body sends the POST with no content; getResponseCode then waits for the
        // server's answer.
        try (OutputStream out = c.getOutputStream()) {
            out.write(new byte[0]);
        }
        if (c.getResponseCode() >= 300) throw new AssertionError("stub " + control + " answered " + c.getResponseCode());
    }
}
