package libversion;

import androidx.annotation.Nullable;

public final class e_2 {

  /**
   * @return The version string, or null if the class is not available at runtime.
   */
  @Nullable
  public static String a() {
    // Only NoClassDefFoundError is caught; any other failure still propagates.
    try {
      return g.d_2.e.toString();
    } catch (NoClassDefFoundError unused) {
      return null;
    }
  }
}
