/*
 * The SDK's settings for one app: language, app id, secret key, sandbox or real mode, and verbose
 * logging. The static hosts say where the service is; like CapClientConstants' fields they are
 * public and not final, so a run can point them elsewhere. The service's own hosts are not known
 * here, so they default to the service stand-in in stubs/ on this machine.
 */
package api;

import crypto.Hasher;

public class BaseHosts {

    public static String realHost = "localhost:8443";
    public static String sandboxHost = "localhost:8443";
    public static String DEFAULT_BASE_URL = "https://localhost:8443/cap/web/wall";

    private String language = "";
    private int appId = 0;
    private String secretKey = "";
    private boolean sandbox = true;
    private boolean verboseLog = false;

    public static BaseHosts create(String language, int appId, String secretKey, boolean sandbox, boolean verboseLog) {
        BaseHosts hosts = new BaseHosts();
        hosts.language = language;
        hosts.appId = appId;
        hosts.secretKey = secretKey;
        hosts.sandbox = sandbox;
        hosts.verboseLog = verboseLog;
        return hosts;
    }

    public int getAppId() {
        return appId;
    }

    public String getLanguage() {
        return language;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public boolean isRealMode() {
        return !sandbox;
    }

    public boolean isDebugLogEnabled() {
        return verboseLog;
    }

    /**
     * This app is a React Native app: no native library supplies CapSDK's native callbacks.
     */
    public boolean isNativeCallbacksEnabled() {
        return false;
    }

    /**
     * No override is configured, so the content view's base URL comes from the server's settings.
     */
    public String getHostOverride() {
        return "";
    }

    /**
     * The code the content pages know this app by: its app id.
     */
    public int getPlatformCode() {
        return appId;
    }

    public String describe() {
        return "{appid: " + appId + ", lang: " + language + ", sandbox: " + sandbox + ", verboseLog: " + verboseLog + "}";
    }

    /**
     * The one-time key of a transaction, which the service can compute again from the same secret,
     * transaction id and time.
     */
    public String generateOtpKey(String transactionId, long time) {
        return Hasher.hash(secretKey + transactionId + time);
    }
}
