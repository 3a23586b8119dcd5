/*
 * Tells JavaScript whether the app runs under the device user whose serial number is 0. It asks
 * UserManager for the serial of the user that owns this process. It resolves SUCCESS when that
 * serial is 0 and FAILED otherwise, logging the uid and serial along the way.
 */
package jp.ralvinia.purenista;

import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.concurrent.atomic.AtomicBoolean;

public class RNUtilModule extends ReactContextBaseJavaModule {

    private static final String TAG = "ContentValues";

    private static ReactApplicationContext reactContext;

    private final String SUCCESS = "SUCCESS";
    private final String FAILED  = "FAILED";

    RNUtilModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "RNUtilModule";
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void isAdminUserOnlyForAndroid(Promise promise) {

        UserManager userManager = (UserManager) reactContext.getSystemService(Context.USER_SERVICE);
        UserHandle userHandle = android.os.Process.myUserHandle();

        AtomicBoolean isAdminUserOnly = new AtomicBoolean(false);

        Log.d(TAG, "uid          : " + android.os.Process.myUid());
        Log.d(TAG, "serialNumber : " + userManager.getSerialNumberForUser(userHandle));

        // 사용자 계정에만 앱이 설치되었는지 확인하는 코드
        long userSerialNumber = userManager.getSerialNumberForUser(userHandle);

        Log.d(TAG, "userSerialNumber = " + userSerialNumber);
        // Only an exact 0 counts. The AtomicBoolean is local and just holds the outcome until the
        // promise is resolved.
        isAdminUserOnly.set(0 == userSerialNumber);

        promise.resolve(getResultString(isAdminUserOnly.get()));
    }

    private String getResultString(boolean value) {
        return value ? SUCCESS : FAILED;
    }

}
