/*
 * Dagger 1 members injector that fills the injected fields of an existing HtmlAssetView. attach
 * resolves bindings for the three field types and for the superclass's members binding.
 * getDependencies reports all four so the graph can be checked for cycles. injectMembers copies
 * the field values in and then hands the same object to the superclass binding. attach must run
 * before injectMembers, because the binding fields stay null until then, and no view is ever
 * constructed here.
 */
package nz.co.synenex.fomo.nelsonmarlb.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.ContentLifecycleDelegateFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsAbstractWebView;

/**
 * A binding that delegates injections but does not provide instances.
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView>
    implements MembersInjector<HtmlAssetView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<DpsAbstractWebView> supertype;

  public HtmlAssetView$$InjectAdapter() {
    // A null provide key with only a members key, no singleton scope and HtmlAssetView.class as
    // the origin means the linker can use this binding only to populate a view that already
    // exists.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.content.HtmlAssetView", false, HtmlAssetView.class);
  }

  /**
   * Used internally to link bindings/providers together at runtime 
   * according to their dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", HtmlAssetView.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization", HtmlAssetView.class, getClass().getClassLoader());
    // Unlike the three field requests, this one asks for the superclass's members key with
    // mustHaveInjections false and library true, so DpsAbstractWebView need not declare injected
    // members of its own.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.webview.DpsAbstractWebView", HtmlAssetView.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical 
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings go into injectMembersBindings and none into getBindings, since each is
    // consumed while injecting an existing view, never to construct one.
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * delegating to the supertype's {@link Binding#injectMembers 
   * injectMembers} implementation.
   */
  @Override
  public void injectMembers(HtmlAssetView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    object._threadUtils = _threadUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    // This class's own fields are set first, then the superclass binding runs on the same object.
    supertype.injectMembers(object);
  }

}
