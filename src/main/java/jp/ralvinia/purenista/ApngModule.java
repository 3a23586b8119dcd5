/*
 * Registers a React Native module named RNAPNGRenderer that defines no methods of its own, so
 * JavaScript sees only the module itself.
 */
package jp.ralvinia.purenista;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class ApngModule extends ReactContextBaseJavaModule {
    public ApngModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNAPNGRenderer"; // JS에서 사용할 모듈 이름
    }
}
