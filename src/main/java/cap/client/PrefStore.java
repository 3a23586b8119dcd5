/*
 * Keeps the SDK's values across restarts in the app's SharedPreferences, under the keys of
 * CapClientConstants.StorageKeys: the user id, the advertising id, the fingerprint, the reset
 * interval, the install time, the quest records and the waiting requests (as JSON). RNCapSDK gives
 * init the app's context when it is created, before JavaScript's first call; until then, reads give
 * their defaults and writes are dropped.
 */
package cap.client;

import android.content.Context;
import android.content.SharedPreferences;

import app.storage.CapRequest;
import app.storage.RequestOptions;
import app.support.JsonUtil;
import quest.QuestRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrefStore {

    /**
     * This stays null until init gets a non-null context. Every reader and writer checks it first.
     */
    private static SharedPreferences prefs = null;

    public static void init(Context context) {
        if (context != null) {
            // The application context ties the store to the app rather than to one screen. A null
            // context leaves any earlier store in place, and a later call replaces it.
            prefs = context.getApplicationContext().getSharedPreferences("CapSDK", Context.MODE_PRIVATE);
        }
    }

    private static String getString(String key) {
        // A missing key and an uninitialized store both give "", so a caller cannot tell the two
        // apart.
        return prefs == null ? "" : prefs.getString(key, "");
    }

    private static long getLong(String key) {
        // Like getString, this returns 0 both when the key is unset and when there is no store.
        return prefs == null ? 0 : prefs.getLong(key, 0);
    }

    /**
     * Each call opens its own editor, and apply commits it in the background.
     */
    private static void put(String key, Object value) {
        if (prefs == null) {
            return;
        }
        // Only a boxed Long goes to putLong; saveResetInterval and saveInstallTime reach it
        // through autoboxing. Every other value is cast to String, so any other type throws
        // ClassCastException.
        if (value instanceof Long) {
            prefs.edit().putLong(key, (Long) value).apply();
        } else {
            prefs.edit().putString(key, (String) value).apply();
        }
    }

    public static void saveUserId(String userId) {
        put(CapClientConstants.StorageKeys.userKey, userId);
    }

    public static String getSavedUserId() {
        return getString(CapClientConstants.StorageKeys.userKey);
    }

    public static void saveAdvertisingId(String advertisingId) {
        put(CapClientConstants.StorageKeys.uuidKey, advertisingId);
    }

    public static String getSavedAdvertisingId() {
        return getString(CapClientConstants.StorageKeys.uuidKey);
    }

    public static void saveFingerprint(String fingerprint) {
        put(CapClientConstants.StorageKeys.fingerprintKey, fingerprint);
    }

    public static String getSavedFingerprint() {
        return getString(CapClientConstants.StorageKeys.fingerprintKey);
    }

    public static void saveResetInterval(long resetInterval) {
        put(CapClientConstants.StorageKeys.resetIntervalKey, resetInterval);
    }

    public static long getSavedResetInterval() {
        return getLong(CapClientConstants.StorageKeys.resetIntervalKey);
    }

    public static void saveInstallTime(long installTime) {
        put(CapClientConstants.StorageKeys.installedKey, installTime);
    }

    public static long getInstallTime() {
        return getLong(CapClientConstants.StorageKeys.installedKey);
    }

    public static void saveQuests(Map<String, QuestRecord> quests) {
        Map<String, Object> stored = new HashMap<>();
        for (Map.Entry<String, QuestRecord> entry : quests.entrySet()) {
            // Each record becomes a plain map through toMap, so the whole table can be written as
            // one JSON object under its original keys. Each save replaces the previous one.
            stored.put(entry.getKey(), entry.getValue().toMap());
        }
        put(CapClientConstants.StorageKeys.questActionDataKey, JsonUtil.toJson(stored));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, QuestRecord> getSavedQuests() {
        Map<String, QuestRecord> quests = new HashMap<>();
        String json = getString(CapClientConstants.StorageKeys.questActionDataKey);
        // An empty string means nothing was saved, the quests were reset, or there is no store;
        // any of these gives an empty map.
        if (!json.isEmpty()) {
            for (Map.Entry<String, Object> entry : JsonUtil.parseMap(json).entrySet()) {
                // The cast assumes the JSON was written by saveQuests, where each value is a
                // record's map.
                quests.put(entry.getKey(), QuestRecord.fromMap((Map<String, Object>) entry.getValue()));
            }
        }
        return quests;
    }

    public static void resetQuests() {
        // This writes "" instead of removing the key, and getSavedQuests reads "" as no quests.
        put(CapClientConstants.StorageKeys.questActionDataKey, "");
    }

    /**
     * A request's options and listener are not Serializable, so each request is stored as the
     * fields that send it again; a reloaded request has no listener.
     */
    public static void saveWaitingRequests(List<CapRequest> requests) {
        List<Object> stored = new ArrayList<>();
        for (CapRequest request : requests) {
            Map<String, Object> map = new HashMap<>();
            map.put("url", request.getUrl());
            map.put("method", request.getMethod());
            map.put("params", request.getParams());
            map.put("keys", request.getKeys());
            map.put("requestId", request.getRequestId());
            map.put("transactionId", request.getTransactionId());
            map.put("retryCount", request.getRetryCount());
            map.put("mode", request.getOptions().getMode().name());
            // loadWaitingRequests passes startTime, endTime and delay back to RequestOptions.of as
            // its first, second and fourth arguments. These key names, and the getters that fill
            // them, must stay in step with that call.
            map.put("startTime", request.getOptions().getRequestId());
            map.put("endTime", request.getOptions().getTransactionId());
            map.put("delay", request.getOptions().getExpiryTime());
            stored.add(map);
        }
        Map<String, Object> root = new HashMap<>();
        // The list is wrapped under "requests" so the stored JSON is an object, which is what
        // parseMap reads back. An empty list still writes an object with an empty array.
        root.put("requests", stored);
        put(CapClientConstants.StorageKeys.requestWaitingQueueKey, JsonUtil.toJson(root));
    }

    @SuppressWarnings("unchecked")
    public static List<CapRequest> loadWaitingRequests() {
        List<CapRequest> requests = new ArrayList<>();
        String json = getString(CapClientConstants.StorageKeys.requestWaitingQueueKey);
        // No saved queue, or no store, gives an empty list.
        if (json.isEmpty()) {
            return requests;
        }
        // JSON numbers may come back as a different numeric type than was saved, so each one is
        // read as Number and narrowed. valueOf throws if the stored mode name no longer exists.
        for (Map<String, Object> map : (List<Map<String, Object>>) JsonUtil.parseMap(json).get("requests")) {
            RequestOptions options = RequestOptions.of(((Number) map.get("startTime")).longValue(), ((Number) map.get("endTime")).longValue(),
                    RequestOptions.RunMode.valueOf((String) map.get("mode")), ((Number) map.get("delay")).longValue());
            requests.add(new CapRequest()
                    .setUrl((String) map.get("url"))
                    .setMethod((String) map.get("method"))
                    .setParams((Map<String, Object>) map.get("params"))
                    .setKeys((Collection<String>) map.get("keys"))
                    .setRequestId(((Number) map.get("requestId")).longValue())
                    .setTransactionId(((Number) map.get("transactionId")).longValue())
                    .setRetryCount(((Number) map.get("retryCount")).intValue())
                    .setOptions(options));
        }
        return requests;
    }
}
