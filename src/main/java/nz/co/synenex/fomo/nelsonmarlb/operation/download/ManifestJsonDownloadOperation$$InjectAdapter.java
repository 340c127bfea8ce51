/*
 * Fills the LoggingService and ChromeCustomization fields of ManifestJsonDownloadOperation on an
 * object created by its constructor. It then passes the object to the members binding of
 * AbstractDynamicContentDownloadOperation for the inherited fields. attach must run before
 * injectMembers so that the three bindings are resolved. getDependencies reports all three as
 * members-injection dependencies.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService;

public final class ManifestJsonDownloadOperation$$InjectAdapter extends Binding<ManifestJsonDownloadOperation>
  implements MembersInjector<ManifestJsonDownloadOperation> {
  private Binding<LoggingService> _loggingService;

  private Binding<ChromeCustomization> _chromeCustomization;

  private Binding<AbstractDynamicContentDownloadOperation> supertype;

  public ManifestJsonDownloadOperation$$InjectAdapter() {
    // A members-only binding: the null provide key means it cannot build instances, which fits a
    // constructor that needs arguments.
    super(null,
        "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.ManifestJsonDownloadOperation",
        false, ManifestJsonDownloadOperation.class);
  }

  /**
   * Used internally by Dagger to attach the adapter to the necessary runtime injection objects.
   */
  @Override
  public void attach(Linker linker) {
    _loggingService = (Binding<LoggingService>) linker.requestBinding(
        "nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService",
        ManifestJsonDownloadOperation.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding(
        "nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization",
        ManifestJsonDownloadOperation.class, getClass().getClassLoader());
    // Fetches the parent class's members injector with mustHaveInjections false and library true.
    supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding(
        "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.AbstractDynamicContentDownloadOperation",
        ManifestJsonDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  /**
   * Used internally to inject member values into a {@code ManifestJsonDownloadOperation} object
   * created by other means.
   */
  @Override
  public void injectMembers(ManifestJsonDownloadOperation object) {
    // Both get() calls need attach to have run first, or the binding fields are null.
    object._loggingService = _loggingService.get();
    object._chromeCustomization = _chromeCustomization.get();
    // Parent fields are injected after this class's own, on the same object.
    supertype.injectMembers(object);

  }

}
