/*
 * Process-wide set of library versions registered at run time, read by the user agent on every
 * call.
 */
package app.version;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class VersionStore {

    private static VersionStore instance;

    private final Set<LibraryVersion> versions = new LinkedHashSet<>();

    public static synchronized VersionStore getInstance() {
        if (instance == null) {
            instance = new VersionStore();
        }
        return instance;
    }

    public synchronized Set<LibraryVersion> getVersions() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(versions));
    }
}
