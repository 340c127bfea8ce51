/*
 * Dagger members injector for SharedResourcePurgeOperation. attach asks the Linker for the
 * FileUtils binding and for the AbstractPurgeOperation members injector. getDependencies reports
 * both, and injectMembers assigns the field and then defers to the parent injector. attach has to
 * precede injectMembers, because the binding fields are null until then.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.purge;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;

/**
 * Code-gen'd replacement for Dagger's runtime class injection
 */
public final class SharedResourcePurgeOperation$$InjectAdapter extends Binding<SharedResourcePurgeOperation> implements MembersInjector<SharedResourcePurgeOperation> {
  private  Binding<FileUtils> _fileUtils;
  private  Binding<AbstractPurgeOperation> supertype;

  public SharedResourcePurgeOperation$$InjectAdapter() {
    // The null provide key marks this as a members-only binding; the operation is built by whoever
    // holds its SharedResource.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.purge.SharedResourcePurgeOperation", false, SharedResourcePurgeOperation.class);
  }

  @Override public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils", SharedResourcePurgeOperation.class, getClass().getClassLoader());
    supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.purge.AbstractPurgeOperation", SharedResourcePurgeOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(SharedResourcePurgeOperation object) {
    object._fileUtils = _fileUtils.get();
    // Chaining to the supertype injector fills @Inject members declared in superclasses.
    supertype.injectMembers(object);
  }

}
