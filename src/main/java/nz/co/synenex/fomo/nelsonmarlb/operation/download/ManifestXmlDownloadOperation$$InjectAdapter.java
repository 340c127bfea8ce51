package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService;

/**
 * A binding represents a single entry in the object graph. Certain bindings may
 * prefer a specialized, more efficient implementation. Binding subclasses may
 * also be used to implement decorator behavior or to add hooks around another
 * binding's behavior.
 */
public final class ManifestXmlDownloadOperation$$InjectAdapter extends Binding<ManifestXmlDownloadOperation> implements MembersInjector<ManifestXmlDownloadOperation> {
  private Binding<LoggingService> _loggingService;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<AbstractDynamicContentDownloadOperation> supertype;

  public ManifestXmlDownloadOperation$$InjectAdapter() {
    // With a null provide key, this binding only injects members into an operation built by its
    // own constructor. The false marks it as not a singleton.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.ManifestXmlDownloadOperation", false, ManifestXmlDownloadOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _loggingService = (Binding<LoggingService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService", ManifestXmlDownloadOperation.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization", ManifestXmlDownloadOperation.class, getClass().getClassLoader());
    // The superclass is linked as a members binding, so the fields it declares are filled by its
    // own adapter.
    supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.download.AbstractDynamicContentDownloadOperation", ManifestXmlDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to acquire bindings for dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are members bindings, because injection fills fields rather than constructor
    // arguments.
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  /**
   * Copies user-editable state to {@code object}. Fields and methods will be
   * injected as necessary. Constructor parameters are not copied during
   * injection.
   */
  @Override
  public void injectMembers(ManifestXmlDownloadOperation object) {
    object._loggingService = _loggingService.get();
    object._chromeCustomization = _chromeCustomization.get();
    // This class's fields are set first, then the superclass fields through the supertype binding.
    supertype.injectMembers(object);
  }

}
