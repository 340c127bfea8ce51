/*
 * Dagger members injector for WebOverlayView. attach looks up the two bindings it needs from the
 * linker, and getDependencies reports them to Dagger. injectMembers fills the factory field and
 * then passes the same object to the superclass's members binding. attach must run before
 * injectMembers, because both binding fields stay null until then.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays.web;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.content.delegates.ContentLifecycleDelegateFactory;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsAbstractWebView;

/**
 * Dagger members injector for {@link WebOverlayView}.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView> supertype;

  public WebOverlayView$$InjectAdapter() {
    // The provide key is null and only a members key is given, so this binding fills fields of
    // existing instances rather than constructing them; the false marks it as not a singleton.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
  }

  @Override public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class, getClass().getClassLoader());
    // This is the superclass's members binding, so the fields DpsAbstractWebView injects for
    // itself are filled as well.
    supertype = (Binding<DpsAbstractWebView>)linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.webview.DpsAbstractWebView", WebOverlayView.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(WebOverlayView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    supertype.injectMembers(object);
  }
}
