/*
 * Shows web content full-screen in a transparent, title-less dialog whose WebView routes
 * custom-scheme and external links, reports the dialog's outcome to the CapClient singleton, and
 * pushes a JSON map of SDK parameters into the page. The constructor builds the window and WebView
 * before configuring settings, and DialogWebViewClient then drives the flow. Page start shows a
 * spinner added straight to the WindowManager. Page finish hides it, marks the page loaded and
 * calls the page's onSetInitValue function. Content with the fingerprint tag skips init values and
 * reports dismissal through a separate callback.
 */
package webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import app.support.CapLogger;
import app.support.JsonUtil;
import cap.client.CapClient;
import cap.client.CapClientConstants;

public class CapWebViewDialog extends Dialog {

	private WebView webView;
	private ProgressBar progressBar = null;
	
	/**
	 * Identifies the content in CapClient callbacks; when it equals FINGERPRINT_TAG, no init
	 * values or link status changes are sent.
	 */
	private String contentId;
	private Context context;
	/**
	 * When false, showProgressBar and hideProgressBar return at once, so no spinner is ever added.
	 */
	private boolean showProgress = true;
	/**
	 * Set on the first onPageFinished and never cleared; until then the back key closes the dialog
	 * with resultCode -3 instead of navigating back.
	 */
	private boolean pageLoaded = false;
	/**
	 * Passed to onContentViewDismissed; starts at 0 and is overwritten with -2 on a load error of
	 * the main url or -3 on back before loading finishes.
	 */
	private int resultCode = 0;
	/**
	 * Filled once in the constructor from the SDK params and left empty in fingerprint mode;
	 * serialized to JSON for the page.
	 */
	private Map<String, Object> initValues = new HashMap<String, Object>();
	
	public static String FINGERPRINT_TAG = "SDKINTERNAL-FINGERPRINT-GETTER";
	
	/**
	 * Set by loadUrl; onReceivedError compares failing URLs against it so that only errors of this
	 * page close the dialog.
	 */
	public String url = "";

	/**
	 * setupWebView must run before the settings are read because it creates webView. The owner
	 * activity is set only for Activity contexts, and spinner and script calls need it to reach
	 * the UI thread.
	 */
	public CapWebViewDialog(Context context, String contentId, boolean showProgress) {
		super(context);
		this.contentId = contentId;
		this.showProgress = showProgress;
		if (!FINGERPRINT_TAG.equals(contentId)) {
			this.initValues.clear();
			this.initValues.putAll(WebViewHelper.getSdkParams(context.getApplicationContext()));
		}
		this.context = context;
		if (context instanceof Activity) {
			setOwnerActivity((Activity)context);
		}
		setupWebView(context);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(false);
		
		final WindowManager windowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
		if (windowManager == null)
			return;
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
	}

	/**
	 * Any exception from the setting is printed and swallowed so setup continues.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void disableUniversalAccess(WebView webview) {
		try {
			webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the script with an empty callback, so the page's return value is discarded; exceptions
	 * are printed and ignored.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void evaluateScript(WebView webview, String script) {
		try {
			webview.evaluateJavascript(script, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the spinner on the owner activity's UI thread; the finally block clears the field
	 * even when removeView throws, so a later showProgressBar can add a new one. Without an owner
	 * activity nothing happens.
	 */
	private void hideProgressBar() {
		if (!showProgress)
			return;
		if (getOwnerActivity() != null) {
			getOwnerActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (progressBar != null) {
							WindowManager wm = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
							if (wm != null)
								wm.removeView(progressBar);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						progressBar = null;
					}
				}
			});
		}
	}

	/**
	 * Window features must be requested before setContentView, so requestWindowFeature comes
	 * first. The window is sized to the decor view's visible display frame, with dimming off and a
	 * transparent background so only the page's pixels show. Any failure prints the stack trace
	 * and dismisses, which also reports the dismissal to CapClient.
	 */
	private void setupWebView(Context context) {
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// ダイアログ出現範囲
			LinearLayout.LayoutParams windowsParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT
			);
			windowsParams.setMargins(0, 0, 0, 0);
			
			// ダイアログサイズ
			if (getWindow() != null) {
				WindowManager.LayoutParams wmlp = getWindow().getAttributes();
				if (wmlp != null){
					wmlp.dimAmount = 0.0f;
					wmlp.gravity = Gravity.CENTER;
					getWindow().setAttributes(wmlp);
				}
				Rect rect = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
				getWindow().setLayout(rect.width(), rect.height());
				getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
				);
				getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
				getWindow().getDecorView().setPadding(0, 0, 0, 0);
				getWindow().getDecorView().setLayoutParams(windowsParams);
				getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
				CapLogger.logDebug("CapWebViewDialog create called. width: " + rect.width() + ", height: " + rect.height());
			}
			// Touches outside the window do not close the dialog.
			setCanceledOnTouchOutside(false);

			webView = new WebView(context);
			webView.setLayoutParams(windowsParams);
			webView.setBackgroundColor(Color.TRANSPARENT);
			
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
					return super.onJsAlert(view, url, message, result);
				}
			});

			webView.setWebViewClient(new DialogWebViewClient());
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			disableUniversalAccess(webView);
			setContentView(webView, windowsParams);
		} catch (Exception e) {
			e.printStackTrace();
			dismiss();
		}
	}

	/**
	 * Adds an indeterminate spinner as an application panel tied to the dialog's window token, so
	 * it floats centered above the page without taking focus. An existing spinner makes the call a
	 * no-op, so repeated onPageStarted calls add at most one. Exceptions, such as a missing window
	 * token, are printed and ignored.
	 */
	private void showProgressBar() {
		if (!showProgress)
			return;
		if (getOwnerActivity() != null) {
			getOwnerActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (progressBar != null)
							return;
						if (getWindow() == null)
							return;
						WindowManager wm = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
						if (wm == null)
							return;

						progressBar = new ProgressBar(context);
						progressBar.setIndeterminate(true);
						progressBar.setBackgroundColor(Color.BLACK);
						WindowManager.LayoutParams params = new WindowManager.LayoutParams();
						params.gravity = Gravity.CENTER;
						params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
						params.token = getWindow().getDecorView().getWindowToken();
						params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
						params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
						params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
						wm.addView(progressBar, params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Bridges WebView events to the dialog's spinner, load state, dismissal and CapClient
	 * reporting.
	 */
	private class DialogWebViewClient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			// Lets subclasses react to history changes, including in-page navigation that fires no
			// onPageFinished.
			onPageStateChanged();
			super.doUpdateVisitedHistory(view, url, isReload);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			hideProgressBar();
			// Set before the subclass hook so overrides see the loaded state; init values are
			// pushed after every finished page with request id 0.
			pageLoaded = true;
			onPageStateChanged();
			sendInitValuesIfNeeded();
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgressBar();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			hideProgressBar();
			// 該当ページのエラー時だけエラーイベント通知
			if (failingUrl.equals(CapWebViewDialog.this.url)) {
				// Errors of subresources or other pages only hide the spinner; a failure of the
				// url given to loadUrl closes the dialog with -2.
				resultCode = -2;
				dismiss();
			}
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onScaleChanged(WebView webView,float oldScale, float newScale) {
			super.onScaleChanged(webView, oldScale, newScale);
		}

		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Checks run in order, and the first match consumes the URL: Play Store or
			// openInNewBrowser links go to an external viewer and count as a link opened, then the
			// init-value, fingerprint, close, web-function and intent handlers, then mailto.
			// Anything else loads in the WebView. The cast requires the dialog's context to be an
			// Activity.
			if (url.startsWith("https://play.google.com") || url.contains("openInNewBrowser=true")) {
				
				view.stopLoading();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				((Activity) context).startActivity(intent);
				notifyLinkOpened();
				return true;
				
			} else if (url.startsWith(CapClientConstants.scheme + "func/initvalue")) {
				try {
					handleInitValueUrl(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			} else if (WebViewHelper.handleFingerprintCall(view, url)) {
				return true;
			} else if (url.startsWith(CapClientConstants.scheme + "close")) {
				dismiss();
				return true;
			} else if (WebViewHelper.handleWebFunctionCall(view, url)) {
				return true;
			} else if (WebViewHelper.handleIntentUrl(view, url)) {
				notifyLinkOpened();
				return true;
			} else if (url.startsWith("mailto:")) {
				view.stopLoading();
				Intent intent = null;
				try {
					// mailto is parsed with the intent URI scheme; on a parse failure the link is
					// still consumed but nothing opens.
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				if (intent != null) {
					context.startActivity(intent);
				}
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			// Delegates to the string overload first, so both request paths share one interception
			// point.
			WebResourceResponse result = shouldInterceptRequest(view, request.getUrl().toString());
			if (result != null) 
				return result;
			else
				return super.shouldInterceptRequest(view, request);		
		}
	};

	/**
	 * The dismissed flag makes repeated calls, for example onReceivedError followed by back,
	 * report to CapClient once. The spinner is removed and the listener notified before the window
	 * closes, and a failing callback does not stop the close.
	 */
	@Override
	public void dismiss() {
		if (dismissed) return;
		dismissed = true;
		CapLogger.logDebug("CapWebViewDialog.dismiss called.");
		hideProgressBar();
		try {
			if (FINGERPRINT_TAG.equals(contentId)) {
				CapClient.getInstance().onFingerPrintViewDismissed(contentId);
			} else {
				CapClient.getInstance().onContentViewDismissed(contentId, resultCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.dismiss();
	}

	private boolean dismissed = false;

	@Override
	public void onBackPressed() {
		dismiss();
	}
	
	/**
	 * Reports status 1 for non-fingerprint content, then closes through Dialog's own dismiss,
	 * bypassing this class's override, so the dismissed flag stays false and
	 * onContentViewDismissed is not called.
	 */
	public void notifyLinkOpened() {
		CapLogger.logDebug("CapWebViewDialog.notifyStatusChangedWithLinkOpened called.");
		try {
			if (!FINGERPRINT_TAG.equals(contentId)) {
				CapClient.getInstance().onContentViewStatusChanged(contentId, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back before the first page finishes closes with -3; after that it walks the WebView
		// history, and at its start falls through to Dialog's default back handling, which ends in
		// onBackPressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!pageLoaded) {
				resultCode = -3;
				dismiss();
				return true;
			} else if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// Hook for subclasses, called when the page history or load state changes.
	public void onPageStateChanged() {

	}

	public WebView getWebView() {
		return webView;
	}

	/**
	 * Skipped in fingerprint mode; otherwise replies with request id 0.
	 */
	public void sendInitValuesIfNeeded() {
		if (FINGERPRINT_TAG.equals(contentId)) {
			return;
		}
		if (webView != null) {
			setInitValues(0);
		}
	}

	/**
	 * The url is stored before loading so onReceivedError can match failures reported during this
	 * load.
	 */
	public void loadUrl(String url) {
		this.url = url;
		webView.loadUrl(url);
	}

	/**
	 * The JSON is URL-encoded so quotes and line breaks cannot end the single-quoted JS string;
	 * the page must decode it. URLEncoder turns spaces into +, replaced with %20 so
	 * decodeURIComponent restores them, e.g. {"a":"b c"} becomes %7B%22a%22%3A%22b%20c%22%7D. On
	 * an encoding failure json stays empty and an empty string is sent. The typeof guard makes
	 * pages without onSetInitValue ignore the call.
	 */
	private void setInitValues(long requestId) {
		String json = "";
		try {
			json = URLEncoder.encode(JsonUtil.toJson(initValues), "UTF-8");
			json = json.replaceAll("\\+", "%20"); // URLEncoder.encode encodes spaces as +
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		CapLogger.logDebug("CapWebViewDialog callJsSetInitValued json: " + json);
		final String script = "javascript:if(typeof onSetInitValue == 'function') { onSetInitValue("+requestId+",'" + json + "') }";
		if (getOwnerActivity() != null) {
        	getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	evaluateScript(webView, script);
                }
            });
		}
	}
	
	/**
	 * Reads requestId from the query so the page can match the reply to its request, e.g.
	 * ?requestId=42 yields onSetInitValue(42, ...); a missing or non-numeric value leaves 0.
	 */
	private void handleInitValueUrl(String urlString) {
		long requestId = 0;
		try {
			Uri uri = Uri.parse(urlString);
			if(uri != null){
				String prmRequestId = uri.getQueryParameter(CapClientConstants.ParamKeys.requestId);
				if (prmRequestId != null)
					requestId = Long.valueOf(prmRequestId);
			}
		} catch(Exception e) {
			// Do nothing
		}

		if (webView != null) {
			setInitValues(requestId);
		}
	}
}
