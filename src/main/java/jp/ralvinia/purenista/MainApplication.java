/*
 * Owns a single React Native host. The host's package list is the list g_2 builds plus the app's
 * own three packages, f returns index, and q and o both return false. a() hands out that same host
 * object. onCreate sets up SoLoader once at application start, and b() returns a fixed provider
 * string.
 */
package jp.ralvinia.purenista;

import com.facebook.react.defaults.d_2;
import com.facebook.react.g_2;
import com.facebook.react.n_2;
import com.facebook.react.t_2;
import com.facebook.react.u_2;
import com.facebook.soloader.SoLoader;

import java.util.List;

import y1.e_2;

public class MainApplication extends s0.b_2 implements n_2, e_2 {

  /**
   * Built once with the application and returned by a(), so every caller gets the same host and
   * the same package list.
   */
  private final t_2 reactNativeHost =
      new d_2(this) {
        @Override
        protected List<u_2> i() {
          // The app's packages are appended to the list g_2 returns, so they come after its
          // entries, in the order shown.
          List<u_2> packages = new g_2(this).a();

          // Adds the app's own packages.
          packages.add(new APNGAssemblerManagerPackage());
          packages.add(new RNCapSDKPackage());
          packages.add(new RNUtilPackage());

          return packages;
        }

        @Override
        protected String f() {
          return "index";
        }

        @Override
        protected boolean q() {
          return false;
        }

        @Override
        public boolean o() {
          return false;
        }
      };

  @Override
  public t_2 a() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // SoLoader is initialised when the application starts, so libraries loaded through it later
    // find it ready.
    SoLoader.init(this, false);
  }

  @Override
  public String b() {
    return "jp.coconev.purenista.provider";
  }
}
