/*
 * A named settings value, created by TimeSource with its default.
 */
package app.settings;

public class ServerTimeState<T> {

  private final String key;
  private final T value;

  ServerTimeState(String key, T value) {
    this.key = key;
    this.value = value;
  }
}
