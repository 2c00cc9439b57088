/*
 * Wraps a WebView whose address and options travel in the argument Bundle, so they survive the
 * fragment being recreated. onCreateView loads the url with JavaScript and DOM storage enabled and
 * a plain WebViewClient, which keeps link taps inside the view. The activity's back handling goes
 * through isAtHome, which walks back through the WebView's history before it reports the home
 * flag.
 */
package com.qualaro.robin.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.qualaro.carplus.R;

/**
 * Shows a home page that is a web page. With showControls a bar of back, forward and reload
 * buttons sits under the page.
 */
public class BrowserFragment extends Fragment {

    /**
     * Set in onCreateView. It is null before the view exists, which isAtHome checks.
     */
    private WebView webView;

    /**
     * home is the answer isAtHome gives once the WebView has no history left.
     */
    public static BrowserFragment newInstance(String url, boolean showControls, boolean home) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("showControls", showControls);
        args.putBoolean("home", home);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browser, container, false);
        webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString("url"));

        LinearLayout controls = view.findViewById(R.id.browser_controls);
        // Without controls the bar is set to GONE, so it takes no space and the page fills the
        // view.
        if (getArguments().getBoolean("showControls")) {
            controls.setVisibility(View.VISIBLE);
            view.findViewById(R.id.browser_back).setOnClickListener(v -> webView.goBack());
            view.findViewById(R.id.browser_forward).setOnClickListener(v -> webView.goForward());
            view.findViewById(R.id.browser_reload).setOnClickListener(v -> webView.reload());
        } else {
            controls.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Back press from the activity: true when the home page itself is shown; otherwise the
     * WebView goes back one page and false is returned.
     */
    public boolean isAtHome() {
        // Each call goes back at most one page. Only when history is empty does the home flag
        // decide, so false means either that a page was popped or that this is not the home page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return false;
        }
        return getArguments().getBoolean("home");
    }
}
