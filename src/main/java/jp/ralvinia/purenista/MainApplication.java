/*
 * Owns a single React Native host. The host's package list is the list PackageList builds plus the
 * app's own three packages, getJSMainModuleName returns index, and isNewArchEnabled and
 * getUseDeveloperSupport both return false. getReactNativeHost hands out that same host object.
 * onCreate sets up SoLoader once at application start, and getProviderAuthority returns a fixed
 * provider authority.
 */
package jp.ralvinia.purenista;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Built once with the application and returned by getReactNativeHost(), so every caller gets the same host and
   * the same package list.
   */
  private final ReactNativeHost reactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
          // The app's packages are appended to the list PackageList returns, so they come after its
          // entries, in the order shown.
          List<ReactPackage> packages = new PackageList(this).getPackages();

          // Adds the app's own packages.
          packages.add(new APNGAssemblerManagerPackage());
          packages.add(new RNCapSDKPackage());
          packages.add(new RNUtilPackage());

          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
          return false;
        }

        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // SoLoader is initialised when the application starts, so libraries loaded through it later
    // find it ready.
    SoLoader.init(this, false);
  }

  public String getProviderAuthority() {
    return "jp.coconev.purenista.provider";
  }
}
