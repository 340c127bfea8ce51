/*
 * Fills the two injected fields of DynamicContentUpdateAndDownloadOperationList, an
 * ArticleViewUtils and an OperationFactory, on an object built with its own constructor. It then
 * hands the same object to the OperationList members binding so the inherited fields are filled
 * too. The Linker must call attach first to resolve the three bindings by key. getDependencies
 * then reports them, and injectMembers reads each one with get().
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;

public final class DynamicContentUpdateAndDownloadOperationList$$InjectAdapter extends Binding<DynamicContentUpdateAndDownloadOperationList>
  implements MembersInjector<DynamicContentUpdateAndDownloadOperationList> {
  private Binding<ArticleViewUtils> _articleViewUtils;

  private Binding<OperationFactory> _operationFactory;

  private Binding<OperationList> supertype;

  public DynamicContentUpdateAndDownloadOperationList$$InjectAdapter() {
    // A null provide key makes this a members-only binding that cannot create instances. It is
    // keyed by the members/ prefix and is not a singleton.
    super(null,
        "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentUpdateAndDownloadOperationList",
        false, DynamicContentUpdateAndDownloadOperationList.class);
  }

  /**
   * Used internally by Dagger to attach the adapter to the necessary runtime injection objects.
   */
  @Override
  public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>) linker
        .requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils",
            DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding(
        "nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory",
        DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader());
    // The members/ key asks for the parent class's field injector rather than an instance. The
    // last two flags fill Dagger's mustHaveInjections (false) and library (true) parameters, so
    // the parent need not declare injected fields of its own.
    supertype = (Binding<OperationList>) linker.requestBinding(
        "members/nz.co.synenex.fomo.nelsonmarlb.operation.OperationList",
        DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader(), false,
        true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go to the members set and none to getBindings, since nothing here is
    // constructor-injected.
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Used internally to inject member values into a {@code DynamicContentUpdateAndDownloadOperationList} object
   * created by other means.
   */
  @Override
  public void injectMembers(DynamicContentUpdateAndDownloadOperationList object) {
    // If attach has not run, each binding field is still null and these get() calls throw
    // NullPointerException.
    object._articleViewUtils = _articleViewUtils.get();
    object._operationFactory = _operationFactory.get();
    // Delegating to the parent binding fills OperationList's own injected fields on the same
    // object, after this class's fields.
    supertype.injectMembers(object);

  }

}
