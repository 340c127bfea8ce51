/*
 * Dagger 1 binding that creates CollectionFragment instances and fills their injected fields. The
 * linker first calls attach to resolve one binding per dependency by its key. getDependencies then
 * reports those bindings, and get or injectMembers reads each one and assigns it to the matching
 * fragment field. Because all nine dependencies are field injections, they are listed only as
 * members bindings, and attach must run before get or injectMembers.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ViewControllerFactory;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

/**
 * Generated lookup for injection of this type.  Do not modify.
 */
public final class CollectionFragment$$InjectAdapter extends Binding<CollectionFragment> implements MembersInjector<CollectionFragment>, Provider<CollectionFragment> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ViewFactory> _viewFactory;
  private Binding<PinManager> _pinManager;

  /**
   * The provide key is the class name, and the members key is that name with the "members/"
   * prefix. The false flag marks the binding as not a singleton, so every get call builds a new
   * fragment.
   */
  public CollectionFragment$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionFragment", "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionFragment", false, CollectionFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified type name, with CollectionFragment named
    // as the requester. The unchecked casts depend on each key matching the binding's declared
    // type.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ViewControllerFactory", CollectionFragment.class, getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionViewUtils", CollectionFragment.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", CollectionFragment.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization", CollectionFragment.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", CollectionFragment.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", CollectionFragment.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", CollectionFragment.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory", CollectionFragment.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager", CollectionFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The getBindings set is left empty because the fragment is built with its no-argument
    // constructor, so every dependency is a field injection.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_pinManager);
  }

  @Override
  public CollectionFragment get() {
    // Constructs the fragment with its no-argument constructor, then fills its fields, so a
    // fragment returned here is fully injected.
    CollectionFragment result = new CollectionFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionFragment object) {
    // Writes directly to the fragment's fields, so they must be accessible from this package; each
    // get call delegates to that dependency's own binding to supply the instance.
    object._controllerFactory = _controllerFactory.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._signalFactory = _signalFactory.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._deviceUtils = _deviceUtils.get();
    object._executor = _executor.get();
    object._threadUtils = _threadUtils.get();
    object._viewFactory = _viewFactory.get();
    object._pinManager = _pinManager.get();
  }
}
