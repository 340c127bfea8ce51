/*
 * Dagger 1 members-injection binding for OpenLinkActionTask. attach looks up the FileUtils,
 * ThreadUtils and SharedResourceUtils bindings by class-name key from the Linker, and
 * getDependencies reports them. injectMembers then copies one instance from each into the task's
 * package-visible @Inject fields. The linker must call attach before injectMembers, or the three
 * binding fields are still null.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  private Binding<FileUtils> _fileUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // A null provide key and a "members/" key make this binding inject fields only, never build
    // the task. The false flag marks it as not a singleton, and the task class is given as the
    // type that requires it.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false, nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayActionTasks.OpenLinkActionTask.class);
  }

  @Override
  public void attach(Linker linker) {
    // The task class is passed as the requester of each key, and the lookup uses this adapter's
    // class loader.
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils", nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils", nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only injectMembersBindings is filled; getBindings stays empty because no constructor
    // arguments are injected.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  @Override
  public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    // Each field gets whatever its linked binding's get() returns at injection time.
    object._fileUtils = _fileUtils.get();
    object._threadUtils = _threadUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }

}
