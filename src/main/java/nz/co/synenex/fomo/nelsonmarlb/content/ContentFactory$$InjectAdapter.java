/*
 * Builds ContentFactory instances for the dependency graph and fills the factory's two injected
 * fields. attach looks up the RendererFactory and SignalFactory bindings by their class-name keys.
 * getDependencies reports both bindings as field dependencies. get uses the no-argument
 * constructor and then injectMembers. attach must run before get or injectMembers, because both
 * read the bindings that attach stores.
 */
package nz.co.synenex.fomo.nelsonmarlb.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

/**
 * A binding to inject ContentFactory instances.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements MembersInjector<ContentFactory>,Provider<ContentFactory> {
  
  private Binding<RendererFactory> _rendererFactory;
  private Binding<SignalFactory> _signalFactory;
  
  public ContentFactory$$InjectAdapter() {
    // Passes the provide key, the members-injection key, true as the singleton flag (matching
    // @Singleton on ContentFactory) and the class as requester.
    super("nz.co.synenex.fomo.nelsonmarlb.content.ContentFactory", "members/nz.co.synenex.fomo.nelsonmarlb.content.ContentFactory", true, ContentFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names, and ContentFactory.class is recorded as the requester
    // of each.
    _rendererFactory = (Binding<RendererFactory>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.content.RendererFactory", ContentFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", ContentFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are filled through fields, not the constructor, so they go into the
    // members-injection set and getBindings stays untouched.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public ContentFactory get() {
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ContentFactory object) {
    // Each get() resolves a value from the bindings stored by attach, so calling this before
    // attach fails on a null binding.
    object._rendererFactory = _rendererFactory.get();
    object._signalFactory = _signalFactory.get();
  }

}
