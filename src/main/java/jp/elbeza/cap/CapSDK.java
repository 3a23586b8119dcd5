/*
 * Static entry points that check the shared CapClient singleton's state before handing each
 * request to it. Most methods check initialization, service availability and, where needed, a
 * stored user id or device id. A failed check throws a bare Exception that the local catch
 * absorbs, so callers get false, status -1 or no effect instead of an error. initialize must run
 * first: it loads the advertising id and only then starts client initialization. The native
 * declarations carry results to native code; here initialize calls one when the config enables
 * native callbacks.
 */
package jp.elbeza.cap;

import app.storage.RequestQueue;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import api.ContentViewListener;

import api.BaseHosts;
import api.InitCallback;

import cap.client.CapClient;
import cap.client.CapDeviceUtil;
import cap.client.PrefStore;

import app.support.CapLogger;

public class CapSDK {

  /**
   * Declared native, so a loaded native library must supply these before any call, or the call
   * fails with UnsatisfiedLinkError.
   */
  public static native void nativeSetActivity(Context context);

  public static native void nativeInitializeOnLogged(String log);

  public static native void nativeInitializeOnIntialized(boolean success);

  public static native void nativeContentViewOnContentStatusChanged(String contentId, int status);

  public static native void nativeContentViewOnContentDismissed(String contentId, int reward);

  /**
   * デフォルトのコンテンツを表示可能かどうかを取得します。
   *
   * @return     true:コンテンツを表示可能 false:コンテンツを表示不可能(表示不可 or エラー)
   */
  public static boolean canOpenDefaultContentView() {
    // An empty string makes canOpenContentView fall back to the default content id.
    return CapSDK.canOpenContentView("");
  }

  /**
   * 指定したContentIdのコンテンツを表示可能かどうかを取得します。
   *
   * @param contentId(ex:"ELBEZA_APP_WALL")
   * @return    true:コンテンツを表示可能 false:コンテンツを表示不可能(表示不可 or エラー)
   */
  public static boolean canOpenContentView(String contentId) {
    CapLogger.logDebug("CapSDK.canOpenContentView called with contentId:" + contentId);
    // Stays false unless every check passes and hasFlag returns true; each failed check throws so
    // the catch skips the rest.
    boolean enableContentView = false;
    try {
      // 初回初期化済みかチェック
      if (!CapClient.getInstance().isInitialized()) {
        CapLogger.logDebug("CapSDK.canOpenContentView called but init check error!");
        throw new Exception();
      }

      // サービスが利用可能かチェック
      if (!CapClient.getInstance().isServiceAvailable()) {
        CapLogger.logDebug("CapSDK.canOpenContentView called but sevice not available!");
        throw new Exception();
      }

      // uuidまたはfingerprintが取得済みかどうかチェック
      if (TextUtils.isEmpty(CapDeviceUtil.getInstance().getDeviceId())
          && TextUtils.isEmpty(CapDeviceUtil.getInstance().getFingerprint())) {
        // Reached only when both the device id and the fingerprint are empty; either one alone
        // lets the check pass.
        CapLogger.logDebug("CapSDK.canOpenContentView called but uuid and fprint both are null error.");
        throw new Exception();
      }

      // ContentIdが指定されていなければデフォルト値を採用
      String targetContentId = TextUtils.isEmpty(contentId) ? "ELBEZA_APP_WALL" : contentId;

      // Availability is decided per content id by hasFlag; for example, a null or empty contentId
      // is looked up as the default id.
      enableContentView = CapClient.getInstance().hasFlag(targetContentId);
    } catch (Exception e) {

    } finally {
      // The finally logs the result on both the success path and the absorbed-failure path.
      CapLogger.logDebug("CapSDK.canOpenContentView called returned with contentId:" + contentId
              + " and returned " + enableContentView);

    }

    return enableContentView;
  }

  /**
   * SDKを初期化します。SDKを使用する場合アプリ起動時最初に呼んでください。
   * 必ず初期化完了を通知するcallbackを登録してください。
   *
   * @param activity     初期化に使用するActivity。nullの場合は設定済みのActivityを広告IDの取得に使用します
   * @param hosts SDK設定(appid, debug, sandbox)
   * @param callback     初期化完了を通知するコールバック
   */
  public static void initialize(final Activity activity, final BaseHosts hosts, final InitCallback callback) {
    CapLogger.logInfo("CapSDK for Android version 1.1.0(1010), aes security patched.");
    // hosts must be non-null, because it is dereferenced here outside the try.
    CapLogger.logDebug("CapSDK.initialize called with appid: " + hosts.getAppId() + ", debug:" + hosts.isDebugLogEnabled() + ", sandbox:" + hosts.isSandbox());

    try {
      // 初回初期化済みかチェック
      if (CapClient.getInstance().isInitialized()) {
        // A second call to initialize lands in the catch and reports failure through the callback.
        CapLogger.logDebug("CapSDK.initialize called but init check error!");
        throw new Exception();
      }

      // activityがnullの場合
      Activity targetActivity = activity;
      if (targetActivity == null) {
        // A null activity falls back to the one already held by CapClient, which may itself be
        // null.
        targetActivity = CapClient.getInstance().getActivity();
      }

      // 広告IDを取得してから初期化
      // Client initialization starts from the advertising-id callback, so it runs after the id
      // load completes whether or not that load succeeded.
      CapDeviceUtil.getInstance().loadAdvertisingId(targetActivity, new CapDeviceUtil.AdIdCallback() {

        @Override
        public void onResult(boolean success) {
          try {
            CapClient.getInstance().initialize(activity, hosts, callback);
          } catch (Exception e) {
          }
        }
      });


    } catch (Exception e) {
      // Failure reaches the callback only for errors thrown before the advertising-id load starts,
      // such as a repeat initialization; errors inside the callback are absorbed there.
      if (callback != null) {
        callback.onInitialized(false);
      }
      try {
        // Native code is also told of the failure when the config enables native callbacks; any
        // exception here is only printed, so the callback report above still stands.
        boolean nativeCallbacks = CapClient.getInstance().getConfig().isNativeCallbacksEnabled();
        if (nativeCallbacks) {
          nativeInitializeOnIntialized(false);
        }
      } catch (Exception e2) {
        e2.printStackTrace();
      }
    }
  }

  /**
   * アプリがバックグランドへ移行したタイミングを通知します。
   */
  public static void onApplicationDidEnterBackground() {
    CapLogger.logDebug("CapSDK.onApplicationDidEnterBackground called");
    try {
      // Exceptions from the client are absorbed, so lifecycle hooks never pass errors back to the
      // app.
      CapClient.getInstance().onApplicationDidEnterBackground();
    } catch (Exception e) {

    }
  }

  /**
   * アプリがフォアグランドへ移行したタイミングを通知します。
   */
  public static void onApplicationWillEnterForeground() {
    CapLogger.logDebug("CapSDK.onApplicationWillEnterForeground called");
    try {
      // Same absorption as the background hook.
      CapClient.getInstance().onApplicationWillEnterForeground();
    } catch (Exception e) {

    }
  }

  /**
   * アクションの実行を通知します。
   */
  public static void performAction(String action, String actionType, int reward) {
    CapLogger.logDebug("CapSDK.performAction called with action:" + action + ", actionType:" + actionType);
    try {
      // ユーザーIDが設定済みかチェック
      if (TextUtils.isEmpty(CapClient.getInstance().getUserId())) {
        CapLogger.logDebug("CapSDK.performAction called but init check error! (userid is null)");
        throw new Exception();
      }

      // サービスが利用可能かチェック
      if (!CapClient.getInstance().isServiceAvailable()) {
        CapLogger.logDebug("CapSDK.performAction called but sevice not available!");
        throw new Exception();
      }

      // Unlike the other entry points, this one checks for a set user id rather than isInitialized
      // before delegating to checkAndDoQuestAction.
      CapClient.getInstance().checkAndDoQuestAction(action, actionType, reward, "");
    } catch (Exception e) {

    }

  }

  /**
   * ユーザー情報とデバイス情報をサーバサイドへ強制通知します。
   * CapSDK.setUserId(String)呼び出しの後、もしくはSDK初期化後に利用可能です。
   */
  public static void sendUserAndDeviceInfo() {
    CapLogger.logDebug("CapSDK.sendUserAndDeviceInfo called");
    try {
      // 初回初期化済みかチェック
      if (!CapClient.getInstance().isInitialized()|| TextUtils.isEmpty(CapClient.getInstance().getUserId())) {
        CapLogger.logDebug("CapSDK.sendUserAndDeviceInfo called but init check error!");
        throw new Exception();
      }

      // サービスが利用可能かチェック
      if (!CapClient.getInstance().isServiceAvailable()) {
        CapLogger.logDebug("CapSDK.sendUserAndDeviceInfo called but sevice not available!");
        throw new Exception();
      }

      // Sends only when initialized, a user id is set and the service is available.
      CapClient.getInstance().sendUuid();
    } catch (Exception e) {

    }

  }

  /**
   * SDKで利用するユーザーIDを設定します。
   */
  public static void setUserId(String userId) {
    CapLogger.logDebug("CapSDK.setUserId called with userId:" + userId);
    try {
      // Setting the same id again exits through the catch, so quests and the request queue are
      // left untouched.
      if (CapClient.getInstance().getUserId().equals(userId)) {
        //既にセットされている場合は処理を実行しない
        throw new Exception();
      }

      // Only a switch away from a non-empty previous id resets stored quests, reloads them into
      // the client and clears waiting requests; a first assignment keeps them.
      if (!TextUtils.isEmpty(CapClient.getInstance().getUserId())) {
        //ユーザーIDが切り替わるためクエスト情報をリセットする
        PrefStore.resetQuests();
        CapClient.getInstance().setQuests(PrefStore.getSavedQuests());

        //ユーザーIDが切り替わるためキューに溜まっているリクエストをリフレッシュする
        RequestQueue.getInstance().clearWaiting();
      }
      //記録を更新して記録しておく
      CapClient.getInstance().setUserId(userId);
      // The id is stored in memory and in preferences before the init check, so an id set before
      // initialize is kept and the checks below only decide whether it is sent now.
      PrefStore.saveUserId(userId);

      // 初回初期化済みかチェック
      if (!CapClient.getInstance().isInitialized() || TextUtils.isEmpty(userId)) {
        CapLogger.logDebug("CapSDK.setUserId called but init check error!");
        throw new Exception();
      }

      // サービスが利用可能かチェック
      if (!CapClient.getInstance().isServiceAvailable()) {
        CapLogger.logDebug("CapSDK.setUserId called but sevice not available!");
        throw new Exception();
      }

      CapClient.getInstance().sendUuid();

    } catch (Exception e) {

    }
  }

  /**
   * デフォルトのコンテンツを表示します。
   *
   * @param listener 結果を受け取るリスナー
   */
  public static void showDefaultContentView(ContentViewListener listener) {
    // Uses the held activity and the default content id, and shows the quest match screen.
    CapSDK.showContentView(null, "ELBEZA_APP_WALL", true, listener);
  }



  /**
   * 指定したIDを持つコンテンツを表示します。
   *
   * @param activity 表示に使用するActivity。nullの場合は設定済みのActivityを使用します
   * @param contentId コンテンツID nullまたは空の場合はデフォルトのコンテンツを表示します
   * @param showQuestMatchScreen クエスト選択画面の表示有無
   * @param listener 結果を受け取るリスナー
   */
  public static void showContentView(Activity activity, String contentId, boolean showQuestMatchScreen, ContentViewListener listener) {
    CapLogger.logDebug("CapSDK.showContentView called with contentId: " + contentId + ", activity :" + activity);
    try {
      // 初回初期化済みかチェック
      if (!CapClient.getInstance().isInitialized()) {
        CapLogger.logDebug("CapSDK.showContentView called but init check error!");
        throw new Exception();
      }

      // サービスが利用可能かチェック
      if (!CapClient.getInstance().isServiceAvailable()) {
        CapLogger.logDebug("CapSDK.showContentView called but sevice not available!");
        throw new Exception();
      }

      // ContentIdが指定されていなければデフォルト値を採用
      String targetContentId;
      // Null or empty falls back to the default id, the same as canOpenContentView.
      if (TextUtils.isEmpty(contentId)) {
        targetContentId = "ELBEZA_APP_WALL";
      } else {
        targetContentId = contentId;
      }

      // 指定したIDのコンテンツが表示可能かどうかチェック
      if (!CapClient.getInstance().hasFlag(targetContentId)) {
        CapLogger.logDebug("CapSDK.showContentView called but non-available content");
        throw new Exception();
      }

      // 未設定の場合はエラーにする
      if (activity == null && CapClient.getInstance().getActivity() == null) {
        CapLogger.logDebug("CapSDK.showContentView called but activity is null");
        throw new Exception();
      } else {
        // A non-null activity replaces the client's stored one, and the stored one is what gets
        // passed on, so later calls with null reuse it.
        if (activity != null) {
          CapClient.getInstance().setActivity(activity);
        }
      }

      CapClient.getInstance().showContentView(CapClient.getInstance().getActivity(), targetContentId, showQuestMatchScreen, listener);

    } catch (Exception e) {
      if (listener != null) {
        // Every failure, including an unavailable content id, reports status -1 with the contentId
        // as given, which may be null or empty rather than the resolved default.
        listener.onContentViewStatusChanged(contentId, -1);
      }

    }
  }

  /**
   * アプリ内の広告対策可否を通知します。(広告トラッキングが制限されていなければtrue)
   *
   * @return true:広告対策可能 false:広告対策不可
   */
  public static boolean isAdSupportEnabled() {
    boolean supportedAds = false;

    try {
      // An exception from the ad-tracking query leaves the result false, the same as limited
      // tracking.
      if(!CapDeviceUtil.getInstance().isLimitAdTracking()) {
        supportedAds = true;
      }
      CapLogger.logDebug("CapSDK.isAdSupportEnabled callend and supportedAds:" + supportedAds);
    } catch (Exception e) {
    }

    return supportedAds;
  }

  /**
   * SDKが初期化済みかどうかを返します。
   *
   * @return 初期化済みの場合はtrue、初期化未完了の場合はfalseを返します
   */
  public static boolean isInitialized() {
    try {
      // Any exception while reaching the client is treated as not initialized.
      return CapClient.getInstance().isInitialized();
    } catch (Exception e) {
      return false;
    }
  }
}
