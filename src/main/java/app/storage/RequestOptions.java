/*
 * Carries per-request scheduling settings through fluent setters that return the same instance, so
 * calls chain. The run mode decides whether a request bypasses the queue; the two ids start at -1
 * and the rest at 0.
 */
package app.storage;

public class RequestOptions {
  public static long DEFAULT_REQUEST_ID = -1L;
  public static long DEFAULT_TRANSACTION_ID = -1L;

  /**
   * runOnceImmediately is the only mode that skips the queue; the other two both go through it.
   */
  public static enum RunMode {
    runOnceImmediately,
    runOnceAndUsingQueue,
    retryUntilDoneAndUsingQueue;
  }

  private long requestId = DEFAULT_REQUEST_ID;

  private long transactionId = DEFAULT_TRANSACTION_ID;

  private int connectTimeout = 0;

  private int readTimeout = 0;

  private RunMode mode = RunMode.runOnceImmediately;

  private long expiryTime = 0;

  public static RequestOptions create() {
    return new RequestOptions();
  }

  /**
   * Sets the two ids, the mode and the expiry time; the two timeouts keep their default 0.
   */
  public static RequestOptions of(long iRequestId, long iTransactionId, RunMode iMode, long iExpiryTime) {
    RequestOptions options = new RequestOptions();
    options.setRequestId(iRequestId).setTransactionId(iTransactionId).setMode(iMode).setExpiryTime(iExpiryTime);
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

  public int getConnectTimeout() {
    return this.connectTimeout;
  }

  public long getExpiryTime() {
    return this.expiryTime;
  }

  public RunMode getMode() {
    return this.mode;
  }

  public int getReadTimeout() {
    return this.readTimeout;
  }

  public long getRequestId() {
    return this.requestId;
  }

  public long getTransactionId() {
    return this.transactionId;
  }

  public RequestOptions setConnectTimeout(int iConnectTimeout) {
    this.connectTimeout = iConnectTimeout;
    return this;
  }

  public RequestOptions setExpiryTime(long iExpiryTime) {
    this.expiryTime = iExpiryTime;
    return this;
  }

  public RequestOptions setReadTimeout(int iReadTimeout) {
    this.readTimeout = iReadTimeout;
    return  this;
  }

  public RequestOptions setRequestId(long iRequestId) {
    this.requestId = iRequestId;
    return this;
  }

  public RequestOptions setMode(RunMode iMode) {
    this.mode = iMode;
    return this;
  }

  public RequestOptions setTransactionId(long iTransactionId) {
    this.transactionId = iTransactionId;
    return this;
  }
}
