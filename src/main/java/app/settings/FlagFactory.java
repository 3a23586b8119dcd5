/*
 * Creates named flags, each starting from its default value.
 */
package app.settings;

public class FlagFactory {

  private static FlagFactory instance;

  public static synchronized FlagFactory getInstance() {
    if (instance == null) {
      instance = new FlagFactory();
    }
    return instance;
  }

  public <T> Flag<T> create(String key, T defaultValue) {
    return new Flag<T>(key, defaultValue);
  }
}
