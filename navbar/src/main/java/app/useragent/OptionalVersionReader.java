package app.useragent;

public abstract class OptionalVersionReader {
  /**
   * Returns null when the runtime class is absent, so callers must handle null.
   */
  public static String getRuntimeVersion() {
    try {
      return runtime.RuntimeVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
