/*
 * Builds component-registry entries that each add one LibraryVersion to a shared set, either from
 * a fixed name and version or from a version read out of the Android Context when the component is
 * created.
 */
package app.useragent;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import android.content.Context;

public abstract class LibraryVersionRegistrar {
  public static Component libraryVersionComponent(String name, String version) {
    return Component.intoSet(LibraryVersion.create(name, version), LibraryVersion.class);
  }

  public static Component contextVersionComponent(String name, LibraryVersionRegistrar.VersionExtractor extractor) {
    return Component.intoSetBuilder(LibraryVersion.class)
      .add(Dependency.required(Context.class))
      .factory(
        container -> LibraryVersionRegistrar.buildLibraryVersion(name, extractor, container))
      .build();
  }

  private static LibraryVersion buildLibraryVersion(String name, VersionExtractor extractor, ComponentContainer container) {
    // The Context is there because contextVersionComponent declares it as a required dependency.
    return LibraryVersion.create(name, extractor.extract(container.get(Context.class)));
  }

  public interface VersionExtractor {
    /**
     * Receives the Context typed as Object, so implementations cast it themselves.
     */
    String extract(Object context);
  }
}
