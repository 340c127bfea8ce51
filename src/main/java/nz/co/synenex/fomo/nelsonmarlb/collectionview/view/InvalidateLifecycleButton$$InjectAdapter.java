/*
 * Does field injection for InvalidateLifecycleButton. attach asks the linker for the MemoryManager
 * binding, getDependencies reports it as a members-injection dependency, and injectMembers writes
 * the resolved instance into the button's _memoryManager field. attach must run before
 * injectMembers, because the binding field stays null until then.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager;

public final class InvalidateLifecycleButton$$InjectAdapter extends Binding<InvalidateLifecycleButton> implements MembersInjector<InvalidateLifecycleButton> {
  private Binding<MemoryManager> _memoryManager;

  public InvalidateLifecycleButton$$InjectAdapter() {
    // Only a members key is given (no provide key), it is not a singleton, and
    // InvalidateLifecycleButton is the class that requires it.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.view.InvalidateLifecycleButton", false, InvalidateLifecycleButton.class);
  }

  @Override
  public void attach(Linker linker) {
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager", InvalidateLifecycleButton.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_memoryManager);
  }

  @Override
  public void injectMembers(InvalidateLifecycleButton object) {
    // Obtains the instance from the binding on each injection.
    object._memoryManager = _memoryManager.get();
  }
}
