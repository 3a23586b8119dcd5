/*
 * Plain mutable holder for a named settings unit: an enabled state stored inverted as disabled, a
 * repeat interval and a list of item maps.
 */
package cap.client;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CapSettings {
    private String name = "";
    private boolean disabled = false;
    /**
     * Defaults to one day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
     */
    private long interval = 1000 * 60 * 60 * 24;
    /**
     * Starts as an immutable empty list, so adding to what getItems returns before setItems is
     * called throws UnsupportedOperationException.
     */
    private List<Map<String, Object>> items = Collections.emptyList();

    /**
     * Unit Name Getter
     *
     * @return String name
     */
    public String getName() {
        return this.name;
    }

    /**
     * item 반복 간격 Getter
     *
     * @return long interval value
     */
    public long getInterval() {
        return this.interval;
    }

    /**
     * item 들 Getter
     *
     * @return List<Map<String, Object>>
     */
    public List<Map<String, Object>> getItems() {
        return this.items;
    }

    /**
     * 설정 유효 여부를 Getter
     *
     * @return true: 유효, false: 무효
     */
    public boolean isEnabled() {
        return !this.disabled;
    }

    /**
     * Unit name Setter
     *
     * @param name unit's name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 설정 유효 여부를 Setter
     *
     * @param disabled disabled
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * item 반복 간격 Setter
     *
     * @param interval 반복 간격
     */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * item 들 Setter
     *
     * @param items item's list
     */
    public void setItems(List<Map<String, Object>> items) {
        // Keeps the given list reference itself, so the caller's later changes show through
        // getItems; a null argument is stored as null.
        this.items = items;
    }
}
