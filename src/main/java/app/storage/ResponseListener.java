/*
 * Callback pair for a finished request; failure receives only the status code.
 */
package app.storage;

public interface ResponseListener {
  void onFail(int code);
  void onSuccess(int code, String response);
}
