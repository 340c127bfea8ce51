/*
 * Dagger binding that builds Collection instances and fills their injected fields. attach must run
 * first: it asks the Linker for a binding for each of the six dependencies by its type-name key,
 * plus a members-only binding for the ContentElement superclass, and until then every binding
 * field is null. get calls the no-argument constructor and then injectMembers. injectMembers pulls
 * one instance from each dependency binding into the matching Collection field and finally lets
 * the superclass binding inject the inherited fields.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;

/**
 * A binding for {@code nz.co.synenex.fomo.nelsonmarlb.model.Collection}'s constructor parameters,
 * fields and methods.
 */
public final class Collection$$InjectAdapter extends Binding<Collection> implements MembersInjector<Collection>, Provider<Collection> {
  /**
   * Each field holds the resolved binding for the Collection field of the same name; they stay
   * null until attach runs.
   */
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<ContentElement> supertype;

  public Collection$$InjectAdapter() {
    // Keys are the class name for providing and the members/ prefixed name for members injection;
    // false marks the binding as not a singleton, so every get builds a new Collection.
    super("nz.co.synenex.fomo.nelsonmarlb.model.Collection", "members/nz.co.synenex.fomo.nelsonmarlb.model.Collection", false, Collection.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser", Collection.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory", Collection.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils", Collection.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", Collection.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", Collection.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService", Collection.class, getClass().getClassLoader());
    // The members/ key asks only for ContentElement's field injection, so the superclass's fields
    // are filled into this existing object rather than a new ContentElement being built.
    supertype = (Binding<ContentElement>)linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.model.ContentElement", Collection.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get dependencies at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members-injection set because Collection is built with its
    // no-argument constructor and takes all its dependencies through fields.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public Collection get() {
    Collection result = new Collection();
    injectMembers(result);
    return result;
  }

  /* (non-Javadoc)
   * Injects any {@literal @}{@code Inject} annotated fields in the
   * given instance, plus those in its superclasses.
   */
  @Override
  public void injectMembers(Collection object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._fileUtils = _fileUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._signalFactory = _signalFactory.get();
    object._entitlementService = _entitlementService.get();
    // Superclass fields are injected after the subclass's own six fields.
    supertype.injectMembers(object);
  }
}
