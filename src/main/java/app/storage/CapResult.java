/*
 * Holds the outcome of a server call: success flag, error code, transaction id, server time and a
 * failure category. fromMap fills these from the nested response map of a reply. withFailType
 * builds an empty result tagged with a failure category, and toJson writes the four reply fields
 * back out as a flat JSON object. Setters return this so calls can be chained.
 */
package app.storage;

import cap.client.CapClientConstants;
import app.support.JsonUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CapResult implements Serializable {
    /**
     * The defaults describe a result with no reply data: not successful, empty transaction id,
     * zero time, no error code and no failure category.
     */
    private boolean success = false;
    private String  transactionId = "";
    private long    serverTime = 0;
    private ErrorCode resultCode = ErrorCode.None;
    private FailType failType = FailType.None;

    public enum FailType {
        None (0),
        ServerFail (-2),
        SuccessButExceptionFail (-3),
        UnknownFail (-4);

        private final int code;
        private FailType(int code) {
            this.code = code;

        }
    }


   public CapResult() {
    }

    /**
     * Starts from an empty map, so every field keeps its default and only the failure category is
     * set.
     */
    public static CapResult withFailType(FailType failType) {
        CapResult result = CapResult.fromMap(new HashMap<>());
        result.setFailType(failType);
        return result;
    }

    public static CapResult fromMap(Map<String, Object> map) {
        CapResult result = new CapResult();
        if (map != null) {
            try {
                // Only the nested response map is read; keys at the top level of map are ignored,
                // and a missing response leaves every default in place.
                if (map.containsKey(CapClientConstants.ParamKeys.response)) {
                    // Each value must have the exact boxed type cast here, a Long for serverTime
                    // and an Integer for errorCode. A mismatch throws ClassCastException, which
                    // the catch turns into a partly filled result with later keys unread.
                    Map<String, Object> response = (Map<String, Object>) map.get(CapClientConstants.ParamKeys.response);
                    if (response.containsKey(CapClientConstants.ParamKeys.errorCode)) {
                        int code = (Integer) response.get(CapClientConstants.ParamKeys.errorCode);
                        result.setResultCode(ErrorCode.fromCode(code));

                    }
                    if (response.containsKey(CapClientConstants.ParamKeys.transactionId)) {
                        String transactionId = (String) response.get(CapClientConstants.ParamKeys.transactionId);
                        result.setTransactionId(transactionId);
                    }
                    if (response.containsKey(CapClientConstants.ParamKeys.serverTime)) {
                        long timestamp = (long)response.get(CapClientConstants.ParamKeys.serverTime);
                        result.setServerTime(timestamp);

                    }
                    if (response.containsKey(CapClientConstants.ParamKeys.success)) {
                        boolean success = (boolean)response.get(CapClientConstants.ParamKeys.success);
                        result.setSuccess(success);

                    }
               }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return result;

    }

    /**
     * Returns the key's value from the nested response map, or defVal when the response map or the
     * key is absent. A null map or a response that is not a map is caught and also yields defVal.
     * A key present with a null value returns null, not defVal.
     */
    public static Object getNestedOrDefault(String key, Map<String, Object> map, Object defVal) {
            try {
                if (map.containsKey(CapClientConstants.ParamKeys.response)) {
                    Map < String, Object> response=(Map<String, Object>)map.get(CapClientConstants.ParamKeys.response);
                    if (response.containsKey(key)) {
                        return response.get(key);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        return defVal;
    }

    //getter/setter
    public long getServerTime() {
        return serverTime;
    }
    public boolean isSuccess() {return success;}


    public CapResult setFailType(FailType failType) {
        this.failType = failType;
        return this;
    }

    public CapResult setResultCode(ErrorCode errorCode) {
        this.resultCode = errorCode;
        return this;
    }

    public CapResult setSuccess(boolean success){
        this.success = success;
        return this;
    }
    public CapResult setServerTime(long ms) {
        this.serverTime = ms;
        return this;
    }
    public CapResult setTransactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }


    /**
     * Keys are written at the top level rather than nested under response, and resultCode is
     * written as its numeric code; any serializer failure yields "{}".
     */
    public String toJson() {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put(CapClientConstants.ParamKeys.success, success);
            map.put(CapClientConstants.ParamKeys.errorCode, resultCode.getCode());
            map.put(CapClientConstants.ParamKeys.serverTime, serverTime);
            map.put(CapClientConstants.ParamKeys.transactionId, transactionId);

            return JsonUtil.toJson(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{}";
    }

}
