/*
 * Declares deprecated static settings: a zero flag constant, a seven-day span in milliseconds, a
 * boolean flag created from FlagFactory with a string key and true, and a string-keyed instance
 * cache.
 */
package app.settings;

import android.util.ArrayMap;

import java.util.Map;
import java.util.concurrent.TimeUnit;

@Deprecated
public class GcmConfig {

  public static final int FLAG_VALUE = 0;

  private static final long CACHE_DURATION_MILLIS = TimeUnit.DAYS.toMillis(7);

  private static final Flag<Boolean> gcmCheckFlag = FlagFactory.getInstance().create("gcm_check_for_different_iid_in_token", true);

  private static Map<String, GcmConfig> instanceCache = new ArrayMap<String, GcmConfig>();

}
