/*
 * Drives the app's native side once on Robolectric and prints what each step gives, asserting
 * nothing beyond the two waits. It reads MainApplication's package list by reflection and collects
 * modules and view managers from the packages in the app's own Java package. It starts RNCapSDK
 * against a local CapServiceStub and sends one action. It then builds an animated PNG from three
 * generated frames and shows it in the RNAPNGRenderer view, printing the events the view emitted.
 */
package jp.ralvinia.purenista;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import api.BaseHosts;
import capserver.CapServiceStub;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elbeza.cap.CapSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: React Native's runtime can't run on a JVM, so this does the host's part as the JS app
 * would. It makes the modules and the view manager through MainApplication's packages, starts the
 * SDK's service stand-in, calls the modules and sets the view's source, and prints each result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class, shadows = {ShadowSoLoader.class, ShadowArguments.class})
public class StartExample {

  @SuppressWarnings("unchecked")
  @Test
  public void start() throws Exception {
    MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
    Object host = application.getReactNativeHost();
    // getDeclaredMethod finds the method only when the host's own class declares it; setAccessible
    // lets a non-public one be called.
    Method getPackages = host.getClass().getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ReactApplicationContext context = new ReactApplicationContext(application);
    context.onHostResume(activity);
    Map<String, Object> modules = new HashMap<>();
    for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
      System.out.println("package " + reactPackage.getClass().getSimpleName());
      // Packages from any other Java package are printed but skipped, so only the app's own
      // modules are created.
      if (reactPackage.getClass().getPackage() != MainApplication.class.getPackage()) continue;
      // Modules are keyed by getName and view managers by "view " plus their name. That way "view
      // RNAPNGRenderer" below finds the manager, and "RNCapSDK" the SDK module.
      for (NativeModule module : reactPackage.createNativeModules(context)) modules.put(module.getName(), module);
      for (ViewManager<?, ?> manager : reactPackage.createViewManagers(context)) modules.put("view " + manager.getName(), manager);
    }
    System.out.println("modules " + modules.keySet());

    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Map<String, Object> app = new HashMap<>();
    app.put("pkgname", application.getPackageName());
    app.put("urlscheme", "purenista://");
    CapServiceStub server = new CapServiceStub(port, 1234, "app-secret", Collections.singletonList(app));
    server.start();
    // Unlike CapSdkTestCase, this starts the server before trusting it and setting the sandbox
    // host. Both only need to be in place before startService.
    CapServiceStub.trustStub();
    BaseHosts.sandboxHost = "localhost:" + port;

    RNCapSDK sdk = (RNCapSDK) modules.get("RNCapSDK");
    sdk.startService(JavaOnlyMap.of("lang", "ja", "appid", 1234.0, "secret", "app-secret", "sandbox", true, "logLevel", 1));
    CapSdkTestCase.waitFor(() -> CapSDK.isInitialized() && server.installs().size() == 1);
    sdk.setUserID("user-1");
    TestPromise installed = new TestPromise();
    // isInstalled is printed without waiting, so it shows whatever the promise held when the call
    // returned.
    sdk.isInstalled(installed);
    System.out.println("startService: initialized " + CapSDK.isInitialized() + ", installs recorded " + server.installs());
    System.out.println("isInstalled: " + installed.value);
    // The wait below fails the run unless the server records this one action.
    sdk.sendAction("tutorial", "T", 1, "");
    CapSdkTestCase.waitFor(() -> server.actions().size() == 1);
    System.out.println("sendAction: the service recorded " + server.actions());

    // The app's files: the module reads paths from the root, the view from the working directory, as both do on a device.
    File dir = new File("data/user/0/example").getAbsoluteFile();
    dir.mkdirs();
    JavaOnlyArray frames = new JavaOnlyArray();
    // Makes three opaque 8×8 frames in ARGB red, green and blue. Each is saved under its hex
    // color, for example 0xffff0000 becomes ffff0000.png.
    for (int color : new int[] {0xffff0000, 0xff00ff00, 0xff0000ff}) {
      Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(color);
      File png = new File(dir, Integer.toHexString(color) + ".png");
      try (FileOutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      frames.pushMap(JavaOnlyMap.of("path", "file://" + png.getPath()));
    }
    TestPromise sh = new TestPromise();
    ((APNGAssemblerManagerModule) modules.get("APNGAssemblerManager")).create_apng_for_sh("file://" + dir.getPath() + "/sh.png", frames, sh);
    // The promise is read without waiting; a null value is printed as a rejection with its
    // message.
    System.out.println("create_apng_for_sh: " + (sh.value != null ? "resolved " + sh.value : "rejected " + sh.rejectMessage));

    ApngManager manager = (ApngManager) modules.get("view RNAPNGRenderer");
    EventContext viewContext = new EventContext(context, activity);
    // The EventContext makes every event the view sends land in viewContext.events.
    ImageView view = manager.createView(1, viewContext, null, null, null);
    activity.setContentView(view);
    manager.setSource(view, "file:///data/user/0/example/sh.png");
    manager.setDispFrame(view, 2);
    // Advances the main looper 500 ms so work the view posted runs before the events are printed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    for (Object[] event : viewContext.events) System.out.println("view event " + event[1] + " " + event[2]);

    server.stop();
    for (File file : dir.listFiles()) file.delete();
    // After the files go, this deletes the empty folder, then each parent while deletion succeeds.
    // For example it removes example, 0, user and data, then stops at the working directory, which
    // is not empty.
    for (File file = dir; file.delete(); ) file = file.getParentFile();
  }
}
