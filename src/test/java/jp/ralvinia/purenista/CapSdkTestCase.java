/*
 * Gives the RNCapSDK tests their shared set-up. Before each test it takes a free port and points
 * the sandbox host there. It makes the JVM trust CapServiceStub's certificate, starts the server
 * and resets the SDK's static state through restart. After each test it stops the server.
 * Subclasses drive the module with startService, poll with waitFor, read promise results with
 * call, and inspect the CapSDK log and the server's records with logged and count.
 */
package jp.ralvinia.purenista;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import api.BaseHosts;
import app.storage.CapRequestScheduledExecutor;
import capserver.CapServiceStub;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The JS app's use of RNCapSDK against the service stand-in; each test starts from a fresh process state. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowArguments.class})
public abstract class CapSdkTestCase {
  // Used both by newServer and by the tests' startService calls, so the server can open what the
  // SDK sends.
  static final String SECRET = "app-secret";
  int port;
  CapServiceStub server;
  Activity activity;
  RNCapSDK sdk;

  @Before
  public void startServer() throws Exception {
    // Binding port 0 lets the system choose a free port. The socket is closed at once so the
    // server can bind that number.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Points the sandbox host at the local server; startService always passes sandbox true.
    BaseHosts.sandboxHost = "localhost:" + port;
    CapServiceStub.trustStub();
    server = newServer();
    server.start();
    restart();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  CapServiceStub newServer() {
    Map<String, Object> app = new HashMap<>();
    app.put("pkgname", RuntimeEnvironment.getApplication().getPackageName());
    app.put("urlscheme", "self://");
    app.put("appid", 7);
    return new CapServiceStub(port, 1234, SECRET, Collections.singletonList(app));
  }

  /** A new process on the same preferences: the old one's scheduler threads end, the SDK's singletons and PrefStore start again. */
  void restart() throws Exception {
    // The scheduler's static executor is stopped and given up to five seconds to end. This keeps
    // the previous test's tasks from running into the next one. It is then replaced with a fresh
    // pool of two threads.
    Field pool = CapRequestScheduledExecutor.class.getDeclaredField("executor");
    pool.setAccessible(true);
    ExecutorService old = (ExecutorService) pool.get(null);
    old.shutdownNow();
    old.awaitTermination(5, TimeUnit.SECONDS);
    pool.set(null, Executors.newScheduledThreadPool(2));
    // Each named class must declare a static field called instance, or getDeclaredField throws and
    // set-up fails.
    for (String name : Arrays.asList("cap.client.CapClient", "cap.client.CapDeviceUtil", "cap.client.CapClientConnector",
        "cap.client.ServerClock", "app.storage.CapHttpUtil", "app.storage.RequestQueue", "app.storage.CapRequestScheduledExecutor")) {
      setStatic(name, "instance");
    }
    // PrefStore's state sits in a field named prefs, not instance, so it is reset on its own.
    setStatic("cap.client.PrefStore", "prefs");
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // The first native module of the package is taken to be RNCapSDK; the cast fails if it is not.
    sdk = (RNCapSDK) new RNCapSDKPackage().createNativeModules(context).get(0);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // onHostResume gives the context a current activity, which startService needs before it will
    // start anything.
    context.onHostResume(activity);
  }

  // Works on private fields too, through setAccessible, and always writes null.
  static void setStatic(String className, String field) throws Exception {
    Field f = Class.forName(className).getDeclaredField(field);
    f.setAccessible(true);
    f.set(null, null);
  }

  void startService(String secret) {
    sdk.startService(JavaOnlyMap.of("lang", "ja", "appid", 1234.0, "secret", secret, "sandbox", true, "logLevel", 3));
  }

  /** Lets the SDK's threads and the main looper run until the condition holds. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Runs up to 500 rounds of a main-looper idle plus a 20 ms sleep, about ten seconds in all.
    // One last check then fails the test if the condition still does not hold.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  static boolean logged(String message) {
    // Only messages under the CapSDK tag count, and they must match exactly.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CapSDK")) {
      if (item.msg.equals(message)) return true;
    }
    return false;
  }

  // The value is read right after the method returns. It is null if the promise settles later, is
  // rejected, or resolves with null.
  Object call(java.util.function.Consumer<TestPromise> method) {
    TestPromise promise = new TestPromise();
    method.accept(promise);
    return promise.value;
  }

  static long count(List<Map<String, Object>> records, String key, Object value) {
    // Records without the key never match, since value.equals(null) is false; value itself must
    // not be null.
    return records.stream().filter(r -> value.equals(r.get(key))).count();
  }
}
