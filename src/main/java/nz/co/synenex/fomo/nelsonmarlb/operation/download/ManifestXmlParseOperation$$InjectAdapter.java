package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;

/**
 * A binding represents a single entry in the object graph. Certain bindings may
 * prefer a specialized, more efficient implementation. Binding subclasses may
 * also be used to implement decorator behavior or to add hooks around another
 * binding's behavior.
 */
public final class ManifestXmlParseOperation$$InjectAdapter extends Binding<ManifestXmlParseOperation> implements MembersInjector<ManifestXmlParseOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<Operation> supertype;

  public ManifestXmlParseOperation$$InjectAdapter() {
    // With a null provide key, this adapter only fills fields of an operation built by its
    // constructor.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.ManifestXmlParseOperation", false, ManifestXmlParseOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager", ManifestXmlParseOperation.class, getClass().getClassLoader());
    // Operation is linked as a members binding, so its own injected fields are filled by its
    // adapter.
    supertype = (Binding<Operation>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.Operation", ManifestXmlParseOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to acquire bindings for dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Copies user-editable state to {@code object}. Fields and methods will be
   * injected as necessary. Constructor parameters are not copied during
   * injection.
   */
  @Override
  public void injectMembers(ManifestXmlParseOperation object) {
    // doWork reads _purgeManager, and only this line sets it. Injection must therefore happen
    // before the operation runs.
    object._purgeManager = _purgeManager.get();
    supertype.injectMembers(object);
  }

}
