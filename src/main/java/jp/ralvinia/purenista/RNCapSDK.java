/*
 * Lets JavaScript start, query and drive the CapSDK and CapClient singletons. Most getters start
 * from a default, read a value from CapClient inside a try block, and print and swallow any
 * exception. They then resolve the promise with whatever the holder contains, so JavaScript gets a
 * value even on failure. Boolean checks are reported as the strings SUCCESS or FAILED.
 * startService builds the host settings and initialises CapSDK with the current activity; its
 * outcome is only logged.
 */
package jp.ralvinia.purenista;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import cap.client.CapClient;
import cap.client.PrefStore;
import api.BaseHosts;
import api.ContentViewListener;
import api.InitCallback;
import jp.elbeza.cap.CapSDK;

public class RNCapSDK extends ReactContextBaseJavaModule {

    private static ReactApplicationContext reactContext;
    /**
     * Boolean results cross the bridge as these strings rather than as true or false, so
     * JavaScript compares against SUCCESS.
     */
    private final String SUCCESS = "SUCCESS";
    private final String FAILED  = "FAILED";

    RNCapSDK(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        PrefStore.init(context);
    }

    @Override
    public String getName() {
        return "RNCapSDK";
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void appid(Promise promise) {

        // The atomic holder only carries the value out of the try block, and it is local, so no
        // other thread sees it. If the lookup throws, 0 is resolved.
        AtomicInteger result = new AtomicInteger(0);

        try {
            result.set(CapClient.getInstance().getConfig().getAppId());
        } catch(Exception e) { e.printStackTrace(); }

        // Cast to double because JavaScript numbers are doubles; an app id of 42 arrives as 42.
        promise.resolve((double)result.get());
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void getLangCode(Promise promise) {

        // An empty string is resolved when the config lookup throws; getUserID and getWebUrl below
        // follow the same rule.
        AtomicReference<String> result = new AtomicReference<>("");

        try {
            result.set(CapClient.getInstance().getConfig().getLanguage());
        } catch(Exception e) { e.printStackTrace(); }

        promise.resolve(result.get());
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void getUserID(Promise promise) {

        AtomicReference<String> result = new AtomicReference<>("");

        try {
            result.set(CapClient.getInstance().getUserId());
        } catch(Exception e) { e.printStackTrace(); }

        promise.resolve(result.get());
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void getWebUrl(Promise promise) {

        AtomicReference<String> result = new AtomicReference<>("");
        try {
            result.set(CapClient.getInstance().getBaseUrl());
        } catch(Exception e) { e.printStackTrace(); }

        promise.resolve(result.get());
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void isSandbox(Promise promise) {

        // Defaults to true, so a failed lookup resolves SUCCESS, the same answer a sandbox config
        // gives.
        AtomicBoolean isSandbox = new AtomicBoolean(true);
        try {
            isSandbox.set(CapClient.getInstance().getConfig().isSandbox());
        } catch(Exception e) { e.printStackTrace(); }

        promise.resolve(getResultString(isSandbox.get()));
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void adSupportEnabled(Promise promise) {
        boolean advertisingIdEnabled = CapSDK.isAdSupportEnabled();
        promise.resolve(getResultString(advertisingIdEnabled));
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void isInitialized(Promise promise) {
        // Resolves SUCCESS when CapSDK can open the default content view. This is a different call
        // from the CapSDK.isInitialized used by isInstalled below.
        boolean isInitialized = CapSDK.canOpenDefaultContentView();
        promise.resolve(getResultString(isInitialized));
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void isInstalled(Promise promise) {

        AtomicBoolean isInstalled = new AtomicBoolean(false);
        try {
            // Wrapped in try, so an exception leaves the false default and resolves FAILED.
            isInstalled.set(CapSDK.isInitialized());
        } catch(Exception e) { e.printStackTrace(); }

        promise.resolve(getResultString(isInstalled.get()));
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void setUserID(String userId) {
        CapSDK.setUserId(userId);
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void startService(ReadableMap options) {

        String lang         = options.getString("lang");
        // The bridge returns appid as a double, and intValue drops any fraction, so 1234.0 becomes
        // 1234.
        Double appId        = options.getDouble("appid");
        String secret       = options.getString("secret");
        Boolean isSandbox   = options.getBoolean("sandbox");

        int logLevel = options.getInt("logLevel");
        // Verbose logging is on only for level 3; levels such as 2 or 4 turn it off.
        Boolean enableVerboseLog = (logLevel == 3);

        BaseHosts baseHosts = BaseHosts.create(lang, appId.intValue(), secret, isSandbox, enableVerboseLog);

        Activity activity = reactContext.getCurrentActivity();
        // With no activity attached (e.g. while the app is in the background) nothing starts;
        // JavaScript can call startService again once one is.
        if (activity == null) return;
        Log.d("startService", "activity.getApplicationContext : " + activity.getApplicationContext());
        // Returns without initialising when the activity reports no application context.
        if (activity.getApplicationContext() == null) return;

        try {
            // The activity is handed to CapClient before initialize. If that throws, the method
            // returns and initialization is skipped entirely.
            CapClient.getInstance().setActivity(activity);
        } catch(Exception e) { e.printStackTrace(); return; }

        // Both callbacks only log, so JavaScript gets no result from startService and must query
        // isInstalled or isInitialized to see the state.
        CapSDK.initialize(activity, baseHosts, new InitCallback() {

            @Override
            public void onLogged(String s) {
                Log.d("CapSDK", "initialize::onLogged : " + s);
            }

            @Override
            public void onInitialized(boolean b) {
                Log.d("CapSDK", "initialize::onInitialized : " + b);
            }
        });
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void showContentView(Promise promise) {

        // Both callbacks resolve with SUCCESS and drop the content id and code, so JavaScript
        // cannot tell a status change from a dismissal. The promise stays pending until one of
        // them fires.
        CapSDK.showDefaultContentView(new ContentViewListener() {

            @Override
            public void onContentViewStatusChanged(String contentId, int status) {
                Log.d("showContentView", "onContentViewStatusChanged : " + contentId + ", " + status);
                promise.resolve(SUCCESS);
            }

            @Override
            public void onContentViewDismissed(String contentId, int resultCode) {
                Log.d("showContentView", "onContentViewDismissed : " + contentId + ", " + resultCode);
                promise.resolve(SUCCESS);
            }

        });
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void sendAction(String action, String actionType, int actionCompleteCount, String message) {
        Log.d("sendAction", "action : " + action);
        Log.d("sendAction", "actionType : " + actionType);
        Log.d("sendAction", "actionCompleteCount : " + actionCompleteCount);
        CapSDK.performAction(action, actionType, actionCompleteCount);
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void checkAndSendInstalled() {
        CapSDK.sendUserAndDeviceInfo();
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void onApplicationDidEnterBackground() {
        // Lifecycle changes reach the SDK only through these two methods called from JavaScript;
        // nothing in this class watches the app state itself.
        CapSDK.onApplicationDidEnterBackground();
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void onApplicationWillEnterForeground() {
        CapSDK.onApplicationWillEnterForeground();
    }

    private String getResultString(boolean value) {
        // Used by all the boolean checks above, so they all report in the same two strings.
        return value ? SUCCESS : FAILED;
    }
}
