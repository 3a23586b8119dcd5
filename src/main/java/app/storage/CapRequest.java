/*
 * Holds one HTTP call's inputs, outcome and lifecycle state, filled in through chainable setters
 * that each return this. A request starts Waiting with method GET, 5,000 ms timeouts, ids of -1
 * and default RequestOptions; after the call its status and body are stored on it, and the static
 * shouldRetry decides from a body whether the response still calls for another attempt.
 */
package app.storage;

import app.support.JsonUtil;
import cap.client.CapClientConstants;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CapRequest implements Serializable {

  public enum RequestState {
    Waiting,
    Processing,
    Done;
  }

  private String url = null;
  /**
   * Stays 0 until a status is recorded, so a call that never got a response reads as neither 200
   * nor any real HTTP status.
   */
  private int responseCode;
  private String responseData;
  private long requestId = -1L;
  private long transactionId = -1L;
  private String method = "GET";
  private Map<String, Object> postData;
  private Map<String, Object> params;
  /**
   * When non-null, names the params whose values are signed; null means the command is sent
   * unsigned.
   */
  private Collection<String> keys;
  private int connectTimeout = 5_000;
  private int readTimeout = 5_000;
  private RequestState state = RequestState.Waiting;
  private long requestTime = 0L;
  /**
   * Counts attempts made for this request.
   */
  private int retryCount = 0;
  private RequestOptions options = new RequestOptions();
  /**
   * Null means nobody is notified of the result.
   */
  private ResponseListener listener = null;

  public CapRequest setResponseCode(int iResponseCode) {
    this.responseCode = iResponseCode;
    return this;
  }

  public CapRequest setRetryCount (int iRetryCount) {
    this.retryCount = iRetryCount;
    return this;
  }

  public CapRequest setState(RequestState iRequestState) {
    this.state = iRequestState;
    return this;
  }

  public CapRequest setUrl(String strUrl) {
    this.url = strUrl;
    return this;
  }

  public CapRequest setTransactionId(long iTransactionId) {
    this.transactionId = iTransactionId;
    return this;
  }

  public int getConnectTimeout() {
    return connectTimeout;
  }

  public int getReadTimeout() {
    return readTimeout;
  }

  public long getRequestId() {
    return requestId;
  }

  public String getMethod() {
    return method;
  }

  public RequestOptions getOptions() {
    return  options;
  }

  public Map<String, Object> getPostData() {
    return postData;
  }

  public Collection<String> getKeys() {
    return  keys;
  }

  public Map<String, Object> getParams() {
    return params;
  }

  public String getResponseData() {
    return responseData;
  }

  public ResponseListener getListener() {
    return listener;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public int getRetryCount() {
    return  retryCount;
  }

  public String getUrl() {
    return  url;
  }

  public long getTransactionId() {
    return  transactionId;
  }

  /**
   * URL path suffix to the set of error codes that mark a response for retry; filled once by the
   * static block and only read afterwards.
   */
  private static Map<String, Set<Integer>> codesByPath = new HashMap<>();

  static {
    // Server error codes that require a retry, by URL path
    Set<Integer> retryCodes = new HashSet<Integer>();
    // Only the action endpoint is registered, with codes 6808, 6811 and 6820.
    retryCodes.add(ErrorCode.UserFoundButDuplicatedAndNeedDelayedRetry.getCode());
    retryCodes.add(ErrorCode.RewardInProgressAndNeedDelayedRetry.getCode());
    retryCodes.add(ErrorCode.QuestNotFound.getCode());
    codesByPath.put("/rpc/client/action", retryCodes);
  }

  /**
   * Returns true only when the URL ends with a registered path and the body's errorCode field,
   * read as 0 when absent, is in that path's set; e.g. a URL ending in /rpc/client/action with
   * errorCode 6811 gives true, while 6810 or 0 gives false.
   */
  public static boolean shouldRetry(String strUrl, String responseData) {
    boolean bShouldRetry = false;
    for (String urlPath : codesByPath.keySet()) {
      // The first matching suffix wins and the loop breaks, so at most one body parse happens per
      // call.
      if (strUrl.endsWith(urlPath)) {
        try {
          Map<String, Object> dataMap = JsonUtil.parseMap(responseData);
          int iErrorCode = (int) CapResult.getNestedOrDefault(CapClientConstants.ParamKeys.errorCode, dataMap, 0);
          Set<Integer> codes = codesByPath.get(urlPath);
          bShouldRetry = codes.contains(iErrorCode);
        } catch (Exception ex) {
          // A body that fails to parse leaves the result false, so it is treated as not needing a
          // retry.
          ex.printStackTrace();
        }
        break;
      }

    }
    return bShouldRetry;
  }

  public CapRequest setConnectTimeout(int connectTimeout) {
    this.connectTimeout = connectTimeout;
    return this;
  }

  public CapRequest setRequestTime(long requestTime) {
    this.requestTime = requestTime;
    return this;
  }

  public CapRequest setReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
    return this;
  }

  public CapRequest setRequestId(long requestId) {
    this.requestId = requestId;
    return this;
  }

  public CapRequest setMethod(String method) {
    this.method = method;
    return this;
  }

  public CapRequest setOptions(RequestOptions options) {
    this.options = options;
    return this;
  }

  public CapRequest setPostData(Map<String, Object> postData) {
    this.postData = postData;
    return this;
  }

  public CapRequest setKeys(Collection<String> keys) {
    this.keys = keys;
    return this;
  }

  public CapRequest setParams(Map<String, Object> params) {
    this.params = params;
    return this;
  }

  public CapRequest setResponseData(String responseData) {
    this.responseData = responseData;
    return this;
  }

  public CapRequest setListener(ResponseListener iListener) {
    this.listener = iListener;
    return this;
  }

}
