package appsupport;

public abstract class ColorIds {
  /**
   * Compile-time constant, inlined into callers; changing it requires recompiling them.
   */
  public static final int resourceId = 2131034243;
}
