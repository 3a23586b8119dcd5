/*
 * The initialization listener as the app hands it to CapSDK.initialize.
 */
package api;

public interface InitCallback extends InitializeListener {
}
