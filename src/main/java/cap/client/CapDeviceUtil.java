/*
 * Keeps the device's identifying values in one lazily created instance: the advertising id, which
 * serves as the device id, the fingerprint, the limit-ad-tracking flag, an in-memory reset
 * interval and a cached install flag. loadAdvertisingId fetches the Google advertising id on a
 * background thread and stores it here and in PrefStore. Until the id is set, getDeviceId returns
 * the initial empty string. The connector reads the id and fingerprint on every request, so
 * requests sent before loading carry empty values.
 */
package cap.client;

import app.support.CapLogger;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Method;

public class CapDeviceUtil {
    /**
     * AdIdCallback
     */
    public interface AdIdCallback {
        void onResult(boolean success);
    }

    /**
     * Single Ton 안전한 사용을 위함.
     *
     * @return CapDeviceUtil 객체
     */
    public static synchronized CapDeviceUtil getInstance() {
        if (instance == null) {
            instance = new CapDeviceUtil();
        }
        return instance;
    }

    /**
     * 리셋 인터벌 초기화.
     */
    public void clearResetInterval() {
        // -1 is the unset marker, because hasResetInterval treats any value of 0 or more as set.
        setResetInterval(-1);
    }

    /**
     * advertising id Getter
     *
     * @return advertisingId value
     */
    public String getAdvertisingId() {
        return this.advertisingId;
    }

    /**
     * The device id is the advertising id, so it is empty before loading and whenever limit ad
     * tracking is on.
     */
    public String getDeviceId() {
        return getAdvertisingId();
    }

    /**
     * fingerprint Getter
     *
     * @return fingerprint value
     */
    public String getFingerprint() {
        return this.fingerprint;
    }

    /**
     * language 값을 가져옴.
     *
     * @return language value
     */
    public String getLanguage() {
        try {
            // Falls back to "en" when the configured language is null or empty, or when reading
            // the config throws.
            if (!TextUtils.isEmpty(CapClient.getInstance().getConfig().getLanguage())) {
                return CapClient.getInstance().getConfig().getLanguage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "en";
    }

    /**
     * install 상태 가져옴
     *
     * @return true: 설치 기록 있음, false: 기록 없음
     */
    public boolean isInstallRecorded() {
        // Caches only a positive answer. Once an install time above 0 is found it stays true
        // without reading PrefStore again, while false is checked again on every call.
        if (!this.installRecorded) {
            this.installRecorded = PrefStore.getInstallTime() > 0;
        }
        return this.installRecorded;
    }

    /**
     * 리셋 인터벌
     *
     * @return true: 인터벌 설정됨
     */
    public boolean hasResetInterval() {
        return this.resetIntervalMsec >= 0;
    }

    /**
     * Limit AD Tracking Setter
     *
     * @param limitAdTracking limit ad tracking value
     * @return CapDeviceUtil
     **/
    private CapDeviceUtil setLimitAdTracking(boolean limitAdTracking) {
        this.limitAdTracking = limitAdTracking;
        return this;
    }

    /**
     * 광고 ID Limit 상태를 가져옴
     *
     * @return true: Limit 상태, false: 사용가능상태
     */
    public boolean isLimitAdTracking() {
        return this.limitAdTracking;
    }

    /**
     * GoogleAdvertising ID를 가져온다.
     *
     * @param ctx      context
     * @param callback Listener
     */
    public void loadAdvertisingId(final Context ctx, final AdIdCallback callback) {
        // The lookup runs on a new thread, so the callback is invoked on that background thread,
        // not on the caller's thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String resultAdvertisingId = "";
                boolean isLimitAdTracking = false;
                try {
                    // The advertising info and its getters are reached through reflection. Any
                    // exception in these steps goes to the catch, which reports false.
                    Method getAdvertisingInfoMethod = AdvertisingIdClient.class.getMethod("getAdvertisingIdInfo", Context.class);
                    if (null == getAdvertisingInfoMethod) {
                        throw new NullPointerException();
                    }

                    Object info = getAdvertisingInfoMethod.invoke(getAdvertisingInfoMethod, ctx);
                    if (null == info) {
                        throw new NullPointerException();
                    }

                    Method getId = info.getClass().getMethod("getId");
                    Method isLimitAdTrackingEnabled = info.getClass().getMethod("isLimitAdTrackingEnabled");

                    if (null == getId || null == isLimitAdTrackingEnabled) {
                        throw new NullPointerException();
                    }

                    resultAdvertisingId = (String) getId.invoke(info);
                    boolean isLAT = (Boolean) isLimitAdTrackingEnabled.invoke(info);
                    isLimitAdTracking = isLAT;
                    CapDeviceUtil.getInstance().setLimitAdTracking(isLAT);
                    // Limit 상태에서는 빈 값을 사용
                    if (isLAT) {
                        resultAdvertisingId = "";
                    }

                    // The in-memory id is always replaced, but PrefStore is written only when the
                    // value differs from the saved one. A repeat load that returns the same id
                    // skips the write.
                    CapDeviceUtil.getInstance().setAdvertisingId(resultAdvertisingId);
                    String savedId = PrefStore.getSavedAdvertisingId();
                    if (!savedId.equals(resultAdvertisingId)) {
                        PrefStore.saveAdvertisingId(resultAdvertisingId);
                    }

                    if (null != callback) {
                        callback.onResult(true);
                    }
                } catch (Exception e) {
                    if (null != callback) {
                        callback.onResult(false);
                    }
                } finally {
                    CapLogger.logDebug("CapDeviceUtil.loadAdvertisingId called and result advertisingId: "
                            + resultAdvertisingId + " isLAT :" + isLimitAdTracking);
                }
            }
        });
        t.start();
    }

    /**
     * Advertising Id Setter
     *
     * @param advertisingId advertising id
     * @return CapDeviceUtil
     **/
    public CapDeviceUtil setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
        return this;
    }

    /**
     * Fingerprint Setter
     *
     * @param fingerprint fingerprint
     * @return CapDeviceUtil
     **/
    public CapDeviceUtil setFingerprint(String fingerprint) {
        // Unlike setAdvertisingId, this setter also writes the value to PrefStore on every call.
        this.fingerprint = fingerprint;
        PrefStore.saveFingerprint(fingerprint);
        return this;
    }

    /**
     * 리셋 인터벌 기록
     */
    public void saveResetInterval() {
        try {
            // Stores the current server-clock time, not an interval length, as the reset interval
            // time; errors are only printed.
            PrefStore.saveInstallTime(ServerClock.getInstance().getCurrentServerTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 리셋 인터벌을 다시 설정
     *
     * @param resetIntervalMsec resetIntervalMsec
     */
    public void setResetInterval(long resetIntervalMsec) {
        this.resetIntervalMsec = resetIntervalMsec;
    }

    private static CapDeviceUtil instance;
    private boolean installRecorded = false;
    private long resetIntervalMsec = -1;
    /**
     * Starts empty, and it is also set to empty when limit ad tracking is on.
     */
    private String advertisingId = "";
    private String fingerprint = "";
    private boolean limitAdTracking = false;
}
