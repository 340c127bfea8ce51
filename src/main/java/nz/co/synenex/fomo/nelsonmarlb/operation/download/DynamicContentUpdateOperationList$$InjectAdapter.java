/*
 * Fills the one injected field of DynamicContentUpdateOperationList, its ArticleViewUtils, on an
 * object created by its own constructor. It then passes the object to the OperationList members
 * binding. attach resolves both bindings by key and must precede injectMembers. getDependencies
 * lists both as members-injection dependencies only.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;

public final class DynamicContentUpdateOperationList$$InjectAdapter extends Binding<DynamicContentUpdateOperationList>
  implements MembersInjector<DynamicContentUpdateOperationList> {
  private Binding<ArticleViewUtils> _articleViewUtils;

  private Binding<OperationList> supertype;

  public DynamicContentUpdateOperationList$$InjectAdapter() {
    // The null provide key makes this a members-only binding that cannot construct the class.
    super(null,
        "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentUpdateOperationList",
        false, DynamicContentUpdateOperationList.class);
  }

  /**
   * Used internally by Dagger to attach the adapter to the necessary runtime injection objects.
   */
  @Override
  public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>) linker
        .requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils",
            DynamicContentUpdateOperationList.class, getClass().getClassLoader());
    // Requests the parent's members injector rather than an instance, with mustHaveInjections
    // false and library true.
    supertype = (Binding<OperationList>) linker.requestBinding(
        "members/nz.co.synenex.fomo.nelsonmarlb.operation.OperationList",
        DynamicContentUpdateOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Used internally to inject member values into a {@code DynamicContentUpdateOperationList} object
   * created by other means.
   */
  @Override
  public void injectMembers(DynamicContentUpdateOperationList object) {
    object._articleViewUtils = _articleViewUtils.get();
    // The subclass field is set first, then the parent's injected fields on the same object.
    supertype.injectMembers(object);

  }

}
