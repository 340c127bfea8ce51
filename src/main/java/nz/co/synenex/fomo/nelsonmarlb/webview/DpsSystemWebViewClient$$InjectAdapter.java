/*
 * Supplies the dependency-injection binding that fills DpsSystemWebViewClient's six injected
 * fields and then its superclass's members. The linker first calls attach, which looks up one
 * binding for each field type plus a members binding for the Cordova SystemWebViewClient
 * superclass. getDependencies then reports all seven as members-injection dependencies.
 * injectMembers needs attach to have run: it pulls an instance from each binding into the target's
 * fields and finally lets the superclass binding inject its own members.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.ExtensibilityUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

import org.apache.cordova.engine.SystemWebViewClient;

/**
 * A {@code Binding<DpsSystemWebViewClient>} implementation which injects
 * {@code DpsSystemWebViewClient}'s fields via Dagger.
 */
public final class DpsSystemWebViewClient$$InjectAdapter extends Binding<DpsSystemWebViewClient> implements MembersInjector<DpsSystemWebViewClient> {
  /**
   * Each binding field stays null until attach runs, so injectMembers must not be called before
   * linking.
   */
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<DpsPluginJSInterceptor> _dpsPluginJSInterceptor;
  private Binding<ExtensibilityUtils> _extensibilityUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  /**
   * Members binding for the superclass, used so fields declared on SystemWebViewClient are
   * injected too.
   */
  private Binding<SystemWebViewClient> supertype;

  public DpsSystemWebViewClient$$InjectAdapter() {
    // Passes no provide key, only the members key, so this binding injects existing objects rather
    // than creating them; false marks it as not a singleton.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.webview.DpsSystemWebViewClient", false, DpsSystemWebViewClient.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each lookup uses the dependency's fully qualified class name as its key and names
    // DpsSystemWebViewClient as the class that requires it.
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _dpsPluginJSInterceptor = (Binding<DpsPluginJSInterceptor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.webview.DpsPluginJSInterceptor", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _extensibilityUtils = (Binding<ExtensibilityUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.ExtensibilityUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    // The superclass is requested under its members/ key, so its own injectable fields are handled
    // by that binding.
    supertype = (Binding<SystemWebViewClient>) linker.requestBinding("members/org.apache.cordova.engine.SystemWebViewClient", DpsSystemWebViewClient.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into injectMembersBindings and none into getBindings, because this binding only
    // injects members and never provides an instance.
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_dpsPluginJSInterceptor);
    injectMembersBindings.add(_extensibilityUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsSystemWebViewClient object) {
    // The target's fields are package-private, which lets this adapter in the same package assign
    // them directly.
    object._networkUtils = _networkUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._dpsPluginJSInterceptor = _dpsPluginJSInterceptor.get();
    object._extensibilityUtils = _extensibilityUtils.get();
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
    // Superclass members are injected last, after all of this class's own fields are set.
    supertype.injectMembers(object);
  }
}
