/*
 * Lets the injection library fill the injected fields of an existing FileListDownloadOperation.
 * attach resolves bindings for the purge manager, the file utilities and the Operation members,
 * getDependencies reports them, and injectMembers sets this class's fields before passing the
 * object on to the Operation injector.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;

/**
 * A Binding that handles injection for super classes.
 */
public final class FileListDownloadOperation$$InjectAdapter extends Binding<FileListDownloadOperation> implements MembersInjector<FileListDownloadOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<FileUtils> _fileUtils;
  private Binding<Operation> supertype;

  public FileListDownloadOperation$$InjectAdapter() {
    // Passes no provide key, so this binding only injects members into instances built elsewhere
    // and does not construct them.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation", false, FileListDownloadOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager", FileListDownloadOperation.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils", FileListDownloadOperation.class, getClass().getClassLoader());
    // The "members/" key resolves to the Operation members injector, which fills the fields
    // declared on the superclass.
    supertype = (Binding<Operation>)linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.Operation", FileListDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are member-injection dependencies and none go into getBindings, because this
    // adapter does no constructor injection.
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FileListDownloadOperation object) {
    object._purgeManager = _purgeManager.get();
    object._fileUtils = _fileUtils.get();
    // Runs after this class's fields are set, so one call fills the fields of both this class and
    // Operation.
    supertype.injectMembers(object);
  }

}
