/*
 * Supplies SharedResourceDownloadOperation's injected PurgeManager for Dagger's runtime linker.
 * attach resolves the PurgeManager binding and the FileListDownloadOperation members binding, and
 * getDependencies reports both. injectMembers sets the field, then lets the superclass binding
 * inject its own fields. Instances come from the operation's constructor, so this adapter only
 * fills fields of an existing object, and attach must run first.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;

/**
 * A representation of SharedResourceDownloadOperation's dependencies with Dagger.
 *
 */
public final class SharedResourceDownloadOperation$$InjectAdapter extends Binding<SharedResourceDownloadOperation> implements MembersInjector<SharedResourceDownloadOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<FileListDownloadOperation> supertype;

  public SharedResourceDownloadOperation$$InjectAdapter() {
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourceDownloadOperation", false, SharedResourceDownloadOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager", SharedResourceDownloadOperation.class, getClass().getClassLoader());
    supertype = (Binding<FileListDownloadOperation>)linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation", SharedResourceDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourceDownloadOperation object) {
    object._purgeManager = _purgeManager.get();
    // The superclass binding runs after _purgeManager is set, so superclass fields are filled
    // last.
    supertype.injectMembers(object);
  }

}
