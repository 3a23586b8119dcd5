/*
 * Hears the SDK's initialization: each log line while it runs, and whether it ended initialized.
 */
package api;

public interface InitializeListener {

    void onLogged(String log);

    void onInitialized(boolean initialized);
}
