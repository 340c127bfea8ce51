/*
 * Creates PeekabooManager instances for Dagger's object graph. attach asks the linker for the
 * Context and PreferencesService bindings, getDependencies reports both, and get passes their
 * current values to the two-argument constructor. attach must run before get, because both binding
 * fields stay null until then.
 */
package nz.co.synenex.fomo.nelsonmarlb.placeholder.peekaboo;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * The Dagger "InjectAdapter" that creates PeekabooManager instances.
 */
public final class PeekabooManager$$InjectAdapter extends Binding<PeekabooManager> implements Provider<PeekabooManager> {
  private Binding<Context> context;
  private Binding<PreferencesService> preferencesService;

  public PeekabooManager$$InjectAdapter() {
    // The arguments are the provide key, the members key, true to mark the binding as a singleton
    // in line with @Singleton on PeekabooManager, and the class that requires it.
    super("nz.co.synenex.fomo.nelsonmarlb.placeholder.peekaboo.PeekabooManager", "members/nz.co.synenex.fomo.nelsonmarlb.placeholder.peekaboo.PeekabooManager", true, PeekabooManager.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", PeekabooManager.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService", PeekabooManager.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go in getBindings because they feed the constructor; nothing is added to
    // injectMembersBindings, since no fields are injected.
    getBindings.add(context);
    getBindings.add(preferencesService);
  }

  @Override public PeekabooManager get() {
    PeekabooManager result = new PeekabooManager(context.get(), preferencesService.get());
    return result;
  }

}
