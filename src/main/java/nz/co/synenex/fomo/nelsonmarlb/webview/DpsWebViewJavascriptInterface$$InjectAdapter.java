/*
 * Dagger 1 members-injection binding for DpsWebViewJavascriptInterface. attach must run first and
 * resolves both bindings by their class-name keys. getDependencies reports them as
 * members-injection dependencies, and injectMembers copies each binding's current instance into
 * the object's package-visible fields. Injection is triggered by the interface's own constructor
 * through the application graph.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.utils.ExternalIntentHandler;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * A per-class injection adapter
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface> implements MembersInjector<DpsWebViewJavascriptInterface> {
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<ThreadUtils> _threadUtils;

  public DpsWebViewJavascriptInterface$$InjectAdapter() {
    // The null provide key and false singleton flag mean the graph can only inject into this type
    // through this binding, never construct it.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
  }

  @Override
  public void attach(Linker linker) {
    // The requesting class is passed as the origin of the dependency, alongside this adapter's
    // class loader.
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", DpsWebViewJavascriptInterface.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(DpsWebViewJavascriptInterface object) {
    // get() is read on every injection, so each object receives whatever instance the bound scope
    // yields at that moment.
    object._externalIntentHandler = _externalIntentHandler.get();
    object._threadUtils = _threadUtils.get();
  }

}
