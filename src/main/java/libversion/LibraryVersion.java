package libversion;

import com.google.auto.value.AutoValue;

import javax.annotation.Nonnull;

@AutoValue
abstract class LibraryVersion {

  /**
   * Sole factory here; the implementation rejects a null name or version.
   */
  static LibraryVersion a(String libraryName, String version) {
    return new a(libraryName, version);
  }

    @Nonnull
    public abstract String b();

  @Nonnull
  public abstract String c();
}
