/*
 * Connects an Android WebView to the client library. It pushes app lifecycle events into page
 * JavaScript, answers requests the page makes by navigating to URLs, and builds the parameter data
 * the page or its URL needs. URLs that start with CapClientConstants.scheme are matched by host
 * and path, and handleWebFunctionCall tries the RPC route before the app-install check. Results go
 * back by evaluating a script that calls a page function only if it exists, passing the request id
 * and URL-encoded JSON. Every script is posted through runOnUiThread, which relies on the
 * WebView's context being an Activity; most failures are printed and swallowed.
 */
package webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.support.CapLogger;
import app.support.JsonUtil;
import cap.client.CapClient;
import cap.client.CapClientConnector;
import cap.client.CapClientConstants;
import cap.client.CapDeviceUtil;
import cap.client.ServerClock;

// WebView 관련 도움 메서드를 제공합니다.
public class WebViewHelper {

    private static AtomicBoolean busy = new AtomicBoolean(false);

    // -------------------------------------------------------------------------------                  
    // WebView 이벤트 전달용 펑션
    // -------------------------------------------------------------------------------                  

    public static void callOnApplicationDidEnterBackground(final WebView webView) {

        // Logs and then posts a guarded script, so pages without onApplicationDidEnterBackground
        // simply ignore the event.
        CapLogger.logDebug("CapWebViewHelper.callOnApplicationDidEnterBackground called with webView: " + webView);

        // The try only covers the cast and the posting; an exception thrown later inside run() on
        // the UI thread is not caught here.
        try {
            ((Activity)webView.getContext()).runOnUiThread(new Runnable() {
                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public void run() {
                    // The typeof check makes the call a no-op when the page has not defined the
                    // handler, so evaluation never fails on a missing function.
                    String script = "javascript:if(typeof onApplicationDidEnterBackground == 'function') { onApplicationDidEnterBackground() }";
                    // The returned value is discarded; the script is fire-and-forget.
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // Do nothing.
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void callOnApplicationWillEnterForeground(final WebView webView) {

        // Mirror of callOnApplicationDidEnterBackground for the foreground transition, with the
        // same guarded, fire-and-forget script.
        CapLogger.logDebug("CapWebViewHelper.callOnApplicationWillEnterForeground called with webView: " + webView);

        // A context that is not an Activity fails the cast and is only printed, so no event
        // reaches the page.
        try {
            ((Activity)webView.getContext()).runOnUiThread(new Runnable() {
                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public void run() {
                    // Runs only if the page defines onApplicationWillEnterForeground.
                    String script = "javascript:if(typeof onApplicationWillEnterForeground == 'function') { onApplicationWillEnterForeground() }";
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // Do nothing.
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 전달된 앱 목록의 설치 여부를 확인해서 결과 목록으로 돌려줍니다.
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> checkInstalledApps(Context context, List<Map<String, Object>> apps) {

        // Returned even on failure, so callers always get a list, possibly empty or partly filled.
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();

        try {

            // A null input is turned into an exception so control jumps to the catch and an empty
            // list is returned.
            if (apps == null) {
                throw new Exception();
            }

            for (Map<String, Object> appMap : apps) {
                
                // Both packageName and urlScheme are required; any entry missing either is skipped
                // and not echoed back.
                String packageName = (String) appMap.get(CapClientConstants.ParamKeys.packageName);
                String scheme = (String) appMap.get(CapClientConstants.ParamKeys.urlScheme);

                // TextUtils.isEmpty treats null and "" alike, so absent keys and blank values are
                // both skipped.
                if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(scheme)) {
                    continue;
                }

                // Optional fields default to 0 or null. The appId cast unboxes an Integer; any
                // other numeric type throws ClassCastException, which the outer catch takes,
                // ending the loop with only the entries built so far.
                int appId = appMap.containsKey(CapClientConstants.ParamKeys.appId) ? (int)appMap.get(CapClientConstants.ParamKeys.appId) : 0;
                String serverCode = appMap.containsKey(CapClientConstants.ParamKeys.serverCode) ? (String)appMap.get(CapClientConstants.ParamKeys.serverCode) : null;
                String marketUrl = appMap.containsKey(CapClientConstants.ParamKeys.marketUrl) ? (String)appMap.get(CapClientConstants.ParamKeys.marketUrl) : null;

                // Install status is probed by asking the PackageManager for the package info.
                PackageManager pm = context.getPackageManager();
                boolean installed = false;

                try {
                    // getPackageInfo throws NameNotFoundException for a package that is not
                    // installed, so installed stays false for that entry.
                    pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Each result echoes the input fields plus the installed flag, so the caller can
                // match results to requests by packageName or appId.
                Map<String, Object> retMap = new HashMap<String, Object>();
                retMap.put(CapClientConstants.ParamKeys.packageName, packageName);
                retMap.put(CapClientConstants.ParamKeys.urlScheme, scheme);
                retMap.put(CapClientConstants.ParamKeys.installed, installed);
                retMap.put(CapClientConstants.ParamKeys.appId, appId);
                retMap.put(CapClientConstants.ParamKeys.serverCode, serverCode);
                retMap.put(CapClientConstants.ParamKeys.marketUrl, marketUrl);

                resultList.add(retMap);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultList;
    }

    // SDK 정보와 앱 설치 여부를 담은 파라미터 맵을 만듭니다.
    public static Map<String, Object> getSdkParams(Context context) {

        // Filled step by step; if a call below throws, the map keeps only the entries put before
        // the failure.
        Map<String, Object> resultMap = new HashMap<String, Object>();

        try {
            // The app list comes from the client settings and is checked for installation before
            // being attached under appInfos.
            List<Map<String, Object>> apps = CapClient.getInstance().getSettings().getItems();

            // 리턴 파라미터 설정.
            resultMap.put("sdkvername", "1.1.0");
            resultMap.put("sdkvercode", 1010);
            resultMap.put("appid", CapClient.getInstance().getConfig().getAppId());
            resultMap.put("lang", CapDeviceUtil.getInstance().getLanguage());
            resultMap.put("userid", CapClient.getInstance().getUserId());
            resultMap.put("environment", CapClient.getInstance().getServerEnvironment());
            // A null item list yields an empty appInfos list, because checkInstalledApps catches
            // its own null check.
            resultMap.put(CapClientConstants.ParamKeys.appInfos, WebViewHelper.checkInstalledApps(context, apps));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultMap;
    }

    // 연결 URL 에 붙일 디바이스 파라미터 문자열을 만듭니다.
    public static String buildDeviceParams(Context context, int appId, String url) {

        // Starts empty, so a failure before the first append returns "" instead of null.
        StringBuffer addr = new StringBuffer();

        try {
            // Screen size and density come from the current resources, so the values follow the
            // device's present orientation.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            // Locale.US keeps the decimal point a dot. For example, appId 7 on a 1080x1920 screen
            // with density 2.625 gives "appid=7&devwidth=1080&devheight=1920&density=2.63".
            String dv = String.format(Locale.US, "appid=%d&devwidth=%d&devheight=%d&density=%.2f", appId, metrics.widthPixels, metrics.heightPixels, metrics.density);

            // Picks the separator from the existing URL: "?" for a URL with no query yet, "&" to
            // extend an existing one. A null url throws here and the result is "".
            addr.append(url.contains("?") ? "&" : "?");
            addr.append(dv);
            // The server time is appended as a bare value with no key name, after the device
            // parameters.
            addr.append("&" + String.valueOf(ServerClock.getInstance().getCurrentServerTime()));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return addr.toString();
    }

    // WebView 에서 호출되는 fingerprint interface 입니다.
    // - 리턴 값은 처리 여부를 리턴합니다.
    public static boolean handleFingerprintCall(WebView webView, String callUrl) {

        try {

            // Only URLs in the client scheme are considered; a null callUrl throws inside the try
            // and yields false.
            if (callUrl.startsWith(CapClientConstants.scheme) == false) {
                return false;
            }

            CapLogger.logDebug("CapWebViewHelper.handleFingerPrintFunctionCall called with url: " + callUrl);

            // parsing url
            Uri uri = Uri.parse(callUrl);

            if (uri == null) {
                return false;
            }

            // func/fingerprint 호출에서 fingerprint 값을 읽어옵니다.
            if ("func".equals(uri.getHost()) && "/fingerprint".equals(uri.getPath())) {

                // A missing query parameter passes null through to setFingerprint.
                String fingerprint = uri.getQueryParameter(CapClientConstants.ParamKeys.fingerprint);

                // Failures while storing or announcing the fingerprint are printed but do not
                // change the result; the URL still counts as handled.
                try {
                    CapDeviceUtil.getInstance().setFingerprint(fingerprint);
                    // Called after the fingerprint is stored, so listeners see the new value.
                    CapClient.getInstance().onFingerprintUpdated();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // True tells the caller the navigation was consumed and should not be loaded.
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    // - web rpc 콜과 appinstallcheck 콜을 처리합니다.
    // - 리턴 값은 처리 여부를 리턴합니다.
    public static boolean handleWebFunctionCall(final WebView webView, String callUrl) {

        // Each handler returns false for URLs it does not own, so the first one that matches wins
        // and the second is tried only on a miss.
        CapLogger.logDebug("CapWebViewHelper.handleWebFunctionCall called with url: " + callUrl);

        // 1. web rpc 콜 처리.
        if (WebViewHelper.handleWebRpcCall(webView, callUrl)) {
            return true;
        }

        // 2. util/appinstallcheck 콜 처리.
        if (WebViewHelper.handleAppInstallCheckCall(webView, callUrl)) {
            return true;
        }

        // False means neither handler recognised the URL, leaving it to the caller's default
        // handling.
        return false;
    }

    // - 이 펑션은 url 에 rpc 콜을 담아서 요청을 할 수 있습니다.
    // - 결과는 onWebRpcCompleted 스크립트로 웹뷰에 전달됩니다.
    private static boolean handleWebRpcCall(final WebView webView, String callUrl) {

        try {

            // Calls for other schemes are rejected before any parsing work.
            if (callUrl.startsWith(CapClientConstants.scheme) == false) {
                return false;
            }

            CapLogger.logDebug("CapWebViewHelper.handleWebRpcFunctionCall called with url: " + callUrl);

            // parsing url
            Uri uri = Uri.parse(callUrl);

            if (uri == null) {
                return false;
            }

            // 빈 host 와 /call 경로로 들어온 호출만 처리합니다.
            if ("".equals(uri.getHost()) && "/call".equals(uri.getPath())) {

                // A missing or non-numeric requestId throws NumberFormatException, which the outer
                // catch turns into false, so the call is treated as unhandled.
                long webRequestId = Long.valueOf(uri.getQueryParameter(CapClientConstants.ParamKeys.requestId));
                String route = uri.getQueryParameter(CapClientConstants.ParamKeys.redirectUri);
                // The redirect parameter carries a JSON object holding optional parameter, order
                // and option sections.
                String objectsJson = uri.getQueryParameter(CapClientConstants.ParamKeys.redirectParam);

                // Defaults are empty, so a JSON parse failure or a missing section still sends the
                // request with empty values.
                Map<String, Object> parameters = new HashMap<String, Object>();
                List<String> secureKeys = new ArrayList<String>();
                Map<String, Object> option = new HashMap<String, Object>();

                try {
                    Map<String, Object> objects = JsonUtil.parseMap(objectsJson);
                    if (objects.containsKey(CapClientConstants.ParamKeys.parameter)) { parameters = (Map)objects.get(CapClientConstants.ParamKeys.parameter); }
                    // The order section is used as the list of secure keys passed to the
                    // connector.
                    if (objects.containsKey(CapClientConstants.ParamKeys.order)) { secureKeys = (List)objects.get(CapClientConstants.ParamKeys.order); }
                    if (objects.containsKey(CapClientConstants.ParamKeys.option)) { option = (Map)objects.get(CapClientConstants.ParamKeys.option); }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The request id travels with the request and comes back in onResult, letting
                    // the page match replies to its calls.
                    CapClientConnector.getInstance().sendWithResultCallback(webRequestId, route, parameters, secureKeys, option, new CapClientConnector.ResultCallback() {
                        @Override
                        public void onResult(long webRequestId, String serverResponse) {
                            try {
                                // The reply is delivered only while the client still has an
                                // Activity; otherwise the response is dropped.
                                if (CapClient.getInstance().getActivity() != null) {
                                    WebViewHelper.callWebRpcResponse(webView, webRequestId, serverResponse);
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returns true once the request is handed off, whether or not sending succeeded.
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    // intent:// url 을 외부 앱 실행으로 처리합니다.
    public static boolean handleIntentUrl(final WebView webView, String callUrl) {

        try {

            if (callUrl.startsWith("intent://") == false) {
                return false;
            }

            CapLogger.logDebug("CapWebViewHelper.handleWebViewIntentCallback called with url: " + callUrl);

            // parsing url
            final Intent intent = Intent.parseUri(callUrl, Intent.URI_INTENT_SCHEME);

            if (intent != null) {

                // BROWSABLE limits resolution to activities that declare they accept links from a
                // browser.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and, where the API has it, the selector means the target
                // is chosen only by normal intent resolution, not by a class named in the URL.
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }

                // NEW_TASK is added so the external app starts in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                webView.stopLoading();

                // Launches only when some activity resolves the intent; otherwise nothing starts,
                // yet the URL still counts as handled.
                if (webView.getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    ((Activity)webView.getContext()).runOnUiThread(new Runnable() {

                        @Override
                        @TargetApi(Build.VERSION_CODES.KITKAT)
                        public void run() {
                            webView.getContext().startActivity(intent);
                        }
                    });
                }

                return true;
            } // if (intent != null) {

        } catch (URISyntaxException e) {
            // Only a malformed intent URI is caught here; other exceptions reach the caller.
            e.printStackTrace();
        }

        return false;
    }

    // - 이 펑션은 appinstallcheck 요청을 처리합니다.
    // - 결과는 onAppInstallChecked 스크립트로 웹뷰에 전달됩니다.
    private static boolean handleAppInstallCheckCall(final WebView webView, String callUrl) {

        try {

            if (callUrl.startsWith(CapClientConstants.scheme) == false) {
                return false;
            }

            CapLogger.logDebug("CapWebViewHelper.handleWebViewUtilCall called with url: " + callUrl);

            // parsing url
            Uri uri = Uri.parse(callUrl);

            if (uri == null) {
                return false;
            }

            // util/appinstallcheck 호출로 넘어왔습니다.
            if ("util".equals(uri.getHost()) && "/appinstallcheck".equals(uri.getPath())) {

                // Stays 0 if the requestId cannot be read, so failure replies carry request id 0.
                long webRequestId = 0;

                // The response map is prefilled with success false and an empty result list; only
                // a full pass flips success to true.
                Map<String, Object> output = new HashMap<String, Object>();
                Map<String, Object> responseMap = new HashMap<String, Object>();
                output.put(CapClientConstants.ParamKeys.response, responseMap);
                List<Map<String, Object>> responseList = new ArrayList<Map<String, Object>>();
                responseMap.put(CapClientConstants.ParamKeys.success, Boolean.FALSE);
                responseMap.put(CapClientConstants.ParamKeys.appCheckResults, responseList);

                try {
                    webRequestId = Long.valueOf(uri.getQueryParameter(CapClientConstants.ParamKeys.requestId));
                    Map<String, Object> input = JsonUtil.parseMap(uri.getQueryParameter(CapClientConstants.ParamKeys.redirectParam));

                    // The app list sits under appInfos in the JSON sent as the redirect parameter.
                    List<Map<String, Object>> apps = (List)input.get(CapClientConstants.ParamKeys.appInfos);

                    // A missing list becomes an exception so the reply keeps success false and
                    // empty results.
                    if (apps == null) {
                        throw new Exception();
                    }

                    List<Map<String, Object>> list = checkInstalledApps(webView.getContext(), apps);
                    responseList.addAll(list);
                    // Set only after the results are copied in, so true always comes with a filled
                    // result list.
                    responseMap.put(CapClientConstants.ParamKeys.success, Boolean.TRUE); // 정상적으로 처리되었다.

                } catch (Exception e) {
                    e.printStackTrace();

                } finally {

                    try {
                        // Only responseMap is serialised; the wrapping output map is not sent. The
                        // JSON is URL-encoded so it can sit inside the single-quoted script
                        // argument, and the page must decode it.
                        final String script = "javascript:if(typeof onAppInstallChecked == 'function') { onAppInstallChecked(" + webRequestId + ", '" + URLEncoder.encode(JsonUtil.toJson(responseMap), "UTF-8") + "') }";
                        ((Activity)webView.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            public void run() {
                                webView.evaluateJavascript(script, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        // Do nothing.
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Returns true even if posting the script failed, because the URL was recognised.
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    // - 이 펑션은 webRpcResponse 를 전달하는 스크립트를 웹뷰에서 수행합니다.
    // - onWebRpcCompleted(webRequestId, URL 인코딩된 serverResponse) 함수를 호출합니다.
    private static boolean callWebRpcResponse(final WebView webView, long webRequestId, String serverResponse) {

        // Invoked from the RPC result callback, whose thread is not guaranteed, so the script is
        // posted to the UI thread below.
        CapLogger.logDebug("CapWebViewHelper.callResponseWebRpcFunctionCall called with webRequestId: " + webRequestId + ", serverResponse: " + serverResponse);

        try {
            // A null serverResponse makes URLEncoder.encode throw, which is caught and returns
            // false.
            final String script = "javascript:if(typeof onWebRpcCompleted == 'function') { onWebRpcCompleted(" + webRequestId + ",'" + URLEncoder.encode(serverResponse, "UTF-8") + "') }";
            ((Activity)webView.getContext()).runOnUiThread(new Runnable() {

                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public void run() {
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // Do nothing.
                        }
                    });
                }
            });

            // True means the script was posted, not that the page ran it; the RPC callback ignores
            // this value.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
