/*
 * Fills the dependency fields of an existing CollectionViewController from Dagger's runtime
 * binding graph. Linking first calls attach, which looks up one binding per dependency by its
 * fully qualified type name. getDependencies then reports every one of them as a members-injection
 * dependency, so the graph can resolve and check them before use. Last, injectMembers copies each
 * binding's current value into the matching controller field. The three methods share the
 * seventeen binding fields and must run in that order, because injectMembers dereferences the
 * bindings that attach assigned.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.content.MediaPlaybackManager;
import nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.ApplicationDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.placeholder.peekaboo.PeekabooManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsCordovaWebViewFactory;

/**
 * A {@code Binding<CollectionViewController>} implementation which satisfies a
 * Dagger deferred dependency.
 */
public final class CollectionViewController$$InjectAdapter extends Binding<CollectionViewController>
    implements MembersInjector<CollectionViewController>
{

  /**
   * Holds one binding per injected controller field, each null until attach runs. A new dependency
   * of the controller needs a field here and a matching line in attach, getDependencies and
   * injectMembers; if any of the four is missed, that controller field is never set.
   */
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntityFactory> _entityFactory;
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<PeekabooManager> _peekabooManager;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<ApplicationDownloadManager> _applicationDownloadManager;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<DpsCordovaWebViewFactory> _webViewFactory;
  private Binding<PinManager> _pinManager;
  private Binding<OperationManager> _operationManager;
  private Binding<OperationFactory> _operationFactory;

  /**
   * Takes no arguments, so the adapter can be created before any linking; every dependency lookup
   * waits for attach.
   */
  public CollectionViewController$$InjectAdapter()
  {
    // Passes a null provide key and only the members key, so this binding injects fields into a
    // controller built elsewhere and does not construct one itself. The false flag marks it as not
    // a singleton, and the controller class is recorded as the object that requires it.
    super(null,
          "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionViewController",
          false, CollectionViewController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker)
  {
    // Each lookup uses the dependency's fully qualified class name as its key. It names the
    // controller class as the requester, so a missing binding can be reported against it, and it
    // resolves the type with this adapter's class loader. Each unchecked cast holds only if the
    // linker returns a binding of the requested type for that key.
    _executor =
        (Binding<BackgroundExecutor>)linker.requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor",
            CollectionViewController.class, getClass().getClassLoader());
    _entityFactory =
        (Binding<EntityFactory>)linker.requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory",
            CollectionViewController.class, getClass().getClassLoader());
    _viewFactory =
        (Binding<ViewFactory>)linker.requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory",
            CollectionViewController.class, getClass().getClassLoader());
    _controllerFactory =
        (Binding<ViewControllerFactory>)linker.requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ViewControllerFactory",
            CollectionViewController.class, getClass().getClassLoader());
    _memoryManager =
        (Binding<MemoryManager>)linker.requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager",
            CollectionViewController.class, getClass().getClassLoader());
    _threadUtils =
        (Binding<ThreadUtils>)linker.requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils",
            CollectionViewController.class, getClass().getClassLoader());
    _mediaManager =
        (Binding<MediaPlaybackManager>)linker.requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.content.MediaPlaybackManager",
            CollectionViewController.class, getClass().getClassLoader());
    _peekabooManager =
        (Binding<PeekabooManager>)linker.requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.placeholder.peekaboo.PeekabooManager",
            CollectionViewController.class, getClass().getClassLoader());
    _networkUtils =
        (Binding<NetworkUtils>)linker.requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils",
            CollectionViewController.class, getClass().getClassLoader());
    _entitlementService =
        (Binding<EntitlementService>)linker.requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService",
            CollectionViewController.class, getClass().getClassLoader());
    _collectionViewUtils =
        (Binding<CollectionViewUtils>)linker.requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionViewUtils",
            CollectionViewController.class, getClass().getClassLoader());
    _applicationDownloadManager =
        (Binding<ApplicationDownloadManager>)linker.requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.operation.download.ApplicationDownloadManager",
            CollectionViewController.class, getClass().getClassLoader());
    _authenticationModel =
        (Binding<AuthenticationModel>)linker.requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel",
            CollectionViewController.class, getClass().getClassLoader());
    _webViewFactory =
        (Binding<DpsCordovaWebViewFactory>)linker.requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.webview.DpsCordovaWebViewFactory",
            CollectionViewController.class, getClass().getClassLoader());
    _pinManager =
        (Binding<PinManager>)linker.requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager",
            CollectionViewController.class, getClass().getClassLoader());
    _operationManager =
        (Binding<OperationManager>)linker.requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.operation.OperationManager",
            CollectionViewController.class, getClass().getClassLoader());
    _operationFactory =
        (Binding<OperationFactory>)linker.requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory",
            CollectionViewController.class, getClass().getClassLoader());
  }

  /**
   * Used internally to get dependencies at injection time.
   * This method is invoked on a Binding returned from
   * {@code Binder.getProvidedBinding()}. It should return a set
   * populated with whatever dependent bindings will be injected into
   * the members of the given object.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // Every binding goes into the members set and none into getBindings, because this adapter does
    // not construct the controller and only its fields need these values.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_peekabooManager);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_applicationDownloadManager);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_webViewFactory);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_operationFactory);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given object.
   */
  @Override
  public void injectMembers(CollectionViewController object)
  {
    // Assigns the fields directly, so each of these CollectionViewController fields must be
    // visible from this package and not private. Whether get returns a shared instance or a fresh
    // one depends on each dependency's own binding, not on this adapter. If attach has not run,
    // the first get throws a NullPointerException and the later fields stay unset.
    object._executor = _executor.get();
    object._entityFactory = _entityFactory.get();
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._mediaManager = _mediaManager.get();
    object._peekabooManager = _peekabooManager.get();
    object._networkUtils = _networkUtils.get();
    object._entitlementService = _entitlementService.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._applicationDownloadManager = _applicationDownloadManager.get();
    object._authenticationModel = _authenticationModel.get();
    object._webViewFactory = _webViewFactory.get();
    object._pinManager = _pinManager.get();
    object._operationManager = _operationManager.get();
    // No value is checked for null, so whatever a binding yields is stored as is.
    object._operationFactory = _operationFactory.get();
  }

}
