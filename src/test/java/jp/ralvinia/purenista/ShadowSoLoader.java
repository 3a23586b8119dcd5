package jp.ralvinia.purenista;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** SoLoader.init needs a BaseDexClassLoader, which a JVM does not have; there are no .so files to load. */
@Implements(SoLoader.class)
public class ShadowSoLoader {
  static Context initContext;

  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {
    initContext = context;
  }

  @Implementation
  protected static boolean loadLibrary(String name) {
    return true;
  }
}
