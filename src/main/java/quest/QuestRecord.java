/*
 * One quest action's record: its type ("D" daily, "T" one-time task, from the action type), how
 * often it was done against its target count, when it was last done (timestamp) and when it was
 * first recorded (value).
 */
package quest;

import java.util.HashMap;
import java.util.Map;

public class QuestRecord {

    private String actionId;
    private String type;
    private int count = 0;
    private int targetCount;
    private long timestamp;
    private long value;
    private String params;

    /**
     * Only the action type "D" makes a daily quest; any other value, null included, a task.
     */
    public static QuestRecord create(String actionId, String actionType, int targetCount, long now, String params) {
        QuestRecord record = new QuestRecord();
        record.actionId = actionId;
        record.type = "D".equals(actionType) ? "D" : "T";
        record.targetCount = targetCount;
        record.timestamp = now;
        record.value = now;
        record.params = params;
        return record;
    }

    public String getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public int getTargetCount() {
        return targetCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getValue() {
        return value;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Stamps the quest as done at that time, so its count reaches its target until the record
     * expires.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        this.count = targetCount;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("actionId", actionId);
        map.put("type", type);
        map.put("count", count);
        map.put("targetCount", targetCount);
        map.put("timestamp", timestamp);
        map.put("value", value);
        map.put("params", params);
        return map;
    }

    public static QuestRecord fromMap(Map<String, Object> map) {
        QuestRecord record = new QuestRecord();
        record.actionId = (String) map.get("actionId");
        record.type = (String) map.get("type");
        record.count = ((Number) map.get("count")).intValue();
        record.targetCount = ((Number) map.get("targetCount")).intValue();
        record.timestamp = ((Number) map.get("timestamp")).longValue();
        record.value = ((Number) map.get("value")).longValue();
        record.params = (String) map.get("params");
        return record;
    }
}
