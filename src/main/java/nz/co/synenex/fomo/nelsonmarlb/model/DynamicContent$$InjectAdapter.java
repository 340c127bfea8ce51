/*
 * Dagger 1 binding that creates and injects DynamicContent. attach looks up the SignalFactory
 * binding and ContentElement's members binding, and getDependencies reports both as
 * member-injection dependencies. get builds an instance with the no-argument constructor, then
 * runs injectMembers. attach must run before get or injectMembers, because both binding fields
 * start null.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

public final class DynamicContent$$InjectAdapter extends Binding<DynamicContent> implements MembersInjector<DynamicContent>, Provider<DynamicContent> {
  private Binding<SignalFactory> _signalFactory;

  private Binding<ContentElement> supertype;

  public DynamicContent$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent<T>", "members/nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent", false, nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent.class, getClass().getClassLoader());
    supertype = (Binding<ContentElement>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.model.ContentElement", nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DynamicContent get() {
    DynamicContent result = new DynamicContent();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DynamicContent object) {
    object._signalFactory = _signalFactory.get();
    // Hands the same object to ContentElement's members binding, so injection declared on the
    // superclass runs after this class's own field is set.
    supertype.injectMembers(object);
  }

}
