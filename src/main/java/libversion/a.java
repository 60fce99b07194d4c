package libversion;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Value type: two instances are equal when their name and version strings match.
 */
final class a extends LibraryVersion {
    private final String libraryName;
  private final String version;

  a(String libraryName, String version) {
    // Null arguments fail here with NullPointerException, so the getters never return null.
    this.libraryName = Objects.requireNonNull(libraryName, "Null libraryName");
    this.version = Objects.requireNonNull(version, "Null version");
  }

  @Override
    @Nonnull
    public String b() {
    return libraryName;
  }

  @Override
  @Nonnull
  public String c() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any LibraryVersion, not only this class, and compares through its getters.
    if (o instanceof LibraryVersion) {
      LibraryVersion that = (LibraryVersion) o;
      return (this.libraryName.equals(that.b()))
           && (this.version.equals(that.c()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Result is ((1*1000003)^nameHash)*1000003^versionHash, using the same fields as equals.
    int h = 1;
    h *= 1000003;
    h ^= libraryName.hashCode();
    h *= 1000003;
    h ^= version.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "LibraryVersion{"
         + "libraryName=" + libraryName + ", "
         + "version=" + version
        + "}";
  }
}
