/*
 * Creates named settings states, each starting from its default value.
 */
package app.settings;

public class TimeSource {

  private static TimeSource instance;

  public static synchronized TimeSource getInstance() {
    if (instance == null) {
      instance = new TimeSource();
    }
    return instance;
  }

  public <T> ServerTimeState<T> create(String key, T defaultValue) {
    return new ServerTimeState<T>(key, defaultValue);
  }
}
