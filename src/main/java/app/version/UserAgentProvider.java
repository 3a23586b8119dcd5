/*
 * Supplies the user-agent string of the registered library versions.
 */
package app.version;

public interface UserAgentProvider {
    String getUserAgent();
}
