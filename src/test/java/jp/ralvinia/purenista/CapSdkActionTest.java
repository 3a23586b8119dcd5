/*
 * Sends quest actions through the SDK to the base class's server and checks which ones go out. A
 * task action goes out once per user and a daily one once per reset interval. Waiting requests
 * survive a restart, are dropped on a user change, and are dropped after their expiry. Server time
 * is moved through ServerClock instead of by waiting, and most tests begin with startAs.
 */
package jp.ralvinia.purenista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.storage.CapRequest;
import app.storage.CapRequestScheduledExecutor;
import app.storage.RequestOptions;
import app.storage.RequestQueue;
import cap.client.CapClient;
import cap.client.PrefStore;
import cap.client.ServerClock;
import jp.elbeza.cap.CapSDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CapSdkActionTest extends CapSdkTestCase {

  /**
   * The user is set after initialisation so the actions carry it.
   */
  void startAs(String user) throws Exception {
    startService(SECRET);
    waitFor(CapSDK::isInitialized);
    sdk.setUserID(user);
  }

  @Test
  public void taskActionIsSentOnceAndDailyAgainAfterTheResetInterval() throws Exception {
    startAs("u1");
    sdk.sendAction("tutorial", "T", 1, "");
    sdk.sendAction("tutorial", "T", 1, "");
    sdk.sendAction("login", "D", 1, "");
    // Only the first tutorial and the first login go out, which makes 2 actions.
    waitFor(() -> server.actions().size() == 2);
    sdk.sendAction("login", "D", 1, "");
    // Within the interval, login is not sent again even with target count 2, and the 300 ms sleep
    // gives any stray send time to arrive.
    sdk.sendAction("login", "D", 2, "");
    Thread.sleep(300);
    assertEquals(2, server.actions().size());

    long interval = CapClient.getInstance().getSettings().getInterval();
    // Moving server time on by exactly one interval makes the daily action due again, while the
    // task stays done.
    ServerClock.getInstance().setServerTime(ServerClock.getInstance().getCurrentServerTime() + interval);
    sdk.sendAction("login", "D", 1, "");
    sdk.sendAction("tutorial", "T", 1, "");
    waitFor(() -> count(server.actions(), "action", "login") == 2);
    assertEquals(1, count(server.actions(), "action", "tutorial"));
    // Index 2 is the repeated login, still sent for u1.
    assertEquals("u1", server.actions().get(2).get("user"));
  }

  @Test
  public void waitingActionsAndQuestsSurviveARestartAndGoOutWhenTheServerIsBack() throws Exception {
    startAs("u1");
    // With the server down, the action lands in the saved waiting list.
    server.stop();
    sdk.sendAction("tutorial", "T", 1, "");
    waitFor(() -> PrefStore.loadWaitingRequests().size() == 1);

    // Sends made before startService and the saved waiting request together give one tutorial
    // action in total.
    restart();
    server = newServer();
    server.start();
    sdk.setUserID("u1");
    sdk.sendAction("tutorial", "T", 1, "");
    startService(SECRET);
    waitFor(() -> count(server.actions(), "action", "tutorial") == 1);
    // Once it has gone out, the quest is recorded, so the next tutorial is not sent and the
    // waiting list empties.
    assertTrue(CapClient.getInstance().getQuests().containsKey("tutorial"));
    sdk.sendAction("tutorial", "T", 1, "");
    waitFor(() -> PrefStore.loadWaitingRequests().isEmpty());
    assertEquals(1, server.actions().size());
  }

  @Test
  public void anotherUserClearsTheQuestsAndTheWaitingRequests() throws Exception {
    startAs("u1");
    sdk.sendAction("tutorial", "T", 1, "");
    // Request id -7 is put straight into the waiting queue.
    CapRequest waiting = new CapRequest().setRequestId(-7);
    RequestQueue.getInstance().add(waiting, RequestQueue.QueueType.WaitingType);
    // Switching user clears the quests in memory and in prefs, and the waiting requests in the
    // queue and in prefs.
    sdk.setUserID("u2");
    assertTrue(CapClient.getInstance().getQuests().isEmpty());
    assertTrue(PrefStore.getSavedQuests().isEmpty());
    assertNull(RequestQueue.getInstance().poll(RequestQueue.QueueType.WaitingType));
    assertTrue(PrefStore.loadWaitingRequests().isEmpty());
    // Adding it again succeeds, which shows it was gone; clearWaiting then empties the queue
    // again.
    assertTrue(RequestQueue.getInstance().add(waiting, RequestQueue.QueueType.WaitingType));
    RequestQueue.getInstance().clearWaiting();
    sdk.sendAction("tutorial", "T", 1, "");
    // With the quests cleared, tutorial goes out again, now for u2.
    waitFor(() -> count(server.actions(), "user", "u2") == 1);
  }

  @Test
  public void expiredQueuedRequestsAreDroppedTheRestGoOutInTurnAndOnlyActionRetryCodesRetry() throws Exception {
    startAs("u1");
    // Server time serves both as atime and as the base of each expiry.
    long now = ServerClock.getInstance().getCurrentServerTime();
    for (String action : Arrays.asList("expired", "live", "later")) {
      Map<String, Object> params = new HashMap<>();
      params.put("txid", action);
      params.put("user", "u1");
      params.put("action", action);
      params.put("atime", now);
      params.put("appid", 1234);
      // "expired" is 1 ms past its expiry, and the other two are 60 s ahead.
      long expiry = action.equals("expired") ? now - 1 : now + 60_000;
      // The request id comes from the action name, which keeps the three requests distinct.
      RequestQueue.getInstance().add(new CapRequest()
          .setUrl("https://localhost:" + port + "/cap/rpc/client/action").setMethod("POST")
          .setParams(params).setKeys(Arrays.asList("action")).setRequestId(action.hashCode())
          .setOptions(RequestOptions.of(-1, -1, RequestOptions.RunMode.retryUntilDoneAndUsingQueue, expiry)),
          RequestQueue.QueueType.WaitingType);
    }
    // A single check drains the waiting queue.
    CapRequestScheduledExecutor.getInstance().checkAndRun();
    waitFor(() -> count(server.actions(), "action", "live") == 1);
    // 1.5 s lets the first backoff pass, and "expired" must still not have been sent.
    Thread.sleep(1500);
    assertEquals(0, count(server.actions(), "action", "expired"));
    // The drain's backoff goes 1 s, 5 s, then 15 s: the third request goes out after about 6 s.
    waitFor(() -> count(server.actions(), "action", "later") == 1);

    String action = "https://h/cap/rpc/client/action";
    // For the action URL, ecodes 6808 and 6820 retry and 6810 does not. Non-JSON text never
    // retries, nor does another endpoint, even with an error code.
    assertTrue(CapRequest.shouldRetry(action, "{\"response\":{\"ecode\":6808}}"));
    assertTrue(CapRequest.shouldRetry(action, "{\"response\":{\"ecode\":6820}}"));
    assertFalse(CapRequest.shouldRetry(action, "{\"response\":{\"ecode\":6810}}"));
    assertFalse(CapRequest.shouldRetry(action, "not json"));
    assertFalse(CapRequest.shouldRetry("https://h/cap/rpc/client/install", "{\"response\":{\"ecode\":6811}}"));
  }
}
