/*
 * Extends the reply result with the fields of a list-style reply: a maintenance flag, a web URL,
 * a list of installed-app entries and a reset interval. fromExtendedMap repeats the base parsing of
 * the nested response map and then reads these extra keys. getResetInterval falls back to one day
 * when no positive interval arrived, and create gives an empty result tagged with a failure
 * category.
 */
package app.storage;

import cap.client.CapClientConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CapListResult extends CapResult {
    private boolean maintenance = false;
    private String webUrl;
    private long resetInterval = 0;  //default: a day..
    /**
     * 86,400,000 ms; the int product stays within range before it widens to long.
     */
    private static long oneDayMs = 1000 * 60 * 60 * 24;

    /**
     * Null until a reply supplies the installed-app list key.
     */
    private List<Map<String, Object>> items;

    public static CapListResult create(FailType failType) {
        CapListResult result = CapListResult.fromExtendedMap(new HashMap<>());
        result.setFailType(failType);
        return result;
    }

    /**
     * Reads the same fields in the same order as CapResult.fromMap, so a cast failure part-way
     * leaves earlier fields set and later ones at their defaults.
     */
    public static CapListResult fromExtendedMap(Map<String, Object> map) {
        CapListResult result = new CapListResult();
        if (map != null) {
            try {
                if (map.containsKey(CapClientConstants.ParamKeys.response)) {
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
                        Object obj = response.get(CapClientConstants.ParamKeys.serverTime);
                        // Accepts a time boxed as either Integer or Long and widens an Integer;
                        // any other type still throws and is caught below.
                        long timestamp = obj instanceof Integer ? (Integer) obj : (long) obj;
                        result.setServerTime(timestamp);

                    }
                    if (response.containsKey(CapClientConstants.ParamKeys.success)) {
                        boolean success = (boolean) response.get(CapClientConstants.ParamKeys.success);
                        result.setSuccess(success);

                    }
                    // special
                    if (response.containsKey(CapClientConstants.ParamKeys.maintenance)) {
                        boolean maintenance = (boolean) response.get(CapClientConstants.ParamKeys.maintenance);
                        result.setMaintenance(maintenance);

                    }
                    if (response.containsKey(CapClientConstants.ParamKeys.webUrl)) {
                        String webUrl = (String) response.get(CapClientConstants.ParamKeys.webUrl);
                        result.setWebUrl(webUrl);

                    }
                    if (response.containsKey(CapClientConstants.ParamKeys.installedAppList)) {
                        // Raw cast: element types are not checked here, so a list of non-map
                        // entries fails only when a caller reads an element.
                        List<Map<String, Object>> items = (List) response.get(CapClientConstants.ParamKeys.installedAppList);
                        result.setItems(items);

                    }
                    if (response.containsKey(CapClientConstants.ParamKeys.resetInterval)) {
                        Object obj = response.get(CapClientConstants.ParamKeys.resetInterval);
                        // Uses the same Integer-or-Long widening as the server time, e.g. an
                        // Integer 3600000 becomes 3600000L.
                        long resetInterval = obj instanceof Integer ? (int) obj : (long) obj;
                        result.setResetInterval(resetInterval);

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    //getter/setter

    public long getResetInterval(boolean sandbox) {
        if (resetInterval <= 0) {
            if (!sandbox) {
                return oneDayMs;
            }
            return oneDayMs;
        }
        return resetInterval;
    }

    public List<Map<String, Object>> getItems() {
        return items;

    }
    public String getWebUrl() {
        return webUrl;
    }
    public boolean isMaintenance() {
        return maintenance;
    }


    public CapListResult setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
        return this;
    }
    public CapListResult setResetInterval(long resetInterval) {
        this.resetInterval = resetInterval;
        return this;
    }
    public CapListResult setItems(List<Map<String, Object>> items) {
        this.items = items;
        return this;
    }
    public CapListResult setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        return this;
    }

}
