/*
 * Reads a version value from a class that may be absent at runtime, returning null when loading it
 * fails with NoClassDefFoundError.
 */
package app.version;

public final class VersionReader {

    /**
     * Returns the version string of the optional dependency.
     *
     * @return the version, or null if the dependency's class is not available
     */
    public static String readVersion() {
        final String version;
        try {
            version = kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError ex) {
            return null;
        }

        return version;
    }

}
