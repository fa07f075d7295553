/*
 * Keeps one shared set of library versions for the whole process, reached through getInstance.
 */
package app.useragent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The process-wide set of library versions registered at run time. */
public class HeartBeatStore {
  private static final HeartBeatStore INSTANCE = new HeartBeatStore();
  private final Set<LibraryVersion> registeredVersions = new HashSet<>();

  public static HeartBeatStore getInstance() {
    return INSTANCE;
  }

  public Set<LibraryVersion> getRegisteredVersions() {
    // The copy is taken while holding the set's lock, so callers get a snapshot that later changes
    // cannot touch and that they cannot modify.
    synchronized (registeredVersions) {
      return Collections.unmodifiableSet(new HashSet<>(registeredVersions));
    }
  }
}
