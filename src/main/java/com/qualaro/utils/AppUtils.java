/*
 * Static helpers shared by the screens, covering pixel and device checks, window and toolbar
 * setup, list sizing, text and URL handling, Shopify id decoding and the stored pincode. Most are
 * stateless. The toolbar helpers expect a layout that holds R.id.toolbar and
 * text_view_toolbar_title. The cart badge reads the cart database held by MyApplication. The
 * placeholder helpers share one Random.
 */
package com.qualaro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.qualaro.robin.database.PreferenceStore;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Random;

/**
 * Static helpers shared by the screens.
 */
public class AppUtils {
    /**
     * These are colour resource ids, not colour values; getBackgroundDrawable resolves them
     * through ContextCompat.
     */
    private static final int[] PLACEHOLDER_COLORS = {R.color.store_placeholder_1, R.color.store_placeholder_2,
            R.color.store_placeholder_3, R.color.store_placeholder_4};
    /**
     * One Random is shared, so repeated calls draw from the same generator instead of creating a
     * new one each time.
     */
    private static final Random random = new Random();

    public static int dpToPx(double dp) {
        // Uses the system display density, so no Context is needed. For example, 4 dp at density
        // 2.75 gives 11 px after rounding.
        return (int) Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout, so both large and xlarge screens count as
        // tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which reads as not connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra data; the check rests only on whether NameNotFoundException
            // is thrown.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Logs the base64 SHA-1 hashes of the app's signing keys (the key hash Facebook login asks for).
    public static void logKeyHashes(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return;
            }
            for (Signature signature : info.signatures) {
                // A fresh digest is made for each signature, and a failure at any step is only
                // logged.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash", Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setStatusBarColor(Activity activity, int color) {
        // Below Lollipop the method does nothing, since Window.setStatusBarColor first exists
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The window must draw the system bar backgrounds itself for the status bar colour to
            // take effect.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(color);
        }
    }

    // Makes the layout's R.id.toolbar the action bar, with a back arrow that closes the screen.
    public static void setupToolbar(final Activity activity) {
        // Any failure, such as a missing toolbar view or an activity that is not an
        // AppCompatActivity, is logged, and the screen carries on without an action bar.
        try {
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbar.setNavigationOnClickListener(v -> activity.onBackPressed());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setupToolbarWithTitle(Activity activity, String title) {
        setupToolbar(activity);
        setToolbarTitle(activity, title);
    }

    // The title goes in the toolbar's title view (text_view_toolbar_title) and is the activity title.
    public static void setToolbarTitle(Activity activity, String title) {
        // setTitle runs even when the layout lacks the custom title view, so the activity title is
        // always updated.
        activity.setTitle(title);
        TextView titleView = activity.findViewById(R.id.text_view_toolbar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Shows the number of cart lines on the toolbar's cart badge (R.id.cart_badge); no lines hide it.
    public static void updateCartBadge(Context context, Activity activity) {
        // Screens without a badge view return early.
        TextView badge = activity.findViewById(R.id.cart_badge);
        if (badge == null) {
            return;
        }
        // The count is read fresh on each call from the cart table of the shared database.
        long count = DatabaseUtils.queryNumEntries(MyApplication.getInstance().cartDatabase.getReadableDatabase(), "cart");
        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    // A colour resource for image placeholders, picked at random.
    public static int randomPlaceholderColor() {
        // The bound is the array length, so any of the four colours can come out.
        return PLACEHOLDER_COLORS[random.nextInt(PLACEHOLDER_COLORS.length)];
    }

    public static Drawable getBackgroundDrawable(Context context, boolean hidePlaceholderColor) {
        // A transparent drawable lets callers switch off the placeholder colour while still
        // getting a drawable.
        if (hidePlaceholderColor) {
            return new ColorDrawable(Color.TRANSPARENT);
        }
        return new ColorDrawable(ContextCompat.getColor(context, randomPlaceholderColor()));
    }

    // Sets a ListView's height to the sum of its rows, so it can sit inside a scroll view.
    public static void fitListViewHeight(ListView listView) {
        // With an unspecified width each row takes its natural width, so long text is measured
        // unwrapped and may give a shorter height than the laid-out list needs.
        fitListViewHeight(listView, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    // As fitListViewHeight, with the rows measured at the list's width (screen width before layout),
    // so wrapped text counts.
    public static void fitListViewHeightFixedWidth(ListView listView) {
        // getWidth is 0 before the first layout, so the screen width serves as the upper bound
        // until then.
        int width = listView.getWidth() > 0 ? listView.getWidth() : Resources.getSystem().getDisplayMetrics().widthPixels;
        fitListViewHeight(listView, View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST));
    }

    private static void fitListViewHeight(ListView listView, int widthSpec) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no convert view, so this costs one getView call per
            // item and suits short lists.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows. For example, three rows of 100 px with 2 px dividers
        // give 300 + 2*2 = 304 px, and an empty adapter gives 0.
        params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static void resetListViewHeight(ListView listView) {
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Undoes a fit so the list sizes itself from its content again.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        listView.setLayoutParams(params);
    }

    public static boolean isValidEmail(CharSequence email) {
        // Empty or null text fails before the pattern is run.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String stripHtml(String text) {
        // Strips anything between angle brackets; entities such as &amp; are left as they are.
        return text.replaceAll("<[^>]*>", "").trim();
    }

    // URL-encodes a value for a query string.
    public static String encode(String value) {
        try {
            // Form-style encoding, so a space becomes "+". If encoding throws, the raw value is
            // returned.
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return value;
        }
    }

    // "gid://shopify/ProductVariant/123" in base64 gives "123"; other ids come back unchanged.
    public static String decodeProductVariantId(String variantId) {
        return decodeShopifyId(variantId, "gid://shopify/ProductVariant/");
    }

    public static String decodeCustomerId(String customerId) {
        return decodeShopifyId(customerId, "gid://shopify/Customer/");
    }

    /**
     * The id is decoded as base64 and the part after the prefix is returned. Invalid base64 ends
     * in the catch, and decoded text without the prefix falls through as well, so both cases
     * return the input unchanged.
     */
    private static String decodeShopifyId(String id, String prefix) {
        try {
            String text = new String(Base64.decode(id, Base64.DEFAULT), "UTF-8");
            if (text.startsWith(prefix)) {
                return text.substring(prefix.length());
            }
        } catch (Exception e) {
            // not base64: a plain id
        }
        return id;
    }

    public static void savePincode(Context context, String pincode) {
        // Stored under the key "pincode" in PreferenceStore, and getPincode reads the same key.
        PreferenceStore.putString("pincode", pincode);
    }

    public static String getPincode(Context context) {
        return PreferenceStore.getString("pincode");
    }

    // Account, cart, checkout and order pages are per shopper and always load live in the browser.
    public static boolean isUrlCacheable(String url) {
        // Lower-cased first so "/Cart" and "/cart" match alike; the route= checks cover pages
        // routed through the query string.
        String u = url.toLowerCase();
        return !(u.contains("/account") || u.contains("/cart") || u.contains("/checkout") || u.contains("/orders")
                || u.contains("route=account") || u.contains("route=checkout"));
    }

    // A store page the app shows natively: a path naming a page (its last part is the handle).
    public static boolean isDeepLinkUrl(String url) {
        String path = Uri.parse(url).getPath();
        // A path of only slashes, a .php script or a per-shopper page is not a deep link. For
        // example, /products/red-mat qualifies and /index.php does not.
        return path != null && path.replace("/", "").length() > 0 && !path.endsWith(".php") && isUrlCacheable(url);
    }
}
