/*
 * Holds the string constants the client shares: URL scheme prefixes, which getCapUrl and toFullUrl
 * prepend and test, storage key names, and the short wire names of request and reply parameters.
 * The fields are public static but not final, so any code can reassign them, and every later read
 * sees the new value.
 */
package cap.client;

public class CapClientConstants {
    public static String scheme = "capclient://";

    public static class HttpMethods {
        public static String post = "POST";
    }

    public static class UrlSchemes {
        public static String httpsPrefix = "https://";
        public static String httpPrefix = "http://";
    }

    /**
     * Several storage keys reuse parameter names, so a stored value and its request field share
     * one string. Reading ParamKeys here initializes that class first, so these fields get its
     * values.
     */
    public static class StorageKeys {
        public static String requestWaitingQueueKey = "requestWaitingQueue";
        public static String questActionDataKey = "questActionData";
        public static String uuidKey = ParamKeys.uuid;
        public static String userKey = ParamKeys.user;
        public static String fingerprintKey = ParamKeys.fingerprint;
        public static String installedKey = ParamKeys.installed;
        public static String resetIntervalKey = ParamKeys.resetInterval;
    }

    /**
     * Wire names are short lowercase strings; for example, the fingerprint is sent as "fprint" and
     * the transaction time as "txtime". The connector's mergeKeys and senders match these exact
     * values.
     */
    public static class ParamKeys {
        public static String fingerprint = "fprint";
        public static String serverVersion = "sver";
        public static String installedAppList = "slist";
        public static String webUrl = "weburl";
        public static String serverCode = "scode";
        public static String packageName = "pkgname";
        public static String urlScheme = "urlscheme";
        public static String appInfos = "appinfos";
        public static String marketUrl = "marketurl";

        public static String appCheckResults = "appcheckresults";

        public static String installed = "installed";
        public static String resetInterval = "resetinterval";

        public static String response = "response";
        public static String success = "success";
        public static String errorCode = "ecode";
        public static String maintenance = "maintenance";
        public static String appId = "appid";
        public static String uuid = "uuid";
        public static String otp = "otp";
        public static String transactionId = "txid";
        public static String serverTime = "servertime";
        public static String transactionTime = "txtime";
        public static String language = "lang";
        public static String optIn = "opt";
        public static String user = "user";
        public static String action = "action";
        public static String actionTime = "atime";
        public static String option = "option";
        public static String connectTimeoutMsec = "connecttimeoutmsec";
        public static String readTimeoutMsec = "readtimeoutmsec";
        public static String requestId = "reqid";
        public static String redirectUri = "ruri";
        public static String redirectParam = "rparam";
        public static String parameter = "parameter";
        public static String order = "order";
        public static String secure = "secure";
        public static String body = "body";
        public static String command = "cmd";
    }
}
