/*
 * Registers the APNG modules and the RNAPNGRenderer view with React Native: the assembler module,
 * the renderer's module and its view manager.
 */
package jp.ralvinia.purenista;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class APNGAssemblerManagerPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(new APNGAssemblerManagerModule(reactContext), new ApngModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.<ViewManager>singletonList(new ApngManager());
  }
}
