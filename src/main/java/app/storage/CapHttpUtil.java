/*
 * Builds, sends and follows up POST requests to the server on Android. requestPostSecure wraps
 * caller params as a signed command when keys are given or as a plain JSON command otherwise,
 * stores them on a CapRequest, and hands it to postProcessAfterRequest, which either starts an
 * HttpTask now or parks the request in RequestQueue's waiting list. HttpTask does the blocking I/O
 * in doInBackground, recording status and body on the request; onPostExecute then decides whether
 * a queued request is finished or goes back to waiting, and notifies the request's listener.
 */
package app.storage;

import android.os.AsyncTask;
import android.os.Build;

import app.support.CapLogger;
import app.support.JsonUtil;
import cap.client.CapClient;
import cap.client.CapClientConstants;
import cap.client.ServerClock;
import crypto.Hasher;
import crypto.Signer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class CapHttpUtil {

  /**
   * Each instance handles one request; the request field carries it from doInBackground to
   * onPostExecute.
   */
  public static class HttpTask extends AsyncTask<CapRequest, Void, String> {

    private CapRequest request = null;

    @Override
    protected String doInBackground(CapRequest... params) {
      StringBuilder responseBuilder = new StringBuilder();
      HttpURLConnection conn = null;

      request = params[0];
      try {
        CapLogger.logDebug("CapHttpUtil.doInBackground called");
        conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        // Timeouts of 0 or less are skipped, leaving the connection's own defaults in place.
        if (request.getConnectTimeout() > 0) {
          conn.setConnectTimeout(request.getConnectTimeout());
        }
        if (request.getReadTimeout() > 0) {
          conn.setReadTimeout(request.getReadTimeout());
        }
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestMethod(request.getMethod().toUpperCase());
        String userAgent = getUserAgent();
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // The body is written only for POST with non-null post data; the form text comes from
        // toUrlEncoded in UTF-8.
        if ("POST".equalsIgnoreCase(request.getMethod())) {
          if (request.getPostData() != null) {
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            wr.write(toUrlEncoded(request.getPostData()));
            wr.flush();
            wr.close();
          }
        }
        CapLogger.logDebug("CapHttpUtil.doInBackground connect with connTimeout: " + conn.getConnectTimeout() + ", readTimeout: " + conn.getReadTimeout());
        conn.connect();
        int responseStatusCode = conn.getResponseCode();
        CapLogger.logDebug("CapHttpUtil.doInBackground done with responseStatusCode: " + responseStatusCode);
        request.setResponseCode(responseStatusCode);
        // Only a 200 reply has its body read; for any other status responseData keeps whatever
        // value it already had.
        if (responseStatusCode == HttpURLConnection.HTTP_OK) {
          InputStream responseStream = conn.getInputStream();
          // Content-Encoding names a compression, not a character set: the body is read in the
          // UTF-8 that Accept-Charset asks for.
          InputStreamReader inputStreamReader = new InputStreamReader(responseStream, "UTF-8");
          BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
          String buff;
          // readLine strips line breaks, so a multi-line body is stored as its lines joined with
          // nothing between them.
          while ((buff = bufferedReader.readLine()) != null) {
              responseBuilder.append(buff);
          }
          bufferedReader.close();
          inputStreamReader.close();
          responseStream.close();
          request.setResponseData(responseBuilder.toString());
        }
      } catch (NullPointerException npEx) {
        npEx.printStackTrace();
      } catch (MalformedURLException mEx) {
        mEx.printStackTrace();
      } catch (ProtocolException pEx) {
        pEx.printStackTrace();
      } catch (IOException ioEx) {
        ioEx.printStackTrace();
      } finally {
        if (conn != null) {
          conn.disconnect();
        }
      }
      // Always returns the same marker; success or failure travels on the request's response code,
      // which stays 0 if an exception came before getResponseCode.
      return "done";
    }

    @Override
    protected void onPostExecute(String result) {
      if (request == null) {
        return;
      }
      boolean queued = RequestOptions.isQueued(request.getOptions().getMode());
      // Only status 200 counts as success; 0 from a failed connection and every other HTTP status
      // count as failure.
      boolean success = request.getResponseCode() == HttpURLConnection.HTTP_OK;
      try {
        request.setState(CapRequest.RequestState.Done);
        if (success) {
          CapRequestScheduledExecutor.getInstance().setRetryCount(0);
        }
        // runOnceImmediately requests were never added to RequestQueue, so only queued ones are
        // removed and considered for retry.
        if (queued) {
          //Remove from active queue
          RequestQueue.getInstance().remove(request, RequestQueue.QueueType.ActiveType);
          // Retries when the call failed or when shouldRetry finds a retry code in a 200 body;
          // shouldRetry is reached only on success because of the short-circuit, e.g. a 200 with
          // errorCode 6808 retries while a 200 with errorCode 0 does not.
          boolean bShouldRetry = !(success && !CapRequest.shouldRetry(request.getUrl(), request.getResponseData()));
          if (bShouldRetry) {
            // Removal from the active list happened first, which frees the requestId so the add to
            // the waiting list is not rejected as a duplicate.
            request.setState(CapRequest.RequestState.Waiting);
            //Re-add to waiting queue
            RequestQueue.getInstance().add(request, RequestQueue.QueueType.WaitingType);
            CapRequestScheduledExecutor.getInstance().bumpRetryCount();
            CapRequestScheduledExecutor.getInstance().checkAndRun();
            CapLogger.logDebug("CapHttpUtil.onPostExecute fail returned and pushed queue with url: " + request.getUrl());
            // This return does not skip the finally block, so the listener still hears onSuccess
            // or onFail for an attempt that was re-queued.
            return;
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        // Runs on every path, including after an exception above, so each finished attempt makes
        // one listener call when a listener is set.
        if (request.getListener() != null) {
          if (success) {
            request.getListener().onSuccess(request.getResponseCode(), request.getResponseData());
          } else {
            request.getListener().onFail(request.getResponseCode());
          }
        }
      }
    } // end of onPostExecute
  } // endof HttpTask

  /**
   * Builds a slash-separated agent string of SDK name, version, build, platform, locale and model,
   * e.g. CapSDK/1.1.0/1010/Android <release>/en_US/<model> for a US English locale.
   */
  public static String getUserAgent() {
    String sdkName = "CapSDK";
    String sdkVersion = "1.1.0";
    String sdkBuild = "1010";
    String language = Locale.getDefault().getLanguage();
    String country = Locale.getDefault().getCountry();
    String device = Build.MODEL;
    String platformVersion = "Android" + " " + Build.VERSION.RELEASE;
    StringBuilder sb = new StringBuilder();
    sb.append(sdkName).append("/").append(sdkVersion).append("/").append(sdkBuild).append("/").append(platformVersion).append("/").append(language + "_" + country).append("/").append(device);
    return sb.toString();
  }

  /**
   * Shared by every caller in the process; getAndIncrement hands out 0, 1, 2 and so on without
   * repeats across threads.
   */
  private static AtomicLong sequenceCounter = new AtomicLong(0L);

  /**
   * Concatenates the prefix with the values of the listed keys in the order the collection yields
   * them, skipping keys missing from params, then hashes the text; e.g. prefix k, keys a, b, c and
   * params a=1, c=x hash the string k1x. An exception part-way hashes whatever was appended so
   * far.
   */
  private String computeSignature(String prefix, Collection<String> keys, Map<String, Object> params) {
    StringBuilder sb = new StringBuilder();
    try {
      sb.append(prefix);
      for (String iKey : keys) {
        if (params.containsKey(iKey)) {
          sb.append(params.get(iKey));
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return Hasher.hash(sb.toString());
  }

  /**
   * Nests the data two levels deep: params plus a lowercased signature are serialized to JSON and
   * signed with the configured secret, that signed body plus the app id is serialized again, and
   * that JSON becomes the single command entry. Any exception returns an empty map, since the
   * command is added last.
   */
  private Map<String, Object> buildSecureParams(Map<String, Object> params, Collection<String> keys) {
    Map<String, Object> secureParams = new HashMap<String, Object>();
    try {
      int appId = CapClient.getInstance().getConfig().getAppId();
      String secretKey = CapClient.getInstance().getConfig().getSecretKey();
      Map<String, Object> securedCommands = new HashMap<String, Object>();
      securedCommands.putAll(params);
      String secure = computeSignature(secretKey, keys, params);
      securedCommands.put(CapClientConstants.ParamKeys.secure, secure.toLowerCase());
      CapLogger.logDebug("CaHttpUtil.getSecuredCommandParameter called SECURE: " + securedCommands.get(CapClientConstants.ParamKeys.secure));
      Map<String, Object> signatureParams = new HashMap<String, Object>();
      signatureParams.put(CapClientConstants.ParamKeys.appId, appId);
      String body = Signer.sign(secretKey, JsonUtil.toJson(securedCommands));
      signatureParams.put(CapClientConstants.ParamKeys.body, body);
      secureParams.put(CapClientConstants.ParamKeys.command, JsonUtil.toJson(signatureParams));
    } catch (Exception ex) {
        ex.printStackTrace();
    }
    return secureParams;
  }

  /**
   * Sends the params unsigned as one JSON string under the command key; a serialization failure
   * yields an empty map.
   */
  private Map<String, Object> buildPlainParams(Map<String, Object> params) {
    Map<String, Object> plainParams = new HashMap<String, Object>();
    try {
      plainParams.put(CapClientConstants.ParamKeys.command, JsonUtil.toJson(params));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return plainParams;
  }

  private static CapHttpUtil instance = null;

  public static synchronized CapHttpUtil getInstance() {
    if (instance == null) {
      instance = new CapHttpUtil();
    }
    return instance;
  }

  public long nextSequence() {
    return sequenceCounter.getAndIncrement();
  }

  /**
   * Joins key=value pairs with &, percent-encoding both sides in UTF-8, in the map's iteration
   * order; e.g. a set to "x y" and b set to 1 give a=x+y&b=1, and null values become the text
   * null.
   */
  private static String toUrlEncoded(Map<String, Object> inputMap) throws UnsupportedEncodingException {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (String key : inputMap.keySet()) {
      if (first) {
        first = false;
      } else {
        sb.append("&");
      }
      Object value = inputMap.get(key);
      sb.append(URLEncoder.encode(key, "UTF-8"));
      sb.append("=");
      sb.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
    }
    return sb.toString();
  }

  /**
   * Rebuilds the post data from the request's stored params and keys, counts one more attempt on
   * the request, then schedules it through the same path as a new request.
   */
  public void executeRequest(CapRequest request, ResponseListener listener) {
    CapLogger.logDebug("CapHttpUtil.requestPost called with url: " + request.getUrl());
    try {
      Map<String, Object> postData = null;
      if (request.getKeys() != null) {
        postData = buildSecureParams(request.getParams(), request.getKeys());
      } else {
        postData = buildPlainParams(request.getParams());
      }
      request.setPostData(postData).setRetryCount(request.getRetryCount() + 1);
      postProcessAfterRequest(request);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Sends params unsigned with default options, so the request runs immediately without queuing.
   */
  public void requestPostSimple(String url, Map<String, Object> params, final ResponseListener listener) {
    requestPost(RequestOptions.create(), url, params, listener);
  }

  public void requestPost(RequestOptions options, String url, Map<String, Object> params, final ResponseListener listener) {
    requestPostSecure(options, url, params, null, listener);
  }

  public void requestPostSecure(RequestOptions options, final String url, Map<String, Object> params, Collection<String> keys, final ResponseListener listener) {
    try {
      Map<String, Object> postData = null;
      if (keys != null) {
        postData = buildSecureParams(params, keys);
      } else {
        postData = buildPlainParams(params);
      }
      try {
        // Logs the raw params only when the config's debug mode is on; a failure reading the
        // config is caught here so it cannot stop the request.
        boolean debugMode = CapClient.getInstance().getConfig().isDebugLogEnabled();
        if (debugMode) {
          CapLogger.logDebug("CapHttpUtil.requestPost called with url: " + url + ", included request with secure:" + (keys != null) + ", data: " + JsonUtil.toJson(params));
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      CapRequest request = new CapRequest();
      request
        .setUrl(url)
        .setRequestTime(ServerClock.getInstance().getCurrentServerTime())
        .setKeys(keys)
        .setParams(params)
        .setOptions(options)
        .setRequestId(options.getRequestId() >= 0 ? options.getRequestId() : sequenceCounter.getAndIncrement())
        .setTransactionId(options.getTransactionId())
        .setMethod(CapClientConstants.HttpMethods.post)
        .setPostData(postData)
        .setConnectTimeout(options.getConnectTimeout() > 0 ? options.getConnectTimeout() : request.getConnectTimeout())
        .setReadTimeout(options.getReadTimeout() > 0 ? options.getReadTimeout() : request.getReadTimeout())
        .setListener(new ResponseListener() {
          // Wraps the caller's listener so each outcome is logged with its url first; a null
          // caller listener leaves only the log.
          @Override
          public void onFail(int code) {
            CapLogger.logDebug("CapHttpUtil.requestPost response recevied with  url: " + url + " and onFail received with statusCode:" + code);
            if (listener != null) {
              listener.onFail(code);
            }
          }
          @Override
          public void onSuccess(int code, String response) {
            CapLogger.logDebug("CapHttpUtil.requestPost response recevied with url: " + url + " and onSuccess received with statusCode:" + code + ", responseData:" + response);
            if (listener != null) {
              listener.onSuccess(code, response);
            }
          }
        });
      //Apply request options
      postProcessAfterRequest(request);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Decides where a request goes: runOnceImmediately always starts at once without touching
   * RequestQueue; other modes start at once only when the active list is empty, entering it as
   * Processing, and otherwise wait in the persisted waiting list without starting.
   */
  private void postProcessAfterRequest(CapRequest request) {
    try {
      //Process according to options
      boolean runNow = false;
      if ((request.getOptions().getMode() == RequestOptions.RunMode.runOnceImmediately)) {
        runNow = true;
      } else if (RequestQueue.getInstance().hasActive()) {
        //Do not run
        request.setState(CapRequest.RequestState.Waiting);
        //Put into waiting queue
        RequestQueue.getInstance().add(request, RequestQueue.QueueType.WaitingType);
        CapLogger.logDebug("CapHttpUtil.doPostProcessAfterRequested pushed queue and run next time with url: " + request.getUrl());
      } else {
        //Run once
        runNow = true;
        request.setState(CapRequest.RequestState.Processing);
        //Put into active queue
        RequestQueue.getInstance().add(request, RequestQueue.QueueType.ActiveType);
        CapLogger.logDebug("CapHttpUtil.doPostProcessAfterRequested run immediately with url: " + request.getUrl());
      }
      if (runNow) {
        //Execute right away
        new CapHttpUtil.HttpTask().execute(request);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
