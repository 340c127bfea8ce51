/*
 * Dagger adapter that fills the injectable members of an HtmlCardWebView. attach() asks the Linker
 * for the lifecycle delegate factory binding and for the members binding of the DpsAbstractWebView
 * superclass, and getDependencies() reports both as members-injection dependencies.
 * injectMembers() sets the factory field, then lets the superclass binding inject its own members.
 * attach() must run before injectMembers(), because both bindings stay null until then.
 */
package nz.co.synenex.fomo.nelsonmarlb.browseview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.content.delegates.ContentLifecycleDelegateFactory;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsAbstractWebView;

public final class HtmlCardWebView$$InjectAdapter extends Binding<HtmlCardWebView> implements MembersInjector<HtmlCardWebView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView> supertype;

  public HtmlCardWebView$$InjectAdapter() {
    // With a null provide key and a members/ key, this binding only serves member injection and
    // never constructs instances.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.browseview.view.HtmlCardWebView", false, HtmlCardWebView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.content.delegates.ContentLifecycleDelegateFactory", HtmlCardWebView.class, getClass().getClassLoader());
    // The superclass binding is requested without requiring it to have injections, so a supertype
    // with no injectable members still links.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.webview.DpsAbstractWebView", HtmlCardWebView.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(HtmlCardWebView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    supertype.injectMembers(object);
  }

}
