/*
 * Reports the Kotlin runtime version, or null when Kotlin classes are absent.
 */
package app.useragent;

public abstract class OptionalVersionReader {
  public static String getRuntimeVersion() {
    try {
      return kotlin.KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
