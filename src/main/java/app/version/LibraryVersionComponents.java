/*
 * Creates components that supply a named LibraryVersion, either with a version fixed when the
 * component is created or with one extracted from a Context later.
 */
package app.version;

import android.content.Context;

import rd.c_2;
import rd.d_2;
import rd.q_2;

public class LibraryVersionComponents {

    /**
     * Creates a component that provides a library with a fixed version.
     */
    public static c_2<?> createStaticComponent(final String name, final String version) {
        // The LibraryVersion is built right here, so its version is fixed before any container
        // exists.
        return c_2.l(
                LibraryVersion.create(name, version), LibraryVersion.class);
    }

    /**
     * Creates a component that provides a library whose version is extracted
     * from the {@link Context}.
     */
    public static c_2<?> createContextComponent(final String name, final VersionExtractor<Context> extractor) {
        // The lambda captures name and extractor, so extraction waits until it is invoked with a
        // d_2, from which resolveVersion takes the Context.
        return c_2.m(LibraryVersion.class)
                .b(q_2.j(Context.class))
                .f(container -> resolveVersion(name, extractor, container))
                .d();
    }

    private static LibraryVersion resolveVersion(String name, VersionExtractor extractor, d_2 container) {
        Context ctx = container.a(Context.class);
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
