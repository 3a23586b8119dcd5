/*
 * Keeps one process-wide client that runs an initialization state machine, loads and refreshes
 * remote settings and server time, reports install, UUID and quest actions through
 * CapClientConnector, and hosts a web-view content dialog. initialize restores saved values from
 * PrefStore and moves NotInitialized to Initializing; requestInitialization then moves to
 * Requesting and asks for server time. Success sets Initialzed and triggers install, UUID and
 * scheduled requests, while failure falls back to Initializing so a later foreground event can
 * retry. Dialog dismissal and status events go to the Java listener and, when enabled, to native
 * callbacks on the UI thread.
 */
package cap.client;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import api.BaseHosts;
import api.ContentViewListener;
import api.InitializeListener;
import app.storage.CapListResult;
import app.storage.CapRequestScheduledExecutor;
import app.storage.CapResult;
import app.support.CapLogger;
import app.support.TimeUtil;
import jp.elbeza.cap.CapSDK;
import quest.QuestRecord;
import webview.CapWebViewDialog;
import webview.CapWebViewDialogFragment;
import webview.WebViewHelper;

public class CapClient {
	/**
	 * Created lazily by getInstance and shared by every caller in the process.
	 */
	private static CapClient instance = null;
	/**
	 * Server-clock time in ms of the last refresh; it is static, and
	 * onApplicationWillEnterForeground only refreshes when more than 30000 ms have passed since
	 * it.
	 */
	private static long lastActiveTime = 0;
	private static long lastBackgroundTime = 0;
	
	private Activity activity = null;
	/**
	 * isInitialized needs this to be Initialzed and an activity to be set; writes go through
	 * setState under the instance lock.
	 */
	private InitState state = InitState.NotInitialized;
	private InitializeListener initListener = null;
	
	private ContentViewListener contentViewListener = null;
	
	/**
	 * Holds the remote settings: items, the enabled state read by isServiceAvailable, the name
	 * used as a base URL, and the reset interval used by daily quests.
	 */
	private CapSettings settings = new CapSettings();
	/**
	 * Keyed by actionId; setQuests replaces the whole map with the saved one during initialize.
	 */
	private Map<String, QuestRecord> quests = new HashMap<String, QuestRecord>();
	/**
	 * While empty, sendUuid does nothing.
	 */
	private String userId = "";
	/**
	 * Default settings until initialize installs the caller's config; a failed initialize puts a
	 * fresh default back.
	 */
	private BaseHosts config = new BaseHosts();
	
	private CapWebViewDialog fingerPrintView = null;
	private CapWebViewDialog contentView = null;
	
	private Map<String, Boolean> flags = new HashMap<String, Boolean>();
	
	/**
	 * Reports the outcome of an asynchronous request; every call shown here passes null as data.
	 */
	public static interface InitCallback {
		public void onSuccess(Object data);
		public void onFailure(Object data);
	}
	
	public static enum InitState {
		NotInitialized,
		Initialzed,
		Initializing,
		Requesting
	};
	
	/**
	 * Overwrites any earlier value stored for the same key.
	 */
	private void setFlag(String key, boolean enabled) {
		flags.put(key, enabled);
	}

	/**
	 * Synchronized so two threads calling at once cannot each create an instance.
	 */
	public static synchronized CapClient getInstance() {
		if (instance == null) {
			instance = new CapClient();
		}
		return instance;
	}

	/**
	 * Clears the fingerprint dialog reference; for the fingerprint tag it also logs the current
	 * fingerprint, and failures reading it are only printed.
	 */
	public void onFingerPrintViewDismissed(final String contentId) {
		CapLogger.logDebug("CapClient.onFingerPrintViewDismissed called with contentId: "+contentId);
		this.fingerPrintView = null;
		
		if (CapWebViewDialog.FINGERPRINT_TAG.equals(contentId)) {
			try {
				CapLogger.logDebug("CapClient.onFingerPrintViewDismissed called and got with contentId: "+CapWebViewDialog.FINGERPRINT_TAG+", fpid:"+CapDeviceUtil.getInstance().getFingerprint());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Drops the dialog reference so getContentView returns null and lifecycle hooks stop reaching
	 * that web view. The Java listener is called on the caller's thread; the native callback is
	 * posted to the UI thread only when native callbacks are enabled and an activity is known.
	 */
	public void onContentViewDismissed(final String contentId, final int responseCode) {
		CapLogger.logDebug("CapClient.onContentViewDismissed called with contentId: "+contentId+", responseCode: "+responseCode);
		this.contentView = null;
		
		if (this.contentViewListener != null) {
			this.contentViewListener.onContentViewDismissed(contentId, responseCode);
		}
		
		// Failures in native dispatch are printed, not thrown back into the dialog.
		try {
			if (getConfig().isNativeCallbacksEnabled() && getActivity() != null) {
				getActivity().runOnUiThread(new Runnable(){
					public void run(){
						CapSDK.nativeContentViewOnContentDismissed(contentId, responseCode);
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Works like dismissal, including dropping the dialog reference, but calls onContentViewStatusChanged on
	 * the listener and the native side.
	 */
	public void onContentViewStatusChanged(final String contentId, final int responseCode) {
		CapLogger.logDebug("CapClient.onContentViewStatusChanged called with contentId: "+contentId+", responseCode: "+responseCode);
		this.contentView = null;
		
		if (this.contentViewListener != null) {
			this.contentViewListener.onContentViewStatusChanged(contentId, responseCode);
		}
		
		try {
			if (getConfig().isNativeCallbacksEnabled() && getActivity() != null) {
				getActivity().runOnUiThread(new Runnable(){
					public void run(){
						CapSDK.nativeContentViewOnContentStatusChanged(contentId, responseCode);
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Fetches server time and settings, and on success syncs ServerClock and copies items, enabled
	 * state and name into the settings. Errors while applying fields are printed, and the callback
	 * still fires once per result; if the connector throws before answering, onFailure is called
	 * instead.
	 */
	public void requestServerTime(final InitCallback initCallback) {
		try {
			CapClientConnector.getInstance().requestServerTime(new CapClientConnector.ServerTimeCallback() {
				@Override
				public void onResult(CapListResult result) {
					try {
						if (result.isSuccess()) {
							ServerClock.getInstance().setServerTime(result.getServerTime());

							CapClient.this.getSettings().setItems(result.getItems());
							CapClient.this.getSettings().setDisabled(result.isMaintenance());
							CapClient.this.getSettings().setName(result.getWebUrl());
							
							// The interval is chosen by the sandbox flag; a positive value such as
							// 86400000 replaces the interval in memory and in PrefStore, while
							// zero or less keeps the interval loaded at initialize.
							long resetIntervalMSec = result.getResetInterval(getInstance().getConfig().isSandbox());
							if (resetIntervalMSec > 0) {
								CapClient.this.getSettings().setInterval(resetIntervalMSec);
								PrefStore.saveResetInterval(resetIntervalMSec);
							}
							
							boolean appWallEnabled = !result.isMaintenance();
							
							CapClient.this.setFlag("ELBEZA_APP_WALL", appWallEnabled);
							CapLogger.logDebug("CapClient.requestServerTime contentId: ELBEZA_APP_WALL, enabled: "+appWallEnabled+", resetIntervalMSec: "+CapClient.this.getSettings().getInterval());
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						// Success is judged by the result alone, so a result that failed part-way
						// through applying still reports onSuccess.
						if (initCallback != null) {
							if (result.isSuccess()) {
								initCallback.onSuccess(null);
							} else {
								initCallback.onFailure(null);
							}
						}
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			
			if (initCallback != null) {
				initCallback.onFailure(null);
			}
		}
	}
	
	/**
	 * Fire-and-forget; connector errors are printed and not reported to the caller.
	 */
	public void sendAction(String actionId, String actionType, long serverTime, String params) {
		CapLogger.logDebug("CapClient.sendAction called with action: "+actionId+", actionType :"+actionType);
		
		try {
			CapClientConnector.getInstance().sendAction(actionId, actionType, serverTime, params);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sends the install event once per pending request: the reset-interval marker stands for a
	 * request in flight, so a second call while it is set returns early. The result handler clears
	 * the marker and, on success, saves the reset interval before notifying the callback.
	 */
	public void sendInstallEvent(final InitCallback initCallback) {
		CapLogger.logDebug("CapClient.sendInstallEvent called.");
		
		// Returns without calling the callback, so callers get no result before initialization or
		// while the service is off.
		if (!isInitialized() || !isServiceAvailable()) return;
		
		try {
			if (CapDeviceUtil.getInstance().hasResetInterval()) {
				CapLogger.logDebug("CapClient.sendInstallEvent called but in progress found.");
				return;
			}
			
			// Marks the request pending before it goes out, so a result that comes back at once
			// clears the mark instead of being followed by it.
			CapDeviceUtil.getInstance().setResetInterval(0);
			final long now = CapClientConnector.getInstance().sendInstall(new CapClientConnector.ActionCallback() {
				@Override public void onResult(CapResult result) {
					try {
						CapDeviceUtil.getInstance().clearResetInterval();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					if (result.isSuccess()) {
						try {
							CapLogger.logDebug("CapClient.sendInstallEvent called succeed.");
							CapDeviceUtil.getInstance().saveResetInterval();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						if (initCallback != null) {
							initCallback.onSuccess(null);
						}
					} else {
						if (initCallback != null) {
							initCallback.onFailure(null);
						}
					}
				}
			});
			
			// sendInstall returns -1 when it failed before sending: no result will clear the mark.
			if (now < 0) CapDeviceUtil.getInstance().clearResetInterval();
		} catch (Exception ex) {
			ex.printStackTrace();
			
			if (initCallback != null) {
				initCallback.onFailure(null);
			}
		}
	}
	
	/**
	 * A non-empty user id is required; the device id and fingerprint are passed to
	 * registerUuid.
	 */
	public void sendUuid() {
		CapLogger.logDebug("CapClient.sendUUID called.");
		
		if (!isInitialized() || !isServiceAvailable() || TextUtils.isEmpty(userId)) return;
		
		try {
			String advertisingId = CapDeviceUtil.getInstance().getDeviceId();
			String fingerprint = CapDeviceUtil.getInstance().getFingerprint();
			CapClientConnector.getInstance().registerUuid(advertisingId, fingerprint);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * The page has just given a new fingerprint: it goes to the server as sendUuid sends it.
	 */
	public void onFingerprintUpdated() {
		sendUuid();
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public void setState(InitState state) {
		synchronized(this) {
			this.state = state;
		}
	}
	
	public void setQuests(Map<String, QuestRecord> quests) {
		this.quests = quests;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * The listener is stored at once and replaces any earlier one; the dialog is built on the UI
	 * thread, where the base URL is also read.
	 */
	public void showContentView(final Activity activity, final String contentId, final boolean useStartupProgressBar, ContentViewListener listener) {
		this.contentViewListener = listener;
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					String baseUrl = CapClient.this.getBaseUrl();
					if (CapClient.this.contentView != null) {
						CapClient.this.contentView = null;
					}
					
					FragmentManager fm = activity.getFragmentManager();
				    CapWebViewDialogFragment f = new CapWebViewDialogFragment();
				    
				    Bundle args = new Bundle();
				    args.putString("contentId", contentId);
				    args.putBoolean("useStartupProgressBar", useStartupProgressBar);
				    f.setArguments(args);
				    
				    f.show(fm, "cap web view");
				    // show only schedules the fragment transaction; without running it now,
				    // getDialog would still return null on the next line.
				    fm.executePendingTransactions();

				    CapClient.this.contentView = (CapWebViewDialog)f.getDialog();
				    
				    int platformCode = CapClient.this.getConfig().getPlatformCode();
					
					// The URL is the base URL with the device query parameters appended; an empty
					// base URL leaves only the parameters.
					String deviceParams = WebViewHelper.buildDeviceParams(activity, platformCode, baseUrl);
					String url = baseUrl + deviceParams;
					
					CapLogger.logDebug("CapClient.showContentView will be loaded with contentId:"+contentId+", url:"+url);
					CapClient.this.contentView.loadUrl(url);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Acts only in Initializing; Requesting blocks duplicate requests while one is in flight, and
	 * an initialized client ignores the call.
	 */
	public void requestInitialization() {
		if (!isInitialized() && InitState.Initializing == this.state) {
			setState(InitState.Requesting);
			
			requestServerTime(new InitCallback() {
				@Override public void onSuccess(Object data) {
					setState(InitState.Initialzed);
					
					// Install, UUID and the scheduled executor run only when the server settings
					// enable the service; initialization itself still counts as done.
					if (isServiceAvailable()) {
						checkAndSendInstalled();
						sendUuid();
						
						try {
							lastActiveTime = ServerClock.getInstance().getCurrentServerTime();
							CapRequestScheduledExecutor.getInstance().checkAndRun();
						} catch (Exception ex) {}
					} 
					
					try {
						// Can still be false after success when no activity was set.
						final boolean initialized = isInitialized();
						
						if (initListener != null) {
							initListener.onInitialized(initialized);
						}
						
						if (getConfig().isNativeCallbacksEnabled() && getActivity() != null) {
							getActivity().runOnUiThread(new Runnable(){
								public void run(){
									CapSDK.nativeInitializeOnIntialized(initialized);
								}
							});
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
				@Override public void onFailure(Object data) {
					// Going back to Initializing lets a later foreground event call
					// requestInitialization again.
					setState(InitState.Initializing);
					final boolean initialized = isInitialized();
					
					if (initListener != null) {
						initListener.onInitialized(initialized);
					}
					
					if (getConfig().isNativeCallbacksEnabled() && getActivity() != null) {
						getActivity().runOnUiThread(new Runnable(){
							public void run(){
								CapSDK.nativeInitializeOnIntialized(initialized);
							}
						});
					}
				}
			});
		}
	}
	
	/**
	 * Unknown keys count as false.
	 */
	public boolean hasFlag(String key) {
		if (flags.containsKey(key)) {
			return flags.get(key);
		}
		
		return false;
	}
	
	/**
	 * Runs under the instance lock so that concurrent calls do not race on the quest map or its
	 * saving. An expired daily record is removed and created again. A daily quest sends when its
	 * stored count is below actionCompleteCount and its target count equals it: with count 1 and
	 * target 3, a call with 3 sends, stamps now and saves, while a call with 2 does nothing. A
	 * task quest sends only when its record is new.
	 */
	public void checkAndDoQuestAction(String actionId, String actionType, int actionCompleteCount, String params) {
		CapLogger.logDebug("CapClient.checkAndDoQuestAction called with action: "+actionId+", actionType :"+actionType+", actionCompleteCount :"+actionCompleteCount);
		
		synchronized (this) {
			try {
				long now = ServerClock.getInstance().getCurrentServerTime();
				
				QuestRecord record = getQuests().get(actionId);
				boolean isNewRecord;
				
				if (record == null) {
					isNewRecord = true;
				} else {
					long timestamp = record.getTimestamp();
					// The interval comes from the server settings or from the value saved at
					// initialize.
					long resetIntervalMSec = getSettings().getInterval();
					
					// "D" marks a daily quest, "T" a one-time task quest
					if ("D".equals(record.getType()) 
						&& TimeUtil.isOlderThanInterval(ServerClock.getInstance().getCurrentServerTime(), timestamp, resetIntervalMSec)) {
						
						getQuests().remove(actionId);

						CapLogger.logDebug("CapClient.checkAndDoQuestAction DAILY type expired data removed with action: "+actionId);
						isNewRecord = true;
					} else {
						isNewRecord = false;
					}
				}
				
				if (isNewRecord) {
					record = QuestRecord.create(actionId, actionType, actionCompleteCount, now, params);
					getQuests().put(actionId, record);
				}
				
				boolean needToSave = isNewRecord;
				
				// A new record is checked too, using the type QuestRecord.create set from its
				// arguments.
				if ("D".equals(record.getType())) {
					if (record.getCount() >= actionCompleteCount) {
						CapLogger.logDebug("CapClient.checkAndDoQuestAction DAILY action count exceed and skip actionCount:"+record.getCount());
					} else if (record.getTargetCount() == actionCompleteCount){
						record.setTimestamp(now);
						sendAction(actionId, actionType, record.getTimestamp(), params);
						needToSave = true;
					}
				} else if ("T".equals(record.getType())) {
					// The count is set in memory on every call but is saved only when the record
					// is new.
					record.setCount(1);
					
					if (isNewRecord) {
						 // Passes the record's value as the time argument, where the daily branch
						 // passes its timestamp.
						 sendAction(actionId, actionType, record.getValue(), params);
					} else {
						CapLogger.logDebug("CapClient.checkAndDoQuestAction TASK type already fired with action: "+actionId);
					}
				}
				
				if (needToSave) {
					CapLogger.logDebug("CapClient.checkAndDoQuestAction storeQuestActionData Begin");
					PrefStore.saveQuests(getQuests());
					CapLogger.logDebug("CapClient.checkAndDoQuestAction storeQuestActionData Done");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Only sends when the install is not yet recorded; sendInstallEvent adds its own pending
	 * check.
	 */
	public void checkAndSendInstalled() {
		CapLogger.logDebug("CapClient.checkAndSendInstalled called.");
		
		if (!isInitialized() || !isServiceAvailable()) {
			return;
		}
		
		try {
			boolean recorded = CapDeviceUtil.getInstance().isInstallRecorded();
			if (!recorded) getInstance().sendInstallEvent(null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns a new random UUID each call without storing it.
	 */
	public String generateUuid() {
		return UUID.randomUUID().toString(); 
	}
	
	public Activity getActivity() {
		return this.activity;
	}
	
	/**
	 * Uses, in order, the host override, the name from the server settings, and in sandbox only
	 * the default host. Production with neither returns an empty string, as does an exception.
	 */
	public String getBaseUrl() {
		String baseUrl = "";
		
		try {
			baseUrl = getConfig().getHostOverride();
			
			if (TextUtils.isEmpty(baseUrl))  {
				baseUrl = getSettings().getName();
				
				if (TextUtils.isEmpty(baseUrl) && getInstance().getConfig().isSandbox()) {
					baseUrl = BaseHosts.DEFAULT_BASE_URL;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return baseUrl;
	}
	
	public InitializeListener getInitListener() {
		return this.initListener;
	}
	
	public BaseHosts getConfig() {
		return this.config;
	}

	public CapWebViewDialog getContentView() {
		return this.contentView;
	}
	
	/**
	 * Returns "unknown" until initialized; the "sandbox" default remains only if reading the
	 * config throws.
	 */
	public String getServerEnvironment() {
		if (!isInitialized()) return "unknown";
		
		String serverEnv = "sandbox";
		try {
			serverEnv = getInstance().getConfig().isSandbox() ? "sandbox" : "production";
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return serverEnv;
	}
	
	public Map<String, QuestRecord> getQuests() {
		return this.quests;
	}
	
	public CapSettings getSettings() {
		return this.settings;
	}
	
	public String getUserId() {
		return userId;
	}
	
	/**
	 * Runs only from NotInitialized. A null activity keeps whatever activity was set before. The
	 * saved advertising id is used only when none is set, and the fingerprint and interval only
	 * when the saved ones are non-empty or positive. The user id and quests are always replaced.
	 */
	public void initialize(Activity activity, BaseHosts config, InitializeListener initListener) {
		if (!isInitialized() && InitState.NotInitialized == this.state) {
			try {
				 setState(InitState.Initializing);
				 
				 if (activity != null) {
					 setActivity(activity);
				 }
				 this.config = config;
				 this.initListener = initListener;
				 
				 // Must come before the saved values below are read.
				 PrefStore.init(activity);
				 
				 if (getConfig().isDebugLogEnabled()) {
					 CapLogger.logDebug("CapClient.initialize called with config: " + getConfig().describe());
				 }
				 
				 if (TextUtils.isEmpty(CapDeviceUtil.getInstance().getAdvertisingId())) {
					 CapDeviceUtil.getInstance().setAdvertisingId(PrefStore.getSavedAdvertisingId());
				 }
				 
				 String savedFingerprint = PrefStore.getSavedFingerprint();
				 if (!TextUtils.isEmpty(savedFingerprint)) {
					 CapDeviceUtil.getInstance().setFingerprint(savedFingerprint);
				 }
				 
				 long savedIntervalTime = PrefStore.getSavedResetInterval();
				 if (savedIntervalTime > 0) {
					 getSettings().setInterval(savedIntervalTime);
				 }
				 
				 setUserId(PrefStore.getSavedUserId());
				 setQuests(PrefStore.getSavedQuests());

				 requestInitialization();
			} catch (Exception ex) {
				// Going back to NotInitialized lets a later initialize call start over.
				setState(InitState.NotInitialized);
				ex.printStackTrace();
				
				try {
					final boolean initialized = isInitialized();
					
					if (initListener != null) {
						initListener.onInitialized(initialized);
					}
					
					if (getConfig().isNativeCallbacksEnabled() && getActivity() != null) {
						getActivity().runOnUiThread(new Runnable(){
							public void run() {
								CapSDK.nativeInitializeOnIntialized(initialized);
							}
						});
					}
					
					// The state is NotInitialized here, so this always clears the activity, config
					// and listener.
					if (!isInitialized()) {
						this.activity = null;
						this.config = new BaseHosts();
						this.initListener = null;
					}
				} catch (Exception iex) {}
			}
		}
	}
	
	public boolean isServiceAvailable() {
		return getSettings().isEnabled();
	}
	
	/**
	 * Reads under the same lock as setState so the state and the activity are seen together.
	 */
	public boolean isInitialized() {
		synchronized (this) {
			return InitState.Initialzed == this.state && this.activity != null;
		}
	}
	
	/**
	 * Does nothing before initialization; when the service is on it notifies the open web view and
	 * records the background time.
	 */
	public void onApplicationDidEnterBackground() {
		try {
			if (isInitialized()) {
				if (isServiceAvailable()) {
					if (getContentView() != null) {
						WebViewHelper.callOnApplicationDidEnterBackground(getContentView().getWebView());
					} 
					
					CapClient.lastBackgroundTime = ServerClock.getInstance().getCurrentServerTime();
				} else {
					CapLogger.logDebug("CapClient.onApplicationDidEnterBackground called but sevice not available!");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Before initialization this retries, which only takes effect in Initializing. Afterwards it
	 * refreshes only when more than 30000 ms of server time have passed: with lastActiveTime
	 * 100000, a foreground event at 125000 skips and one at 131000 refreshes.
	 */
	public void onApplicationWillEnterForeground() {
		try {
			if (!isInitialized()) {
				requestInitialization();
			} else {
				if (isServiceAvailable()) {
					if (getContentView() != null) {
						WebViewHelper.callOnApplicationWillEnterForeground(getContentView().getWebView());
					} 
					
					long now = ServerClock.getInstance().getCurrentServerTime();
					if (now - lastActiveTime > 30 * 1000) {
						try {
							checkAndSendInstalled();
							sendUuid();
							// The settings refresh runs asynchronously with no callback, so the
							// steps after it do not wait for new settings.
							requestServerTime(null);
							
							CapRequestScheduledExecutor.getInstance().checkAndRun();
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							// Set even when a refresh step throws, so a failing refresh is not
							// retried for another 30 seconds.
							lastActiveTime = now;
						}
					}
				} else {
					CapLogger.logDebug("CapClient.onApplicationWillEnterForeground called but sevice not available!");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
