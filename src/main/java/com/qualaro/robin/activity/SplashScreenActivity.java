/*
 * Runs the launch screen and decides where the app opens. It reads a link from the launching
 * intent's data URI or "url" extra, or notification extras, and fetches store configuration when
 * online. It then runs the forced-update, subscription and auto-login steps before navigating.
 * Navigation happens only in proceedToNextScreen, once two gates are open: readyToProceed, set at
 * once or after the delay, and loginChecked, set in loginAndProceed. Whichever opens last triggers
 * the move, and navigated keeps it to one run. A Branch session started in onStart may deliver a
 * link later; it is opened directly if login was already checked.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualaro.boldsubscription.CurrencyLauncher;
import com.qualaro.boldsubscription.SubscriptionCheck;
import com.qualaro.carplus.R;
import com.qualaro.model.ActionItem;
import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.CustomerSession;
import com.qualaro.robin.database.CartDatabase;
import com.qualaro.robin.database.PreferenceStore;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.CartFetcher;
import com.qualaro.robin.network.CheckoutApi;
import com.qualaro.robin.network.ConfigLoader;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.utils.LinkNavigator;
import com.qualaro.utils.MyApplication;
import com.qualaro.widget.gridview.ProductAdapter;
import com.qualaro.widget.other.PopupHelper;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    FrameLayout parentLayout;
    RelativeLayout splashLayout;
    View popupView;
    /**
     * Parsed form of the incoming link. It stays null when there is no link or parsing fails, can
     * be replaced by a URL from the Branch listener, and is reset to null after it has been
     * opened.
     */
    URI deeplinkUri;
    Uri dataUri;
    String url;
    String notificationName;
    String notificationType;
    String notificationValue;
    /**
     * Public and static, so the raw link string of the latest linked launch stays readable after
     * this activity is gone.
     */
    public static String currentUrl = "";
    String query;
    String uriString = "";
    String ogTitle = "";
    /**
     * True only when the activity was launched with a "name" extra and no link;
     * proceedToNextScreen then builds an ActionItem from the notification extras.
     */
    boolean notificationPending = false;

    /**
     * Gate set by loginAndProceed before any login request is sent; both onDelayElapsed and the
     * Branch listener check it before navigating.
     */
    boolean loginChecked = false;
    /**
     * Gate for the minimum splash time: set immediately when no delay is configured, otherwise
     * when the posted delay fires.
     */
    boolean  readyToProceed = false;
    /**
     * Set on the first successful pass through proceedToNextScreen, so later callers return
     * without navigating twice.
     */
    boolean navigated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        loadSplashBackground();

        if (!AppConstants.previewApp) AppUtils.logKeyHashes(this);
        // The extra defaults to true, so a preview build always redirects to PreviewActivity
        // unless the caller explicitly passes preview=false.
        boolean preview = getIntent().getBooleanExtra("preview", true);
        if (AppConstants.previewApp && preview) {
            Intent previewIntent = new Intent(this, PreviewActivity.class);
            previewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            previewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            previewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(previewIntent);
            return;
        }

        parentLayout = findViewById(R.id.parent_layout);
        splashLayout = findViewById(R.id.splashscreen_layout);
        // Hides the parent layout's foreground overlay by making it fully transparent.
        parentLayout.getForeground().setAlpha(0);
        popupView = findViewById(R.id.popup_view);

        dataUri = getIntent().getData();
        url = getIntent().getStringExtra("url");
        notificationName = getIntent().getStringExtra("name");
        notificationType = getIntent().getStringExtra("type");
        notificationValue = getIntent().getStringExtra("value");

        // A link takes precedence over notification extras, and the intent's data URI takes
        // precedence over the "url" extra when both are present.
        if (dataUri != null || url != null) {
            uriString = dataUri != null ? dataUri.toString() : url;
            currentUrl =  uriString;
            deeplinkUri = null;
            try {
                deeplinkUri = new URI(uriString);
                if (deeplinkUri.getQuery() != null) query = deeplinkUri.getQuery();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        else if (notificationName != null) {
            deeplinkUri = null ;
            try {
                // Only the flag is set here; the name, type and value extras were already stored
                // above and are read at navigation time.
                notificationPending = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (AppUtils.isNetworkConnected(this)) {
            // Any positive splashDelay selects the delayed path, but scheduleDelayedStart always
            // waits a fixed 2000 ms, so a value of 5 also yields a two-second wait.
            if(AppConstants.splashDelay > 0){
               scheduleDelayedStart();
            }else{
                readyToProceed = true;
            }
            LanguageUtils.loadTranslations();

            // Fetch configuration from API
         ApiClient.fetchConfig( new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    handleConfigResponse(response);
                    loadBannerImage();
                }

                @Override
                public void onFailure(String error) {
                    showInvalidStoreError();
                }
            });
        } else {
            // When offline, no configuration is fetched and loginChecked is never set, so the
            // screen stays on the warning popup and never navigates on its own.
            scheduleNoInternetPopup();
        }

        try {
            // The cart database is created on the application singleton whether or not the device
            // is online. An IOException is only logged.
            MyApplication.getInstance().cartDatabase = new CartDatabase(this);
            MyApplication.getInstance().cartDatabase.createDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Product grid images are sized to half the screen width; for example, a
            // 1080-pixel-wide display gives 540.
            ProductAdapter.imageScale = size.x / 2;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        // Stores the newest intent so that onStart hands its data to Branch. Fields read in
        // onCreate are not refreshed from it.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppConstants.lifecycleKey.length();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppConstants.lifecycleKey.length();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Starts a Branch session with the current intent data on every start when Branch is
            // enabled from configuration.
            if (AppConfig.branchEnabled) {
                Intent intent = getIntent();
                initBranchSession(intent.getData());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the splash background only if its ImageView is visible. It is resized to the screen
     * size with onlyScaleDown, so a smaller image is not enlarged.
     */
    void loadSplashBackground() {
        try {
            ImageView bgImageView = findViewById(R.id.bg_splash_imageview);
            if (bgImageView.getVisibility() == View.VISIBLE) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int targetWidth = displayMetrics.widthPixels;
                int targetHeight = displayMetrics.heightPixels;
                ImageLoader.with(this)
                        .load(R.drawable.bg_splash)
                        .resize(targetWidth, targetHeight)
                        .onlyScaleDown()
                        .into(bgImageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleDelayedStart() {
        // The Handler is created on the thread that runs onCreate, so onDelayElapsed runs on the
        // main thread after two seconds.
        new android.os.Handler().postDelayed(() -> onDelayElapsed(), 2000);
    }

    /**
     * Opens the delay gate. If login has already been checked, this call navigates; otherwise the
     * later call from loginAndProceed does.
     */
    private void onDelayElapsed() {
        readyToProceed = true;
        if (!navigated && loginChecked) {
            proceedToNextScreen();
        }
    }

    /**
     * Load banner image asynchronously
     */
    private void loadBannerImage() {
        try {
            // This ImageView is never added to the layout. It only serves as a load target so the
            // finished drawable can be cached in AppConfig.bannerDrawable; load errors are
            // ignored.
            ImageView bannerImageView = new ImageView(this);
            String imageUrl = AppConfig.bannerImageUrl;

            // An empty banner URL skips the download, and bannerDrawable is left unchanged.
            if (imageUrl.length() > 0) {
                ImageLoader.with(this)
                        .load(imageUrl)
                        .placeholder(R.color.p_transparent)
                        .into(bannerImageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        AppConfig.bannerDrawable = bannerImageView.getDrawable();
                    }

                    @Override
                    public void onError(Exception e) {}
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Process configuration response from API
     * @param response JSON configuration response
     */
    private void handleConfigResponse(JSONObject response) {
        // Steps run in order: parse, store-active check, forced-update check, optional
        // subscription dialog, then login. Each failing step stops the chain before login is
        // reached.
        boolean success = ConfigLoader.parse(response, this);

        if (success) {
            if (AppConstants.storeActive) {
                // Check if update is required
                if (checkForcedUpdate()) return;

                // When a subscription check is required, login waits for the dialog: proceeding
                // continues to login, and cancelling closes the app screen.
                if(AppConfig.subscriptionCheckEnabled){
                    if(SubscriptionCheck.isRequired()) {
                        SubscriptionCheck.with(this,this)
                                .setListener(new SubscriptionCheck.Listener() {
                                    @Override
                                    public void onProceed() {
                                        loginAndProceed();
                                    }

                                    @Override
                                    public void onCancel() {
                                        finish();
                                    }
                                })
                                .show();
                        return;

                    }
                }

                loginAndProceed();
            } else {
                scheduleMaintenancePopup();
            }
        } else {
            showInvalidStoreError();
        }
    }

    /**
     * Check forced update requirement
     * @return true if forced update is required
     */
    private boolean checkForcedUpdate() {
        try {
            // Compares the installed versionCode with settings.forcedupdate.minVersion. For
            // example, an installed 41 against a minimum of 42 shows the popup and returns true,
            // while 42 returns false.
            int currentVersionCode = getPackageManager()
                    .getPackageInfo(getPackageName(), 0)
                    .versionCode;

            // Check if forced update is enabled and version is outdated
            if (AppConstants.forcedUpdateEnabled &&
                    !AppConstants.previewApp &&
                    currentVersionCode < AppConfig.settings
                            .getJSONObject("forcedupdate")
                            .getInt("minVersion")) {

                // Show update popup
                PopupHelper popup = new PopupHelper();
                // The popup blocks startup, because returning true stops handleConfigResponse
                // before login, so loginChecked is never set.
                popup.showOptionalTitlePopup(
                        this,
                        getResources().getString(R.string.popup_title_message),
                        AppConfig.settings.getJSONObject("forcedupdate").getString("message")
                );

                // Set callback
                popup.setCallback(new PopupHelper.PopupCallback() {
                    @Override
                    public void onOk() {
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id="
                                        + AppConstants.packageName)
                        );
                        // Opens the store listing for this package. The splash screen itself stays
                        // where it is.
                        startActivity(intent);
                    }

                    @Override
                    public void onCancel() {}
                });

                popup.setListener(new PopupHelper.PopupListener() {}); // Empty for this case
                return true;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing "forcedupdate" object or key throws a JSONException, which is caught here, so
        // startup continues as if no update were required.
        return false;
    }

    /**
     * Handle login and proceed to next screen
     */
    private void loginAndProceed() {
        try {
            // Languages are initialised for both the application context and this activity before
            // any navigation uses them.
            LanguageUtils.initLanguages(getApplicationContext());
            LanguageUtils.initLanguages(this);
            CurrencyLauncher.launch();

            // Set before any network login. If the delay has already elapsed, or elapses while the
            // login request is in flight, navigation can happen before the login response arrives.
            loginChecked = true;
            // Skip auto-login when it is disabled
            if (!AppConfig.autoLoginEnabled) {
                proceedToNextScreen();
                return;
            }

            // Handle Shopify platform
            if (AppConstants.platform.equals("Shopify")) {
                CheckoutApi.initCheckout(new ApiCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        proceedToNextScreen();
                        CartFetcher.fetchCart(SplashScreenActivity.this);

                    }

                    @Override
                    public void onFailure(String error) {
                        proceedToNextScreen();
                    }
                });
                return;
            }

            // Handle other platforms - check saved credentials
            JSONObject loginData = new JSONObject();
            try {
                String savedEmail = PreferenceStore.getString("CustomerEmailPrefs");
                String savedPassword = PreferenceStore.getString("CustomerPassword");

                // No saved credentials - proceed as guest
                if (savedEmail.length() == 0 || savedPassword.length() == 0) {
                    proceedToNextScreen();
                    return;
                }

                // Prepare login request
                loginData.put("email", savedEmail);
                loginData.put("password", savedPassword);
                loginData.put("appid", AppConstants.appId);
            } catch (Exception e) {
                // If building the request fails, the error is only logged and the possibly
                // incomplete loginData is still posted below.
                e.printStackTrace();
            }

            // Attempt login with saved credentials
            try {
                ApiClient.post(
                        AppConstants.apiBaseUrl + "/v1/login",
                           loginData,
                        new ApiCallback<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                try {
                                    // A failure while storing the customer session is only logged;
                                    // navigation continues either way.
                                    CustomerSession.update(response);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                proceedToNextScreen();
                            }

                            @Override
                            public void onFailure(String error) {
                                // Proceed even if login fails
                                proceedToNextScreen();
                            }
                        }
                );
            } catch (Exception e) {
                e.printStackTrace();
                proceedToNextScreen(); // Always proceed
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Navigate to appropriate next screen based on deeplink/notification
     */
    private void proceedToNextScreen() {
        // Returns until the delay gate is open, and after the first navigation. Calls made before
        // the delay elapses are picked up later by onDelayElapsed.
        if (!readyToProceed || navigated) return;
        // Marked before navigating so that a concurrent second caller, such as a late login
        // callback, returns above.
        navigated = true;

        // Apply saved locale
        LanguageUtils.applySelectedLocale(this);

        try {
            // Requires both a raw link from the intent and a successfully parsed URI. A URI set
            // only by the Branch listener is therefore not used here unless the intent also
            // carried a link.
            boolean hasDeeplinkData =
                    (dataUri != null || url != null) && deeplinkUri != null;

            if (hasDeeplinkData) {
                String deeplinkHost = deeplinkUri.getHost();

                // Branch links are handed to HomeActivity as intent data, after a new Branch
                // session is started with the same URI, and the task is cleared. This branch does
                // not call finish.
                if (deeplinkHost.contains("app.link")
                        || deeplinkHost.contains("test-app.link")) {
                    // Handle Branch.io deeplink
                    initBranchSession(dataUri);

                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.setData(dataUri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                } else {
                    // Handle regular deeplink
                    LinkNavigator.openUri(deeplinkUri, this, this, "Deeplink", ogTitle);
                    finish();
                    deeplinkUri = null;
                }

            } else if (notificationPending) {
                // Handle push notification
                ActionItem actionItem = new ActionItem();
                actionItem.setTitle(notificationName);
                actionItem.setType(notificationType);
                actionItem.setValue(notificationValue);

                // The notification's name, type and value become an ActionItem, which
                // LinkNavigator opens as a "Notification" source before the splash screen
                // finishes.
                LinkNavigator.openAction(this, this, actionItem, "Notification");
                finish();

            } else {
                // Default home navigation
                LinkNavigator.openHome(this, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initBranchSession(Uri uri) {
        try {
            Branch.getInstance(getApplicationContext())
                    .initSession(new Branch.BranchReferralInitListener() {
                        @Override
                        public void onInitFinished(JSONObject referringParams,
                                                   BranchError error) {
                            Log.d("BRANCH", "Init finished");
                            if (error == null) {
                                try {
                                    // Only sessions opened from a Branch link change deeplinkUri.
                                    // "app_url" is preferred, with "$canonical_url" as the
                                    // fallback.
                                    if (referringParams.getBoolean("+clicked_branch_link")) {

                                        // Extract deeplink URL
                                        if (referringParams.has("app_url")) {
                                            deeplinkUri = new URI(
                                                    referringParams.getString("app_url")
                                            );
                                        } else if (referringParams.has("$canonical_url")) {
                                            deeplinkUri = new URI(
                                                    referringParams.getString("$canonical_url")
                                            );
                                        }

                                        // If "$og_title" is absent, getString throws, the catch
                                        // below logs the error, and the navigation step that
                                        // follows is skipped.
                                        ogTitle = referringParams.getString("$og_title");

                                        // Navigate if login already checked
                                        if (loginChecked) {
                                            Log.i("BRANCH SDK", "Delayed deeplinking done");
                                            LinkNavigator.openUri(deeplinkUri, SplashScreenActivity.this, SplashScreenActivity.this, "Deeplink", ogTitle);
                                            deeplinkUri = null;
                                            finish();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.i("BRANCH SDK", error.getMessage());
                            }
                        }
                    }, uri, this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void scheduleMaintenancePopup() {
        // Waits 200 ms before showing the maintenance warning. In this state navigation never
        // happens, because login is not attempted.
        new android.os.Handler().postDelayed(() -> showMaintenancePopup(), 200);
    }

    private void showMaintenancePopup() {
        new PopupHelper().showBasicPopup(
                this,
                getResources().getString(R.string.popup_title_warning),
                getResources().getString(R.string.maintanence_message),
                true
        );
    }

    private void scheduleNoInternetPopup() {
        // Waits 200 ms before showing the no-internet warning shown by the offline path of
        // onCreate.
        new android.os.Handler().postDelayed(() -> showNoInternetPopup(), 200);
    }

    private void showNoInternetPopup() {
        new PopupHelper().showBasicPopup(
                this,
                getResources().getString(R.string.popup_title_warning),
                getResources().getString(R.string.internet_unavailable_message),
                true
        );
    }

    /**
     * Shared by a failed configuration request and a failed parse. It shows a long toast, returns
     * preview builds to PreviewActivity, and always finishes.
     */
    private void showInvalidStoreError() {
        Toast.makeText(
                this,
                getResources().getString(R.string.enter_valid_storeid_message),
                Toast.LENGTH_LONG
        ).show();

      if(AppConstants.previewApp)   startActivity(new Intent(this,PreviewActivity.class));

                finish();
    }
}
