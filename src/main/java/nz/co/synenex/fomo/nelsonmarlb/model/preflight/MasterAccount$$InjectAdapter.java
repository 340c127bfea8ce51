package nz.co.synenex.fomo.nelsonmarlb.model.preflight;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * A binding representing the class
 * <code>nz.co.synenex.fomo.nelsonmarlb.model.preflight.MasterAccount</code>.
 * <p>
 * This binding represents two injection methods:
 * <ul>
 *   <li>Constructor injection for the field-injection constructor.</li>
 *   <li>Members injection for all methods and fields annotated with {@code @Inject}.</li>
 * </ul>
 * @see dagger.internal.ModuleAdapter#getBindingsByKey Linking with module bindings
 */
public final class MasterAccount$$InjectAdapter extends Binding<MasterAccount> implements MembersInjector<MasterAccount>, Provider<MasterAccount> {
  /**
   * Binding for the BackgroundExecutor, resolved when the linker attaches it.
   */
  private Binding<BackgroundExecutor> _executor;

  public MasterAccount$$InjectAdapter() {
    // The first key allows instances to be provided by constructor. The members key covers field
    // injection. The static PersistenceManager is set separately, through
    // MasterAccount$$StaticInjection.
    super("nz.co.synenex.fomo.nelsonmarlb.model.preflight.MasterAccount", "members/nz.co.synenex.fomo.nelsonmarlb.model.preflight.MasterAccount", false, MasterAccount.class);
  }

  /**
   * {@inheritDoc}
   * <p>
   * This method is invoked on only the binding associated with the
   * class annotated with {@code @Inject}.
   */
  @Override public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", MasterAccount.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   * <p>
   * This method is invoked on only the binding associated with the
   * class annotated with {@code @Inject}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members-injection dependencies are listed, because the no-argument constructor takes no
    // parameters.
    injectMembersBindings.add(_executor);
  }

  /**
   * {@inheritDoc}
   */
  @Override public MasterAccount get() {
    // Creates the instance through the empty constructor and then fills in its fields. Instances
    // that the database loads do not pass through here, so they get no executor unless injected
    // separately.
    MasterAccount result = new MasterAccount();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override public void injectMembers(MasterAccount object) {
    object._executor = _executor.get();
  }
}
