/*
 * Shows either an HTML string or a remote URL in a WebView, under a toolbar whose title and
 * visibility come from intent extras. Every link the page tries to follow is handed to
 * LinkNavigator, and the WebView itself never navigates. For URL loads, after_load_js is run when
 * a page finishes and again every two seconds. The loop stops once the page logs
 * "vjr_webview_loaded" to the console; that message also runs after_inject_js and reveals the
 * page. A "vjr_webview_closed" console message finishes the activity.
 */
package com.qualaro.robin.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.carplus.R;
import com.qualaro.model.AppConfig;
import com.qualaro.model.User;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LinkNavigator;
import com.qualaro.widget.other.FontTextView;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class HTMLActivity extends AppCompatActivity {

	private WebView webView ;
	String title = "";
	FrameLayout progressLayout;
	/**
	 * Script injected after each page finish and retried until pageLoaded is true; read only when
	 * a "url" extra is present.
	 */
	String afterLoadJs = "";
	/**
	 * Script run once the page reports it has loaded; it may instead be moved into afterLoadJs
	 * when that one is empty.
	 */
	String afterInjectJs = "";
	Boolean progressEnabled = false;
	/**
	 * Stops the afterLoadJs retry loop once true; set by the "vjr_webview_loaded" console message
	 * and by onDestroy.
	 */
	Boolean pageLoaded = false;
	Boolean hideTitlebar = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.blog_article_activity);

		webView = findViewById(R.id.webview);
		progressLayout = findViewById(R.id.progress_wheel_layout);
		ProgressWheel progressWheel = findViewById(R.id.progress_wheel);
		progressWheel.setBarColor(Color.parseColor(com.qualaro.model.AppConstants.accentColor));
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setDomStorageEnabled(true);

		webView.getSettings().setUseWideViewPort(false);

		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(true);
		webView.getSettings().setAllowContentAccess(true);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

		webView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
		String ua = webView.getSettings().getUserAgentString();
		// replaceAll treats "wv" as a pattern and removes every occurrence anywhere in the user
		// agent string, not only a standalone token.
		ua = ua.replaceAll("wv","");
		webView.getSettings().setUserAgentString(ua);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		}

		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		String data = "";
		String url = "";
		title = "";

		try {
			// The html extra wins: if both are given, the URL and its scripts are still read but
			// never loaded.
			if (getIntent().hasExtra("html")) {
				data = getIntent().getStringExtra("html");
			}

			if (getIntent().hasExtra("url")) {
				url = getIntent().getStringExtra("url");

				afterLoadJs = getIntent().getStringExtra("after_load_js");
				afterInjectJs = getIntent().getStringExtra("after_inject_js");

				if(afterLoadJs == null){
					afterLoadJs = "";
				}

				if(afterInjectJs == null){
					afterInjectJs = "";
				}

				// Strips these exact postMessage calls from the scripts. The load and close
				// signals are detected instead as console messages with the same text in
				// onConsoleMessage.
				afterLoadJs = afterLoadJs.replace("window.webkit.messageHandlers.logging.postMessage('vjr_webview_loaded');", "");
				afterInjectJs = afterInjectJs.replace("window.webkit.messageHandlers.logging.postMessage('vjr_webview_closed');", "");

			}

			title = getIntent().getStringExtra("title");
			progressEnabled = getIntent().getBooleanExtra("progresswheel_enabled",false);
			hideTitlebar = getIntent().getBooleanExtra("hide_titlebar",false);
		}catch(Exception e){
			e.printStackTrace();
		}

		setupToolbar();

		if (data.length() > 0) {
			webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
		}else if (url.length() > 0){
			Map<String, String> headers = new HashMap<String, String>();
			try {
				// Only on the Shopify platform with a signed-in user is the customer access token
				// sent, and only as a header on this initial request.
				if(com.qualaro.model.AppConstants.platform.equals("Shopify")) {
					if(User.getCurrentUser() != null) {
						String customerToken = User.getCurrentUser().accessToken;
						headers.put("X-Shopify-Customer-Access-Token", customerToken);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			webView.loadUrl(url, headers);
		}else{
			// With neither html nor url, the screen stays blank with just the toolbar: no progress
			// state is set and no WebView clients are installed.
			return;
		}


		// When enabled, the page stays hidden until the "vjr_webview_loaded" message arrives or an
		// error in injectAfterLoadJs calls hideProgress.
		if(progressEnabled){
			showProgress();
		}else{
			hideProgress();
		}

		webView.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {

					// URI.create throws on a malformed URL; the catch only logs, and returning
					// true means the link is then silently ignored.
					LinkNavigator.openUri(URI.create(url), HTMLActivity.this, HTMLActivity.this, "Product Description", "");
			}catch(Exception e){
				e.printStackTrace();
			}
				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				try {
					// This overload is only invoked on Lollipop and later, so the version check
					// always passes; a URISyntaxException is caught the same way.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					LinkNavigator.openUri(new URI(request.getUrl().toString()), HTMLActivity.this, HTMLActivity.this, "Product Description", "");
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String reqURL) {

				// Runs on every page finish, so a page that navigates internally re-enters the
				// retry loop only while pageLoaded is still false.
				injectAfterLoadJs();
				super.onPageFinished(view, reqURL);
			}

			@Override
			public void onReceivedSslError(WebView webView, final SslErrorHandler handler, SslError err){
				// A page with a certificate problem never loads: either button cancels it
				DialogInterface.OnClickListener OKListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						handler.cancel();
					}
				};

				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						handler.cancel();
					}
				};
				AlertDialog.Builder dialogBuilder;
				dialogBuilder = new AlertDialog.Builder(HTMLActivity.this);
				dialogBuilder.setMessage(R.string.ssl_cert_issue);
				dialogBuilder.setPositiveButton("CONTINUE", OKListener);
				dialogBuilder.setNegativeButton("CANCEL", cancelListener);
				dialogBuilder.show();
			}
		});

		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onConsoleMessage(ConsoleMessage cmsg) {
                try {
                    String msg = cmsg.message();

                    // Case-insensitive: the flag set here ends the retry loop, then the
                    // post-inject script runs and the page is revealed.
                    if (msg.equalsIgnoreCase("vjr_webview_loaded")) {
                        pageLoaded = true;
                        injectPostInjectJs();
                        hideProgress();
                    } else if (msg.equalsIgnoreCase("vjr_webview_closed")) {
                        finish();
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }
				return super.onConsoleMessage(cmsg);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (webView != null) {
				webView.onResume();
				webView.resumeTimers();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			webView.onPause();
			pauseWebView();
			webView.pauseTimers();
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		try {
			// Any retry still queued on the main looper sees this flag and returns early instead
			// of calling into the destroyed WebView.
			pageLoaded = true;
			webView.destroy();
		}catch(Exception e){
			e.printStackTrace();
		}

		super.onDestroy();
	}

	private void pauseWebView(){
		try{
			// Calls WebView.onPause through reflection; any failure is only logged.
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Receives the result of afterLoadJs and discards it.
	 */
	private static void onJsResult(String s){

	}

	private void showProgress(){
		try {
			webView.setVisibility(View.INVISIBLE);
			progressLayout.setVisibility(View.VISIBLE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void hideProgress(){
		try {
			progressLayout.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void injectAfterLoadJs(){
		try {
			if(pageLoaded){
				Log.d("HTML Activity", "Loaded");
				return;
			}

			if(afterLoadJs == null){
				hideProgress();
				return;
			}else{
				// With only an after-inject script, that script becomes the load script and is
				// cleared from afterInjectJs. It then runs on every retry, and injectPostInjectJs
				// later does nothing.
				if(afterLoadJs.length() == 0 && afterInjectJs.length() > 0){
					afterLoadJs = afterInjectJs;
					afterInjectJs = "";
				}
			}
			webView.evaluateJavascript(afterLoadJs, s -> HTMLActivity.onJsResult(s));

			// Keep injecting until the page reports that it has loaded
			final Handler handler = new Handler(Looper.getMainLooper());
			// Each pass schedules the next one; the chain ends only when pageLoaded becomes true
			// or an exception lands in the catch below.
			handler.postDelayed(() -> {
				retryAfterLoadJs();
			}, 2000);
		}catch(Exception e){
			e.printStackTrace();
			hideProgress();
		}
	}

	private void retryAfterLoadJs(){
		Log.d("HTML Activity", "Retrying");
		injectAfterLoadJs();
	}

	/**
	 * Runs at most the after-inject script as it stands when the load message arrives; null or
	 * empty means nothing is evaluated.
	 */
	private void injectPostInjectJs(){
		try {
			if(afterInjectJs == null){
				return;
			}

			if(afterInjectJs.length() == 0){
				return;
			}
			webView.evaluateJavascript(afterInjectJs, s -> HTMLActivity.logInjected(s));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private static void logInjected(String s){
		try {
			Log.d("HTML Activity", "Injected Post Inject JS");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void setupToolbar(){
		Toolbar toolBar = findViewById(R.id.toolbar);

		// Read from the "hide_titlebar" extra in onCreate, which must run before this method.
		if(hideTitlebar){
			toolBar.setVisibility(View.GONE);
		}else{
			toolBar.setVisibility(View.VISIBLE);
		}

		final FontTextView titleTextView = findViewById(R.id.text_view_toolbar_title);
		try {
			setSupportActionBar(toolBar);
			titleTextView.setText(title);
			titleTextView.setTextColor(getResources().getColor(R.color.primary_text_color));
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}catch(Exception e){
			e.printStackTrace();
		}

		// The close icon calls onBackPressed, which returns to the previous screen instead of
		// navigating back within the WebView.
		toolBar.setNavigationIcon(R.mipmap.ic_close_small);
		toolBar.setNavigationOnClickListener(new View.OnClickListener() {
											  @Override
											  public void onClick(View v) {
												  onBackPressed();
											  }
										 });

		AppUtils.setStatusBarColor(this, Color.parseColor(com.qualaro.model.AppConstants.themeColor));
	}
}
