package app.useragent;

/** A library name with its version, one "name/version" token of the user agent. */
public abstract class LibraryVersion {
  public static LibraryVersion create(String name, String version) {
    return new LibraryVersion() {
      @Override
      public String getLibraryName() {
        return name;
      }

      @Override
      public String getVersion() {
        return version;
      }
    };
  }

  public abstract String getLibraryName();

  public abstract String getVersion();
}
