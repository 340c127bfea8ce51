/*
 * Dagger binding that supplies PersistenceUtils by calling its no-argument constructor; the class
 * has no injected fields, so get() does nothing after construction.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {

  public PersistenceUtils$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.operation.PersistenceUtils", "members/nz.co.synenex.fomo.nelsonmarlb.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  /**
   * Returns a fully injected instance of the class this adapter handles.
   */
  @Override
  public PersistenceUtils get() {
    PersistenceUtils result = new PersistenceUtils();
    return result;
  }

}
