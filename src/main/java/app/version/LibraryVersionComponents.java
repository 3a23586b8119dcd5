/*
 * Creates components that supply a named LibraryVersion, either with a version fixed when the
 * component is created or with one extracted from a Context later.
 */
package app.version;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class LibraryVersionComponents {

    /**
     * Creates a component that provides a library with a fixed version.
     */
    public static Component<?> createStaticComponent(final String name, final String version) {
        // The LibraryVersion is built right here, so its version is fixed before any container
        // exists.
        return Component.intoSet(
                LibraryVersion.create(name, version), LibraryVersion.class);
    }

    /**
     * Creates a component that provides a library whose version is extracted
     * from the {@link Context}.
     */
    public static Component<?> createContextComponent(final String name, final VersionExtractor<Context> extractor) {
        // The lambda captures name and extractor, so extraction waits until it is invoked with a
        // ComponentContainer, from which resolveVersion takes the Context.
        return Component.intoSetBuilder(LibraryVersion.class)
                .add(Dependency.required(Context.class))
                .factory(container -> resolveVersion(name, extractor, container))
                .build();
    }

    private static LibraryVersion resolveVersion(String name, VersionExtractor extractor, ComponentContainer container) {
        Context ctx = container.get(Context.class);
        String version = extractor.extract(ctx);
        return LibraryVersion.create(name, version);
    }

    /**
     * Callback to extract the version of a library from a context class/interface.
     *
     * @param <T> the context type
     */
    public interface VersionExtractor<T> {
        String extract(T context);
    }

}
