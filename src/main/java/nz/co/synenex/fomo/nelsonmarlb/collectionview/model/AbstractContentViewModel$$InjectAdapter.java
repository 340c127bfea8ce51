/*
 * Dagger members-injection binding for AbstractContentViewModel. attach asks the linker for the
 * SignalFactory binding, getDependencies reports that binding as a member dependency, and
 * injectMembers copies its current value into the target's field. attach must run before
 * injectMembers, because _signalFactory stays null until the linker supplies it.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

public final class AbstractContentViewModel$$InjectAdapter extends Binding<AbstractContentViewModel> implements MembersInjector<AbstractContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public AbstractContentViewModel$$InjectAdapter() {
    // The null provide key and the members/ key mean this binding only fills fields and never
    // builds instances; false marks it as not a singleton.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.model.AbstractContentViewModel", false, AbstractContentViewModel.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", AbstractContentViewModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public void injectMembers(AbstractContentViewModel object) {
    // The field is package-private, which is why this binding sits in the same package.
    object._signalFactory = _signalFactory.get();
  }
}
