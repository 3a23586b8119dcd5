/*
 * Runs RNCapSDK's start-up against a local CapServiceStub and checks what follows. Each test
 * starts the service through the base class, then polls until the CapSDK log line or the server's
 * recorded installs and registrations show the expected effect. It then reads the module's promise
 * answers. Between steps the tests fake process restarts, turn on maintenance, take the server
 * away, withhold the activity or move the server clock, to pin down when the SDK registers again
 * and when it sends nothing.
 */
package jp.ralvinia.purenista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cap.client.CapClient;
import cap.client.PrefStore;
import cap.client.ServerClock;
import jp.elbeza.cap.CapSDK;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class CapSdkStartTest extends CapSdkTestCase {

  @Test
  public void startServiceInitializesAgainstTheServerAndAnswersTheQueries() throws Exception {
    startService(SECRET);
    // Waiting for both the log line and exactly one recorded install makes sure the install
    // request reached the server before any query runs.
    waitFor(() -> logged("initialize::onInitialized : true") && server.installs().size() == 1);
    // 1234.0 matches the appid double in startService's options, and the expected web URL is the
    // stub's page on this test's port.
    assertEquals(1234.0, call(sdk::appid));
    assertEquals("ja", call(sdk::getLangCode));
    // Yes/no queries settle their promise with the strings SUCCESS or FAILED, not booleans.
    assertEquals("SUCCESS", call(sdk::isSandbox));
    assertEquals("https://localhost:" + port + "/cap/web/wall", call(sdk::getWebUrl));
    assertEquals("SUCCESS", call(sdk::isInstalled));
    assertEquals("SUCCESS", call(sdk::adSupportEnabled));
    // The content view needs a device id or a fingerprint, which the page gives.
    assertEquals("FAILED", call(sdk::isInitialized));
  }

  @Test
  public void userIdIsRegisteredAndKeptAcrossARestartWithoutASecondInstall() throws Exception {
    startService(SECRET);
    waitFor(() -> server.installs().size() == 1);
    sdk.setUserID("u1");
    assertEquals("u1", call(sdk::getUserID));
    // Registration is sent off the test thread, so the test polls the server instead of asserting
    // at once.
    waitFor(() -> count(server.registrations(), "user", "u1") == 1);

    // After restart the module, singletons and PrefStore are new but the preferences remain, so u1
    // comes back from storage: a second registration for u1, and still one install.
    restart();
    startService(SECRET);
    waitFor(() -> count(server.registrations(), "user", "u1") == 2);
    assertEquals("u1", call(sdk::getUserID));
    assertEquals(1, server.installs().size());

    restart();
    // Setting u2 on a fresh process before startService checks that the id is sent once started
    // and that it replaces u1 in PrefStore.
    sdk.setUserID("u2");
    startService(SECRET);
    waitFor(() -> count(server.registrations(), "user", "u2") == 1);
    assertEquals("u2", call(sdk::getUserID));
    assertEquals("u2", PrefStore.getSavedUserId());
  }

  @Test
  public void wrongSecretFailsAndMaintenanceStopsTheService() throws Exception {
    // With a secret the server does not hold, the initialize callback reports false and
    // isInstalled answers FAILED.
    startService("wrong-secret");
    waitFor(() -> logged("initialize::onInitialized : false"));
    assertEquals("FAILED", call(sdk::isInstalled));

    // Clearing the log means later checks see only lines from the second start.
    ShadowLog.clear();
    restart();
    // In maintenance, initialization still reports true, but the client says the service is
    // unavailable and neither setUserID nor checkAndSendInstalled leaves a record on the server.
    server.setMaintenance(true);
    startService(SECRET);
    waitFor(() -> logged("initialize::onInitialized : true"));
    assertFalse(CapClient.getInstance().isServiceAvailable());
    sdk.setUserID("u1");
    sdk.checkAndSendInstalled();
    assertTrue(server.installs().isEmpty() && server.registrations().isEmpty());
  }

  @Test
  public void failedStartIsRetriedInTheForegroundAndASecondStartIsRefused() throws Exception {
    // With the server stopped, the first start cannot connect. A fresh server on the same port
    // then lets the foreground callback retry the start.
    server.stop();
    startService(SECRET);
    waitFor(() -> logged("initialize::onInitialized : false"));
    ShadowLog.clear();
    server = newServer();
    server.start();
    sdk.onApplicationWillEnterForeground();
    waitFor(() -> CapSDK.isInitialized() && server.installs().size() == 1);

    ShadowLog.clear();
    // A second startService after success logs a false callback straight away, with no wait, yet
    // the SDK stays initialized.
    startService(SECRET);
    assertTrue(logged("initialize::onInitialized : false"));
    assertTrue(CapSDK.isInitialized());
  }

  @Test
  public void startServiceWithNoActivityStartsNothingUntilItIsCalledAgain() throws Exception {
    // Replaces the module made in restart with one whose context has no activity yet. startService
    // then starts nothing, and only the call after onHostResume initializes.
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    sdk = (RNCapSDK) new RNCapSDKPackage().createNativeModules(context).get(0);
    startService(SECRET);
    assertFalse(CapSDK.isInitialized());
    context.onHostResume(activity);
    startService(SECRET);
    waitFor(CapSDK::isInitialized);
  }

  @Test
  public void foregroundRefreshesOnlyAfterThirtySecondsOfServerTime() throws Exception {
    startService(SECRET);
    waitFor(CapSDK::isInitialized);
    sdk.setUserID("u1");
    waitFor(() -> server.registrations().size() == 1);
    sdk.onApplicationDidEnterBackground();
    // The first foreground comes well within thirty seconds of server time after the registration,
    // so it sends nothing new.
    sdk.onApplicationWillEnterForeground();
    // Moving ServerClock 31 000 ms ahead makes the next foreground send a second registration. The
    // 300 ms sleep then checks that no third one follows.
    ServerClock.getInstance().setServerTime(ServerClock.getInstance().getCurrentServerTime() + 31_000);
    sdk.onApplicationWillEnterForeground();
    waitFor(() -> server.registrations().size() == 2);
    Thread.sleep(300);
    assertEquals(2, server.registrations().size());
  }

  @Test
  public void prefStoreReadsBackWhatItSavedAndDropsWritesBeforeInit() throws Exception {
    // Nulling prefs returns PrefStore to its state before init: the save is dropped and the read
    // gives an empty string.
    setStatic("cap.client.PrefStore", "prefs");
    PrefStore.saveUserId("dropped before init");
    assertEquals("", PrefStore.getSavedUserId());
    PrefStore.init(activity);
    PrefStore.saveUserId("u9");
    PrefStore.saveAdvertisingId("ad");
    PrefStore.saveResetInterval(600_000);
    PrefStore.saveInstallTime(42);
    assertEquals("u9", PrefStore.getSavedUserId());
    assertEquals("ad", PrefStore.getSavedAdvertisingId());
    assertEquals(600_000, PrefStore.getSavedResetInterval());
    assertEquals(42, PrefStore.getInstallTime());
  }
}
