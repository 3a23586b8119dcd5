/*
 * Starts the real MainApplication under Robolectric with a shadowed SoLoader and checks how the
 * app starts. It covers the React host's package list and order, and the modules and view managers
 * those packages register. It also checks the main component named by MainActivity's delegate, the
 * manifest theme against AppCompat's resource list, and RNUtil's check that only the device's main
 * user passes. Protected methods are reached through reflection.
 */
package jp.ralvinia.purenista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.UserManager;

import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class, shadows = {ShadowSoLoader.class, ShadowArguments.class})
public class AppStartTest {

  @SuppressWarnings("unchecked")
  @Test
  public void applicationHostListsTheCorePackageThenTheAppsAndTheyRegisterEveryModule() throws Exception {
    MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
    // The shadow recorded the application itself as the context SoLoader was initialised with.
    assertEquals(application, ShadowSoLoader.initContext);
    Object host = application.getReactNativeHost();
    // getPackages is protected, so it is looked up on the host's own class and opened with
    // setAccessible.
    Method getPackages = host.getClass().getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    List<ReactPackage> packages = (List<ReactPackage>) getPackages.invoke(host);
    List<Class<?>> types = new ArrayList<>();
    for (ReactPackage reactPackage : packages) types.add(reactPackage.getClass());
    assertEquals(Arrays.asList(MainReactPackage.class, APNGAssemblerManagerPackage.class, RNCapSDKPackage.class, RNUtilPackage.class), types);

    ReactApplicationContext context = new ReactApplicationContext(application);
    List<String> names = new ArrayList<>();
    // MainReactPackage at index 0 is skipped. Each of the other three adds its modules first, then
    // its view managers prefixed "view ".
    for (ReactPackage reactPackage : packages.subList(1, 4)) {
      for (NativeModule module : reactPackage.createNativeModules(context)) names.add(module.getName());
      for (ViewManager<?, ?> manager : reactPackage.createViewManagers(context)) names.add("view " + manager.getName());
    }
    // The APNG package gives two modules and the RNAPNGRenderer view manager, and each of the
    // other two gives one module.
    assertEquals(Arrays.asList("APNGAssemblerManager", "RNAPNGRenderer", "view RNAPNGRenderer", "RNCapSDK", "RNUtilModule"), names);
  }

  @Test
  public void activityStartsTheComponentItNames() throws Exception {
    MainActivity activity = new MainActivity();
    // createReactActivityDelegate is protected, so it is invoked through reflection.
    Method createDelegate = MainActivity.class.getDeclaredMethod("createReactActivityDelegate");
    createDelegate.setAccessible(true);
    ReactActivityDelegate delegate = (ReactActivityDelegate) createDelegate.invoke(activity);
    assertEquals("purenista", delegate.getMainComponentName());
  }

  /** MainActivity is an AppCompatActivity, which sets no content view without an AppCompat theme. */
  @Test
  public void manifestGivesTheAppAnAppCompatThemeWithoutAnActionBar() throws Exception {
    // A plain DOM parser reads the source manifest, so the attribute keeps its "android:" prefix
    // as written.
    Element application = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("application").item(0);
    String theme = application.getAttribute("android:theme");
    assertTrue(theme, theme.startsWith("@style/Theme.AppCompat.") && theme.endsWith(".NoActionBar"));
    // For example "@style/Theme.AppCompat.Light.NoActionBar" becomes "int style
    // Theme_AppCompat_Light_NoActionBar ", and the trailing space keeps longer names with the same
    // start from matching.
    String style = "int style " + theme.substring("@style/".length()).replace('.', '_') + " ";
    assertTrue(theme, Files.readAllLines(Paths.get("target/aar/appcompat/R.txt")).stream().anyMatch(line -> line.startsWith(style)));
  }

  @Test
  public void adminUserCheckAcceptsOnlyTheMainUser() {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    RNUtilModule module = (RNUtilModule) new RNUtilPackage().createNativeModules(context).get(0);
    TestPromise mainUser = new TestPromise();
    // Under Robolectric's default uid, the process belongs to the main user.
    module.isAdminUserOnlyForAndroid(mainUser);
    assertEquals("SUCCESS", mainUser.value);

    UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    shadowOf(userManager).addUser(10, "other", 0);
    // An Android uid is userId × 100000 + appId, so this uid puts the process in user 10, the one
    // just added.
    ShadowProcess.setUid(10 * 100000 + 10123);
    TestPromise otherUser = new TestPromise();
    module.isAdminUserOnlyForAndroid(otherUser);
    assertEquals("FAILED", otherUser.value);
  }
}
