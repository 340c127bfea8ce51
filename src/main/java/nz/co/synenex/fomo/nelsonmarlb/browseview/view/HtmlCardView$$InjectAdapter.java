package nz.co.synenex.fomo.nelsonmarlb.browseview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.ViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * A Binding that injects the members of HtmlCardView.
 *
 * Fields of HtmlCardView annotated with @Inject are injected, followed by
 * the members of its supertype.
 */
public final class HtmlCardView$$InjectAdapter extends Binding<HtmlCardView> implements MembersInjector<HtmlCardView> {
  private Binding<OperationManager> _operationManager;
  private Binding<OperationFactory> _operationFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ViewUtils> _viewUtils;
  private Binding<CardView> supertype;

  /**
   * Creates a binding to HtmlCardView.
   * This constructor informs the superclass that it is a member injection only type by specifying
   * null for the key and 'false' for 'mustHaveInjections'.
   */
  public HtmlCardView$$InjectAdapter() {
    // Null key and false for mustHaveInjections mark this binding as members-injection only, so it
    // cannot provide HtmlCardView instances itself.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.browseview.view.HtmlCardView", false, HtmlCardView.class);
  }

  /**
   * Links this Binding with the Objectgraph instance.
   *
   * @param linker the linker that is used to lookup linked bindings
   */
  @Override@SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified class name, so renaming or moving one of
    // these types requires changing the matching string here.
    _operationManager = (Binding<OperationManager>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.OperationManager", HtmlCardView.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory", HtmlCardView.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils", HtmlCardView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", HtmlCardView.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager", HtmlCardView.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils", HtmlCardView.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils", HtmlCardView.class, getClass().getClassLoader());
    _viewUtils = (Binding<ViewUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.ViewUtils", HtmlCardView.class, getClass().getClassLoader());
    // The supertype is requested by its members key so that fields declared in CardView are
    // injected by their own binding.
    supertype = (Binding<CardView>)linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.browseview.view.CardView", HtmlCardView.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the binding for the instance's dependencies.
   *
   * @param getBindings a collection which will be populated with the
   *     Bindings this instance is dependent on.
   * @param injectMembersBindings a collection which will be populated with
   *     the MembersInjector Bindings this instance is dependent on.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All bindings, including the supertype, are reported as member-injection dependencies so the
    // graph links and validates them before injectMembers runs.
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_viewUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Inject members on t.
   *
   * This will be invoked on an instance after Object-Graph.injectMembers(T) is called with that
   * instance or with a supertype.
   *
   * @param object on which members are to be injected.
   */
  @Override
  public void injectMembers(HtmlCardView object) {
    // Fields are assigned directly, which requires them to stay non-private and in this package.
    object._operationManager = _operationManager.get();
    object._operationFactory = _operationFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._purgeManager = _purgeManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._networkUtils = _networkUtils.get();
    object._viewUtils = _viewUtils.get();
    // Supertype members are injected after this class's own fields, matching the order stated in
    // the class comment.
    supertype.injectMembers(object);
  }

}
