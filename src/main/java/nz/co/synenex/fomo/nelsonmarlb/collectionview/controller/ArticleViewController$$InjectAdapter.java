/*
 * Lets Dagger fill the injected fields of an existing ArticleViewController. attach resolves one
 * binding per injected field, plus a members binding for the superclass. getDependencies reports
 * all of them so the object graph can be validated. injectMembers takes a value from each binding,
 * writes it into the controller's package-private field, and then hands the object to the
 * superclass binding. attach has to run before the other two methods, because until then every
 * binding field is null.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.placeholder.peekaboo.PeekabooManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;

/**
 * A Dagger Injector for members of the {@link nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewController}.
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController>
    implements MembersInjector<ArticleViewController> {
  /**
   * Each field holds the linked binding for the controller field of the same name, and stays null
   * until attach runs.
   */
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<PurgeManager> _purgeManager;
  private Binding<PeekabooManager> _peekabooManager;
  private Binding<OperationFactory> _operationFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  /**
   * Members binding for AbstractEntityViewController, so the fields that class injects are filled
   * as part of the same injectMembers call.
   */
  private Binding<AbstractEntityViewController> supertype;

  public ArticleViewController$$InjectAdapter() {
    // The provide key is null and only a "members/" key is given, so this binding can inject into
    // an instance it is handed but cannot construct one; the false argument marks it as not a
    // singleton.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewController", false, ArticleViewController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names ArticleViewController as the requester and uses this adapter's class
    // loader; the cast is unchecked because requestBinding returns a raw binding.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ViewControllerFactory", ArticleViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager", ArticleViewController.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager", ArticleViewController.class, getClass().getClassLoader());
    _peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.placeholder.peekaboo.PeekabooManager", ArticleViewController.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory", ArticleViewController.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils", ArticleViewController.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService", ArticleViewController.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents", ArticleViewController.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils", ArticleViewController.class, getClass().getClassLoader());
    // The "members/" prefix asks for the superclass's members injector rather than a provider, and
    // the two trailing flags relax the lookup so the superclass need not declare injections of its
    // own.
    supertype = (Binding<AbstractEntityViewController>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.AbstractEntityViewController", ArticleViewController.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies.
   * Adds the member bindings of ArticleViewController to the given set.
   *
   * @param getBindings the gathered set of provides binding
   * @param injectMembersBindings the gathered set of member bindings
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members set and getBindings is left untouched, since all of
    // these feed field injection and none feeds a constructor.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_peekabooManager);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_sharedResourceUtils);
    // The superclass binding is listed too, so a missing binding for any of its fields is reported
    // as a dependency of this class.
    injectMembersBindings.add(supertype);
  }

  /**
   * Assigns the injected members.
   *
   * @param object an instance of ArticleViewController on which to assign the members.
   */
  @Override
  public void injectMembers(ArticleViewController object) {
    // Each get() asks the linked binding for an instance; whether two controllers share it depends
    // on how that binding is scoped.
    object._controllerFactory = _controllerFactory.get();
    object._memoryManager = _memoryManager.get();
    object._purgeManager = _purgeManager.get();
    object._peekabooManager = _peekabooManager.get();
    object._operationFactory = _operationFactory.get();
    object._networkUtils = _networkUtils.get();
    object._entitlementService = _entitlementService.get();
    object._collectionEvents = _collectionEvents.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // The superclass fields are filled last, after all of this class's own fields have been
    // assigned.
    supertype.injectMembers(object);
  }
}
