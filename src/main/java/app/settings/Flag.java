/*
 * A named flag value, created by FlagFactory with its default.
 */
package app.settings;

public class Flag<T> {

  private final String key;
  private final T value;

  Flag(String key, T value) {
    this.key = key;
    this.value = value;
  }
}
