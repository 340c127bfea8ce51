/*
 * Lets the Dagger object graph create and fill ArticleViewUtils. attach looks up the bindings for
 * the executor and the network utilities by their type keys, and getDependencies reports them. get
 * builds an instance with the no-argument constructor and then assigns both fields through
 * injectMembers. attach must run before get or injectMembers, because both binding fields stay
 * null until then.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

public final class ArticleViewUtils$$InjectAdapter extends Binding<ArticleViewUtils> implements Provider<ArticleViewUtils>, MembersInjector<ArticleViewUtils> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;

  public ArticleViewUtils$$InjectAdapter() {
    // The first key provides the type, the "members/" key stands for field injection, and true
    // marks the binding as a singleton.
    super("nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils", "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils", true, nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils.class);
  }
  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils", nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go into the members set rather than getBindings because they are needed only
    // to fill fields, not to call the constructor.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
  }
  @Override
  public ArticleViewUtils get() {
    ArticleViewUtils result = new ArticleViewUtils();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(ArticleViewUtils object) {
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
  }
}
