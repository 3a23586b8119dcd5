/*
 * Carries per-request scheduling settings through fluent setters that return the same instance, so
 * calls chain. The run mode decides whether a request bypasses the queue; the time fields start at
 * -1 and the rest at 0.
 */
package app.storage;

public class RequestOptions {
  public static long DEFAULT_START_TIME = -1L;
  public static long DEFAULT_END_TIME = -1L;

  /**
   * runOnceImmediately is the only mode that skips the queue; the other two both go through it.
   */
  public static enum RunMode {
    runOnceImmediately,
    runOnceAndUsingQueue,
    retryUntilDoneAndUsingQueue;
  }

  private long startTime = DEFAULT_START_TIME;

  private long endTime = DEFAULT_END_TIME;

  private int retryCount = 0;

  private int retryInterval = 0;

  private RunMode mode = RunMode.runOnceImmediately;

  private long delay = 0;

  public static RequestOptions create() {
    return new RequestOptions();
  }

  /**
   * Sets the two times, the mode and the delay; retry count and retry interval keep their default
   * 0.
   */
  public static RequestOptions of(long iStartTime, long iEndTime, RunMode iMode, long iDelay) {
    RequestOptions options = new RequestOptions();
    options.setStartTime(iStartTime).setEndTime(iEndTime).setMode(iMode).setDelay(iDelay);
    return options;
  }

  /**
   * Any value other than runOnceImmediately counts as queued, including null, since the check is a
   * plain inequality.
   */
  public static boolean isQueued(RunMode iMode) {
    if (RunMode.runOnceImmediately != iMode) {
      return true;
    }
    return false;
  }

  public int getRetryCount() {
    return this.retryCount;
  }

  public long getDelay() {
    return this.delay;
  }

  public RunMode getMode() {
    return this.mode;
  }

  public int getRetryInterval() {
    return this.retryInterval;
  }

  public long getStartTime() {
    return this.startTime;
  }

  public long getEndTime() {
    return this.endTime;
  }

  public RequestOptions setRetryCount(int iRetryCount) {
    this.retryCount = iRetryCount;
    return this;
  }

  public RequestOptions setDelay(long iDelay) {
    this.delay = iDelay;
    return this;
  }

  public RequestOptions setRetryInterval(int iRetryInterval) {
    this.retryInterval = iRetryInterval;
    return  this;
  }

  public RequestOptions setStartTime(long iStartTime) {
    this.startTime = iStartTime;
    return this;
  }

  public RequestOptions setMode(RunMode iMode) {
    this.mode = iMode;
    return this;
  }

  public RequestOptions setEndTime(long iEndTime) {
    this.endTime = iEndTime;
    return this;
  }
}
