/*
 * Dagger members injector for DynamicContentPurgeOperation. attach looks up the FileUtils binding
 * and the AbstractPurgeOperation members injector. getDependencies lists both as members
 * dependencies. injectMembers sets the field and then runs the parent injector. Calling
 * injectMembers before attach would find both bindings still null.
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
public final class DynamicContentPurgeOperation$$InjectAdapter extends Binding<DynamicContentPurgeOperation> implements MembersInjector<DynamicContentPurgeOperation> {
  private  Binding<FileUtils> _fileUtils;
  private  Binding<AbstractPurgeOperation> supertype;

  public DynamicContentPurgeOperation$$InjectAdapter() {
    // With no provide key this adapter never builds instances; callers construct the operation
    // with its DynamicContent and only have members injected.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.purge.DynamicContentPurgeOperation", false, DynamicContentPurgeOperation.class);
  }

  @Override public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils", DynamicContentPurgeOperation.class, getClass().getClassLoader());
    supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.purge.AbstractPurgeOperation", DynamicContentPurgeOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(DynamicContentPurgeOperation object) {
    object._fileUtils = _fileUtils.get();
    // Runs the superclass injector after this class's own field, covering any @Inject members
    // declared higher up.
    supertype.injectMembers(object);
  }

}
