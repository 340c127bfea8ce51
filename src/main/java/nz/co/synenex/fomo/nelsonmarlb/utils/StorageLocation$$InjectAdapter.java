/*
 * Dagger members injector that fills the StorageUtils and FileUtils fields of a StorageLocation
 * that is built with new. attach requests both bindings from the linker, getDependencies lists
 * them as members-injection dependencies, and injectMembers assigns the package-private fields
 * from them. attach must run before injectMembers.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing injectable fields.
 */
public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation>
  implements MembersInjector<StorageLocation> {
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;

  public StorageLocation$$InjectAdapter() {
    // No provide key, so this binding supplies no StorageLocation itself; it only injects members.
    // false means it is not a singleton.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.utils.StorageLocation", false, StorageLocation.class);
    }

  @Override
  public void attach(Linker linker) {
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding(
        "nz.co.synenex.fomo.nelsonmarlb.utils.StorageUtils",
        StorageLocation.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding(
        "nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils",
        StorageLocation.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(
      Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
  }

  @Override
  public void injectMembers(StorageLocation object) {
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
  }

}
