/*
 * Dagger binding that injects ThreadUtils into JupiterHtmlContract. attach resolves the binding
 * through the linker, getDependencies declares it, and injectMembers assigns the instance to the
 * field.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public final class JupiterHtmlContract$$InjectAdapter extends Binding<JupiterHtmlContract>
  implements MembersInjector<JupiterHtmlContract> {
  private Binding<ThreadUtils> _threadUtils;

  public JupiterHtmlContract$$InjectAdapter() {
    // With no provide key the binding only injects members and cannot create a
    // JupiterHtmlContract.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.webview.JupiterHtmlContract", false, JupiterHtmlContract.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", JupiterHtmlContract.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(JupiterHtmlContract object) {
    // attach must run before this, or the binding is still null.
    object._threadUtils = _threadUtils.get();
  }
}
