/*
 * Dagger members injector for CollectionPurgeOperation. attach resolves the FileUtils binding and
 * the members injector of AbstractPurgeOperation. getDependencies reports both, and injectMembers
 * fills the field and then hands off to the parent injector. attach must run before injectMembers,
 * because both binding fields start out null.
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
public final class CollectionPurgeOperation$$InjectAdapter extends Binding<CollectionPurgeOperation> implements MembersInjector<CollectionPurgeOperation> {
  private  Binding<FileUtils> _fileUtils;
  private  Binding<AbstractPurgeOperation> supertype;

  public CollectionPurgeOperation$$InjectAdapter() {
    // The null provide key means this binding only injects members and never constructs the
    // operation, whose constructor needs a collection.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.purge.CollectionPurgeOperation", false, CollectionPurgeOperation.class);
  }

  @Override public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils", CollectionPurgeOperation.class, getClass().getClassLoader());
    supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.purge.AbstractPurgeOperation", CollectionPurgeOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(CollectionPurgeOperation object) {
    object._fileUtils = _fileUtils.get();
    // Delegating lets @Inject members declared on superclasses be filled too.
    supertype.injectMembers(object);
  }

}
