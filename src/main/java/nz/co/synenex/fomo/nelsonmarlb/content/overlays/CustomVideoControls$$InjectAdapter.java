/*
 * Fills the injected fields of CustomVideoControls for the Dagger 1 object graph. attach asks the
 * linker for the SignalFactory and ViewFactory bindings, getDependencies reports both as
 * member-injection dependencies, and injectMembers copies each binding's value into the matching
 * field. attach must run before injectMembers, because both binding fields stay null until then.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls> implements MembersInjector<CustomVideoControls> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<ViewFactory> _viewFactory;

  public CustomVideoControls$$InjectAdapter() {
    // A null provide key means this binding only injects members into an existing instance and
    // never constructs one; false marks it as not a singleton.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", CustomVideoControls.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory", CustomVideoControls.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_viewFactory);
  }

  @Override
  public void injectMembers(CustomVideoControls object) {
    object._signalFactory = _signalFactory.get();
    object._viewFactory = _viewFactory.get();
  }
}
