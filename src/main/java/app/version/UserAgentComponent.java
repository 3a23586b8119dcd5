/*
 * Joins library names and versions into a user-agent string of space-separated name/version pairs.
 * The injected set of LibraryVersion values is rendered once at construction. The VersionStore is
 * read on every getUserAgent call, so versions added to it later still appear, after the fixed
 * pairs.
 */
package app.version;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

/**
 * Builds a user-agent string from the registered library versions and the
 * versions held in the {@link VersionStore}.
 */
public class UserAgentComponent implements UserAgentProvider {

    private final String libraryAgent;
    private final VersionStore versionStore;

    UserAgentComponent(Set<LibraryVersion> libraryVersions, VersionStore versionStore) {
        this.libraryAgent = buildAgentString(libraryVersions);
        this.versionStore = versionStore;
    }

    public static Component<UserAgentProvider> component() {
        return Component.builder(UserAgentProvider.class)
                .add(Dependency.setOf(LibraryVersion.class))
                .factory(UserAgentComponent::createInstance)
                .build();
    }

    private static UserAgentProvider createInstance(ComponentContainer container) {
        Set<LibraryVersion> libVersions = container.setOf(LibraryVersion.class);
        VersionStore versions = VersionStore.getInstance();
        return new UserAgentComponent(libVersions, versions);
    }

    private static String buildAgentString(Set<LibraryVersion> libVersions) {
        StringBuilder result = new StringBuilder();
        Iterator<LibraryVersion> itr = libVersions.iterator();
        while (itr.hasNext()) {
            LibraryVersion lib = itr.next();
            result
                    .append(lib.getLibraryName())
                    .append('/')
                    .append(lib.getVersion());
            // The separator is added only when another element follows, so the string never ends
            // in a space; pair order is the set's iteration order.
            if (itr.hasNext()) {
                result.append(' ');
            }
        }
        return result.toString();
    }

    @Override
    public String getUserAgent() {
        // An empty store returns the fixed part alone; otherwise {a 1.0, b 2.0} plus a store
        // holding {c 3} gives "a/1.0 b/2.0 c/3".
        if (versionStore.getVersions().isEmpty()) {
            return libraryAgent;
        }
        return libraryAgent + ' ' + buildAgentString(versionStore.getVersions());
    }

}
