/*
 * A library's name and version as one value, so equal pairs count once in a set of versions.
 */
package app.version;

import java.util.Objects;

public final class LibraryVersion {

    private final String libraryName;
    private final String version;

    private LibraryVersion(String libraryName, String version) {
        this.libraryName = libraryName;
        this.version = version;
    }

    public static LibraryVersion create(String libraryName, String version) {
        return new LibraryVersion(libraryName, version);
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        // A null or any other type gives false; since the class is final, no subclass can be equal
        // to it.
        if (!(o instanceof LibraryVersion)) {
            return false;
        }
        LibraryVersion other = (LibraryVersion) o;
        // Both fields are compared by content, so name "a" with version "1.0" and name "a" with
        // version "1.1" are two separate entries.
        return libraryName.equals(other.libraryName) && version.equals(other.version);
    }

    @Override
    public int hashCode() {
        // This hashes the same two fields that equals compares, so equal pairs land in the same
        // bucket and a hash set keeps only one of them.
        return Objects.hash(libraryName, version);
    }
}
