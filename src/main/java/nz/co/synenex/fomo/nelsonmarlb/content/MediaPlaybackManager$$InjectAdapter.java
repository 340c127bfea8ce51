package nz.co.synenex.fomo.nelsonmarlb.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.utils.MediaUtils;

/**
 * A {@link Binding} representing an injection of members, combined with a 
 * {@link Provider} binding. 
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager>
    implements Provider<MediaPlaybackManager>, MembersInjector<MediaPlaybackManager> {
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // Has both a provide key and a members key. True marks it as a singleton, so the graph builds
    // one instance.
    super("nz.co.synenex.fomo.nelsonmarlb.content.MediaPlaybackManager", "members/nz.co.synenex.fomo.nelsonmarlb.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  /**
   * Used internally to link bindings/providers together at runtime 
   * according to their dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.MediaUtils", MediaPlaybackManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical 
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor takes no arguments, so _mediaUtils is the only dependency, and it is
    // members-only.
    injectMembersBindings.add(_mediaUtils);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public MediaPlaybackManager get() {
    // The constructor may already inject through the application graph, so _mediaUtils can be
    // assigned twice.
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * delegating to the supertype's {@link Binding#injectMembers 
   * injectMembers} implementation.
   */
  @Override
  public void injectMembers(MediaPlaybackManager object) {
    object._mediaUtils = _mediaUtils.get();
  }

}
