/*
 * Builds and sends the client's HTTP POST calls to the cap server through one lazily created
 * connector. Each sender starts from buildBaseParams (protocol value, transaction id, server-clock
 * time and app id) and adds its own fields. Signed calls also add an otp token made from the
 * transaction id and that same time. Everything then goes to CapHttpUtil, with a secure-key list
 * that mergeKeys derives from the final parameter names. Replies are parsed into CapResult or
 * CapListResult and passed to the caller's callback when one is given. A fail type is substituted
 * when parsing, the transport or the request setup fails. The target host follows the client
 * config's real-mode flag.
 */
package cap.client;

import crypto.Signer;
import app.security.TokenBuilder;
import app.storage.CapHttpUtil;
import app.storage.CapListResult;
import app.storage.CapRequest;
import app.storage.CapResult;
import app.storage.RequestOptions;
import app.storage.ResponseListener;
import app.support.CapLogger;
import app.support.JsonUtil;
import app.support.TimeUtil;
import api.BaseHosts;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CapClientConnector {
    /**
     * @return CapClientConnector 객체
     */
    public static synchronized CapClientConnector getInstance() {
        if (instance == null) {
            instance = new CapClientConnector();
        }
        return instance;
    }

    /**
     * default 자동 설정
     *
     * @return BASE HOST
     */
    public String getHost() {
        // If reading the config throws, control falls through to the real host, so the sandbox
        // host is chosen only when the config is read successfully and its real-mode flag is off.
        try {
            boolean isRealMode = CapClient.getInstance().getConfig().isRealMode();
            return isRealMode ? BaseHosts.realHost : BaseHosts.sandboxHost;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return BaseHosts.realHost;
    }

    /**
     * @return CAP 서버 URL
     */
    public String getCapUrl() {
        return CapClientConstants.UrlSchemes.httpsPrefix + getHost() + "/cap";
    }

    /**
     * cap 서버 시간 요청
     *
     * @param callback Listener
     */
    public void requestServerTime(final ServerTimeCallback callback) {
        try {
            // The transaction time is ServerClock's estimate, that is the last synced server time
            // plus the local time elapsed since then; before any sync it equals the local clock.
            long txTime = ServerClock.getInstance().getCurrentServerTime();
            String txId = CapClient.getInstance().generateUuid();
            int appId = CapClient.getInstance().getConfig().getAppId();
            String language = CapClient.getInstance().getConfig().getLanguage();

            // serverside optin
            String optIn = "";
            // The opt-in value is a signature, made with the config's secret key, over a JSON
            // object of device id and fingerprint. Any failure here is swallowed and leaves optIn
            // empty, so the request is still sent, only without the opt field.
            try {
                String uuid = CapDeviceUtil.getInstance().getDeviceId();
                String fprint = CapDeviceUtil.getInstance().getFingerprint();

                Map<String, String> map = new HashMap<>();
                map.put(CapClientConstants.ParamKeys.uuid, uuid);
                map.put(CapClientConstants.ParamKeys.fingerprint, fprint);
                String mapAsJsonString = JsonUtil.toJson(map);
                optIn = Signer.sign(CapClient.getInstance().getConfig().getSecretKey(), mapAsJsonString);
            } catch (Exception e) {
            }

            // This call builds its own parameter map instead of going through sendRequest, so it
            // carries no otp and uses requestPostSimple without a secure-key list.
            final Map<String, Object> params = buildBaseParams(1010, txId, txTime, appId);
            params.put(CapClientConstants.ParamKeys.language, language);
            if (!TextUtils.isEmpty(optIn)) {
                params.put(CapClientConstants.ParamKeys.optIn, optIn);
            }

            String url = getCapUrl() + "/rpc/client/servertime";
            // Outcome mapping: a reply that parses gives a CapListResult from fromExtendedMap, a
            // parse exception gives SuccessButExceptionFail, a transport failure gives
            // UnknownFail, and an exception while building the request, caught below, gives
            // ServerFail.
            CapHttpUtil.getInstance().requestPostSimple(url, params, new ResponseListener() {
                @Override
                public void onSuccess(int responseCode, String data) {
                    CapListResult capListResult = null;
                    try {
                        capListResult = CapListResult.fromExtendedMap(JsonUtil.parseMap(data));
                    } catch (Exception e) {
                        capListResult = CapListResult.create(CapResult.FailType.SuccessButExceptionFail);
                    } finally {
                        if (callback != null) {
                            callback.onResult(capListResult);
                        }
                    }
                }

                @Override
                public void onFail(int errorCode) {
                    if (callback != null) {
                        callback.onResult(CapListResult.create(CapResult.FailType.UnknownFail));
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onResult(CapListResult.create(CapResult.FailType.ServerFail));
            }
        }
    }

    /**
     * 액션 전송
     *
     * @param action     액션 문자열
     * @param actionTime 액션 event 발생 시간
     * @param option     액션 옵션
     */
    public void sendAction(String action, String actionType, long actionTime, String option) {
        // Device id and fingerprint are read at send time, so an action sent before the
        // advertising id is loaded carries the empty initial values.
        try {
            String uuid = CapDeviceUtil.getInstance().getDeviceId();
            String fp = CapDeviceUtil.getInstance().getFingerprint();

            Map<String, Object> params = new HashMap<>();
            params.put(CapClientConstants.ParamKeys.user, CapClient.getInstance().getUserId());
            params.put(CapClientConstants.ParamKeys.uuid, uuid);
            params.put(CapClientConstants.ParamKeys.fingerprint, fp);
            params.put(CapClientConstants.ParamKeys.actionTime, actionTime);
            params.put(CapClientConstants.ParamKeys.action, action);
            if (option != null) {
                params.put(CapClientConstants.ParamKeys.option, option);
            }
            // user, uuid and action are named secure. mergeKeys moves user and uuid into its
            // optional-key slot, so of these only action stays among the command keys.
            List<String> secureKeys = Arrays.asList(new String[]{CapClientConstants.ParamKeys.user, CapClientConstants.ParamKeys.uuid, CapClientConstants.ParamKeys.action});

            // actionType Validation. 일회성은 action 발생 시점으로부터 7일, 매일 'D' 는 intervalEndTime.
            long delta = CapClient.getInstance().getSettings().getInterval();
            long expireTime;
            // Only the exact string "D" selects the daily branch, which expires the queued request
            // at the interval end that TimeUtil derives from actionTime and delta. Any other
            // value, including null, takes the one-off branch.
            if ("D".equals(actionType)) {
                // 매일 액션
                long intervalEndTimeMillis = TimeUtil.getIntervalEndMillis(actionTime, delta);
                expireTime = intervalEndTimeMillis;
            } else {
                // 일회성
                long sevenDaysFromActionTime = TimeUtil.addDays(actionTime, 7);
                expireTime = sevenDaysFromActionTime;
            }

            // The log records the branch's inputs and the chosen expiry, so the expireTime handed
            // to the queue can be traced at runtime.
            CapLogger.logDebug("CapClientConnector.sendAction with action: " + action + ", expireTime: " + expireTime +
                    ", actionType: " + actionType + ", resetIntervalTimeMSec: " + delta);

            // queue에 넣고 보낸다.
            sendRequest(CapHttpUtil.getInstance().nextSequence(), expireTime, RequestOptions.RunMode.retryUntilDoneAndUsingQueue,
                    "/rpc/client/action", params, secureKeys, true, null);
        } catch (Exception e) {
            // Any exception is only printed. The caller gets no result either way, since
            // sendRequest is given a null callback.
            e.printStackTrace();
        }
    }

    /**
     * 설치 전송
     *
     * @param callback Listener
     */
    public long sendInstall(final ActionCallback callback) {
        // Returns -1 if anything throws before a sequence is drawn. Otherwise it returns the
        // sequence given to sendRequest, even when that request later reports a failure through
        // the callback.
        long sequence = -1;
        try {
            Map<String, Object> params = new HashMap<>();
            String uuid = CapDeviceUtil.getInstance().getDeviceId();
            String fp = CapDeviceUtil.getInstance().getFingerprint();

            params.put(CapClientConstants.ParamKeys.uuid, uuid);
            params.put(CapClientConstants.ParamKeys.fingerprint, fp);
            List<String> secureKeys = Arrays.asList(new String[]{CapClientConstants.ParamKeys.uuid});

            // queue에 넣고 보낸다.
            sequence = CapHttpUtil.getInstance().nextSequence();
            // Install goes out unsigned with an expireTime of 0 and only uuid named secure. With
            // no otp or user present, mergeKeys yields [sver, txid, txtime, appid, uuid], so
            // fprint is not in the secure list.
            sendRequest(sequence, 0, RequestOptions.RunMode.retryUntilDoneAndUsingQueue, "/rpc/client/install",
                    params, secureKeys, false, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sequence;
    }

    /**
     * @param sequence Request Sequence Id
     * @param expireTime Queue Expire Time
     * @param runMode Request RunMode
     * @param apiName API Name
     * @param params Request Params
     * @param secureKeys Secure keys
     * @param isSigned Add otp
     * @param callback Listener
     */
    public void sendRequest(long sequence, long expireTime, RequestOptions.RunMode runMode, String apiName, Map<String, Object> params, Collection<String> secureKeys, boolean isSigned, final ActionCallback callback) {
        // One serverTime value feeds both txtime and the otp, and the otp is derived from this
        // call's fresh txId. The token is computed even when isSigned is false; it is just not
        // added then.
        try {
            CapClient client = CapClient.getInstance();
            long serverTime = ServerClock.getInstance().getCurrentServerTime();
            String txId = client.generateUuid();
            int appId = client.getConfig().getAppId();
            String otpRaw = client.getConfig().generateOtpKey(txId, serverTime);
            String otp = TokenBuilder.build(otpRaw, serverTime);

            Map<String, Object> allParams = buildBaseParams(1010, txId, serverTime, appId);
            if (isSigned) {
                allParams.put(CapClientConstants.ParamKeys.otp, otp);
            }
            // Caller values are converted with String.valueOf, so numbers become text and a null
            // value becomes the string "null". A caller key equal to a base key overwrites it,
            // while base values keep their numeric types.
            for (String key : params.keySet()) {
                allParams.put(key, String.valueOf(params.get(key)));
            }

            // The secure list is derived from the final key set, so otp and user are marked secure
            // only when they were actually added.
            List<String> secureList = mergeKeys(allParams.keySet(), secureKeys);


            RequestOptions options = RequestOptions.of(sequence, RequestOptions.DEFAULT_TRANSACTION_ID, runMode, expireTime);

            String reqUrl = toFullUrl(apiName);
            // Same outcome mapping as requestServerTime, but into CapResult: the parsed reply,
            // SuccessButExceptionFail on a parse error, UnknownFail on a transport failure, and
            // ServerFail if setup throws.
            CapHttpUtil.getInstance().requestPostSecure(options, reqUrl, allParams, secureList, new ResponseListener() {
                @Override
                public void onSuccess(int responseCode, String data) {
                    CapResult capResult = null;
                    try {
                        capResult = CapResult.fromMap(JsonUtil.parseMap(data));
                    } catch (Exception e) {
                        e.printStackTrace();
                        capResult = CapResult.withFailType(CapResult.FailType.SuccessButExceptionFail);
                    } finally {

                        if (callback != null) {
                            callback.onResult(capResult);
                        }
                    }
                }

                @Override
                public void onFail(int errorCode) {
                    if (callback != null) {
                        callback.onResult(CapResult.withFailType(CapResult.FailType.UnknownFail));
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onResult(CapResult.withFailType(CapResult.FailType.ServerFail));
            }
        }
    }

    /**
     * otp 서명을 포함한 요청
     *
     * @param sequence Request Sequence Id
     * @param runMode Request run Mode
     * @param apiName API Name
     * @param params Request Params
     * @param secureKeys Secure keys
     * @param callback Listener
     */
    public void sendSignedRequest(long sequence, RequestOptions.RunMode runMode, String apiName, Map<String, Object> params, Collection<String> secureKeys, final ActionCallback callback) {
        // Always signs and always passes an expireTime of 0; the caller chooses only the run mode.
        sendRequest(sequence, 0, runMode, apiName, params, secureKeys, true, callback);
    }

    private String toFullUrl(String apiName) {
        String url = apiName;
        if (!apiName.startsWith(CapClientConstants.UrlSchemes.httpPrefix)
                && !apiName.startsWith(CapClientConstants.UrlSchemes.httpsPrefix)) {
            url = getCapUrl() + apiName;
        }
        return url;
    }

    /**
     * 결과 콜백을 기다리는 콜에 사용한다. (Queue 사용 불가)
     * 성공, 실패 여부에 상관없이,에러타입(CapResult 내 타입) 및 에러메시지를 callback 으로 돌려준다.
     *
     * @param sequence Request Sequence Id
     * @param apiName API Name
     * @param params Request Params
     * @param secureKeys Secure keys
     * @param callback Listener
     */
    public void sendWithResultCallback(long sequence, String apiName, Map<String, Object> params, Collection<String> secureKeys, Map<String, Object> option, final ResultCallback callback) {
        // Unlike sendRequest, this always signs and always adds user, uuid and fingerprint before
        // copying the caller's params, so a caller key with one of those names replaces the value.
        try {
            CapClient client = CapClient.getInstance();
            long serverTime = ServerClock.getInstance().getCurrentServerTime();
            String txId = client.generateUuid();
            int appId = client.getConfig().getAppId();
            String otpRaw = client.getConfig().generateOtpKey(txId, serverTime);
            String user = client.getUserId();
            String otp = TokenBuilder.build(otpRaw, serverTime);
            String uuid = CapDeviceUtil.getInstance().getDeviceId();
            String fp = CapDeviceUtil.getInstance().getFingerprint();

            Map<String, Object> allParams = buildBaseParams(1010, txId, serverTime, appId);
            allParams.put(CapClientConstants.ParamKeys.user, user);
            allParams.put(CapClientConstants.ParamKeys.otp, otp);
            allParams.put(CapClientConstants.ParamKeys.uuid, uuid);
            allParams.put(CapClientConstants.ParamKeys.fingerprint, fp);

            for (String key : params.keySet()) {
                allParams.put(key, String.valueOf(params.get(key)));
            }
            // mergeKeys returns a new ArrayList, which is why the removals below are allowed. For
            // caller secureKeys [x] the list ends as [sver, txid, txtime, appid, user, otp, x];
            // remove drops only the first matching entry.
            List<String> secureList = mergeKeys(allParams.keySet(), secureKeys);
            secureList.remove(CapClientConstants.ParamKeys.uuid);
            secureList.remove(CapClientConstants.ParamKeys.fingerprint);

            // Uses runOnceImmediately rather than the queued run mode that sendAction and
            // sendInstall use.
            RequestOptions options = RequestOptions.of(sequence, RequestOptions.DEFAULT_TRANSACTION_ID, RequestOptions.RunMode.runOnceImmediately, 0);
            // Option values are cast to Integer. Any other type throws ClassCastException, which
            // the catch below reports as a ServerFail JSON.
            if (option != null) {
                if (option.containsKey(CapClientConstants.ParamKeys.connectTimeoutMsec)) {
                    options.setConnectTimeout((Integer) option.get(CapClientConstants.ParamKeys.connectTimeoutMsec));
                }
                if (option.containsKey(CapClientConstants.ParamKeys.readTimeoutMsec)) {
                    options.setReadTimeout((Integer) option.get(CapClientConstants.ParamKeys.readTimeoutMsec));
                }
            }

            String reqUrl = toFullUrl(apiName);
            CapHttpUtil.getInstance().requestPostSecure(options, reqUrl, allParams, secureList, new ResponseListener() {
                @Override
                public void onSuccess(int responseCode, String data) {
                    // On success the raw reply body is handed over unparsed, tagged with the
                    // caller's sequence. On a transport failure the JSON form of an UnknownFail
                    // CapResult is sent instead.
                    if (callback != null) {
                        callback.onResult(sequence, data);
                    }
                }

                @Override
                public void onFail(int errorCode) {
                    if (callback != null) {
                        String errorResultJson = CapResult.withFailType(CapResult.FailType.UnknownFail).toJson();
                        callback.onResult(sequence, errorResultJson);
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onResult(sequence, CapResult.withFailType(CapResult.FailType.ServerFail).toJson());
            }
        }
    }

    /**
     * uuid 등록 전송
     *
     * @param uuid device id for register
     * @param fingerprint device fingerprint for register
     */
    public void registerUuid(String uuid, String fingerprint) {
        // Registers the given id and fingerprint under the current client user with a signed
        // one-shot request, with user and uuid as the secure keys. The outcome is not passed back
        // to the caller.
        try {
            Map<String, Object> params = new HashMap<>();

            params.put(CapClientConstants.ParamKeys.user, CapClient.getInstance().getUserId());
            params.put(CapClientConstants.ParamKeys.uuid, uuid);
            params.put(CapClientConstants.ParamKeys.fingerprint, fingerprint);
            String[] secureKeys = {CapClientConstants.ParamKeys.user, CapClientConstants.ParamKeys.uuid};

            sendSignedRequest(CapHttpUtil.getInstance().nextSequence(), RequestOptions.RunMode.runOnceImmediately, "/rpc/client/uuid", params, Arrays.asList(secureKeys), new ActionCallback() {
                @Override
                public void onResult(CapResult result) {
                    result.isSuccess();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param request CapRequest
     * @param callback Listener
     */
    public void sendQueuedRequest(CapRequest request, final ActionCallback callback) {
        // Re-sends a stored request. The otp and txtime are recomputed from the current server
        // time, while the stored txid is reused, so the new token is built from the request's own
        // transaction id and the current time.
        try {

            // The stored transaction id must be a String; anything else throws ClassCastException
            // into the catch below.
            String txId = (String) request.getParams().get(CapClientConstants.ParamKeys.transactionId);
            long serverTime = ServerClock.getInstance().getCurrentServerTime();
            String otpRaw = CapClient.getInstance().getConfig().generateOtpKey(txId, serverTime);
            String otp = TokenBuilder.build(otpRaw, serverTime);

            request.getParams().put(CapClientConstants.ParamKeys.otp, otp);
            request.getParams().put(CapClientConstants.ParamKeys.transactionTime, serverTime);

            CapHttpUtil.getInstance().executeRequest(request, new ResponseListener() {
                @Override
                public void onSuccess(int responseCode, String data) {
                    CapResult capResult = null;
                    try {
                        capResult = CapResult.fromMap(JsonUtil.parseMap(data));
                    } catch (Exception e) {
                        e.printStackTrace();
                        capResult = CapResult.withFailType(CapResult.FailType.SuccessButExceptionFail);
                    } finally {
                        if (callback != null) {
                            callback.onResult(capResult);
                        }
                    }
                }

                @Override
                public void onFail(int errorCode) {
                    if (callback != null) {
                        callback.onResult(CapResult.withFailType(CapResult.FailType.UnknownFail));
                    }
                }
            });

        } catch (Exception e) {
            // Unlike the other senders, a setup exception here is only printed, and the callback
            // is never called on this path.
            e.printStackTrace();
        }
    }

    /**
     * @param paramKeys the request's parameter names
     * @param secureKeys the caller's secure keys
     * @return List
     */
    private List<String> mergeKeys(Collection<String> paramKeys, Collection<String> secureKeys) {
        // Builds the list in a fixed order. The four base keys come first whether or not paramKeys
        // has them. Next come user, otp and uuid, in that order, for each one present in paramKeys.
        // Last come secureKeys, minus those optional keys that were present. Example: with paramKeys
        // holding user, otp, uuid and action, and secureKeys being [user, uuid, action], the result
        // is [sver, txid, txtime, appid, user, otp, uuid, action].
        String[] baseKeyArray = {CapClientConstants.ParamKeys.serverVersion, CapClientConstants.ParamKeys.transactionId, CapClientConstants.ParamKeys.transactionTime, CapClientConstants.ParamKeys.appId};
        List<String> baseKeys = Arrays.asList(baseKeyArray);
        String[] optionalKeyArray = {CapClientConstants.ParamKeys.user, CapClientConstants.ParamKeys.otp, CapClientConstants.ParamKeys.uuid};
        List<String> optionalKeys = Arrays.asList(optionalKeyArray);

        List<String> commandKeys = new ArrayList<>();
        commandKeys.addAll(secureKeys);

        List<String> merged = new ArrayList<>();
        try {
            merged.addAll(baseKeys);
            for (String optionalKey : optionalKeys) {
                if (paramKeys.contains(optionalKey)) {
                    if (!merged.contains(optionalKey)) {
                        merged.add(optionalKey);
                    }
                    // remove takes out only one copy, so a duplicate of an optional key in
                    // secureKeys, like any other duplicate there, is kept in the result.
                    commandKeys.remove(optionalKey);
                }
            }
            merged.addAll(commandKeys);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return merged;
    }

    /**
     * @param protocolVer 프로토콜 버전
     * @param txId        트랜잭션 아이디
     * @param txTime      트랜잭션 타임
     * @param appId       앱 아이디
     * @return Map<String, Object>
     */
    private Map<String, Object> buildBaseParams(int protocolVer, String txId, long txTime, int appId) {
        // Returns a fresh mutable HashMap that callers extend. Values keep their types: int for
        // protocol and app id, long for the time. Every call site in this connector passes
        // protocolVer 1010.
        Map<String, Object> params = new HashMap<>();
        try {
            params.put(CapClientConstants.ParamKeys.serverVersion, protocolVer);
            params.put(CapClientConstants.ParamKeys.transactionId, txId);
            params.put(CapClientConstants.ParamKeys.appId, appId);
            params.put(CapClientConstants.ParamKeys.transactionTime, txTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * ActionCallback Interface
     */
    public interface ActionCallback {
        void onResult(CapResult result);
    }

    /**
     * ResultCallback Interface
     */
    public interface ResultCallback {
        /**
         * requestId is the sequence passed to sendWithResultCallback, so one callback can tell its
         * requests apart.
         */
        void onResult(long requestId, String jsonResultData);
    }

    /**
     * ServerTimeCallback Interface
     */
    public interface ServerTimeCallback {
        void onResult(CapListResult result);
    }

    /**
     * Set once by getInstance and never reset in this class.
     */
    private static CapClientConnector instance;
}
