package nz.co.synenex.fomo.nelsonmarlb.model.factory;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;

/**
 * Binding for EntityFactory: it builds instances with the no-argument constructor and then fills
 * the four injected fields.
 */
public final class EntityFactory$$InjectAdapter extends Binding<EntityFactory> implements MembersInjector<EntityFactory>, Provider<EntityFactory> {

  private Binding<ObjectGraph> _applicationGraph;
  private Binding<OperationFactory> _operationFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;

  public EntityFactory$$InjectAdapter() {
    // The trailing true marks the binding as a singleton, matching the @Singleton on
    // EntityFactory.
    super("nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory", "members/nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory", true, EntityFactory.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>Requests the bindings for the injected fields of {@code EntityFactory}.
   */
  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The keys must be the fully qualified names of the field types, or linking fails to resolve
    // them.
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", EntityFactory.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory", EntityFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", EntityFactory.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils", EntityFactory.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   *
   * Adds the bindings needed to inject the member fields in {@code EntityFactory}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by clients of the {@code EntityFactory}
   * binding to instantiate instances. It creates the instance,
   * injects its members and returns it.
   */
  @Override
  public EntityFactory get() {
    // Fields are set only after construction, so EntityFactory must not use its injected fields in
    // its constructor.
    EntityFactory result = new EntityFactory();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * Injects the member fields in {@code
   * EntityFactory}. The injection is performed as per
   * JSR-330 specification.
   * @param object the instance to have its members injected.
   * @throws NullPointerException if {@code object} is {@code null}.
   */
  @Override public void injectMembers(EntityFactory object) {
    object._applicationGraph = _applicationGraph.get();
    object._operationFactory = _operationFactory.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
  }
}
