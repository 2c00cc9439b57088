/*
 * Shows a store web page in a WebView, with a second WebView for popup windows stacked in the same
 * container, and reacts to the URLs the page visits. onCreate sets up the main view, attaches
 * BrowserWebViewClient and BrowserChromeClient, and loads the intent's URL, either as a GET that
 * may carry a customer token header or as a POST. The two clients share fields: pageLoadPending
 * and skipPageFinish decide which onPageFinished calls count as real loads, and returnToHome and
 * awaitingAccountPage route the user back to HomeActivity after a checkout or a login. A URL
 * matching the configured rules is hidden behind a full-screen wheel until custom CSS has been
 * injected; any other URL gets a thin progress bar.
 */
package com.qualaro.robin.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.CustomerSession;
import com.qualaro.model.Product2;
import com.qualaro.carplus.R;
import com.qualaro.robin.database.CartDatabase;
import com.qualaro.robin.database.CartManager;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LinkNavigator;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class BrowserActivity extends AppCompatActivity {

    /**
     * Pending multi-file chooser callback on Lollipop and later. onActivityResult answers it for
     * request code 100 and then clears it; if a new chooser opens first, the old callback receives
     * null.
     */
    public ValueCallback<Uri[]> fileCallback;
    private FrameLayout webContainer;
    private CartDatabase cartDb;
    /**
     * Filled by loadWebConfig. An empty string means no CSS is injected, and likewise customJS
     * below means no script is run.
     */
    String customCSS = "";
    String customJS = "";
    private ProgressBar mProgressBar;
    private FrameLayout mProgressWheelLayout;
    /**
     * Substrings split on commas from the "rules" setting; a URL containing any one of them is
     * shown behind the wheel. For example, "cart,checkout" gives two entries. An empty rules
     * string gives one empty entry, and every URL contains it.
     */
    String[] urlsToHideLoading = {};
    /**
     * Host part of storeUrl, set in onCreate and used to keep same-site links inside the WebView.
     * It stays null if storeUrl cannot be parsed.
     */
    private String host;
    /**
     * popupWebView is non-null only while a window opened by the page is showing. Injection,
     * showContent and back handling act on it instead of webView while it exists.
     */
    private WebView webView, popupWebView;
    private Context context;
    private Intent intent;
    private String screenName;
    /**
     * pageLoadPending marks that a load has just finished or was handed off outside.
     * skipPageFinish makes the next onPageFinished be ignored once; see shouldOverrideUrlLoading
     * for how the two interact.
     */
    private boolean pageLoadPending = false, skipPageFinish = false;
    /**
     * stopDeeplink comes from the intent and, when true, blocks deep links for the "KartRocket"
     * platform only.
     */
    private Boolean stopDeeplink, shouldPostUrl = false;
    /**
     * Set by trackCheckout when a checkout thank-you page loads. From then on, back opens
     * HomeActivity instead of walking the page history.
     */
    private boolean returnToHome = false;
    // Set once a Shopify login or register page has loaded; the next account page then returns home.
    private boolean awaitingAccountPage = false;
    /**
     * Single-file chooser callback used before Lollipop; onActivityResult answers it for request
     * code 1.
     */
    private ValueCallback<Uri> uploadCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        webView = findViewById(R.id.webview);
        webContainer = findViewById(R.id.web_container);
        mProgressWheelLayout = findViewById(R.id.progress_wheel_layout);
        cartDb =new CartDatabase(this);
        mProgressBar = findViewById(R.id.progress_bar);

        context = BrowserActivity.this;
        intent = getIntent();

        // The host parsed here is what shouldOverrideUrlLoading compares link domains against. A
        // failure is only logged.
        try {
            URI uri = new URI(AppConstants.storeUrl);
            host = uri.getHost();
            Log.d("Host", uri.getHost());
        }catch (Exception e){
            e.printStackTrace();
        }

        String url = intent.getStringExtra("url");
        screenName = intent.getStringExtra("screenName");
        stopDeeplink = intent.getBooleanExtra("stopDeeplink", false);
        shouldPostUrl = intent.getBooleanExtra("should_post_url", false);


        AnalyticsTracker.trackGoogleScreen( "Browser Page");

        // This must run before updateProgressVisibility below, because matchesRules reads the
        // rules that loadWebConfig fills in.
        loadWebConfig();

        CookieManager.getInstance().setAcceptCookie(true);

        webView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        final String ua = webView.getSettings().getUserAgentString();
        // Android adds a "wv" token to a WebView user agent. replaceAll removes every occurrence
        // of that text, wherever it appears in the string.
        webView.getSettings().setUserAgentString(ua.replaceAll("wv", ""));
        webView.getSettings().setSavePassword(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setWebViewClient(new BrowserWebViewClient());
        webView.setWebChromeClient(new BrowserChromeClient());

        // Called before the load so that the wheel or the progress bar is already visible while
        // the first request is in flight.
        updateProgressVisibility(url);


        Map<String,String> headers = new HashMap<String, String>();

        try {
            if(AppConstants.platform.equals("Shopify")){
                if(CustomerSession.getCustomer()!=null){
                    // The token header goes only with this first GET request; pages reached later
                    // by navigation do not carry it.
                    headers.put("X-Shopify-Customer-Access-Token",CustomerSession.getCustomer().accessToken);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        if (shouldPostUrl) {
            // 当 shouldPostUrl == true时，跳转到指定链接并且按照给定的 post_data 提交 POST 请求
            String postData = intent.getStringExtra("post_data");
            webView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
        } else {
            // headers may be empty, for example on other platforms or when no customer is logged
            // in; the load is then a plain GET.
            webView.loadUrl(url, headers);
        }


        AppUtils.setToolbarTitle(this,screenName);
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // pauseTimers below affects JavaScript timers in every WebView in the process, so it
            // is paired with resumeTimers in onResume.
            webView.onPause();
            invokeWebViewPause();
            webView.pauseTimers();
            if (popupWebView != null) {
                popupWebView.onPause();
                popupWebView.pauseTimers();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            webView.onResume();
            webView.resumeTimers();
            if (popupWebView != null) {
                popupWebView.onResume();
                popupWebView.resumeTimers();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // After a thank-you page, this finishes the activity and brings HomeActivity forward with
        // CLEAR_TOP, which drops any activities above it in the task. If that fails, default back
        // handling runs instead.
        if (returnToHome){
            try {
                finish();
                Intent i = new Intent(this, HomeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }catch (Exception e){
                e.printStackTrace();
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Lollipop and later use the multi-file callback with request code 100; parseResult gives
        // null on cancel. Other request codes on these versions are ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 100) {
                if (fileCallback == null) return;
                fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                fileCallback = null;
            }
        } else {
            if (requestCode == 1) {
                if (uploadCallback == null) return;
                // A cancelled pick or a missing intent sends null, so the page is not left waiting
                // for a file.
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
            } else {
                // On versions before Lollipop, any request code other than 1 shows the
                // upload-failed toast.
                Toast.makeText(this, getResources().getString(R.string.upload_image_failed_text), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The caller must first check that popupWebView is non-null. The popup's own history is walked
     * first, and the popup closes only when it has nothing left to go back to.
     */
    private void handleBack() {
        if (popupWebView.canGoBack()) {
            popupWebView.goBack();
        } else {
            closePopupWebView();
        }
    }

    /**
     * Shows the main view again and drops the popup. If there is no popup, the first call throws;
     * the exception is logged and the fields are left as they were.
     */
    private void closePopupWebView() {
        try {
            popupWebView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webContainer.removeView(popupWebView);
            popupWebView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls WebView.onPause on the main view through reflection. Any lookup or invocation failure
     * is only logged.
     */
    private void invokeWebViewPause() {
        try {
            Method method = Class.forName("android.webkit.WebView").getMethod("onPause");
            method.invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Back is consumed here, going through the popup, then the main history, then finish.
            // Returning true keeps the key from reaching the default handling (onBackPressed), which
            // takes it after a thank-you page.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && !returnToHome) {
                if (popupWebView != null) {
                    handleBack();
                } else {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Other keys, and back once returnToHome is set, reach the default handling here; for
        // back, that default is onBackPressed.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A rule-matched URL hides the main view behind the wheel. Any other URL only makes sure the
     * bar is visible. A null URL makes matchesRules return false, so it gets the bar.
     */
    private void updateProgressVisibility(String pageUrl) {
        try {
            if (matchesRules(pageUrl)) {
                webView.setVisibility(View.INVISIBLE);
                mProgressWheelLayout.setVisibility(View.VISIBLE);
            } else if (!mProgressBar.isShown()) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Undoes both loading indicators. It reveals the popup when one exists, because the main view
     * stays hidden behind it.
     */
    private void showContent() {
        mProgressWheelLayout.setVisibility(View.GONE);
        if (mProgressBar.isShown()) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (popupWebView != null) {
            popupWebView.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any scheme containing "http" (so both http and https) stays in the WebView; everything else,
     * such as tel: or mailto:, counts as external. A URL with no scheme makes getScheme return
     * null, and the exception is caught and gives false.
     */
    private boolean isExternalScheme(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme.contains("http")) {
                return false;
            } else if (url.contains("api.whatsapp.com")) {
                return true;
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    private boolean isDeepLink(String url) {
        try {
            if(AppConstants.platform.equals("Shopify")) {
                URI uri = new URI(url);
                String hostName = uri.getHost();

                String storeUrl = AppConstants.storeUrl.replace("www.","");
                String linkHost = hostName.replace("www.","");

                if(storeUrl.contains(linkHost)&&(url.contains("/products/")||url.contains("/collections/"))){
                    return true;
                }

            } else  if(AppConstants.platform.equals("KartRocket")) {
                // Extract domain from URL using Uri class
                Uri uri = Uri.parse(url);
                String domain = uri.getAuthority();
                if(AppConstants.storeUrl.contains(domain) && !stopDeeplink && AppConfig.deepLinkEnabled && AppUtils.isDeepLinkUrl(url)) {
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private void openHome() {
        try {
            Intent intent = new Intent(BrowserActivity.this, HomeActivity.class);
            // CLEAR_TOP clears this activity as well only if HomeActivity is already in the task
            // below it. This method itself does not call finish.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * custom_css is read first and is required: if it is missing, the exception leaves all three
     * settings at their defaults. If only rules is missing, CSS and JS are set but no URL ever
     * matches.
     */
    private void loadWebConfig() {
        try {
            if (AppConfig.appSettings.has("webview")) {
                customCSS = AppConfig.appSettings.getJSONObject("webview").getString("custom_css");
                if(AppConfig.appSettings.getJSONObject("webview").has("custom_js")) {
                    customJS = AppConfig.appSettings.getJSONObject("webview").getString("custom_js");
                }
                String rules = AppConfig.appSettings.getJSONObject("webview").getString("rules");
                urlsToHideLoading = rules.split(",");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Plain substring matching against each rule in order; the first hit returns true. A null URL
     * throws inside the loop and gives false.
     */
    private boolean matchesRules(String url) {
        try {
            for (String rule : urlsToHideLoading) {
                if (url.contains(rule)) {
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Wraps the CSS in a style element appended to the page head. The callback then calls
     * showContent, which is what lifts the wheel on rule-matched pages. An exception calls
     * showContent directly, so the page is not left hidden.
     */
    private void injectCustomCss() {
        try {
            if (customCSS.length() == 0) return;
            String css = "(function() {"
                    + "var headElement = document.getElementsByTagName('head').item(0);"
                    + "var styleElement = document.createElement('style');"
                    + "styleElement.type = 'text/css';"
                    + "styleElement.innerHTML = '" + customCSS + "';"
                    + "headElement.appendChild(styleElement);"
                    + "return true;})()";
            if (popupWebView != null) {
                popupWebView.evaluateJavascript(css, this::onCssInjectedPopup);
            } else {
                webView.evaluateJavascript(css, this::onCssInjected);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showContent();
        }
    }

    /**
     * evaluateJavascript runs this callback on the UI thread, so it can change view visibility.
     * value is the script's result.
     */
    private void onCssInjectedPopup(String value) {
        Log.d("Javascript injected ", value);
        showContent();
    }

    private void onCssInjected(String value) {
        Log.d("Javascript injected ", value);
        showContent();
    }

    /**
     * Runs the configured script in the popup if one is open, otherwise in the main view.
     * onPageFinished calls this before the CSS injection, and the script's results are only
     * logged.
     */
    private void injectCustomJs() {
        try {
            if (customJS.length() == 0) return;
            if (popupWebView != null) {
                popupWebView.evaluateJavascript(customJS, BrowserActivity::logPopupJsResult);
            } else {
                webView.evaluateJavascript(customJS, BrowserActivity::logJsResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void logPopupJsResult(String value) {
        Log.d("Javascript injected ", value);
    }

    private static void logJsResult(String value) {
        Log.d("Javascript injected ", value);
    }

    /**
     * A separate instance is attached to each WebView, but every instance reads and writes the
     * activity's shared fields.
     */
    private class BrowserWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (isExternalScheme(url)) {
                    LinkNavigator.openExternalUrl(url, BrowserActivity.this);
                    pageLoadPending = true;
                    return true;
                } else if (isDeepLink(url)) {
                    LinkNavigator.openUri(new URI(url), context, BrowserActivity.this, "", "");
                    return true;
                } else {
                    // 处理特殊的网址
                    Uri uri = Uri.parse(url);
                    String domain = uri.getHost();
                    if(domain.contains("shopify.com")||domain.contains(host)) {
                        if (popupWebView != null) {
                            popupWebView.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                            webContainer.removeView(popupWebView);
                            popupWebView = null;
                        }
                        pageLoadPending = false;
                        return false;
                    }
                }
                if (!pageLoadPending) {
                    skipPageFinish = true;
                }
                pageLoadPending = false;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            try {
                pageLoadPending = false;
                if (url.equals(AppConstants.storeUrl) || url.equals(AppConstants.storeUrl + "/")) {
                    webView.stopLoading();
                    openHome();
                }
                if (AppConstants.platform.equals("KartRocket")
                        && url.contains("index.php?route=checkout/home")) {
                    openHome();
                }
                // Shopify: an account page reached after a login or register page returns home.
                if (AppConstants.platform.equals("Shopify")
                        && (url.equals(AppConstants.storeUrl + "/account") || url.equals(AppConstants.storeUrl + "account"))
                        && awaitingAccountPage) {
                    webView.stopLoading();
                    awaitingAccountPage = false;
                    openHome();
                }
                // On platforms other than "Shopify", payment result URLs under paymentSiteUrl end
                // this activity and open the native success or failure screen.
                if (!AppConstants.platform.equals("Shopify")) {
                    // Handle success url directly
                    if (url.contains(AppConstants.paymentSiteUrl + "/orders/success")) {
                        webView.stopLoading();
                        finish();
                        Intent intent = new Intent(BrowserActivity.this, OrderSuccessActivity.class);
                        startActivity(intent);
                    }
                    // Handle failure url directly
                    else if (url.contains(AppConstants.paymentSiteUrl + "/orders/failure")) {
                        webView.stopLoading();
                        finish();
                        Intent intent = new Intent(BrowserActivity.this, OrderFailureActivity.class);
                        startActivity(intent);
                    }
                }
                // Called last, so a page that was not redirected away gets the wheel or the bar
                // for its own URL.
                updateProgressVisibility(url);
                Log.d("URL loading started", url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            try {
                if (screenName.length() == 0) {
                    AppUtils.setToolbarTitle(BrowserActivity.this, view.getTitle());
                }
                if (!skipPageFinish) {
                    pageLoadPending = true;
                }
                if (pageLoadPending && !skipPageFinish) {
                    Log.d("URL loaded", url);
                    // Handle checkout callbacks
                    trackCheckout(url);
                    if (matchesRules(url)) {
                        injectCustomJs();
                        injectCustomCss();
                    } else {
                        showContent();
                    }
                } else {
                    skipPageFinish = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * On "Shopify", a login or register URL arms awaitingAccountPage, and a later URL
         * containing "/account", for example an addresses page, sends the user home. The checkout
         * success route clears the cart for any platform. returnToHome is set only after the cart
         * steps succeed, so an exception in them leaves back navigation unchanged.
         */
        private void trackCheckout(String url) {
            try {
                if (AppConstants.platform.equals("Shopify")) {
                    // Arm the guard when the customer visits any /account/login or /account/register URL.
                    if (url.contains("/account/login") || url.contains("/account/register")) {
                        awaitingAccountPage = true;
                    } else if (url.contains("/account") && awaitingAccountPage) {
                        awaitingAccountPage = false;
                        openHome();
                    }
                }
                if (url.contains("index.php?route=checkout/success")) {
                    try {
                        CartManager.clearCart(cartDb);
                        AnalyticsTracker.trackPurchase(AppConfig.getCheckout(), BrowserActivity.this);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else if (url.contains("thank_you") && url.contains("checkout") &&
                        AppConstants.platform.equals("Shopify")) {

                    try {
                        // With cart sync on, each checkout item is removed one at a time through
                        // CartManager; otherwise the local cart database is cleared in one step.
                        if (AppConfig.cartSyncEnabled) {
                            List<Product2> list = AppConfig.getCheckout().items;
                            for (int k = 0; k < list.size(); k++) {
                                CartManager.removeCartItem(list.get(k));
                            }
                        } else {
                            CartManager.clearCart(cartDb);
                        }
                        returnToHome = true;
                        Log.d("Checkout", "Checkout completed, cart cleared");
                        AnalyticsTracker.trackPurchase(AppConfig.getCheckout(), BrowserActivity.this);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // WebView holds the load until cancel is called, and each button answers the handler
            // once. A page with a certificate error never loads.
            AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
            builder.setMessage(R.string.ssl_cert_issue);
            builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            // The user must answer the dialog; either button cancels the load.
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * A new instance is also attached to each popup, so windows opened from a popup come back here
     * too.
     */
    private class BrowserChromeClient extends WebChromeClient {

        //For Android 5.0+
        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
            // Only one chooser can be pending. An older callback receives null so its page is not
            // left waiting. Request code 100 matches the branch in onActivityResult.
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
            }
            fileCallback = filePathCallback;

            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, 100);
            } catch (ActivityNotFoundException e) {
                fileCallback = null;
                Toast.makeText(BrowserActivity.this, getResources().getString(R.string.cannot_open_file_text), Toast.LENGTH_LONG).show();
                // Returning false tells the WebView that the callback will not be used, and
                // fileCallback was cleared above to match.
                return false;
            }
            return true;
        }

        @Override
        public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            try {
                String popupUrl = "";
                if (view != null) {
                    popupUrl = view.getUrl();
                }
                if (isExternalScheme(popupUrl)) {
                    LinkNavigator.openExternalUrl(popupUrl, BrowserActivity.this);
                } else {
                    popupWebView = new WebView(context);
                    popupWebView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    popupWebView.setVerticalScrollBarEnabled(false);
                    popupWebView.setHorizontalScrollBarEnabled(false);
                    popupWebView.getSettings().setJavaScriptEnabled(true);
                    popupWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                    popupWebView.getSettings().setAllowFileAccess(true);
                    popupWebView.getSettings().setAllowContentAccess(true);
                    popupWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        popupWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    }
                    popupWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                    // enable popups
                    popupWebView.getSettings().setDomStorageEnabled(true);
                    popupWebView.getSettings().setSupportMultipleWindows(true);
                    popupWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        popupWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    } else {
                        popupWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    popupWebView.setWebChromeClient(new BrowserChromeClient());
                    popupWebView.setWebViewClient(new BrowserWebViewClient());
                    popupWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    webContainer.addView(popupWebView);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(popupWebView);
                    resultMsg.sendToTarget();
                    Log.d("Popup Role started", "boom");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            Log.d("onCloseWindow", "called");
            super.onCloseWindow(window);
            closePopupWebView();
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (mProgressWheelLayout.getVisibility() == View.GONE) {
                if (progress < 100 && mProgressBar.getVisibility() == View.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mProgressBar.setProgress(progress);
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }

    }

}
