/*
 * Dagger binding that creates StorageLocationFactory with its no-argument constructor. It is
 * marked singleton, and it has no dependencies to attach or report.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing StorageLocationFactory's constructor
 * and any injectable fields.
 */
public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory>
  implements Provider<StorageLocationFactory> {

  public StorageLocationFactory$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.utils.StorageLocationFactory",
        "members/nz.co.synenex.fomo.nelsonmarlb.utils.StorageLocationFactory",
        true,
        StorageLocationFactory.class);
    }

  @Override
  public StorageLocationFactory get() {
    StorageLocationFactory result = new StorageLocationFactory(
      );
    return result;
  }

}
