/*
 * Builds a user-agent string from every LibraryVersion in the component container, formatted once
 * as space-separated name/version tokens. On each request it appends the versions currently
 * registered with the shared HeartBeatStore.
 */
package app.useragent;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class UserAgentProvider implements UserAgentPublisher {
  private final String libraryVersions;
  private final HeartBeatStore heartBeatStore;

  UserAgentProvider(Set<LibraryVersion> versions, HeartBeatStore heartBeatStore) {
    this.libraryVersions = formatLibraryVersions(versions);
    this.heartBeatStore = heartBeatStore;
  }

  public static Component component() {
    return Component.builder(UserAgentPublisher.class)
      .add(Dependency.setOf(LibraryVersion.class))
      .factory(
        container -> {
          return UserAgentProvider.createInstance(container);
        })
      .build();
  }

  private static UserAgentPublisher createInstance(ComponentContainer container) {
    return new UserAgentProvider(container.setOf(LibraryVersion.class), HeartBeatStore.getInstance());
  }

  /**
   * Joins entries as name/version separated by single spaces with no trailing space, for example
   * {a 1.0, b 2.0} gives "a/1.0 b/2.0"; order follows the set's iteration, and an empty set gives
   * "".
   */
  private static String formatLibraryVersions(Set<LibraryVersion> versions) {
    StringBuilder builder = new StringBuilder();
    Iterator<LibraryVersion> iterator = versions.iterator();

    while(iterator.hasNext()) {
      LibraryVersion version = iterator.next();
      builder.append(version.getLibraryName());
      builder.append('/');
      builder.append(version.getVersion());
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }

    return builder.toString();
  }

  @Override
  public String getUserAgent() {
    // The heartbeat versions are read fresh on each call, so entries registered after construction
    // still appear; when there are none, the cached string is returned alone.
    return this.heartBeatStore.getRegisteredVersions().isEmpty() ?
      this.libraryVersions :
      this.libraryVersions + ' ' + formatLibraryVersions(this.heartBeatStore.getRegisteredVersions());
  }
}
